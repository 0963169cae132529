/*
 * Shared defaults and display strings: router address and admin username, a default for each
 * settings toggle and for the interval, button labels, and fallback and error texts.
 */
package com.la.routerautoconnect.ui;

public class Constants {
    public static final String DEFAULT_ROUTER_IPADDR = "192.168.0.1";
    /**
     * IP_ADDRESS_NOT_AVAILABLE and GATEWAY_NOT_AVAILABLE hold the same text, so on screen the two
     * cannot be told apart.
     */
    public static final String IP_ADDRESS_NOT_AVAILABLE = "Not Available";
    public static final String GATEWAY_NOT_AVAILABLE = "Not Available";
    public static final String LOGIN_ERROR = "Invalid login credential. Please set correct username/password in settings";

    public static final Boolean DEFAULT_ENABLE_NOTIFICATION = true;
    public static final Boolean DEFAULT_ENABLE_AUTO_CONNECT = true;
    public static final Boolean DEFAULT_DISABLE_AUTO_CONNECT_AT_NIGHT = true;
    public static final Boolean DEFAULT_DISABLE_SOUND = false;
    /**
     * In seconds, matching RouterSettings.autoConnectIntervalInSecs.
     */
    public static final Integer DEFAULT_AUTO_CONNECT_INTERVAL_IN_SECS = 30;
    public static final String DEFAULT_ROUTER_USERNAME = "admin";
    public static final String DEFAULT_ROUTER_PASSWORD = "";

    public static final String BTN_DISCONNECT = "Disconnect";
    public static final String BTN_CONNECT = "Connect";
    public static final String BTN_REFRESH = "Refresh";
    public static final Long SLEEP_BETWEEN_CONNECT = 1500L;


}
