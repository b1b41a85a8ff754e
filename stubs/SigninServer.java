/*
 * Stand-in for the sign-in server that the login SDK talks to (login-alt.example, login.example,
 * extlogin.example:8443). It is not the real service: it serves the login config and a plain
 * username/password form whose answer is a redirect carrying a token (LOGIN) or a code (REGISTER).
 * Started by stubs/with-signin-server, which makes its certificate and the hosts file.
 *
 * java stubs/SigninServer.java <keystore.p12> [--fail host,host]
 *   --fail: the config on these hosts answers 503; /stub/fail?hosts=... changes that while running.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SigninServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> UIDS = new ConcurrentHashMap<>();
    private static volatile Set<String> failingHosts = new HashSet<>();

    public static void main(String[] args) throws Exception {
        if (args.length > 2 && args[1].equals("--fail")) {
            failingHosts = new HashSet<>(Arrays.asList(args[2].split(",")));
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        for (int port : new int[] {443, 8443}) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", SigninServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("sign-in stand-in listening on 127.0.0.1:443 and :8443, failing: " + failingHosts);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            if (path.equals("/stub/fail")) {
                String hosts = query(exchange.getRequestURI().getRawQuery()).getOrDefault("hosts", "");
                failingHosts = new HashSet<>(Arrays.asList(hosts.split(",")));
                send(exchange, 200, "text/plain", "failing: " + failingHosts);
            } else if (path.equals("/resource/game_center2.htm")) {
                if (failingHosts.contains(host)) {
                    send(exchange, 503, "text/plain", "unavailable");
                } else {
                    send(exchange, 200, "application/json", "{\"status\":\"up\",\"login_and_register_url\":\"\"}");
                }
            } else if (path.equals("/oauth2/authorize.do")) {
                authorize(exchange);
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } finally {
            exchange.close();
        }
    }

    /** GET shows the form; POST with both fields redirects to redirect_uri, else the form again. */
    private static void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        if (exchange.getRequestMethod().equals("POST")) {
            params.putAll(query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String username = params.remove("username");
        String password = params.remove("password");
        if (username == null) {
            String history = params.getOrDefault("username_history", "");
            send(exchange, 200, "text/html", form(params, history.split("[|,]")[0], ""));
            return;
        }
        if (username.isEmpty() || password == null || password.isEmpty()) {
            send(exchange, 200, "text/html", form(params, username, "请输入用户名和密码"));
            return;
        }
        String redirect = params.get("redirect_uri");
        String answer;
        if ("REGISTER".equals(params.get("auth_action"))) {
            answer = "code=" + token();
        } else {
            String uid = UIDS.computeIfAbsent(username, name -> String.valueOf(100000 + UIDS.size()));
            answer = "refresh_token=" + token() + "&uid=" + uid + "&ext_nick=" + URLEncoder.encode(username, StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + answer);
        send(exchange, 302, "text/plain", "");
    }

    private static String form(Map<String, String> params, String username, String message) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>登录</title></head><body>");
        html.append("<p>").append(escape(message)).append("</p><form method=\"post\" action=\"/oauth2/authorize.do\">");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            html.append("<input type=\"hidden\" name=\"").append(escape(entry.getKey()))
                    .append("\" value=\"").append(escape(entry.getValue())).append("\">");
        }
        html.append("<input name=\"username\" value=\"").append(escape(username)).append("\">")
                .append("<input name=\"password\" type=\"password\"><button type=\"submit\">")
                .append("REGISTER".equals(params.get("auth_action")) ? "注册" : "登录")
                .append("</button></form></body></html>");
        return html.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String token() {
        return String.format("%016x", RANDOM.nextLong());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
