/*
 * Callback that receives freshly re-read router settings and page metadata after each successful
 * settings update.
 */
package com.la.routerautoconnect.dao;

import com.la.routerautoconnect.domain.RouterMetadata;
import com.la.routerautoconnect.domain.RouterSettings;

public interface DatabaseChangeListener {
    void onChange(RouterSettings routerSettings, RouterMetadata routerMetadata);
}
