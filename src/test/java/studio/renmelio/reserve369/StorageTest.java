package studio.renmelio.reserve369;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.FolderDocuments;

/** Import, export, the backup folder and code photos, against the storage stand-in. */
public class StorageTest extends Harness {
    private static final String BACKUP = "{\"format\":\"RESERVE369\",\"version\":1,\"data\":{\"ciphertext\":\"c2VhbGVk\"}}";
    private static final int GRANTS = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    @Before public void storage() {
        FolderDocuments.folder = new File(activity.getFilesDir(), "documents");
        FolderDocuments.folder.mkdirs();
        Robolectric.setupContentProvider(FolderDocuments.class, FolderDocuments.AUTHORITY);
    }

    private static Intent document(String name, byte[] bytes) throws Exception {
        if (bytes != null) Files.write(new File(FolderDocuments.folder, name).toPath(), bytes);
        return new Intent().setData(DocumentsContract.buildDocumentUri(FolderDocuments.AUTHORITY, "root/" + name)).addFlags(GRANTS);
    }

    @Test public void importsBackupsAndCheckedText() throws Exception {
        call("chooseFile", "i1", "backup");
        pick(Intent.ACTION_OPEN_DOCUMENT, document("vault.reserve369", BACKUP.getBytes(UTF_8)));
        JSONObject imported = answer("i1");
        assertEquals("vault.reserve369", imported.getString("name"));
        assertEquals(BACKUP, imported.getString("text"));
        assertEquals(BACKUP, new JSONObject((String) call("getPending")).getString("text"));
        call("clearPending");
        assertEquals("", call("getPending"));
        call("chooseFile", "i2", "backup");
        pick(Intent.ACTION_OPEN_DOCUMENT, document("other.json", "{\"format\":\"OTHER\",\"version\":1}".getBytes(UTF_8)));
        assertEquals("FORMAT", answer("i2").getString("error"));
        call("chooseFile", "i3", "txt");
        pick(Intent.ACTION_OPEN_DOCUMENT, document("codes.txt", new byte[150_001]));
        assertEquals("FILE_SIZE", answer("i3").getString("error"));
    }

    @Test public void exportsIntoTheChosenDocument() throws Exception {
        call("beginExport", "e1", "RESERVE369-backup.reserve369", "application/json", BACKUP);
        Intent save = pick(Intent.ACTION_CREATE_DOCUMENT, document("saved.reserve369", new byte[0]));
        assertEquals("RESERVE369-backup.reserve369", save.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(answer("e1").getBoolean("saved"));
        assertEquals(BACKUP, Files.readString(new File(FolderDocuments.folder, "saved.reserve369").toPath()));
        call("beginExport", "e2", "backup.json", "application/json", BACKUP);
        assertEquals("FORMAT", answer("e2").getString("error"));
        call("beginExport", "e3", "RESERVE369-Codes.txt", "text/plain", "KEY");
        assertEquals("FORMAT", answer("e3").getString("error"));
    }

    private static String name(String vault) { return "RESERVE369-" + vault + "-" + vault + "-1765800000000-0a1b2c3d.reserve369"; }
    private static String envelope(String vault) { return "{\"format\":\"RESERVE369\",\"version\":1,\"vaultId\":\"" + vault + "\",\"data\":{\"ciphertext\":\"c2VhbGVk\"}}"; }

    @Test public void keepsBackupsInTheConnectedFolder() throws Exception {
        String a = "aaaaaaaa-0000-4000-8000-000000000001", b = "bbbbbbbb-0000-4000-8000-000000000002";
        Intent tree = new Intent().setData(DocumentsContract.buildTreeDocumentUri(FolderDocuments.AUTHORITY, FolderDocuments.ROOT));
        call("chooseBackupFolder", "f1");
        pick(Intent.ACTION_OPEN_DOCUMENT_TREE, new Intent(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        assertEquals("FOLDER", answer("f1").getString("error"));
        call("chooseBackupFolder", "f2");
        pick(Intent.ACTION_OPEN_DOCUMENT_TREE, new Intent(tree).addFlags(GRANTS | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        assertEquals("documents", answer("f2").getString("name"));
        call("folderCommand", "f3", "write", name(a), envelope(a));
        assertTrue(answer("f3").getBoolean("saved"));
        call("folderCommand", "f4", "write", name(b), envelope(b));
        assertTrue(answer("f4").getBoolean("saved"));
        call("folderCommand", "f5", "list", "", "");
        assertEquals(2, answer("f5").getJSONArray("entries").length());
        call("folderCommand", "f6", "read", name(b), "");
        assertEquals(envelope(b), answer("f6").getString("text"));
        String[][] refused = { { "backup.reserve369", envelope(a) }, { name(a), envelope(a) }, { name(a).replace("-0a1b", "-9a1b"), envelope(b) } };
        for (int i = 0; i < refused.length; i++) {
            call("folderCommand", "r" + i, "write", refused[i][0], refused[i][1]);
            assertEquals("FOLDER", answer("r" + i).getString("error"));
        }
        call("folderCommand", "f7", "remove", name(a), "");
        assertTrue(answer("f7").getBoolean("removed"));
        call("folderCommand", "f8", "list", "", "");
        assertEquals(name(b), answer("f8").getJSONArray("entries").getJSONObject(0).getString("name"));
        call("folderCommand", "f9", "disconnect", "", "");
        assertEquals(false, answer("f9").getBoolean("connected"));
    }

    @Test public void readsCodePhotosFromTheCameraOrAPickedFile() throws Exception {
        call("chooseCodePhoto", "p1", true);
        Intent capture = shadowOf(activity).peekNextStartedActivityForResult().intent;
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(GRANTS, capture.getFlags() & GRANTS);
        try (OutputStream out = activity.getContentResolver().openOutputStream(photo)) {
            Bitmap.createBitmap(3000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        answerPicker(MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK, null);
        JSONObject scanned = answer("p1");
        assertTrue(scanned.getString("image").startsWith("data:image/jpeg;base64,/9j/"));
        assertEquals(1500, scanned.getInt("width"));
        assertEquals(500, scanned.getInt("height"));
        assertEquals(0, new File(activity.getCacheDir(), "photos").list().length);
        call("chooseCodePhoto", "p2", true);
        answerPicker(MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_CANCELED, null);
        assertTrue(answer("p2").getBoolean("cancelled"));
        call("chooseCodePhoto", "p3", false);
        pick(Intent.ACTION_OPEN_DOCUMENT, document("notes.txt", "no image".getBytes(UTF_8)));
        assertEquals("scanImageError", answer("p3").getString("error"));
    }
}
