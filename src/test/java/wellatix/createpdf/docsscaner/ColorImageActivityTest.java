/*
 * Drives ColorImageActivity under Robolectric after picking a drawn page from HomeActivity's
 * gallery button and passing it through the crop screen with TestSupport helpers. One test checks
 * each filter's effect on a paper pixel and a square pixel, and that only the tapped option
 * carries a colour filter. The others check that submit saves into Doc Scanner<count + 1>, records
 * that id, empties the working image folder and shows ShowImageActivity, and that a blocked folder
 * is reported while the screen stays able to retry.
 */
package wellatix.createpdf.docsscaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wellatix.createpdf.docsscaner.TestSupport.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import wellatix.createpdf.R;
import wellatix.createpdf.docsscaner.activities.ColorImageActivity;
import wellatix.createpdf.docsscaner.activities.HomeActivity;
import wellatix.createpdf.docsscaner.activities.ShowImageActivity;
import wellatix.createpdf.docsscaner.helper.DBHelper;

@RunWith(RobolectricTestRunner.class)
public class ColorImageActivityTest {

    /**
     * The five filter options; choose asserts the tint state of all of them after every tap.
     */
    private static final int[] OPTIONS = {R.id.myImageViewNormal, R.id.myImageViewLighten, R.id.myImageViewBW,
            R.id.myImageViewGray, R.id.myImageViewEnhance};

    /** The filter screen on a page picked from the gallery: light paper with a dark square in its middle. */
    private static ColorImageActivity filterScreen() throws Exception {
        // On a 100x100 page with the square at 40..60, choose's sample at (10,10) lands on paper
        // and its sample at (50,50) lands inside the square.
        Bitmap page = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        page.eraseColor(0xFFF0C080);
        Paint ink = new Paint();
        ink.setColor(0xFF204010);
        new Canvas(page).drawRect(40, 40, 60, 60, ink);
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        home.findViewById(R.id.gallery).performClick();
        // The written file is handed back as the gallery's result.
        answerGallery(home, Activity.RESULT_OK, writeImage(new File(context().getCacheDir(), "picked.png"), page));
        return cropped(home);
    }

    /** Taps an option, waits for the page to show its result, checks that only that option is tinted and returns the pixels at the paper and at the square. */
    private static int[] choose(ColorImageActivity screen, int option) throws Exception {
        ImageView image = screen.findViewById(R.id.img11);
        // Kept from before the click, so the wait can tell the new result from the drawable
        // already shown.
        Drawable before = image.getDrawable();
        screen.findViewById(option).performClick();
        // The filtered page arrives later, so the test waits for a new BitmapDrawable.
        waitUntil(() -> image.getDrawable() instanceof BitmapDrawable && image.getDrawable() != before);
        for (int id : OPTIONS) {
            // An option carries a colour filter exactly when it is the one tapped.
            assertEquals(id == option, ((ImageView) screen.findViewById(id)).getDrawable().getColorFilter() != null);
        }
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int w = shown.getWidth(), h = shown.getHeight();
        // Sampled relative to the shown bitmap's size, so the points still hit paper and square if
        // the page was rescaled.
        return new int[] {shown.getPixel(w / 10, h / 10), shown.getPixel(w / 2, h / 2)};
    }

    /** Each filter works on the original page, and the tapped option is the tinted one. */
    @Test
    public void filtersChangeThePageAndTintTheChosenOption() throws Exception {
        ColorImageActivity screen = filterScreen();
        // Normal first gives the untouched paper colour as the baseline.
        int paper = choose(screen, R.id.myImageViewNormal)[0];

        int lighter = choose(screen, R.id.myImageViewLighten)[0];
        // Lighten adds 0x33 to each channel, capped at 255: a channel of 200 becomes 251 and one
        // of 240 becomes 255.
        assertEquals(Math.min(255, Color.red(paper) + 0x33), Color.red(lighter));
        assertEquals(Math.min(255, Color.green(paper) + 0x33), Color.green(lighter));
        assertEquals(Math.min(255, Color.blue(paper) + 0x33), Color.blue(lighter));

        for (int p : choose(screen, R.id.myImageViewGray)) {
            // Gray makes all three channels equal at both the paper and the square.
            assertTrue(Color.red(p) == Color.green(p) && Color.green(p) == Color.blue(p));
        }
        int[] blackAndWhite = choose(screen, R.id.myImageViewBW);
        // Black and white turns the light paper pure white and the dark square pure black.
        assertEquals(Color.WHITE, blackAndWhite[0]);
        assertEquals(Color.BLACK, blackAndWhite[1]);
        // RenderScript computes nothing under Robolectric: Enhance is checked for its tint only
        choose(screen, R.id.myImageViewEnhance);
        // Normal after other filters brings back the baseline, so each filter starts from the
        // original and they do not stack.
        assertEquals(paper, choose(screen, R.id.myImageViewNormal)[0]);
    }

    /** A page of a new document is saved into Doc Scanner<count>, recorded, and shown on the new document screen. */
    @Test
    public void submitSavesAPageOfANewDocument() throws Exception {
        // A stored count of 2 makes the new document's folder Doc Scanner3.
        prefs().edit().putInt("count", 2).commit();
        ShowImageActivity shown = submit(filterScreen(), ShowImageActivity.class);

        // Exactly one file, the saved .jpg page.
        String[] pages = docs("Doc Scanner3").list();
        assertEquals(1, pages.length);
        assertTrue(pages[0].endsWith(".jpg"));
        // The page was recorded under document id 3.
        assertTrue(new DBHelper(context()).getAllIds().contains(3));
        // The working folder that held the cropped temporary image is empty after the save.
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), HomeActivity.IMAGE_DIRECTORY).list().length);
        RecyclerView grid = shown.findViewById(R.id.rvPics);
        // The grid fills asynchronously, so the test waits for its single cell.
        waitUntil(() -> grid.getChildCount() == 1);
    }

    /** A page that can't be written is reported, and the screen stays to save it again. */
    @Test
    public void submitReportsAPageThatCannotBeSaved() throws Exception {
        prefs().edit().putInt("count", 2).commit();
        // A plain file where the folder should be makes creating the document folder fail.
        File blocker = docs("Doc Scanner3");
        blocker.getParentFile().mkdirs();
        blocker.createNewFile();
        ColorImageActivity screen = filterScreen();
        screen.findViewById(R.id.submit).performClick();
        waitUntil(() -> "Can't save image".equals(ShadowToast.getTextOfLatestToast()));
        // No screen was started on failure.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // With the blocker gone, the same screen saves, and exactly one page results.
        blocker.delete();
        submit(screen, ShowImageActivity.class);
        assertEquals(1, docs("Doc Scanner3").list().length);
    }
}
