/*
 * Router stand-in: a plain HTTP server on 127.0.0.1 that plays the home router's web admin pages
 * the app drives (login, WAN status, connect and disconnect, the log and its clearing), since the
 * router is a device that can't be had here. It keeps real state: sessions, the WAN link and its
 * address, and a log of the events it served.
 *
 * Run alone: java stubs/router/RouterStandIn.java PORT [USER PASSWORD]   (defaults: admin, "")
 */
package router;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Serves every request through one synchronized handler on the instance, which shares its lock
 * with the public state methods, so requests and direct calls never interleave. Only the login
 * form is answered without a session. A correct name and Base64-decoded password add a random UUID
 * to the session set, which is sent back as the SessionID cookie, and every other path needs a
 * cookie that matches one. A connect request goes through setLinkUp, whose down-to-up transitions
 * raise the lease count that wanIp derives the address from. Login attempts and connect requests
 * append timestamped lines to the log.
 */
public class RouterStandIn {
    private static final String SESSION_COOKIE = "SessionID";

    private final HttpServer server;
    private final String user;
    private final String password;
    private final Set<String> sessions = new HashSet<>();
    private final List<String> log = new ArrayList<>();
    private boolean linkUp = true;
    private int leases = 1;

    public RouterStandIn(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized boolean isLinkUp() {
        return linkUp;
    }

    /** The WAN link going up or down by itself, as when the provider drops it. */
    public synchronized void setLinkUp(boolean up) {
        if (up && !linkUp) leases++;
        linkUp = up;
    }

    /** The WAN address of the current lease, 0.0.0.0 while the link is down. */
    public synchronized String wanIp() {
        return linkUp ? "100.64." + (leases / 250) + "." + (2 + leases % 250) : "0.0.0.0";
    }

    public synchronized String wanGateway() {
        return linkUp ? "100.64.0.1" : "0.0.0.0";
    }

    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parse(query == null ? "" : query);
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (path.equals("/goform/formLogin")) {
            login(exchange, form);
        } else if (!hasSession(exchange)) {
            reply(exchange, 401, "<html><body>Unauthorized</body></html>");
        } else if (path.equals("/Status/wan_connection_status.asp")) {
            reply(exchange, 200, "<?xml version=\"1.0\"?><wan_status><wan_ip_address>" + wanIp() + "</wan_ip_address><wan_gateway>" + wanGateway()
                    + "</wan_gateway></wan_status>");
        } else if (path.equals("/Status/wan_button_action.asp") && params.containsKey("connect")) {
            boolean connect = Boolean.parseBoolean(params.get("connect"));
            setLinkUp(connect);
            record(connect ? "WAN connected, IP " + wanIp() : "WAN disconnected");
            reply(exchange, 200, "<status>Done</status>");
        } else if (path.equals("/Gatewaylog.txt")) {
            StringBuilder text = new StringBuilder();
            for (String line : log) text.append(line).append("<br>\n");
            reply(exchange, 200, text.toString());
        } else if (path.equals("/goform/formSetLog") && "clear".equals(form.get("action"))) {
            log.clear();
            reply(exchange, 200, "<html><body>Log cleared</body></html>");
        } else {
            reply(exchange, 404, "<html><body>Not Found</body></html>");
        }
    }

    private void login(HttpExchange exchange, Map<String, String> form) throws IOException {
        String name = form.getOrDefault("login_n", "");
        String pass;
        try {
            pass = new String(Base64.getMimeDecoder().decode(form.getOrDefault("login_pass", "")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            pass = null;
        }
        if (name.equals(user) && password.equals(pass)) {
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            record("User " + name + " logged in");
            exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
            exchange.getResponseHeaders().add("Location", "http://" + exchange.getRequestHeaders().getFirst("Host")
                    + "/Basic/Wizard_Tp_WanDetect_Login.asp");
            reply(exchange, 302, "");
        } else {
            record("Login failed for user " + name);
            reply(exchange, 200, "<html><body><form action=\"/goform/formLogin\" method=\"post\">"
                    + "<span id=\"txtUserNameBlank\">Wrong user name or password</span></form></body></html>");
        }
    }

    private boolean hasSession(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies == null) return false;
        for (String header : cookies) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE) && sessions.contains(pair[1])) return true;
            }
        }
        return false;
    }

    private void record(String message) {
        log.add(new SimpleDateFormat("MMM dd HH:mm:ss", Locale.US).format(new Date()) + " " + message);
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> map = new HashMap<>();
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        RouterStandIn router = new RouterStandIn(Integer.parseInt(args[0]),
                args.length > 1 ? args[1] : "admin", args.length > 2 ? args[2] : "");
        System.out.println("Router stand-in on http://127.0.0.1:" + router.port());
    }
}
