/*
 * Tests the crop screen end to end: a two-coloured page is picked through the home screen's
 * gallery route, the polygon's four corners are dragged with synthetic touch events, and the crop
 * button opens the filter screen. The shown bitmap's size and colours are then checked against the
 * rectangle the corners enclose. The touch coordinates assume that the page is drawn scaled to fit
 * and centred inside the polygon view.
 */
package wellatix.createpdf.docsscaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static wellatix.createpdf.docsscaner.TestSupport.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import wellatix.createpdf.R;
import wellatix.createpdf.docsscaner.activities.ColorImageActivity;
import wellatix.createpdf.docsscaner.activities.HomeActivity;
import wellatix.createpdf.docsscaner.activities.PolygonViewScreen;

@RunWith(RobolectricTestRunner.class)
public class PolygonViewScreenTest {

    /** Corners dragged inward straighten that part of the page, and the filter screen opens on it. */
    @Test
    public void draggedCornersCropThePage() throws Exception {
        // 120 x 80, red left of x = 60, blue right of it
        Bitmap page = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        // The blue rectangle covers x 60 to 120, so the left half stays red and the right half
        // turns blue.
        new Canvas(page).drawRect(60, 0, 120, 80, blue);
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        home.findViewById(R.id.gallery).performClick();
        answerGallery(home, Activity.RESULT_OK, writeImage(new File(context().getCacheDir(), "picked.png"), page));
        PolygonViewScreen crop = next(home, PolygonViewScreen.class);

        View polygon = crop.findViewById(R.id.polygonView);
        // Fit-centre mapping from page to view pixels: for a 600 x 600 view, scale = min(5, 7.5) =
        // 5, left = 0 and top = (600 - 400) / 2 = 100, so page point (20, 10) lands at (100, 150).
        float scale = Math.min(polygon.getWidth() / 120f, polygon.getHeight() / 80f);
        float left = (polygon.getWidth() - 120 * scale) / 2, top = (polygon.getHeight() - 80 * scale) / 2;
        // each corner from the page's corner to 20 pixels in and 10 down or up: an 80 x 60 rectangle
        float[][] drags = {{0, 0, 20, 10}, {120, 0, 100, 10}, {120, 80, 100, 70}, {0, 80, 20, 70}};
        for (float[] d : drags) {
            // Each drag is down on the page corner, a move to the target and an up there, so the
            // corner handle is picked up and dropped at the new spot.
            touch(polygon, MotionEvent.ACTION_DOWN, left + d[0] * scale, top + d[1] * scale);
            touch(polygon, MotionEvent.ACTION_MOVE, left + d[2] * scale, top + d[3] * scale);
            touch(polygon, MotionEvent.ACTION_UP, left + d[2] * scale, top + d[3] * scale);
        }
        crop.findViewById(R.id.crop).performClick();
        ColorImageActivity filters = next(crop, ColorImageActivity.class);

        Bitmap shown = ((BitmapDrawable) ((ImageView) filters.findViewById(R.id.img11)).getDrawable()).getBitmap();
        // The corners enclose x 20 to 100 and y 10 to 70, so the straightened page is 100 - 20 =
        // 80 wide and 70 - 10 = 60 high.
        assertEquals(80, shown.getWidth());
        assertEquals(60, shown.getHeight());
        // Crop x 10 is page x 30, inside the red half; crop x 70 is page x 90, inside the blue
        // half, so the crop keeps the right part of the page.
        assertTrue(Color.red(shown.getPixel(10, 30)) > 200 && Color.blue(shown.getPixel(10, 30)) < 50);
        assertTrue(Color.blue(shown.getPixel(70, 30)) > 200 && Color.red(shown.getPixel(70, 30)) < 50);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both 0 and meta state is 0; the coordinates are relative to
        // the view because the event is sent to it directly.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }
}
