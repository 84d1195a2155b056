/*
 * Robolectric tests that drive the home screen from the outside: they seed document folders,
 * database rows and the "count" preference, start the screen, click its buttons, and answer the
 * camera or gallery intents it starts through TestSupport. The result is then read from the next
 * started intent, its extras and the stored preferences. Together the tests cover the document
 * list, the camera and gallery routes to the crop screen, and how a stored count decides between
 * starting a new document and adding to an existing one.
 */
package wellatix.createpdf.docsscaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static wellatix.createpdf.docsscaner.TestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import wellatix.createpdf.R;
import wellatix.createpdf.docsscaner.activities.DetailActivity;
import wellatix.createpdf.docsscaner.activities.HomeActivity;
import wellatix.createpdf.docsscaner.activities.PolygonViewScreen;
import wellatix.createpdf.docsscaner.helper.DBHelper;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** The README's start: the manifest's launcher lists the documents the database knows. */
    @Test
    public void launcherListsKnownDocumentsAndOpensOne() throws Exception {
        // All three folders get an image on disk, but only 1 and 2 get a database page, so folder
        // 9 is on disk and unknown to the database, and the list must show exactly two rows.
        DBHelper db = new DBHelper(context());
        for (int id : new int[] {1, 2, 9}) {
            File page = writeImage(new File(docs("Doc Scanner" + id), "a.jpg"), 30, 40, Color.RED);
            if (id != 9) {
                db.insertPage(id, page.getPath());
            }
        }
        // The launcher intent is resolved from the manifest instead of naming HomeActivity, so the
        // test also checks which activity the manifest declares as the launcher.
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Activity home = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();

        assertEquals(context().getString(R.string.app_name), ((TextView) home.findViewById(R.id.name)).getText().toString());
        RecyclerView rows = home.findViewById(R.id.rvDocs);
        // Rows are filled off the main thread, so the looper is driven until both are bound;
        // waitUntil fails the test if they never appear.
        waitUntil(() -> rows.getChildCount() == 2);
        // A set is used because the test does not fix the order of the rows.
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.name)).getText().toString());
            assertNotNull(((ImageView) rows.getChildAt(i).findViewById(R.id.preview)).getDrawable());
        }
        assertEquals(Set.of("Doc Scanner1", "Doc Scanner2"), names);

        // The extra "folder" must equal the name shown on the clicked row, so the click opens that
        // row's document and not simply the first one.
        rows.getChildAt(1).performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(((TextView) rows.getChildAt(1).findViewById(R.id.name)).getText().toString(), detail.getStringExtra("folder"));
    }

    /** The camera writes its photo where Utils.getCameraFilePath says, and the page goes to cropping. */
    @Test
    public void cameraPhotoGoesToCropping() throws Exception {
        // The camera is registered before the screen starts, so the capture intent has a handler
        // when the button is pressed.
        installCamera();
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);

        home.findViewById(R.id.camera).performClick();
        answerCamera(home, 300, 200);

        Intent crop = shadowOf(home).getNextStartedActivity();
        assertEquals(PolygonViewScreen.class.getName(), crop.getComponent().getClassName());
        // The count starts from the default 0 and becomes 1 both in the extra and in the
        // preferences: the photo opens the first document.
        assertEquals(1, crop.getIntExtra("count", 0));
        assertEquals(1, prefs().getInt("count", 0));
        // A width of 300 matches the photo that answerCamera wrote, which proves "imageTest"
        // carries the camera's file path.
        assertEquals(300, BitmapFactory.decodeFile(crop.getStringExtra("imageTest")).getWidth());
    }

    /** A picked image goes to cropping; a cancelled pick changes nothing. */
    @Test
    public void galleryPickGoesToCroppingAndCancelChangesNothing() throws Exception {
        File picked = writeImage(new File(context().getCacheDir(), "picked.png"), 120, 80, Color.GREEN);
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        home.findViewById(R.id.gallery).performClick();
        // With a cancelled result nothing starts and "count" stays absent (read as 0), so a
        // cancelled pick neither opens cropping nor starts a document.
        answerGallery(home, Activity.RESULT_CANCELED, picked);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(0, prefs().getInt("count", 0));

        home.findViewById(R.id.gallery).performClick();
        answerGallery(home, Activity.RESULT_OK, picked);
        Intent crop = shadowOf(home).getNextStartedActivity();
        assertEquals(PolygonViewScreen.class.getName(), crop.getComponent().getClassName());
        assertEquals(1, crop.getIntExtra("count", 0));
        assertEquals(1, prefs().getInt("count", 0));
        // The gallery route hands its path under "imageTest1", not "imageTest"; the width 120 ties
        // it to the picked file.
        assertEquals(120, BitmapFactory.decodeFile(crop.getStringExtra("imageTest1")).getWidth());
    }

    /** A new page starts a new document, unless Home is handed back the stored count; then the chooser opens by itself and the page joins that document. */
    @Test
    public void storedCountOpensChooserAndKeepsTheDocument() throws Exception {
        File picked = writeImage(new File(context().getCacheDir(), "picked.png"), 120, 80, Color.GREEN);
        prefs().edit().putInt("count", 3).commit();
        HomeActivity plain = Robolectric.setupActivity(HomeActivity.class);
        // No count extra was passed, so no chooser dialog opens on its own.
        assertNull(ShadowDialog.getLatestDialog());
        plain.findViewById(R.id.gallery).performClick();
        answerGallery(plain, Activity.RESULT_OK, picked);
        // Stored count 3 plus one gives 4: a plain gallery pick starts a new document.
        assertEquals(4, shadowOf(plain).getNextStartedActivity().getIntExtra("count", 0));

        // This time the count 4 is passed in the intent, and the chooser dialog is expected to
        // open without a click.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(context(), HomeActivity.class).putExtra("count", 4)).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
        answerGallery(home, Activity.RESULT_OK, picked);
        assertEquals(4, shadowOf(home).getNextStartedActivity().getIntExtra("count", 0));
        // The preference stays 4 instead of rising to 5, so the page joins document 4.
        assertEquals(4, prefs().getInt("count", 0));
    }
}
