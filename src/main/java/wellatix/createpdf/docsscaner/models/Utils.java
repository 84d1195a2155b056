/*
 * Static helpers for page images. They give the fixed file the camera writes into, turn a gallery
 * Uri into a file path, save a bitmap as a quality-100 JPEG in HomeActivity's working folder, and
 * make a down-sampled quality-80 copy in the cache. compressImage first decodes only the bounds,
 * picks a power-of-two sample size with calculateInSampleSize, then decodes for real;
 * getCompressed writes those bytes under the source's file name.
 */
package wellatix.createpdf.docsscaner.models;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import wellatix.createpdf.docsscaner.activities.HomeActivity;

/**
 * File and bitmap steps shared by the screens that take, crop and save a page.
 */
public class Utils {

    /** Largest side, in pixels, that a compressed page keeps at least. */
    private static final int MAX_SIZE = 1280;

    /** The one file that the camera writes its photo into and that the result reads back. */
    public static File getCameraFilePath(Context context) {
        // A fixed name, so each photo overwrites the previous one.
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "camera.jpg");
    }

    /** The file path behind a picked image's content Uri, from the MediaStore data column. */
    public static String getRealPathFromUri(Uri uri, Context context) {
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            // Only the first row is read; it holds the picked image's data column.
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        }
    }

    /**
     * Writes the bitmap as name.jpg into HomeActivity's working folder and returns its path. That
     * folder holds only such temporary images: ColorImageActivity empties it after a save.
     */
    public static String storeImage(Bitmap bitmap, Context context, String name) {
        File directory = new File(Environment.getExternalStorageDirectory(), HomeActivity.IMAGE_DIRECTORY);
        // mkdirs returns false when the folder already exists, which is harmless here.
        directory.mkdirs();
        File file = new File(directory, name + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // Quality 100, so the cropped page loses as little as JPEG allows before filtering.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    /** JPEG bytes of the image at path, decoded down-sampled towards MAX_SIZE. */
    public static byte[] compressImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decoding fills outWidth and outHeight without allocating
        // any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, MAX_SIZE, MAX_SIZE);
        // Must be reset, or the second decode would again return no bitmap.
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 80 trades size for detail in the compressed copy.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    /** A reduced copy of the image at path, in the ImageCompressor folder of the cache. */
    public static File getCompressed(Context context, String path) throws IOException {
        File cacheDir = context.getExternalCacheDir();
        // The external cache is null when external storage is unavailable, so the internal cache
        // is used instead.
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        File directory = new File(cacheDir, "ImageCompressor");
        directory.mkdirs();
        // The copy keeps the source's file name, so two sources with the same name from different
        // folders end up in the same cache file.
        File compressed = new File(directory, new File(path).getName());
        try (FileOutputStream fos = new FileOutputStream(compressed)) {
            fos.write(compressImage(path));
        }
        return compressed;
    }

    public static Bitmap getBitmap(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** The largest power of two that keeps both sides at least the requested size. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        // Halves are compared, so the sampled sides never drop below the request. For 4000x3000
        // against 1280, the halves are 2000x1500: a size of 1 passes and becomes 2, then 1000 <
        // 1280 stops the loop at 2, giving a 2000x1500 decode. An image under twice the request
        // gets 1.
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
