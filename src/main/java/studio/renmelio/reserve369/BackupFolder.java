/*
 * Keeps one user-chosen document tree as a backup folder and runs named commands against it.
 * connect takes a persistable read and write grant and stores the tree URI in private preferences.
 * command reads that URI back, lists the folder's direct children whose names match the backup
 * pattern, and serves status, list, read, write and remove on them, or disconnect to drop the
 * grant. Every refusal is an IOException, and commands on one instance run one at a time.
 */
package studio.renmelio.reserve369;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class BackupFolder {
    /**
     * Only names matching this are listed or accepted; write also requires the first 36-character
     * group to equal the envelope's vaultId.
     */
    private static final String PATTERN = "RESERVE369-[a-f0-9-]{36}-[a-f0-9-]{36}-[0-9]{13}-[a-f0-9]{8}\\.reserve369";
    /**
     * 8388608 is 8 × 1024 × 1024; it bounds both the bytes read and the content written.
     */
    private static final int MAX = 8388608;
    private final Context context;
    private final SharedPreferences prefs;
    BackupFolder(Context context) { this.context = context; prefs = context.getSharedPreferences("backup-folder", Context.MODE_PRIVATE); }

    void connect(Intent intent) throws Exception {
        Uri uri = intent.getData();
        if (uri == null || !"content".equals(uri.getScheme()) || !DocumentsContract.isTreeUri(uri)) throw new IOException();
        // Both read and write grants must arrive with the intent; a read-only pick is refused
        // before any permission is taken.
        int flags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (flags != (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) throw new IOException();
        ContentResolver resolver = context.getContentResolver();
        resolver.takePersistableUriPermission(uri, flags);
        String old = prefs.getString("uri", "");
        // commit writes synchronously, so the new URI is stored before the previous grant is
        // released; a failed release is ignored.
        prefs.edit().putString("uri", uri.toString()).commit();
        if (!old.isEmpty() && !old.equals(uri.toString())) {
            try { resolver.releasePersistableUriPermission(Uri.parse(old), flags); } catch (Exception ignored) { }
        }
    }

    private Uri tree() throws IOException {
        String value = prefs.getString("uri", "");
        if (value.isEmpty()) throw new IOException();
        return Uri.parse(value);
    }
    private Uri root(Uri tree) { return DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree)); }
    /**
     * Lists only direct children in provider order; non-matching names are skipped, but a 1001st
     * match or a repeated display name throws, which blocks every later command that needs the
     * listing.
     */
    private LinkedHashMap<String, Uri> files(Uri tree) throws Exception {
        LinkedHashMap<String, Uri> found = new LinkedHashMap<>();
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        try (Cursor cursor = context.getContentResolver().query(children, new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null)) {
            if (cursor == null) throw new IOException();
            while (cursor.moveToNext()) {
                String name = cursor.getString(1);
                if (name != null && name.matches(PATTERN)) {
                    if (found.size() >= 1000 || found.containsKey(name)) throw new IOException();
                    found.put(name, DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0)));
                }
            }
        }
        return found;
    }

    /**
     * disconnect and status never list the folder; read, write, remove and unknown commands all
     * list it first, so a listing failure stops them.
     */
    synchronized JSONObject command(String command, String name, String content) throws Exception {
        if ("disconnect".equals(command)) {
            String old = prefs.getString("uri", "");
            prefs.edit().remove("uri").commit();
            if (!old.isEmpty()) try { context.getContentResolver().releasePersistableUriPermission(Uri.parse(old), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); } catch (Exception ignored) { }
            return new JSONObject().put("connected", false);
        }
        Uri tree = tree();
        ContentResolver resolver = context.getContentResolver();
        if ("status".equals(command)) {
            try (Cursor cursor = resolver.query(root(tree), new String[] { DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null)) {
                if (cursor == null || !cursor.moveToFirst()) throw new IOException();
                return new JSONObject().put("connected", true).put("name", cursor.getString(0));
            }
        }
        Map<String, Uri> items = files(tree);
        if ("list".equals(command)) {
            JSONArray result = new JSONArray();
            for (String file : items.keySet()) result.put(new JSONObject().put("name", file));
            return new JSONObject().put("entries", result);
        }
        // The name must match the pattern even for remove, so a child with any other name is never
        // read, written or deleted.
        if (name == null || !name.matches(PATTERN)) throw new IOException();
        Uri item = items.get(name);
        if ("read".equals(command)) {
            if (item == null) throw new IOException();
            try (InputStream input = resolver.openInputStream(item); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                if (input == null) throw new IOException();
                byte[] part = new byte[8192]; int read;
                // Reading throws once the total would pass MAX: at 8386560 bytes, another
                // 8192-byte chunk gives 8394752 and throws.
                while ((read = input.read(part)) != -1) { if (output.size() + read > MAX) throw new IOException(); output.write(part, 0, read); }
                return new JSONObject().put("text", new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        }
        if ("write".equals(command)) {
            // Existing names are never overwritten; content length counts chars, so the encoded
            // size is checked again below, since UTF-8 can take up to three bytes per char.
            if (item != null || content == null || content.length() > MAX) throw new IOException();
            JSONObject envelope = new JSONObject(content);
            if (!"RESERVE369".equals(envelope.optString("format")) || envelope.optInt("version") != 1 || envelope.optJSONObject("data") == null || !envelope.getJSONObject("data").has("ciphertext") || !name.startsWith("RESERVE369-" + envelope.optString("vaultId") + "-")) throw new IOException();
            byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
            if (bytes.length > MAX) throw new IOException();
            Uri created = DocumentsContract.createDocument(resolver, root(tree), "application/json", name);
            if (created == null) throw new IOException();
            // Mode wt truncates; if opening or writing fails, the new document is deleted so no
            // partial file stays under a valid name, and the original error is rethrown; the byte
            // copy is zeroed either way.
            try (OutputStream output = resolver.openOutputStream(created, "wt")) { if (output == null) throw new IOException(); output.write(bytes); output.flush(); }
            catch (Exception error) { try { DocumentsContract.deleteDocument(resolver, created); } catch (Exception ignored) { } throw error; }
            finally { Arrays.fill(bytes, (byte) 0); }
            return new JSONObject().put("saved", true);
        }
        if ("remove".equals(command)) {
            // A name absent from the folder still reports removed, so repeating a remove succeeds;
            // only a provider refusal throws.
            if (item != null && !DocumentsContract.deleteDocument(resolver, item)) throw new IOException();
            return new JSONObject().put("removed", true);
        }
        throw new IOException();
    }
}
