/*
 * Hands the camera app a file to write a code photo into. create makes a new empty file in a
 * private photos folder and gives its content URI; clear deletes every file there. Only those
 * files are opened, for reading and writing, and the provider is reached only through the grants
 * on the capture intent.
 */
package studio.renmelio.reserve369;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class PhotoProvider extends ContentProvider {
    private static final String AUTHORITY = "studio.renmelio.reserve369.photos";

    private static File folder(Context context) { return new File(context.getCacheDir(), "photos"); }

    static Uri create(Context context) throws IOException {
        File folder = folder(context);
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException();
        File photo = File.createTempFile("photo", ".jpg", folder);
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(photo.getName()).build();
    }

    static void clear(Context context) {
        File[] photos = folder(context).listFiles();
        if (photos != null) for (File photo : photos) photo.delete();
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only a bare name of an existing file in the folder is opened, so no path leads elsewhere.
        String name = uri.getLastPathSegment();
        if (name == null || !name.matches("photo-?[0-9]+\\.jpg")) throw new FileNotFoundException();
        File photo = new File(folder(getContext()), name);
        if (!photo.isFile()) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
