/*
 * Checks what the WebView client serves on start and prints the served page. Synthetic main-frame
 * requests go straight to the client: the start page must come back as HTML under a content
 * security policy, app.js gives 404 while secret.txt and a POST give 403, and only addresses off
 * the app's own host are taken out of the WebView.
 */
package studio.renmelio.reserve369;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Test;

/** The start: README's start command runs this test, which prints the page it served. */
public class StartTest extends Harness {
    /**
     * Only the URL and method vary; the request claims the main frame, no redirect, no gesture and
     * no headers.
     */
    private static WebResourceRequest request(String url, String method) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void loadsThePageAndServesOnlyWhitelistedAssets() throws Exception {
        String url = shadowOf(web).getLastLoadedUrl();
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(web, request(url, "GET"));
        String html = new String(page.getData().readAllBytes(), UTF_8);
        // The URL, status, type and body are printed so the start command shows what the WebView
        // would render.
        System.out.println(url + "\n" + page.getStatusCode() + " " + page.getMimeType() + "\n" + html);
        assertEquals("https://appassets.androidplatform.net/assets/index.html", url);
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self'"));
        assertTrue(html.contains("<title>RESERVE369</title>"));
        assertEquals(404, client.shouldInterceptRequest(web, request("https://appassets.androidplatform.net/assets/app.js", "GET")).getStatusCode());
        assertEquals(403, client.shouldInterceptRequest(web, request("https://appassets.androidplatform.net/assets/secret.txt", "GET")).getStatusCode());
        assertEquals(403, client.shouldInterceptRequest(web, request(url, "POST")).getStatusCode());
        // false keeps the app's own page in the WebView; true for the outside address means the
        // client handles it instead.
        assertFalse(client.shouldOverrideUrlLoading(web, request(url, "GET")));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://vendor.example/", "GET")));
    }
}
