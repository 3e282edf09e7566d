/*
 * Builds MainActivity through its full start, finds the page's WebView and the object registered
 * as ReserveAndroid, invokes bridge methods by name and reads answers from the script the WebView
 * was last asked to evaluate. answerPicker and pick complete activities started for a result.
 */
package studio.renmelio.reserve369;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Starts MainActivity as the system does and calls its bridge as the page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    static final String LOCK = "window.reserveNativeLock&&window.reserveNativeLock()";
    ActivityController<MainActivity> controller; MainActivity activity; ViewGroup root; WebView web; private Object bridge;

    @Before public void start() {
        // setup runs create, start and resume; the WebView is expected as the first child of the
        // content root, and ScreenTest reads the cover as its second child.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        bridge = shadowOf(web).getJavascriptInterface("ReserveAndroid");
    }

    Object call(String name, Object... args) throws Exception {
        // Methods match by name only, so the first declared one wins; reflection unboxes the
        // arguments, so a Double or Boolean fills a double or boolean parameter.
        for (Method method : bridge.getClass().getDeclaredMethods()) if (method.getName().equals(name)) { method.setAccessible(true); return method.invoke(bridge, args); }
        throw new NoSuchMethodException(name);
    }

    /** Waits for the page's answer to one request, as window.reserveNativeChunk receives it. */
    JSONObject answer(String id) throws Exception {
        // The quoted id and the comma keep u1 from matching an answer to u10.
        String prefix = "window.reserveNativeChunk&&window.reserveNativeChunk(" + JSONObject.quote(id) + ",";
        for (int i = 0; i < 1000; i++) {
            // Each round advances the main looper by 10 ms and sleeps 5 ms of real time for
            // background work; after 1000 rounds the test fails.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            String script = shadowOf(web).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(prefix)) {
                // The text from the call's opening parenthesis to the last two characters becomes
                // a three-element array: the id, the answer as a JSON string, and a flag that must
                // be true.
                JSONArray call = new JSONArray("[" + script.substring(script.indexOf('(', 30) + 1, script.length() - 2) + "]");
                assertEquals(true, call.getBoolean(2));
                return new JSONObject(call.getString(1));
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no answer to " + id);
    }

    /** Answers the activity that the app started for a result, as the system would. */
    Intent answerPicker(String action, int result, Intent data) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, result, data);
        return started.intent;
    }

    Intent pick(String action, Intent data) { return answerPicker(action, Activity.RESULT_OK, data); }
}
