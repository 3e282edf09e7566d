/*
 * Keeps the vault's password and key behind the device's strong biometric unlock. Enrolling makes
 * an Android Keystore AES-GCM key, under an alias made from the account and date, that needs a
 * strong biometric for each use, and seals the password and key with it once the prompt succeeds;
 * unlocking opens that wrap the same way. One prompt is open at a time, every answer goes to the
 * sender, and nothing throws into the bridge. All members run on the UI thread except status.
 */
package studio.renmelio.reserve369;

import android.app.Activity;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class DeviceUnlock {
    private static final String STORE = "AndroidKeyStore";
    private final Activity activity;
    private final BiConsumer<String, JSONObject> sender;
    private final BooleanSupplier canPrompt;
    private String requestId; private CancellationSignal signal; private boolean closed;

    DeviceUnlock(Activity activity, BiConsumer<String, JSONObject> sender, BooleanSupplier canPrompt) { this.activity = activity; this.sender = sender; this.canPrompt = canPrompt; }

    boolean isActive() { return signal != null; }

    String status(String id) {
        boolean available = false;
        try { available = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && activity.getSystemService(BiometricManager.class).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS; } catch (Exception ignored) { }
        return MainActivity.object("available", available).toString();
    }

    /**
     * Enrolling seals password and keyOrWrap (the vault key); unlocking opens keyOrWrap (the wrap:
     * a 12-byte IV, then the ciphertext). The cipher started here is the one the prompt unlocks.
     */
    void start(String id, String accountId, String date, String password, String keyOrWrap, boolean enroll) {
        if (closed || signal != null || !canPrompt.getAsBoolean()) { sender.accept(id, MainActivity.object("error", "working")); return; }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) { sender.accept(id, MainActivity.object("error", "unavailable")); return; }
        Cipher cipher; byte[] sealed = null;
        try {
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
            if (enroll) {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE);
                generator.init(new KeyGenParameterSpec.Builder(alias(accountId, date), KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setUserAuthenticationRequired(true).setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
                        .setInvalidatedByBiometricEnrollment(true).build());
                cipher.init(Cipher.ENCRYPT_MODE, generator.generateKey());
            } else {
                byte[] wrap = Base64.decode(keyOrWrap, Base64.NO_WRAP);
                Key key = store().getKey(alias(accountId, date), null);
                if (key == null || wrap.length <= 12) throw new GeneralSecurityException();
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, wrap, 0, 12));
                sealed = Arrays.copyOfRange(wrap, 12, wrap.length);
            }
        } catch (Exception e) { sender.accept(id, MainActivity.object("error", "DEVICE_KEY")); return; }
        // The device's language picks the prompt's words; AppLanguages falls back to English.
        String[] words = AppLanguages.words(Locale.getDefault().toLanguageTag().split("-")[0]);
        CancellationSignal open = new CancellationSignal(); Executor executor = activity.getMainExecutor(); byte[] input = sealed;
        requestId = id; signal = open;
        try {
            new BiometricPrompt.Builder(activity).setTitle(words[enroll ? 0 : 1])
                    .setNegativeButton(words[2], executor, (dialog, which) -> finish(open, MainActivity.object("error", "AUTH_CANCELLED")))
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG).build()
                    .authenticate(new BiometricPrompt.CryptoObject(cipher), open, executor, new BiometricPrompt.AuthenticationCallback() {
                        @Override public void onAuthenticationError(int code, CharSequence message) {
                            finish(open, MainActivity.object("error", code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED || code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED ? "AUTH_CANCELLED" : "AUTH_FAILED"));
                        }
                        @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            JSONObject reply;
                            try {
                                if (enroll) {
                                    byte[] iv = cipher.getIV(), secret = cipher.doFinal(new JSONObject().put("password", password).put("key", keyOrWrap).toString().getBytes(StandardCharsets.UTF_8)), wrap = Arrays.copyOf(iv, iv.length + secret.length);
                                    System.arraycopy(secret, 0, wrap, iv.length, secret.length);
                                    reply = MainActivity.object("wrap", Base64.encodeToString(wrap, Base64.NO_WRAP));
                                } else reply = new JSONObject(new String(cipher.doFinal(input), StandardCharsets.UTF_8));
                            } catch (Exception e) { reply = MainActivity.object("error", "DEVICE_KEY"); }
                            finish(open, reply);
                        }
                    });
        } catch (Exception e) { finish(open, MainActivity.object("error", "AUTH_FAILED")); }
    }

    void remove(String id, String accountId, String date) {
        try { store().deleteEntry(alias(accountId, date)); sender.accept(id, MainActivity.object("removed", true)); }
        catch (Exception e) { sender.accept(id, MainActivity.object("error", "DEVICE_KEY")); }
    }

    /**
     * A null id cancels whatever prompt is open; its request is answered AUTH_CANCELLED at once, and
     * the prompt's own later error is ignored.
     */
    void cancel(String id) {
        CancellationSignal open = signal;
        if (open == null || id != null && !id.equals(requestId)) return;
        finish(open, MainActivity.object("error", "AUTH_CANCELLED"));
        open.cancel();
    }

    void close() { closed = true; cancel(null); }

    private void finish(CancellationSignal open, JSONObject reply) {
        if (signal != open) return;
        String id = requestId; signal = null; requestId = null;
        sender.accept(id, reply);
    }
    private static String alias(String accountId, String date) { return "RESERVE369-unlock-" + accountId + "-" + date; }
    private static KeyStore store() throws Exception { KeyStore store = KeyStore.getInstance(STORE); store.load(null); return store; }
}
