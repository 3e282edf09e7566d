/*
 * Checks update lookups and account requests against local servers started before each test and
 * stopped after it. release rewrites the manifest the update check reads, so a test can change it
 * between calls. One test goes from a valid release to a malformed digest to an unreachable
 * server; the other covers sign-in, state and refused requests.
 */
package studio.renmelio.reserve369;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.Servers;

/** Updates and account requests, against the server stand-in. */
public class NetworkTest extends Harness {
    @Before public void servers() throws Exception {
        Servers.releases = new File(activity.getFilesDir(), "releases");
        Servers.releases.mkdirs();
        Servers.start();
    }

    @After public void stop() { Servers.stop(); }

    private static void release(String appId, String sha256) throws Exception {
        Files.write(new File(Servers.releases, "release.json").toPath(), new JSONObject().put("appId", appId).put("version", "1.1.0").put("filename", "RESERVE369-1.1.0.apk")
                .put("versionCode", 2).put("minSdk", 26).put("bytes", 4_000_000).put("sha256", sha256).toString().getBytes(UTF_8));
    }

    @Test public void checksForAndOpensANewerRelease() throws Exception {
        // Sixteen hex digits repeated four times give 64, the hex length of a SHA-256 digest, so
        // this release is accepted.
        release("studio.renmelio.reserve369", "0123456789abcdef".repeat(4));
        call("checkForUpdate", "n1");
        JSONObject found = answer("n1");
        assertEquals("1.1.0", found.getJSONObject("release").getString("version"));
        assertEquals(1, found.getInt("installedCode"));
        // The test expects installed version code 1 and SDK level 35 alongside the release.
        assertEquals(35, found.getInt("sdk"));
        call("openUpdateDownload", "n2");
        assertTrue(answer("n2").getBoolean("opened"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://vendor.example/reserve369/RESERVE369-1.1.0.apk", browser.getDataString());
        release("studio.renmelio.reserve369", "not-a-digest");
        call("checkForUpdate", "v1");
        assertEquals("updateInvalid", answer("v1").getString("error"));
        // Once the check has rejected the manifest, opening the download is refused too instead of
        // reusing the release accepted earlier.
        call("openUpdateDownload", "n3");
        assertEquals("updateInvalid", answer("n3").getString("error"));
        Servers.stop();
        // With the servers stopped, the same check must answer updateOffline, not updateInvalid.
        call("checkForUpdate", "n4");
        assertEquals("updateOffline", answer("n4").getString("error"));
    }

    @Test public void sendsAccountRequests() throws Exception {
        call("accountRequest", "a1", "auth", "{\"action\":\"signIn\",\"email\":\"user@example.com\"}", "");
        String bearer = answer("a1").getString("bearer");
        // 43 characters is the unpadded base64 length of 32 bytes: 256 bits need 43 six-bit
        // characters.
        assertTrue(bearer.matches("[A-Za-z0-9_-]{43}"));
        call("accountRequest", "a2", "state", "", bearer);
        JSONObject state = answer("a2");
        assertEquals("user@example.com", state.getString("email"));
        assertFalse(state.getBoolean("paid"));
        // An auth body without an action, or a bearer too short to be one, gets unavailable; the
        // license request is refused even with a valid bearer.
        call("accountRequest", "a3", "auth", "{\"email\":\"user@example.com\",\"paid\":true}", "");
        assertEquals("unavailable", answer("a3").getString("error"));
        call("accountRequest", "a4", "state", "", "short");
        assertEquals("unavailable", answer("a4").getString("error"));
        call("accountRequest", "a5", "license", "{\"device\":\"phone\"}", bearer);
        assertEquals("refused", answer("a5").getString("error"));
    }
}
