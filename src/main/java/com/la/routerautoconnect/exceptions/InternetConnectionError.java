/*
 * Unchecked error for an unreachable router. getMessage always returns the fixed MESSAGE text.
 */
package com.la.routerautoconnect.exceptions;

public class InternetConnectionError extends RuntimeException {
    public static final String MESSAGE = "Could not able to connect to wifi router. Set correct ip address in settings";
    private static final long serialVersionUID = 1L;

    @Override
    public String getMessage() {
        return MESSAGE;
    }
}
