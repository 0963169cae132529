/*
 * Wraps a map from page keys to RouterPageInfo entries. The getter returns the live map itself, so
 * callers add and read entries in place.
 */
package com.la.routerautoconnect.domain;

import java.util.HashMap;
import java.util.Map;

public class RouterMetadata {

    private Map<String,RouterPageInfo> pageMap = new HashMap<>();

    public Map<String, RouterPageInfo> getPageMap() {
        return pageMap;
    }

    @Override
    public String toString() {
        return "RouterMetadata{" +
                "PageMap=" + pageMap +
                '}';
    }
}
