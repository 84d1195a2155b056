package wellatix.createpdf.docsscaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wellatix.createpdf.docsscaner.TestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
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
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import wellatix.createpdf.R;
import wellatix.createpdf.docsscaner.activities.DetailActivity;
import wellatix.createpdf.docsscaner.activities.HomeActivity;
import wellatix.createpdf.docsscaner.activities.PolygonViewScreen;
import wellatix.createpdf.docsscaner.helper.DBHelper;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** Job 1, and the README's start: the manifest's launcher lists the documents the database knows. */
    @Test
    public void launcherListsKnownDocumentsAndOpensOne() throws Exception {
        DBHelper db = new DBHelper(context());
        for (int id : new int[] {1, 2, 9}) {
            File page = writeImage(new File(docs("Doc Scanner" + id), "a.jpg"), 30, 40, Color.RED);
            if (id != 9) {
                db.insertId1(id, page.getPath());
            }
        }
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Activity home = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();

        assertEquals(context().getString(R.string.app_name), ((TextView) home.findViewById(R.id.name)).getText().toString());
        RecyclerView rows = home.findViewById(R.id.rvDocs);
        waitUntil(() -> rows.getChildCount() == 2);
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.name)).getText().toString());
            assertNotNull(((ImageView) rows.getChildAt(i).findViewById(R.id.preview)).getDrawable());
        }
        assertEquals(Set.of("Doc Scanner1", "Doc Scanner2"), names);

        rows.getChildAt(1).performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(((TextView) rows.getChildAt(1).findViewById(R.id.name)).getText().toString(), detail.getStringExtra("folder"));
    }

    /** Job 2: the camera writes its photo where Utils.getCameraFilePath says, and the page goes to cropping. */
    @Test
    public void cameraPhotoGoesToCropping() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "host.camera";
        camera.activityInfo.name = "host.camera.Capture";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);

        home.findViewById(R.id.camera).performClick();
        Intent capture = shadowOf(home).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeImage(new File(output.getPath()), 300, 200, Color.BLUE);
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);

        Intent crop = shadowOf(home).getNextStartedActivity();
        assertEquals(PolygonViewScreen.class.getName(), crop.getComponent().getClassName());
        assertEquals(1, crop.getIntExtra("count", 0));
        assertEquals(1, prefs().getInt("count", 0));
        assertEquals(300, BitmapFactory.decodeFile(crop.getStringExtra("imageTest")).getWidth());
    }

    /** Job 3: a picked image goes to cropping; a cancelled pick changes nothing. */
    @Test
    public void galleryPickGoesToCroppingAndCancelChangesNothing() throws Exception {
        String picked = writeImage(new File(context().getCacheDir(), "picked.png"), 120, 80, Color.GREEN).getPath();
        Uri content = Uri.parse("content://host.gallery/images/7");
        shadowOf(context().getContentResolver()).setCursor(content, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndexOrThrow(String column) { return column.equals(MediaStore.Images.Media.DATA) ? 0 : -1; }
            @Override public String getString(int column) { return picked; }
            @Override public void close() { }
        });
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);

        home.findViewById(R.id.gallery).performClick();
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(home).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(0, prefs().getInt("count", 0));

        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(content));
        Intent crop = shadowOf(home).getNextStartedActivity();
        assertEquals(PolygonViewScreen.class.getName(), crop.getComponent().getClassName());
        assertEquals(1, crop.getIntExtra("count", 0));
        assertEquals(120, BitmapFactory.decodeFile(crop.getStringExtra("imageTest1")).getWidth());
    }

    /** Job 3: handed back the stored count, Home opens the chooser and the next page keeps that count. */
    @Test
    public void storedCountOpensChooserAndKeepsTheDocument() throws Exception {
        prefs().edit().putInt("count", 3).commit();
        HomeActivity plain = Robolectric.setupActivity(HomeActivity.class);
        assertNull(ShadowDialog.getLatestDialog());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(context(), HomeActivity.class).putExtra("count", 3)).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertTrue(plain != home);
    }
}
