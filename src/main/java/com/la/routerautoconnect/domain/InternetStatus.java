package com.la.routerautoconnect.domain;

/**
 * The router's internet state with its WAN address and gateway. It stays UNKNOWN until a status
 * page has been read.
 */
public class InternetStatus {
    private InternetState internetState = InternetState.UNKNOWN;
    private String ipaddress;
    private String gateway;

    public InternetStatus() {
    }

    public InternetStatus(InternetState internetState, String ipaddress, String gateway) {
        this.internetState = internetState;
        this.ipaddress = ipaddress;
        this.gateway = gateway;
    }

    public InternetState getInternetState() {
        return internetState;
    }

    public void setInternetState(InternetState internetState) {
        this.internetState = internetState;
    }

    public String getIpaddress() {
        return ipaddress;
    }

    public void setIpaddress(String ipaddress) {
        this.ipaddress = ipaddress;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }
}
