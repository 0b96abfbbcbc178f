// Stand-in for the ZalsaZo API server, which can't be had here: HTTPS on 127.0.0.1:443 (the JVM's
// hosts file points api.service.example there), its key in the keystore that the JVM also trusts.
// Each answer is computed from its request: a JSON body echoing the method, path, query, body and
// the Cookie, X-ZalsaZo-Device-Signal and Origin headers, and a new zalsazo_session cookie
// (HttpOnly, Secure) for a request that carries none. A query may ask for a status (status=302)
// or one more Set-Cookie (cookie=...).
package dev.zalsazo.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class ApiServer {
    private ApiServer() {}

    /** Starts the server once a JVM: each Robolectric sandbox has its own copy of this class. */
    public static synchronized void start() throws Exception {
        if (System.getProperty("zalsazo.api.started") != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ApiServer::answer);
        server.start();
        System.setProperty("zalsazo.api.started", "true");
    }

    private static void answer(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> asked = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                asked.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
            Headers request = exchange.getRequestHeaders();
            String cookie = request.getFirst("Cookie");
            Map<String, Object> echo = new LinkedHashMap<>();
            echo.put("method", exchange.getRequestMethod());
            echo.put("path", exchange.getRequestURI().getRawPath());
            echo.put("query", query);
            echo.put("cookie", cookie);
            echo.put("deviceSignal", request.getFirst("X-ZalsaZo-Device-Signal"));
            echo.put("origin", request.getFirst("Origin"));
            echo.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Headers response = exchange.getResponseHeaders();
            response.set("Content-Type", "application/json");
            if (cookie == null || !cookie.contains("zalsazo_session=")) {
                response.add("Set-Cookie", "zalsazo_session=" + UUID.randomUUID() + "; Path=/; HttpOnly; Secure");
            }
            if (asked.containsKey("cookie")) response.add("Set-Cookie", asked.get("cookie"));
            int status = Integer.parseInt(asked.getOrDefault("status", "200"));
            if (status >= 300 && status < 400) response.set("Location", "/v1/");
            byte[] body = new JSONObject(echo).toString().getBytes(StandardCharsets.UTF_8);
            // A 304 carries no body.
            exchange.sendResponseHeaders(status, status == 304 ? -1 : body.length);
            if (status != 304) try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
        } finally {
            exchange.close();
        }
    }
}
