/*
 * Holds the status code, body text and header array of one HTTP reply exactly as given to the
 * constructor; there are only getters, so a response is not changed after it is built.
 */
package com.la.routerautoconnect.bl;

import org.apache.http.Header;

/**
 * Status code, body and headers of one router page response.
 */
public class CustomHttpResponse {
    private int statusCode;
    private String body;
    private Header[] headers;

    public CustomHttpResponse(int statusCode, String body, Header[] headers) {
        this.statusCode = statusCode;
        this.body = body;
        this.headers = headers;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    public Header[] getHeaders() {
        return headers;
    }
}
