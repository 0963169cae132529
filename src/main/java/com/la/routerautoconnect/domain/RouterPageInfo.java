/*
 * Describes one router page request (method, URL, JSON form data and JSON extraction rules) and
 * turns it into concrete request values. The constructor parses formData and extract once with
 * Gson into maps, so later setFormData or setExtract calls change only the strings and not the
 * parsed maps. getUrl and getFormMap fill in the router address, credentials and current time from
 * RouterManager's static fields on each call, then apply BaseEncode wrapping. getExtractDataMap
 * pulls named values out of an XML response through XmlUtil.
 */
package com.la.routerautoconnect.domain;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.la.routerautoconnect.bl.RouterManager;
import com.la.routerautoconnect.ui.util.CommonUtil;
import com.la.routerautoconnect.ui.util.XmlUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RouterPageInfo {
    /**
     * The match is greedy: in "BaseEncode(a)b)" the captured group is "a)b", everything up to the
     * last closing parenthesis.
     */
    private static final Pattern BASE_ENCODE_PATTERN = Pattern.compile("BaseEncode\\((.*)\\)");

    /**
     * setGson can only run after construction, so the constructor's parsing always uses this
     * default instance.
     */
    private Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private String page;
    private String method;
    private String url;
    private String formData;
    private Map<String, Object> formDataMap;

    private String verification;
    private String extract;
    private Map<String, Object> extractMap;

    public RouterPageInfo(String page, String method, String url, String formData, String verification, String extract) {
        this.page = page;
        this.method = method;
        this.url = url;
        this.formData = formData;
        // Parsed into a generic Map, so nested objects become maps and every JSON number becomes a
        // Double. A null formData string gives a null map.
        this.formDataMap = gson.fromJson(this.formData, Map.class);
        this.verification = verification;
        this.extract = extract;
        this.extractMap = gson.fromJson(this.extract, Map.class);
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * Placeholders are resolved on every call, so {DateTime} yields a fresh millisecond timestamp
     * each time, and changes to RouterManager's static values take effect at once.
     */
    public String getUrl() {
        return replaceDynamicValues(this.url);
    }

    /**
     * The URL as stored, with its placeholders.
     */
    public String getRawUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFormData() {
        return formData;
    }

    public void setFormData(String formData) {
        this.formData = formData;
    }

    public String getVerification() {
        return verification;
    }

    public void setVerification(String verification) {
        this.verification = verification;
    }

    public String getExtract() {
        return extract;
    }

    public void setExtract(String extract) {
        this.extract = extract;
    }

    public Map<String, Object> getFormDataMap() {
        return formDataMap;
    }

    public void setFormDataMap(Map<String, Object> formDataMap) {
        this.formDataMap = formDataMap;
    }

    public Map<String, Object> getExtractMap() {
        return extractMap;
    }

    /**
     * Returns an empty map unless the extract rules have "type" equal to "xml". In that case each
     * rule key maps to the XML value found under the rule's value, and the "type" entry is copied
     * too. For example, {"type":"xml","token":"SessionID"} gives token = xmlMap.get("SessionID")
     * and type = xmlMap.get("xml").
     */
    public Map<String,String> getExtractDataMap(String xml) {
        Map<String,String> finalMap = new HashMap<>();
        Map<String,String> xmlMap = XmlUtil.getXmlMap(xml);

        Map<String,Object> extractMap = getExtractMap();
        if(extractMap != null) {
            if(extractMap.get("type") != null && extractMap.get("type").equals("xml")) {
                for(Map.Entry<String,Object> entryObj : extractMap.entrySet()) {
                    finalMap.put(entryObj.getKey(),xmlMap.get(entryObj.getValue()));
                }
            }
        }
        return finalMap;
    }

    public List<String> getExtractDataTxt() {
        return null;
    }

    public void setExtractMap(Map<String, Object> extractMap) {
        this.extractMap = extractMap;
    }

    public Gson getGson() {
        return gson;
    }

    public void setGson(Gson gson) {
        this.gson = gson;
    }

    public Map<String, String> getFormMap() {
        Map<String, String> formMap = new HashMap<>();
        // Requires formDataMap to be non-null. A null JSON value becomes an empty string, and a
        // JSON number such as 1 reaches the form as "1.0" because Gson parsed it as a Double.
        for (Map.Entry<String, Object> entry : this.formDataMap.entrySet()) {
            String value = replaceDynamicValues(entry.getValue() != null ? entry.getValue().toString() : "");
            formMap.put(entry.getKey(), value);
        }
        return formMap;
    }

    /**
     * Substitution runs in a fixed order, with {DateTime} set to epoch milliseconds, and only
     * after that is BaseEncode applied. String.replace throws on a null replacement, so each
     * RouterManager value used here must be set before this is called.
     */
    private String replaceDynamicValues(String value) {
        String s = value.replace("{RouterIp}", RouterManager.ROUTER_IP)
                .replace("{Username}", RouterManager.ROUTER_USERNAME)
                .replace("{Password}", RouterManager.ROUTER_PASSWORD)
                .replace("{DateTime}", "" + new Date().getTime());
        // When the text holds BaseEncode(...), the result becomes CommonUtil.base64Encoded of the
        // trimmed text inside the parentheses. Because placeholders are already replaced,
        // BaseEncode({Password}) encodes the actual password.
        Matcher matcher = BASE_ENCODE_PATTERN.matcher(s);
        while (matcher.find()) {
            if(matcher.groupCount() == 1) {
                s = CommonUtil.base64Encoded(matcher.group(1).trim());
            }
        }
        return s;
    }

    @Override
    public String toString() {
        return "RouterPageInfo{" +
                "page='" + page + '\'' +
                ", method='" + method + '\'' +
                ", url='" + url + '\'' +
                ", formData='" + formData + '\'' +
                ", verification='" + verification + '\'' +
                ", extract='" + extract + '\'' +
                '}';
    }
}
