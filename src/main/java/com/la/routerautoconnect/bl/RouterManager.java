/*
 * Drives a router's web admin pages. Each operation looks up a RouterPageInfo by a fixed key in
 * the metadata's page map, sends it through the shared MyHttpClient as GET or POST, and reads the
 * reply. Settings and metadata are loaded from RouterDatabase at construction and again through
 * onChange when the database reports a change. Status, connect and disconnect log in and retry
 * once when the first reply is not 200, and connect and disconnect then wait and read the status
 * again. InternetConnectionError passes through unchanged, and other exceptions are logged and
 * rethrown.
 */
package com.la.routerautoconnect.bl;

import android.util.Log;

import com.la.routerautoconnect.dao.DatabaseChangeListener;
import com.la.routerautoconnect.dao.RouterDatabase;
import com.la.routerautoconnect.domain.InternetState;
import com.la.routerautoconnect.domain.InternetStatus;
import com.la.routerautoconnect.domain.LogMessage;
import com.la.routerautoconnect.domain.RouterMetadata;
import com.la.routerautoconnect.domain.RouterPageInfo;
import com.la.routerautoconnect.domain.RouterSettings;
import com.la.routerautoconnect.exceptions.InternetConnectionError;
import com.la.routerautoconnect.ui.Constants;
import com.la.routerautoconnect.ui.util.CommonUtil;
import com.la.routerautoconnect.ui.util.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class RouterManager implements DatabaseChangeListener {
    private static final String LOG_TAG  = "RouterManager";
    private static volatile RouterManager routerManager;
    /**
     * These three statics start from Constants and are overwritten by load whenever the settings
     * are non-null.
     */
    public static String ROUTER_IP = Constants.DEFAULT_ROUTER_IPADDR;
    public static String ROUTER_USERNAME = Constants.DEFAULT_ROUTER_USERNAME;
    public static String ROUTER_PASSWORD= Constants.DEFAULT_ROUTER_PASSWORD;
    /**
     * These names are keys into routerMetadata's page map; a missing key yields a null
     * RouterPageInfo, which fails in callAndGetHttpResponse.
     */
    private static String LOGIN_PAGE = "Login";
    private static String INTERNET_STATUS_PAGE = "InternetStatus";
    private static String CONNECT_PAGE = "Connect";
    private static String DISCONNECT_PAGE = "Disconnect";
    private static String GET_LOGS_PAGE = "GetLogs";
    private static String CLEAR_LOG_PAGE = "ClearLogs";
    private static String IP_ADDRESS_ATTR = "ip_address";
    private static String GATEWAY_ATTR = "gateway";

    /**
     * Volatile so that the client swapped in by refreshClient is seen by threads running the other
     * methods.
     */
    private volatile MyHttpClient myHttpClient;
    private String routerIp;
    private RouterSettings routerSettings;
    private RouterMetadata routerMetadata;
    private RouterDatabase routerDatabase;

    private RouterManager(RouterDatabase routerDatabase){
        myHttpClient = MyHttpClient.getInstance();
        this.routerDatabase = routerDatabase;
        RouterSettings routerSettings = routerDatabase.getRouterConfig();
        RouterMetadata routerMetadata = routerDatabase.getRouterMetadata();
        load(routerSettings, routerMetadata);
    }

    /**
     * The database argument is used only by the call that creates the manager; later calls return
     * the existing one whatever they pass. Registering as a listener happens once, inside the
     * lock.
     */
    public static RouterManager getInstance(RouterDatabase routerDatabase) {
        if(routerManager==null) {
            synchronized (RouterManager.class) {
                if(routerManager==null) {
                    routerManager = new RouterManager(routerDatabase);
                    routerDatabase.registerListener(routerManager);
                }
            }
        }
        return routerManager;
    }

    /**
     * Null settings leave the static fields at their earlier values while the instance field
     * becomes null. Null metadata makes every later page lookup throw.
     */
    public void load(RouterSettings routerSettings, RouterMetadata routerMetadata) {
        this.routerMetadata = routerMetadata;
        this.routerSettings = routerSettings;
        if(routerSettings!=null) {
            ROUTER_IP = routerSettings.getIpaddress();
            ROUTER_USERNAME = routerSettings.getAdminUsername();
            ROUTER_PASSWORD = routerSettings.getAdminPassword();
        }
    }

    /**
     * Success is a 200 whose body lacks the marker txtUserNameBlank, or a 302 whose Location
     * contains /Basic/Wizard_Tp_WanDetect_Login.asp. A POST answered with any other status gives a
     * null response, so getStatusCode throws NullPointerException, which is logged and rethrown.
     */
    public Boolean login() {
        try {
            RouterPageInfo loginPageInfo = routerMetadata.getPageMap().get(LOGIN_PAGE);
            CustomHttpResponse customHttpResponse = callAndGetHttpResponse(loginPageInfo);
            if (customHttpResponse.getStatusCode() == 200) {
                if (customHttpResponse.getBody().contains("txtUserNameBlank")) {
                    Log.i(LOG_TAG, "Router login failed: html contains txtUserNameBlank");
                    return false;
                } else
                    return true;
            } else if (customHttpResponse.getStatusCode() == 302) {
                if (customHttpResponse.getHeaders().length > 0) {
                    for (Header h : customHttpResponse.getHeaders()) {
                        Log.i(LOG_TAG, "Router login: header name: " + h.getName() + ", value: " + h.getValue());
                        if (h.getName().equals("Location") && h.getValue().contains("/Basic/Wizard_Tp_WanDetect_Login.asp"))
                            return true;
                    }
                }
            }
            Log.i(LOG_TAG, "Router login failed");
            return false;
        } catch (InternetConnectionError ex) {
            // Rethrown before the generic catch so the client's error is not logged again. Since
            // login declares no throws clause, InternetConnectionError must be unchecked.
            throw ex;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error in login", ex);
            // Precise rethrow lets this compile without a throws clause, because the try block
            // throws no checked exception.
            throw ex;
        }
    }

    /**
     * The method string is matched case-insensitively. Any other value sends nothing and returns a
     * synthetic 501 with an empty body and null headers.
     */
    private CustomHttpResponse callAndGetHttpResponse(RouterPageInfo loginPageInfo) {
        if (loginPageInfo.getMethod().equalsIgnoreCase("post")) {
            return myHttpClient.postPageAndReturnResponse(loginPageInfo.getUrl(), loginPageInfo.getFormMap());
        } else if (loginPageInfo.getMethod().equalsIgnoreCase("get")) {
            return myHttpClient.getPageAndReturnResponse(loginPageInfo.getUrl());
        }
        return new CustomHttpResponse(501, "", null);
    }

    public Boolean clearLogs() {
        try {
            Log.i(LOG_TAG, "call clear logs");
            RouterPageInfo clearLogsPage = routerMetadata.getPageMap().get(CLEAR_LOG_PAGE);
            CustomHttpResponse resp = callAndGetHttpResponse(clearLogsPage);
            String response = resp.getBody();
            // For a GET page the body is never null, because a failed read becomes
            // "status|message", so any reply counts as cleared.
            if (response != null) {
                Log.i(LOG_TAG, "log is cleared");
                return true;
            }
            return false;
        } catch (InternetConnectionError ex) {
            throw ex;
        } catch (RuntimeException ex) {
            Log.e(LOG_TAG, "Error in clearLogs", ex);
            throw ex;
        }
    }

    public List<LogMessage> getLogs() {
        try {
            Log.i(LOG_TAG, "Calling get logs");
            RouterPageInfo getLogsPage = routerMetadata.getPageMap().get(GET_LOGS_PAGE);
            CustomHttpResponse resp = callAndGetHttpResponse(getLogsPage);
            String response = resp.getBody();
            Log.i(LOG_TAG, "Get logs response: " + response);
            List<LogMessage> logList = new ArrayList<LogMessage>();
            // Each line loses every "<br>" and is split on single spaces. For "t1 t2 t3 rest",
            // dateStr is "t1 t2 t3" and message is " rest" with its leading space. Lines with
            // fewer than three tokens are dropped.
            for (String line : response.split("\n")) {
                String logLine = line.replace("<br>", "");
                if (logLine.length() > 0) {
                    String logArr[] = logLine.split(" ");
                    // the first three words form the timestamp
                    if (logArr.length > 2) {
                        String dateStr = logArr[0] + " " + logArr[1] + " " + logArr[2];
                        // replace removes every occurrence of dateStr in the line, not only the
                        // leading one.
                        String message = logLine.replace(dateStr, "");
                        Date date = DateUtil.getDate(dateStr);
                        logList.add(new LogMessage(date, message));
                    }
                }
            }
            // newest first
            Collections.sort(logList, new Comparator<LogMessage>() {
                // Collections.sort is stable, so entries with the same date keep the order of the
                // response.
                public int compare(LogMessage l1,LogMessage l2) {
                    return l2.getDate().compareTo(l1.getDate());
                };
            });
            return logList;
        } catch (InternetConnectionError ex) {
            throw ex;
        }catch (Exception ex) {
            Log.e(LOG_TAG, "Error in getLogs", ex);
            throw ex;
        }
    }

    public InternetStatus getInternetStatus() {
        try {
            Log.i(LOG_TAG, "getting internet status from router");
            // Returned unchanged when the final reply is not 200 or has no body, so none of its
            // setters have run in that case.
            InternetStatus internetStatus = new InternetStatus();
            Log.i(LOG_TAG, "routerMetadata.pageMap: "+routerMetadata.getPageMap());
            RouterPageInfo internetPage = routerMetadata.getPageMap().get(INTERNET_STATUS_PAGE);
            Log.i(LOG_TAG, "internet page: "+internetPage);
            CustomHttpResponse resp = callAndGetHttpResponse(internetPage);
            if (resp.getStatusCode() != 200) {
                Log.i(LOG_TAG, "Error getting status: " + resp.getStatusCode() + ", trying with login");
                // The login result is ignored, and the second reply is used whatever it is.
                login();
                resp = callAndGetHttpResponse(internetPage);
            }
            String responseString = resp.getBody();
            Log.i(LOG_TAG, "getInternetStatus: " + responseString);
            // Only a 200 with a body is parsed into fields.
            if (resp.getStatusCode() == 200 && responseString != null) {
                Map<String,String> extractDataMap = internetPage.getExtractDataMap(responseString);
                Log.i(LOG_TAG, "extractDataMap: " + extractDataMap);
                String ipAddr = extractDataMap.get(IP_ADDRESS_ATTR);
                String gwIp = extractDataMap.get(GATEWAY_ATTR);
                if (ipAddr != null && !ipAddr.equals("0.0.0.0")) {
                    internetStatus.setIpaddress(ipAddr);
                    internetStatus.setGateway(gwIp);
                    internetStatus.setInternetState(InternetState.CONNECTED);
                } else {
                    internetStatus.setIpaddress(Constants.IP_ADDRESS_NOT_AVAILABLE);
                    internetStatus.setGateway(Constants.GATEWAY_NOT_AVAILABLE);
                    internetStatus.setInternetState(InternetState.DISCONNECTED);
                }
            }
            Log.i(LOG_TAG, "internet status from router: " + internetStatus);
            return internetStatus;
        }  catch (InternetConnectionError ex) {
            throw ex;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error in getInternetStatus", ex);
            throw ex;
        }
    }

    public InternetStatus connectInternet() {
        try {
            Log.i(LOG_TAG, "Calling connect internet");
            RouterPageInfo connectPage = routerMetadata.getPageMap().get(CONNECT_PAGE);
            // The reply to the connect page, including the retry, is never inspected; success is
            // judged only by the status read afterwards.
            CustomHttpResponse resp = callAndGetHttpResponse(connectPage);
            if (resp.getStatusCode() != 200) {
                login();
                resp = callAndGetHttpResponse(connectPage);
            }
            // Blocks the calling thread for SLEEP_BETWEEN_CONNECT before reading the status, which
            // may itself log in again.
            CommonUtil.sleep(Constants.SLEEP_BETWEEN_CONNECT);
            return getInternetStatus();
        } catch (InternetConnectionError ex) {
            throw ex;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error in connectInternet", ex);
            throw ex;
        }
    }

    /**
     * Follows the same steps as connectInternet with the disconnect page.
     */
    public InternetStatus disconnectInternet() {
        try {
            Log.i(LOG_TAG, "Calling disconnect internet");
            RouterPageInfo disconnectpage = routerMetadata.getPageMap().get(DISCONNECT_PAGE);
            CustomHttpResponse resp = callAndGetHttpResponse(disconnectpage);
            if (resp.getStatusCode() != 200) {
                login();
                resp = callAndGetHttpResponse(disconnectpage);
            }
            CommonUtil.sleep(Constants.SLEEP_BETWEEN_CONNECT);
            return getInternetStatus();
        } catch (InternetConnectionError ex) {
            throw ex;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error in disconnectInternet", ex);
            throw ex;
        }
    }

    /**
     * Manual run: logs in, reads the status, and only when the router reports CONNECTED calls
     * connect, waits and reads the status again.
     */
    public static void main(String[] args) {
        RouterManager routerFix = new RouterManager(null);
        Boolean loginSuccess = routerFix.login();
        int i = 0;
        if (loginSuccess) {
            System.out.println("Login success, getting internet status");
            InternetStatus internetStatus = routerFix.getInternetStatus();
            if (internetStatus.getInternetState().equals(InternetState.CONNECTED)) {
                System.out.println("Internet is available");
            } else {
                System.out.println("Internet is not available");
            }
            if (internetStatus.getInternetState().equals(InternetState.CONNECTED)) {
                i++;
                System.out.println("[" + i + "] Calling internet connect");
                internetStatus = routerFix.connectInternet();
                if (internetStatus.getInternetState().equals(InternetState.CONNECTED)) {
                    System.out.println("[" + i + "] Internet connect is called successfully.");
                }
                CommonUtil.sleep(Constants.SLEEP_BETWEEN_CONNECT);
                System.out.println("[" + i + "] Getting new internet status.");
                internetStatus = routerFix.getInternetStatus();
                if (internetStatus.getInternetState().equals(InternetState.CONNECTED)) {
                    System.out.println("[" + i + "] Internet is available after connect.");
                } else {
                    System.out.println("[" + i + "] Internet is not available after connect.");
                }
            }
        }
    }

    public void setRouterIp(String routerIp) {
        this.routerIp = routerIp;
    }

    /**
     * Called by RouterDatabase after a change; requests that come later use the new settings and
     * pages.
     */
    public void onChange(RouterSettings routerSettings, RouterMetadata routerMetadata) {
        load(routerSettings, routerMetadata);
    }

    /**
     * Swaps the shared client singleton, and this manager then sends its requests through the new
     * one.
     */
    public void refreshClient() {
        // The order matters: the old singleton must be replaced before getInstance runs, or the
        // shut-down client would be fetched again.
        myHttpClient.refreshClient();
        myHttpClient = MyHttpClient.getInstance();
    }

    public RouterSettings getRouterSettings() {
        return routerSettings;
    }
}
