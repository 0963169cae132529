/*
 * Lists the three connectivity states a value of this type can hold.
 */
package com.la.routerautoconnect.domain;

public enum InternetState {
    CONNECTED,
    DISCONNECTED,
    UNKNOWN
}
