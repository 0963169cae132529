/*
 * Converts between Date and text in the pattern "MMM dd HH:mm:ss". The pattern has no year, so
 * parsed dates fall in 1970.
 */
package com.la.routerautoconnect.ui.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    private static final String FORMAT = "MMM dd HH:mm:ss";

    /**
     * Unparseable text returns the current time instead of failing.
     */
    public static Date getDate(String date) {
        Date parsedDate = new Date();

        try {
            SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);
            parsedDate = formatter.parse(date);

        } catch (ParseException e) {
        }

        return parsedDate;
    }

    /**
     * Any formatting error, such as a null date, gives an empty string.
     */
    public static String getDateString(Date date) {
        String systemDate = "";
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);
            systemDate = formatter.format(date);
        } catch (Exception e) {
        }
        return systemDate;
    }
}
