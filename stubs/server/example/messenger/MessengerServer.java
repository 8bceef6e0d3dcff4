// Stand-in for the web messenger's backend at https://messenger.example/android-push.php, which
// cannot be had here. It keeps sessions, csrf values and push tokens in memory, and records the
// test pushes that it would send, since it cannot reach a push service. It listens on
// 127.0.0.1:443 with the self-signed certificate in stubs/messenger.p12; stubs/hosts points
// messenger.example at it.
package example.messenger;

import com.sun.net.httpserver.HttpContext;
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
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MessengerServer {
    private static final String COOKIE = "PHPSESSID";
    private static MessengerServer local;

    /** Whether push sending is set up on this server. */
    public volatile boolean configured = true;
    /** The tokens that test pushes were sent to, in order. */
    public final List<String> pushes = new CopyOnWriteArrayList<>();
    /** The push endpoint, where a test may add filters. */
    public final HttpContext context;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    private record Session(String user, String csrf) {}

    private MessengerServer() throws Exception {
        char[] password = "messenger".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("stubs/messenger.p12")) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        context = server.createContext("/android-push.php", this::handle);
        server.start();
    }

    /** The one server of this process, started on first use. */
    public static synchronized MessengerServer local() throws Exception {
        if (local == null)
            local = new MessengerServer();
        return local;
    }

    /** Signs the user in and returns the session cookie that the web login sets. */
    public String signIn(String user) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, new Session(user, UUID.randomUUID().toString()));
        return COOKIE + "=" + id;
    }

    /** The push token stored for the user, or null. */
    public String token(String user) {
        return tokens.get(user);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Session session = null;
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(COOKIE))
                session = sessions.get(pair[1]);
        }
        if (session == null) {
            respond(exchange, 401, "{\"ok\":false}");
        } else if (exchange.getRequestMethod().equals("GET")) {
            respond(exchange, 200, "{\"ok\":true,\"configured\":" + configured + ",\"csrf\":\"" + session.csrf() + "\"}");
        } else {
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String token = form.get("token");
            boolean ok = session.csrf().equals(form.get("_csrf")) && token != null && !token.isEmpty();
            if (ok && "test".equals(form.get("action"))) {
                String stored = tokens.get(session.user());
                ok = stored != null;
                if (ok)
                    pushes.add(stored);
            } else if (ok) {
                tokens.put(session.user(), token);
            }
            respond(exchange, 200, "{\"ok\":" + ok + "}");
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String field : body.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2)
                form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
