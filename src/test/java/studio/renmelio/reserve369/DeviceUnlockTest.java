/*
 * Drives device unlock through the page's bridge calls and checks the answers the page receives.
 * Before each test a keystore provider is registered and strong biometrics are marked available;
 * prompts are then finished through Robolectric's current prompt session. One test follows a
 * single wrap through unlock, a wrong account, a wrong date and removal; the other checks that
 * only one prompt runs at a time and that cancelling or locking answers AUTH_CANCELLED.
 */
package studio.renmelio.reserve369;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;

import java.security.Security;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import stubs.AndroidKeyStore;

/** Device unlock through the bridge; Robolectric's biometric prompt stands in for the sensor. */
public class DeviceUnlockTest extends Harness {
    @Before public void device() {
        // Security providers are process-wide, so one is added only when none of that name is
        // installed yet; the keystore lookups in DeviceUnlock then resolve to it.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStore());
        ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
    }

    /**
     * The bridge takes the id, password, account id, vault key and date in that order; the wrap
     * returned is the base64 text later passed back to unlockDeviceVault.
     */
    private String enrol(String id, String accountId, String date) throws Exception {
        call("enrollDeviceUnlock", id, "correct horse", accountId, "vault-key", date);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        return answer(id).getString("wrap");
    }

    @Test public void enrolsUnlocksAndRemoves() throws Exception {
        assertTrue(new JSONObject((String) call("getDeviceUnlockStatus", "u0")).getBoolean("available"));
        String wrap = enrol("u1", "account-1", "2026-12-16");
        call("unlockDeviceVault", "u2", "account-1", "2026-12-16", wrap);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        JSONObject opened = answer("u2");
        assertEquals("correct horse", opened.getString("password"));
        assertEquals("vault-key", opened.getString("key"));
        enrol("u3", "account-2", "2026-12-16");
        // Enrolling account-2 made its own key under its own alias, so account-1's wrap reaches
        // the prompt but fails GCM's tag check in doFinal, and the success handler answers
        // DEVICE_KEY.
        call("unlockDeviceVault", "u4", "account-2", "2026-12-16", wrap);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("DEVICE_KEY", answer("u4").getString("error"));
        // No key exists under the alias for this date, so getKey returns null and start answers
        // DEVICE_KEY before any prompt opens, which is why no session is completed here.
        call("unlockDeviceVault", "u5", "account-1", "2026-12-17", wrap);
        assertEquals("DEVICE_KEY", answer("u5").getString("error"));
        call("removeDeviceUnlock", "u6", "account-1", "2026-12-16");
        assertTrue(answer("u6").getBoolean("removed"));
        call("unlockDeviceVault", "u7", "account-1", "2026-12-16", wrap);
        assertEquals("DEVICE_KEY", answer("u7").getString("error"));
    }

    @Test public void cancelsAndVoidsAnswersOnLock() throws Exception {
        call("enrollDeviceUnlock", "c1", "pw", "account-1", "vault-key", "2026-12-16");
        call("enrollDeviceUnlock", "c2", "pw", "account-1", "vault-key", "2026-12-16");
        // The first prompt still holds the signal, so the second request is refused with working.
        assertEquals("working", answer("c2").getString("error"));
        call("cancelDeviceUnlock", "c1");
        assertEquals("AUTH_CANCELLED", answer("c1").getString("error"));
        call("enrollDeviceUnlock", "c3", "pw", "account-1", "vault-key", "2026-12-16");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        // The test expects the screen-off lock to void c3's answer after its prompt succeeded, so
        // the last answer for c3 is AUTH_CANCELLED.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals("AUTH_CANCELLED", answer("c3").getString("error"));
    }
}
