/*
 * Sends one JSON request to a fixed account endpoint chosen by action and returns the parsed JSON
 * reply. Inputs are checked before any connection opens: the action must be known, the body at
 * most 4096 chars, and the bearer either empty or exactly 43 characters from letters, digits,
 * underscore and hyphen. A non-empty body makes a POST whose top-level keys must be allowed for
 * that action, while an empty body makes a GET, allowed only for catalog or state. Any rejected
 * input or response surfaces as IOException.
 */
package studio.renmelio.reserve369;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AccountAPI {
    static JSONObject request(String action, String body, String bearer) throws Exception {
        if (!Arrays.asList("auth","license","logout","state","catalog").contains(action) ||
            body == null || body.length() > 4096 ||
            bearer == null || (!bearer.isEmpty() && !bearer.matches("[A-Za-z0-9_-]{43}"))) throw new IOException();
        // An empty body means GET, so auth, license and logout always need a body; logout gets an
        // empty allowed set, so only a body with no keys passes.
        boolean write = !body.isEmpty();
        if (write) {
            JSONObject parsed = new JSONObject(body);
            Set<String> allowed = new HashSet<>();
            if ("auth".equals(action)) allowed.addAll(Arrays.asList("action","email","lang","challenge","code"));
            else if ("license".equals(action)) allowed.add("device");
            else if (!"logout".equals(action)) throw new IOException();
            Iterator<String> keys = parsed.keys(); while (keys.hasNext()) if (!allowed.contains(keys.next())) throw new IOException();
        } else if (!Arrays.asList("catalog","state").contains(action)) throw new IOException();
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://api.example/api/products/reserve369/" + action).openConnection();
        try {
            connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
            connection.setConnectTimeout(7000); connection.setReadTimeout(12000);
            connection.setRequestMethod(write ? "POST" : "GET");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            if (!bearer.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + bearer);
            if (write) { connection.setDoOutput(true); try (OutputStream out = connection.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); } }
            int status = connection.getResponseCode();
            String content = connection.getContentType();
            // Redirects are not followed, so a 3xx is rejected here; 4xx and 5xx still pass, and
            // their JSON error body is returned to the caller as if it were a normal reply.
            if (content == null || !content.toLowerCase(Locale.ROOT).startsWith("application/json") || status >= 300 && status < 400) throw new IOException();
            try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream(); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                if (input == null) throw new IOException();
                byte[] chunk = new byte[4096]; int read;
                while ((read = input.read(chunk)) != -1) {
                    // Caps the reply at 250000 bytes: with 248000 buffered, another full 4096-byte
                    // chunk gives 252096 and throws.
                    if (buffer.size() + read > 250000) throw new IOException();
                    buffer.write(chunk, 0, read);
                }
                return new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally { connection.disconnect(); }
    }
}
