/*
 * Mutable holder for the router address, the admin credentials, four on/off preferences and the
 * auto-connect interval in seconds. SettingsActivity builds it from its form and reads it back to
 * fill that form. Every field is a boxed type and starts null unless set.
 */
package com.la.routerautoconnect.domain;

public class RouterSettings {
    /**
     * Stored as entered; nothing here checks its format.
     */
    private String ipaddress;
    private String adminUsername;
    private String adminPassword;
    /**
     * Boxed, so these may be null. SettingsActivity passes the getters straight to
     * Switch.setChecked, which unboxes them and throws on null.
     */
    private Boolean enableNotification;
    private Boolean enableAutoConnect;
    private Boolean disableAutoConnectAtNight;
    private Boolean disableSound;
    /**
     * In seconds. SettingsActivity only constructs settings with a value of 1 or more, but the
     * setter accepts any Integer, including null.
     */
    private Integer autoConnectIntervalInSecs;

    /**
     * Leaves every field null, so each getter returns null until its setter runs.
     */
    public RouterSettings() {

    }

    /**
     * Arguments are positional, and four adjacent Booleans share one type, so swapping
     * notification, auto-connect, night or sound at a call site still compiles. Keep
     * SettingsActivity's call in this same order.
     */
    public RouterSettings(String ipaddress, String adminUsername, String adminPassword, Boolean enableNotification, Boolean enableAutoConnect, Boolean disableAutoConnectAtNight, Boolean disableSound, Integer autoConnectIntervalInSecs) {
        this.ipaddress = ipaddress;
        this.adminUsername = adminUsername;
        this.adminPassword = adminPassword;
        this.enableNotification = enableNotification;
        this.enableAutoConnect = enableAutoConnect;
        this.disableAutoConnectAtNight = disableAutoConnectAtNight;
        this.disableSound = disableSound;
        this.autoConnectIntervalInSecs = autoConnectIntervalInSecs;
    }

    public String getIpaddress() {
        return ipaddress;
    }

    public void setIpaddress(String ipaddress) {
        this.ipaddress = ipaddress;
    }

    public String getAdminUsername() {
        return adminUsername;
    }

    public void setAdminUsername(String adminUsername) {
        this.adminUsername = adminUsername;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    public Boolean getEnableNotification() {
        return enableNotification;
    }

    public void setEnableNotification(Boolean enableNotification) {
        this.enableNotification = enableNotification;
    }

    public Boolean getEnableAutoConnect() {
        return enableAutoConnect;
    }

    public void setEnableAutoConnect(Boolean enableAutoConnect) {
        this.enableAutoConnect = enableAutoConnect;
    }

    public Boolean getDisableAutoConnectAtNight() {
        return disableAutoConnectAtNight;
    }

    public void setDisableAutoConnectAtNight(Boolean disableAutoConnectAtNight) {
        this.disableAutoConnectAtNight = disableAutoConnectAtNight;
    }

    public Boolean getDisableSound() {
        return disableSound;
    }

    public void setDisableSound(Boolean disableSound) {
        this.disableSound = disableSound;
    }

    public Integer getAutoConnectIntervalInSecs() {
        return autoConnectIntervalInSecs;
    }

    public void setAutoConnectIntervalInSecs(Integer autoConnectIntervalInSecs) {
        this.autoConnectIntervalInSecs = autoConnectIntervalInSecs;
    }

    @Override
    public String toString() {
        return "RouterSettings{" +
                "ipaddress='" + ipaddress + '\'' +
                ", adminUsername='" + adminUsername + '\'' +
                ", adminPassword='" + adminPassword + '\'' +
                ", enableNotification=" + enableNotification +
                ", enableAutoConnect=" + enableAutoConnect +
                ", disableAutoConnectAtNight=" + disableAutoConnectAtNight +
                ", disableSound=" + disableSound +
                ", autoConnectIntervalInSecs=" + autoConnectIntervalInSecs +
                '}';
    }
}
