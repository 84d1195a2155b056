/*
 * Shared helpers for the screen tests: paths and preferences the app reads, image files written as
 * PNG, a bounded wait that drives Robolectric's main looper, and answers to the camera and gallery
 * intents a screen starts. The answer and next helpers consume the screen's next started intent,
 * so they must be called in the order the screen starts activities. cropped and submit chain these
 * helpers to move a page from the crop screen through the filter screen.
 */
package wellatix.createpdf.docsscaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;

import wellatix.createpdf.R;
import wellatix.createpdf.docsscaner.activities.ColorImageActivity;
import wellatix.createpdf.docsscaner.activities.PolygonViewScreen;

/** Files, preferences and waits that the screen tests share. */
public final class TestSupport {

    private TestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        // The tests' assertions on "count" read this preferences file, so its name must match the
        // one the screens write.
        return context().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
    }

    /** A document folder under the external storage's DocumentScanner folder. */
    public static File docs(String folder) {
        // Robolectric gives each test its own external storage directory, so folders written in
        // one test are not seen by another.
        return new File(Environment.getExternalStorageDirectory(), "DocumentScanner/" + folder);
    }

    /** Writes a PNG of one colour, creating its folder. */
    public static File writeImage(File file, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return writeImage(file, bitmap);
    }

    public static File writeImage(File file, Bitmap bitmap) throws IOException {
        // mkdirs is needed on the first write into a document folder; its result is ignored
        // because the folder may already exist.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the colours read back exactly; files named .jpg also get PNG
            // data, and decoding goes by content, not by name.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Runs the main looper until the condition holds: AsyncTask and Glide finish off it. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds, each advancing looper time by 100 ms and sleeping 10 ms of real
        // time, so background threads can post their results: about 5 s of real time before giving
        // up.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // The condition is checked once more, so a wait that runs out fails the test instead of
        // returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** The host's camera app, so that a capture intent resolves. */
    public static void installCamera() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "host.camera";
        camera.activityInfo.name = "host.camera.Capture";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** Answers the capture that the screen started: the camera writes a photo where it was told. */
    public static void answerCamera(Activity screen, int width, int height) throws IOException {
        // Taking the capture intent consumes it, so the next getNextStartedActivity call sees what
        // the screen starts after the photo.
        Intent capture = shadowOf(screen).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri is assumed to be a file Uri, so its path is a filesystem path the photo
        // can be written to.
        writeImage(new File(output.getPath()), width, height, Color.BLUE);
        // The result carries no data, because the photo location was fixed in advance through
        // EXTRA_OUTPUT.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** Answers the pick that the screen started, as the host's gallery: a content Uri whose data column names the file. */
    public static void answerGallery(Activity screen, int result, File picked) {
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri content = Uri.parse("content://host.gallery/images/7");
        // The fake cursor has one row, maps only the DATA column to index 0 and returns the picked
        // file's path for any column, so resolving the Uri yields that file.
        shadowOf(context().getContentResolver()).setCursor(content, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndexOrThrow(String column) { return column.equals(MediaStore.Images.Media.DATA) ? 0 : -1; }
            @Override public String getString(int column) { return picked.getPath(); }
            @Override public void close() { }
        });
        // The Uri is sent even with a cancelled result, so a screen that ignores the result code
        // would still see a file.
        shadowOf(screen).receiveResult(pick, result, new Intent().setData(content));
    }

    /** Crops the whole page on the crop screen that the given one opened, and returns the filter screen. */
    public static ColorImageActivity cropped(Activity from) {
        PolygonViewScreen crop = next(from, PolygonViewScreen.class);
        // No corner is dragged, so the whole page is cropped.
        crop.findViewById(R.id.crop).performClick();
        return next(crop, ColorImageActivity.class);
    }

    /** Saves the page and waits for the screen that the save opens. */
    public static <T extends Activity> T submit(ColorImageActivity screen, Class<T> then) throws InterruptedException {
        screen.findViewById(R.id.submit).performClick();
        // peek leaves the intent in place, so next can still take it once the save has finished in
        // the background.
        waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return next(screen, then);
    }

    /** Starts, as the host would, the screen that the given one has just started. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Idling runs work posted to the main looper, which may be what starts the next screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the returned screen has its views laid out,
        // ready for clicks.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
