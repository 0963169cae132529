/*
 * Flattens an XML document, parsed with JDOM, into a map from each direct child of the root
 * element to that child's text.
 */
package com.la.routerautoconnect.ui.util;

import android.util.Log;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XmlUtil{
    private static final String LOG_TAG = XmlUtil.class.getSimpleName();

    /**
     * Only one level is read, and a child's value is its JDOM text value, which joins the text of
     * all nested elements. A repeated element name keeps the last value, and malformed input is
     * logged and yields an empty map.
     */
    public static Map<String, String> getXmlMap(String inputXml) {
        Map<String, String> xmlMap = new HashMap<String, String>();
        try {
            SAXBuilder builder = new SAXBuilder();
            // external entities and DTDs resolve to empty content
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document document = builder.build(new StringReader(inputXml));
            Element rootNode = document.getRootElement();
            List<Element> list = rootNode.getChildren();
            for (Element element : list) {
                xmlMap.put(element.getName(), element.getValue());
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error in getXmlMap", e);
        }

        return xmlMap;
    }
}
