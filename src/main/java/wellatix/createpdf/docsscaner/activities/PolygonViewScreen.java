/*
 * Loads the page named by the intent at full size, lets PolygonView show it fitted and centred
 * with four draggable corners, and on the crop button warps the quadrilateral those corners
 * enclose into an upright rectangle with OpenCV. The corners live in the bitmap's own pixel space.
 * The view converts touches into that space with the same scale and offsets it draws with, and
 * crop reads them back without any conversion. The warped page is written with
 * models.Utils.storeImage, and its path goes to ColorImageActivity along with the caller's "edit"
 * extra.
 */
package wellatix.createpdf.docsscaner.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import wellatix.createpdf.R;

/**
 * Shows a taken or picked page under a four-corner polygon that the user drags onto the page's
 * edges, straightens that quadrilateral into a rectangle and hands the result to
 * ColorImageActivity.
 */
public class PolygonViewScreen extends AppCompatActivity {

    /**
     * The full-resolution page. Both the view and the warp read it, so the corners must stay in
     * its pixel coordinates.
     */
    private Bitmap original;

    private PolygonView polygonView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_polygon_n);
        // The camera's image comes as "imageTest", the gallery's as "imageTest1".
        String path = getIntent().getStringExtra("imageTest");
        if (path == null) {
            path = getIntent().getStringExtra("imageTest1");
        }
        // Decoded without sampling down, so the warp in crop works on every pixel of the page.
        original = BitmapFactory.decodeFile(path);
        polygonView = findViewById(R.id.polygonView);
        // setBitmap also resets the corners to the bitmap's own corners, so until the user drags,
        // crop returns the whole page.
        polygonView.setBitmap(original);
        findViewById(R.id.crop).setOnClickListener(view -> crop());
    }

    /**
     * Warps the polygon onto a rectangle whose sides are the longer of each pair of opposite
     * sides, stores it and opens ColorImageActivity on it.
     */
    private void crop() {
        // This is the view's own array, not a copy, so these are the latest dragged positions in
        // bitmap pixels.
        PointF[] c = polygonView.corners;
        // The width is the longer of the top edge (corner 0 to 1) and the bottom edge (3 to 2); a
        // top of 400 px and a bottom of 380 px give 400. Math.max(1, ...) keeps the size positive
        // when corners are dragged onto each other, because createBitmap rejects a zero width.
        int width = Math.max(1, Math.round(Math.max(distance(c[0], c[1]), distance(c[3], c[2]))));
        // The height is the longer of the left edge (0 to 3) and the right edge (1 to 2), taken
        // the same way.
        int height = Math.max(1, Math.round(Math.max(distance(c[0], c[3]), distance(c[1], c[2]))));
        Mat source = new Mat();
        // The false flag here and in matToBitmap below is the same, so the bitmap-to-Mat round
        // trip treats alpha alike both ways.
        Utils.bitmapToMat(original, source, false);
        // Source and target lists pair up by position: corner 0 goes to (0,0), 1 to (width,0), 2
        // to (width,height) and 3 to (0,height). Reordering either list mirrors or twists the
        // output.
        MatOfPoint2f from = new MatOfPoint2f(point(c[0]), point(c[1]), point(c[2]), point(c[3]));
        MatOfPoint2f to = new MatOfPoint2f(new Point(0, 0), new Point(width, 0), new Point(width, height), new Point(0, height));
        Mat cropped = new Mat();
        // The output Size equals the target rectangle, so the warped page fills the Mat exactly.
        Imgproc.warpPerspective(source, cropped, Imgproc.getPerspectiveTransform(from, to), new Size(width, height));
        // Sized the same as the warp output, because matToBitmap requires the bitmap and the Mat
        // to have equal dimensions.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(cropped, result, false);

        // The millisecond timestamp gives each crop its own file name in the working folder.
        String path = wellatix.createpdf.docsscaner.models.Utils.storeImage(result, this, String.valueOf(System.currentTimeMillis()));
        Intent intent = new Intent(this, ColorImageActivity.class);
        intent.putExtra("image", path);
        // "edit" marks a page added to an open document, which ColorImageActivity saves into it.
        intent.putExtra("edit", getIntent().getStringExtra("edit"));
        startActivity(intent);
    }

    private static float distance(PointF a, PointF b) {
        // Euclidean distance in bitmap pixels.
        return (float) Math.hypot(a.x - b.x, a.y - b.y);
    }

    private static Point point(PointF p) {
        // Converts to OpenCV's double-precision point for MatOfPoint2f.
        return new Point(p.x, p.y);
    }

    /**
     * Draws the page fitted into the view with the polygon over it. Corners are kept in the
     * page's pixels, top-left, top-right, bottom-right, bottom-left, and start at its corners.
     */
    public static class PolygonView extends View {

        /**
         * Package-private so crop can read it directly. The clockwise order from top-left is
         * relied on by crop's side pairing and by onDraw's edge loop.
         */
        final PointF[] corners = new PointF[4];

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /** How near, in pixels of the screen, a touch must land to take a corner. */
        private final float reach;

        private Bitmap bitmap;

        /**
         * -1 while no corner is held; otherwise the index into corners of the one being moved.
         */
        private int dragged = -1;

        public PolygonView(Context context, AttributeSet attrs) {
            super(context, attrs);
            // A 32 dp radius converted to screen pixels, for example 96 px at density 3.
            reach = 32 * getResources().getDisplayMetrics().density;
            paint.setColor(Color.parseColor("#27BDFF"));
            paint.setStrokeWidth(4);
        }

        void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            // Corners start at the bitmap's four corners.
            float w = bitmap.getWidth(), h = bitmap.getHeight();
            corners[0] = new PointF(0, 0);
            corners[1] = new PointF(w, 0);
            corners[2] = new PointF(w, h);
            corners[3] = new PointF(0, h);
            // Redraws with the new page and the reset polygon.
            invalidate();
        }

        private float scale() {
            // Fit-inside scale: the smaller ratio keeps the whole page visible. A 1080x1600 view
            // with a 2000x3000 page gives min(0.54, 0.533) = 0.533.
            return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        }

        private float left() {
            // Centres the scaled page horizontally; this is 0 when the width is the side that
            // fills the view.
            return (getWidth() - bitmap.getWidth() * scale()) / 2;
        }

        private float top() {
            // Centres the scaled page vertically, in the same way as left().
            return (getHeight() - bitmap.getHeight() * scale()) / 2;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float s = scale(), x = left(), y = top();
            // Only the bitmap is drawn under translate and scale. The restore lets the lines and
            // circles be placed in screen pixels by hand, so the stroke width and circle radius
            // are not scaled with the page.
            canvas.save();
            canvas.translate(x, y);
            canvas.scale(s, s);
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.restore();
            for (int i = 0; i < 4; i++) {
                // (i + 1) % 4 closes the polygon from corner 3 back to corner 0.
                PointF a = corners[i], b = corners[(i + 1) % 4];
                canvas.drawLine(x + a.x * s, y + a.y * s, x + b.x * s, y + b.y * s, paint);
                canvas.drawCircle(x + a.x * s, y + a.y * s, reach / 2, paint);
            }
        }

        /** A touch takes the nearest corner within reach and moves it, kept on the page. */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float s = scale();
            // The inverse of onDraw's mapping: it turns a screen touch into bitmap pixels.
            float px = (event.getX() - left()) / s, py = (event.getY() - top()) / s;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    dragged = -1;
                    // Starting at reach means only a corner strictly closer than reach can be
                    // taken; if none is, dragged stays -1.
                    float nearest = reach;
                    for (int i = 0; i < 4; i++) {
                        // The distance in bitmap pixels is multiplied back by s, so it is compared
                        // with reach in screen pixels.
                        float d = (float) Math.hypot(corners[i].x - px, corners[i].y - py) * s;
                        if (d < nearest) {
                            nearest = d;
                            dragged = i;
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (dragged >= 0) {
                        // Clamps the corner into [0, width] x [0, height], so crop's source points
                        // always lie on the page.
                        corners[dragged].set(Math.max(0, Math.min(px, bitmap.getWidth())), Math.max(0, Math.min(py, bitmap.getHeight())));
                        invalidate();
                    }
                    break;
                default:
                    // Up, cancel and any other action release the corner.
                    dragged = -1;
                    break;
            }
            // Always true, so the view keeps receiving the gesture's MOVE and UP events, even when
            // no corner was taken.
            return true;
        }
    }
}
