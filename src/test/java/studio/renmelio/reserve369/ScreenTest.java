/*
 * Checks the bridge calls that touch the screen and clipboard, and the lock on pause. A copied
 * code must be marked sensitive and removed after 30 seconds only while it is still the clip. The
 * dark theme must paint the root, the cover and both system bars in one colour. Pausing must show
 * the cover and lock the page, resuming must hide it, and Back goes to the page.
 */
package studio.renmelio.reserve369;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;

/** Copying, theme, close, the account portal and the lock. */
public class ScreenTest extends Harness {
    @Test public void copiesSensitiveTextAndClearsItLater() throws Exception {
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        call("copyText", "RESERVE-CODE-1");
        ClipData clip = clipboard.getPrimaryClip();
        assertEquals("RESERVE-CODE-1", clip.getItemAt(0).getText().toString());
        assertTrue(clip.getDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));
        // Advancing the main looper by 30 seconds runs the delayed clearing without waiting in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(clipboard.hasPrimaryClip());
        call("copyText", "RESERVE-CODE-2");
        // A clip set elsewhere after the copy must survive the delayed clearing.
        clipboard.setPrimaryClip(ClipData.newPlainText("other", "copied elsewhere"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("copied elsewhere", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void themesOpensThePortalAndCloses() throws Exception {
        call("setTheme", "dark");
        int dark = Color.rgb(9, 19, 33);
        assertEquals(dark, ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(dark, ((ColorDrawable) root.getChildAt(1).getBackground()).getColor());
        assertEquals(dark, activity.getWindow().getStatusBarColor());
        assertEquals(dark, activity.getWindow().getNavigationBarColor());
        call("openAccountPortal", "device_0123456789abcdef", "de", "EUR");
        // The page is locked before the portal opens in another activity, so LOCK is the last
        // script evaluated.
        assertEquals(LOCK, shadowOf(web).getLastEvaluatedJavascript());
        assertEquals("https://vendor.example/products/account?product=reserve369&device=device_0123456789abcdef&lang=de&currency=EUR",
                shadowOf(activity).getNextStartedActivity().getDataString());
        call("closeApp");
        assertTrue(activity.isFinishing());
    }

    @Test public void locksWhenPausedAndHandsBackToThePage() {
        View cover = root.getChildAt(1);
        controller.pause();
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(LOCK, shadowOf(web).getLastEvaluatedJavascript());
        controller.resume();
        assertEquals(View.GONE, cover.getVisibility());
        activity.onBackPressed();
        // Back is handed to the page as an event instead of closing the activity.
        assertEquals("window.dispatchEvent(new Event('reserve-native-back'))", shadowOf(web).getLastEvaluatedJavascript());
    }
}
