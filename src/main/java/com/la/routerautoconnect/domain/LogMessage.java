/*
 * Pairs a Date with its message text. getDateStr formats the date through DateUtil on every call,
 * while toString prints the raw Date.
 */
package com.la.routerautoconnect.domain;

import com.la.routerautoconnect.ui.util.DateUtil;

import java.util.Date;

public class LogMessage {
    private Date date;
    private String message;

    public LogMessage(Date date, String message) {
        this.date = date;
        this.message = message;
    }

    /**
     * Leaves both date and message null until some other code sets them.
     */
    public LogMessage() {
    }

    public Date getDate() {
        return date;
    }

    public String getDateStr() {
        return DateUtil.getDateString(this.date);
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "LogMessage{" +
                "date='" + date + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
