/*
 * Wraps one shared Apache DefaultHttpClient and exposes GET and POST calls that return either a
 * body string or a CustomHttpResponse with status, body and headers. Every request method holds
 * this instance's lock for its whole run, so requests made through one instance go out one at a
 * time. Any failure while sending or reading is logged and rethrown as InternetConnectionError. A
 * status that is not accepted releases its content and returns null, except in
 * getPageAndReturnResponse, which returns every status. refreshClient shuts the client down and
 * replaces the singleton.
 */
package com.la.routerautoconnect.bl;

import android.util.Log;

import com.la.routerautoconnect.exceptions.InternetConnectionError;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class MyHttpClient {
    private static final String LOG_TAG  = "MyHttpClient";
    /**
     * The instance handed out by getInstance; refreshClient assigns a new one, so it can change
     * while the process runs.
     */
    private static MyHttpClient myHttpClient = null;
    private HttpClient httpClient = null;

    /**
     * It is reentrant, so the form postPage can call postPageAndReturnResponse while already
     * holding it. An instance made by refreshClient has its own lock and does not wait on requests
     * still running on the old one.
     */
    private ReentrantLock reentrantLock = new ReentrantLock();

    private MyHttpClient() {
        httpClient = new DefaultHttpClient();
        // Both limits are 5000 ms: CONNECTION_TIMEOUT bounds opening the connection and SO_TIMEOUT
        // bounds each wait for data. Exceeding either throws inside execute and reaches the caller
        // as InternetConnectionError.
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
        httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
    }

    public static MyHttpClient getInstance() {
        synchronized (MyHttpClient.class) {
            if(myHttpClient == null) {
                myHttpClient = new MyHttpClient();
            }
        }
        return myHttpClient;
    }

    public String postPage(String url, String content) throws InternetConnectionError{
        reentrantLock.lock();
        try {
            Log.i(LOG_TAG, "HTTP POST REQ: "+url);
            HttpPost request = new HttpPost(url);
            request.setEntity(new StringEntity(content));
            HttpResponse response = httpClient.execute(request);
            StatusLine responseStatus = response.getStatusLine();
            int		 statusCode		= responseStatus.getStatusCode();
            // Only 200 yields a body; any other status, including a redirect, returns null instead
            // of throwing.
            if (statusCode == 200) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                response.getEntity().writeTo(bos);
                // ByteArrayOutputStream.toString decodes with the platform default charset, not a
                // charset the response declares.
                String data = bos.toString();
                bos.close();
                Log.i(LOG_TAG, "HTTP POST RESP received");
                return data;
            } else {
                // Closing the unread content releases the connection so that the next execute on
                // this client can use it.
                if (response.getEntity() != null) response.getEntity().getContent().close();
                return null;
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error getting page "+url, ex);
            // The cause is only logged, and the caller gets an InternetConnectionError without it.
            throw new InternetConnectionError();
        } finally {
            reentrantLock.unlock();
        }
    }

    public String postPage(String url, Map<String,String> formMap) throws InternetConnectionError{
        reentrantLock.lock();
        try {
            Log.i(LOG_TAG, "HTTP POST REQ: " + url);
            // Locking again inside postPageAndReturnResponse raises the hold count to 2, and both
            // finally blocks bring it back to 0. A null here means a status other than 200 or 302.
            CustomHttpResponse resp = postPageAndReturnResponse(url, formMap);
            if (resp == null) return null;
            Log.i(LOG_TAG, "HTTP POST RESP received");
            return resp.getBody();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error getting page " + url, ex);
            throw new InternetConnectionError();
        } finally {
            reentrantLock.unlock();
        }
    }

    public CustomHttpResponse postPageAndReturnResponse(String url, Map<String,String> formMap) throws InternetConnectionError{
        reentrantLock.lock();
        try {
            Log.i(LOG_TAG, "HTTP POST REQ: " + url);
            HttpPost request = new HttpPost(url);
            List<NameValuePair> postParameters = new ArrayList<>();
            // Each map entry becomes one form field, in the map's iteration order. A null formMap
            // fails here and ends as InternetConnectionError.
            Iterator<Map.Entry<String, String>> it = formMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> pairs = it.next();
                postParameters.add(new BasicNameValuePair(pairs.getKey(), pairs.getValue()));
            }
            // The fields are sent URL-encoded; for example {user: "a b"} becomes the body
            // user=a+b.
            request.setEntity(new UrlEncodedFormEntity(postParameters));
            HttpResponse response = httpClient.execute(request);
            StatusLine responseStatus = response.getStatusLine();
            // A 302 counts as success alongside 200 so the caller receives the redirect's headers;
            // RouterManager.login decides by its Location header.
            if (responseStatus.getStatusCode() == 200 || responseStatus.getStatusCode() == 302) {
                Log.i(LOG_TAG, "HTTP POST RESP received with status: " + responseStatus.getStatusCode());
                int statusCode = response.getStatusLine().getStatusCode();
                String body = EntityUtils.toString(response.getEntity());
                Header headers[] = response.getAllHeaders();
                return new CustomHttpResponse(statusCode, body, headers);
            } else {
                if (response.getEntity() != null) response.getEntity().getContent().close();
                return null;
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error getting page " + url, ex);
            throw new InternetConnectionError();
        } finally {
            reentrantLock.unlock();
        }
    }

    public String getPage(String url) throws InternetConnectionError {
        reentrantLock.lock();
        try {
            Log.i(LOG_TAG, "HTTP GET: "+url);
            HttpGet request = new HttpGet(url);
            HttpResponse response = httpClient.execute(request);
            StatusLine responseStatus = response.getStatusLine();
            int statusCode = responseStatus.getStatusCode();
            if (statusCode == 200) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                response.getEntity().writeTo(bos);
                String data = bos.toString();
                bos.close();
                Log.i(LOG_TAG, "HTTP POST RESP received");
                return data;
            } else {
                if (response.getEntity() != null) response.getEntity().getContent().close();
                return null;
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error getting page (1) "+url, ex);
            throw new InternetConnectionError();
        } finally {
            reentrantLock.unlock();
        }
    }

    /**
     * Returns a result for every status code and leaves the judgement to the caller; only a failed
     * request throws.
     */
    public CustomHttpResponse getPageAndReturnResponse(String url) throws InternetConnectionError {
        reentrantLock.lock();
        try {
			HttpGet request = new HttpGet(url);
			HttpResponse response = httpClient.execute(request);
			StatusLine responseStatus = response.getStatusLine();
			int statusCode = response.getStatusLine().getStatusCode();
            String body = null;
            // A failure while reading the body does not fail the call. The body becomes the
            // status, a bar and the exception message, so a 204 with no entity gives "204|"
            // followed by the NullPointerException's message.
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                response.getEntity().writeTo(bos);
                body = bos.toString();
                bos.close();
                Log.i(LOG_TAG, "HTTP GET RESP received");
            } catch (Exception ex) {
                body = responseStatus.getStatusCode()+"|"+ex.getMessage();
            }
            Header headers[] = response.getAllHeaders();
            return new CustomHttpResponse(statusCode, body, headers);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error getting page (2) "+url, ex);
            throw new InternetConnectionError();
        } finally {
            reentrantLock.unlock();
        }
    }

    /**
     * Later getInstance calls return the new client. This one's connections are closed, so a
     * reference obtained earlier must be replaced.
     */
    public void refreshClient() {
        // Runs without taking reentrantLock, so it does not wait for a request in progress. The
        // replacement gets a new DefaultHttpClient with the same timeouts and its own lock.
        httpClient.getConnectionManager().shutdown();
        myHttpClient = new MyHttpClient();
    }
}
