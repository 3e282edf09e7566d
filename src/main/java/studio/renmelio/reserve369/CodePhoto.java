/*
 * Turns a code photo, from the camera or picked, into what the page's scanner draws: a JPEG data
 * URL of the picture, downsampled so that a large photo fits in memory, with its scaled size.
 */
package studio.renmelio.reserve369;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

final class CodePhoto {
    /**
     * A photo is read up to 32 * 1024 * 1024 bytes, and decoded until its longer side is at most
     * 2048 pixels.
     */
    private static final int MAX = 32 * 1024 * 1024, SIDE = 2048;

    private CodePhoto() { }

    static JSONObject read(Context context, Uri uri) throws Exception {
        byte[] bytes;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException();
            bytes = MainActivity.readLimited(input, MAX);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException();
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > SIDE) sample *= 2;
        options.inJustDecodeBounds = false; options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) throw new IOException();
        try {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg)) throw new IOException();
            return new JSONObject().put("image", "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP))
                    .put("width", bitmap.getWidth()).put("height", bitmap.getHeight());
        } finally { bitmap.recycle(); }
    }
}
