/*
 * Stand-in for the update server and the account server, on https://127.0.0.1:443, where the
 * hosts file beside this folder points vendor.example and api.example. Its certificate, for both
 * names, is in server.p12, which the tests also trust.
 * - The update server is a small working replacement: it serves the files of a folder, JSON as
 *   application/json.
 * - The account server is a sign-in, licence and billing service, so it is a plain stand-in: auth
 *   signs in the email it is sent and answers a new bearer; state and catalog answer for a
 *   signed-in bearer, always unpaid; logout ends the bearer; license always refuses.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class Servers {
    private static final char[] PASSWORD = "reserve369".toCharArray();
    private static HttpsServer server;
    /** The update server's files. */
    public static File releases;
    private static final Map<String, String> SIGNED_IN = new ConcurrentHashMap<>();

    public static synchronized void start() throws Exception {
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/server.p12")) { keys.load(in, PASSWORD); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", Servers::handle);
        server.start();
    }

    public static synchronized void stop() { if (server != null) server.stop(0); server = null; }

    private static void handle(HttpExchange exchange) {
        try (exchange) {
            String host = exchange.getRequestHeaders().getFirst("Host"), path = exchange.getRequestURI().getPath();
            if (host != null && host.startsWith("api.example")) { account(exchange, path.substring(path.lastIndexOf('/') + 1)); return; }
            File file = new File(releases, path.substring(path.lastIndexOf('/') + 1));
            if (!path.startsWith("/reserve369/") || !file.isFile()) { send(exchange, 404, "text/plain", new byte[0]); return; }
            send(exchange, 200, file.getName().endsWith(".json") ? "application/json" : "application/octet-stream", Files.readAllBytes(file.toPath()));
        } catch (Exception e) { e.printStackTrace(); }
    }

    private static void account(HttpExchange exchange, String action) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String bearer = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject reply = new JSONObject();
        int status = 200;
        if ("auth".equals(action)) {
            byte[] random = new byte[32]; new SecureRandom().nextBytes(random);
            String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random), email = new JSONObject(body).getString("email");
            SIGNED_IN.put(token, email);
            reply.put("bearer", token).put("email", email);
        } else if ("license".equals(action)) { status = 403; reply.put("error", "refused"); }
        else if (!SIGNED_IN.containsKey(bearer)) { status = 401; reply.put("error", "signedOut"); }
        else if ("logout".equals(action)) { SIGNED_IN.remove(bearer); reply.put("signedOut", true); }
        else if ("state".equals(action)) reply.put("email", SIGNED_IN.get(bearer)).put("paid", false);
        else if ("catalog".equals(action)) reply.put("paid", false).put("products", new org.json.JSONArray());
        else { status = 404; reply.put("error", "unknown"); }
        send(exchange, status, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
