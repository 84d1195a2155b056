/*
 * Loads a captured page image, shows it full screen and lets the user pick one of five looks for
 * it: the original, a sharpened copy, an adaptive black-and-white copy, a grayscale copy or a
 * lightened copy. Each filter button runs one transform on the untouched original, shows the
 * result through Glide and moves the blue highlight to that button. On submit the chosen bitmap is
 * written out through the models Utils helper and decoded back. It then either overwrites an
 * existing page file or goes to a background task that saves a new page and records it with
 * DBHelper. Either path then opens the detail or image-list screen and empties the directory that
 * held the temporary file.
 */
package wellatix.createpdf.docsscaner.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicConvolve3x3;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import wellatix.createpdf.R;
import wellatix.createpdf.docsscaner.helper.DBHelper;

public class ColorImageActivity extends AppCompatActivity implements View.OnClickListener {


    DBHelper dbHelper;
    ImageView actual_image, ivNormal, ivLighten, ivBlackWhite, ivGray, ivEnhace;
    private Button fab;
    private File directory, mypath;
    /**
     * Guards submit so a second tap does not save twice; the save task sets it back to 0 when it
     * fails.
     */
    private int count1 = 0;
    /**
     * path is shared: popup_request sets it to the temporarily stored image, the save task's
     * constructor reads that value, and doInBackground later overwrites it with the storage root.
     */
    private String folder, dir, path, directoryName, file_name, path1, edit;
    private Uri uri;
    /**
     * original is never modified after loading, so every filter starts from the same source
     * instead of stacking on the last result; transfor holds whatever submit will save.
     */
    private Bitmap original, bitmap, transfor;
    private AdView mAdView;
    /**
     * Read from the "count" preference; it numbers the new document folder name and is passed to
     * insertPage.
     */
    int count;
    FrameLayout sourceFrame;
    SharedPreferences.Editor editor;
    SharedPreferences preferences;
    LinearLayout ivLightenL, ivBlackWhiteL, ivGrayL, ivNormalL, ivEnhaceL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.layout_scanned_image_n);
        dbHelper = new DBHelper(this);
        sourceFrame = findViewById(R.id.sourceFrame);

        // The "Prefs" file supplies count and folderName here, and the save task later writes
        // folderName through editor.
        preferences = getSharedPreferences("Prefs", MODE_PRIVATE);
        editor = preferences.edit();
        dir = getIntent().getStringExtra("directory");
        count = preferences.getInt("count", 0);
        actual_image = findViewById(R.id.img11);
        fab = findViewById(R.id.submit);
        path1 = getIntent().getStringExtra("image");
        // getBitmap reads uri, so it must be set before the call below.
        uri = Uri.fromFile(new File(path1));
        file_name = getIntent().getStringExtra("file_name");
        folder = preferences.getString("folderName", "");
        edit = getIntent().getStringExtra("edit");
        ivBlackWhite = findViewById(R.id.myImageViewBW);
        ivLighten = findViewById(R.id.myImageViewLighten);
        ivGray = findViewById(R.id.myImageViewGray);
        ivNormal = findViewById(R.id.myImageViewNormal);
        ivEnhace = findViewById(R.id.myImageViewEnhance);
        ivBlackWhiteL = findViewById(R.id.myImageViewBWLayout);
        ivLightenL = findViewById(R.id.myImageViewLightenLayout);
        ivGrayL = findViewById(R.id.myImageViewGrayLayout);
        ivNormalL = findViewById(R.id.myImageViewNormalLayout);
        ivEnhaceL = findViewById(R.id.myImageViewEnhanceLayout);

        // Runs after setContentView so the window manager and display metrics are available for
        // sizing the decode.
        original = getBitmap();
        transfor = original;
        actual_image.setImageBitmap(original);
        // Called only after all five filter views are found, because the highlight touches every
        // one of them.
        setColorFilter(ivNormal);

        fab.setOnClickListener(this);
        ivGray.setOnClickListener(this);
        ivBlackWhite.setOnClickListener(this);
        ivNormal.setOnClickListener(this);
        ivEnhace.setOnClickListener(this);
        ivLighten.setOnClickListener(this);

        // The surrounding layouts forward their taps to the image views, so onClick's switch on
        // view ids handles both.
        ivBlackWhiteL.setOnClickListener(view -> ivBlackWhite.performClick());
        ivLightenL.setOnClickListener(view -> ivLighten.performClick());
        ivGrayL.setOnClickListener(view -> ivGray.performClick());
        ivNormalL.setOnClickListener(view -> ivNormal.performClick());
        ivEnhaceL.setOnClickListener(view -> ivEnhace.performClick());
    }

    /**
     * Disk and memory caching are both turned off for these one-off bitmaps, so each tap shows the
     * bitmap just passed in.
     */
    public void setBitmapAndFilter(Bitmap bitmap, ImageView imageView) {
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);
        Glide.with(this).asBitmap().load(bitmap).apply(options).into(actual_image);
        setColorFilter(imageView);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.myImageViewBW:
                // Every filter case reads original, not transfor, so choosing Gray after B&W gives
                // plain grayscale, not grayscale of the thresholded image.
                transfor = setBlackAndWhite(original);
                setBitmapAndFilter(this.transfor, ivBlackWhite);
                break;
            case R.id.myImageViewEnhance:


                // Sharpening kernel whose weights sum to 1, so flat areas keep their brightness:
                // nine pixels of 100 give 5*100-4*100 = 100, while a centre of 120 among
                // neighbours of 100 gives 600-400 = 200, sharpening the edge.
                float[] array = { 0.0f, -1f, 0.0f,
                        -1f, 5f, -1f,
                        0.0f, -1f, 0.0f };


                transfor = sharpenImage(original, array);
                setBitmapAndFilter(this.transfor, ivEnhace);

                break;
            case R.id.myImageViewGray:
                transfor = toGrayscale(original);
                setBitmapAndFilter(this.transfor, ivGray);
                break;
            case R.id.myImageViewLighten:

                transfor = toLightenBitmap(original);
                setBitmapAndFilter(this.transfor, ivLighten);
                break;
            case R.id.myImageViewNormal:
                transfor = original;
                setBitmapAndFilter(this.transfor, ivNormal);
                break;
            case R.id.submit:
                // transfor is set from original in onCreate, so the fallback to original covers
                // only a null transfor, such as when loading failed.
                if (count1 == 0) {
                    if (transfor != null) {
                        popup_request(this.transfor);
                    } else {
                        popup_request(this.original);
                    }
                    count1++;
                }
                break;
            default:
                break;
        }
    }


    /**
     * Runs the 3x3 kernel over every pixel with the RenderScript intrinsic; results per channel
     * are clamped to 0..255 because the element is U8_4.
     */
    public Bitmap sharpenImage(Bitmap src, float[] matrix){
        /*
         * 0.0f, -1f, 0.0f,
         * -1f, 5f, -1f,
         * 0.0f, -1f, 0.0f
         */
        Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        // A fresh RenderScript context per call, destroyed after the copy-out, so no context
        // outlives the method.
        RenderScript rs = RenderScript.create(this);

        Allocation allocIn = Allocation.createFromBitmap(rs, src);
        Allocation allocOut = Allocation.createFromBitmap(rs, dest);

        ScriptIntrinsicConvolve3x3 convolution = ScriptIntrinsicConvolve3x3.create(rs, Element.U8_4(rs));
        convolution.setInput(allocIn);
        convolution.setCoefficients(matrix);
        convolution.forEach(allocOut);

        // Copying the output allocation back into dest is what puts the convolved pixels into the
        // returned bitmap.
        allocOut.copyTo(dest);
        rs.destroy();
        return dest;
    }

    public static Bitmap setBlackAndWhite(Bitmap src) {
        Mat imageMat = new Mat();
        // The true flag un-premultiplies alpha while converting the bitmap into an RGBA Mat.
        Utils.bitmapToMat(src, imageMat, true);// convert bitmap to mat
        // The output is sized from the Mat before conversion; the gray Mat keeps that size, so
        // matToBitmap fits it.
        Bitmap grayscaleBitmap = Bitmap.createBitmap(imageMat.width(), imageMat.height(), Bitmap.Config.ARGB_8888);
        Imgproc.cvtColor(imageMat, imageMat, Imgproc.COLOR_RGBA2GRAY);
        // Each pixel becomes 255 if it is above the mean of its 35x35 neighbourhood minus 9, else
        // 0; with a local mean of 150 the cut is 141, so 145 turns white and 140 black, which
        // copes with uneven lighting across the page.
        Imgproc.adaptiveThreshold(imageMat, imageMat, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 35, 9);
        Utils.matToBitmap(imageMat, grayscaleBitmap, true);
        return grayscaleBitmap;
    }


    public Bitmap toLightenBitmap(Bitmap bitmap) {
        Bitmap lightBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(lightBitmap);
        Paint paint = new Paint();
        // Multiplies each colour channel by 0xFF (no change) and adds 0x33 = 51, clamped at 255: a
        // channel of 200 becomes 251, one of 220 becomes 255; alpha is untouched.
        paint.setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0x00333333));
        c.drawBitmap(bitmap, 0, 0, paint);
        return lightBitmap;
    }

    public Bitmap toGrayscale(Bitmap bitmap) {
        Bitmap GrayBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(GrayBitmap);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 collapses each pixel's red, green and blue to one weighted luminance value,
        // giving gray.
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bitmap, 0, 0, paint);
        return GrayBitmap;
    }

    private void popup_request(Bitmap image) {

        // Writes the chosen bitmap out and decodes it back, so both save paths work from the
        // stored file rather than the in-memory bitmap.
        path = wellatix.createpdf.docsscaner.models.Utils.storeImage(image, this, String.valueOf(System.currentTimeMillis()));
        // the save task reassigns path on its own thread
        String storedPath = path;

        Bitmap bitmap = BitmapFactory.decodeFile(path);
        Log.i("FINAL_B", String.valueOf(bitmap.getWidth()));
        Log.i("FINAL_B", String.valueOf(bitmap.getHeight()));

        directoryName = "Doc Scanner";
        // With count 3 the new folder is "Doc Scanner3".
        if (count >= 0) {
            directoryName = directoryName + count;
        }
        // Whole seconds since the epoch, such as 12345678 ms giving "12345".
        long unixTime = new Date().getTime() / 1000;
        String u = String.valueOf(unixTime);


        // Without a file name this is always a new page; with one, the page is overwritten only if
        // that file already exists in the resolved folder.
        if (file_name == null) {
            new SaveImageToStorageAsynTask(u, bitmap).execute();
        } else {
            // A stored folder name takes priority over the directory from the intent; if neither
            // is set, directory keeps its earlier value.
            if (!folder.matches("")) {
                String dir1 = Environment.getExternalStorageDirectory() + "/DocumentScanner/";
                directory = new File(dir1, folder);
            } else {
                String dir1 = Environment.getExternalStorageDirectory() + "/DocumentScanner/";
                if (dir != null) {
                    directory = new File(dir1, dir);
                }
            }
            if (new File(directory, file_name).exists()) {
                writeFile(file_name, bitmap);
            } else {
                new SaveImageToStorageAsynTask(u, bitmap).execute();
            }
        }

        // Runs right after the save task is started; the task's constructor has already read the
        // temporary file, so emptying its folder here does not take the task's input away.
        DeleteRecursive(new File(storedPath.substring(0, storedPath.lastIndexOf("/") + 1)));
    }

    // empties the directory, keeping the directory itself
    public void DeleteRecursive(File fileOrDirectory) {
        // Depth first: a subfolder is emptied before its own delete, because File.delete does not
        // remove a folder that still holds files.
        for (File child : fileOrDirectory.listFiles()) {
            if (child.isDirectory())
                DeleteRecursive(child);
            child.delete();
        }
    }

    /**
     * Overwrites an existing page in place, with no database insert, then opens the screen for
     * where the page lives.
     */
    void writeFile(String filename, Bitmap bitmap) {
        String dir = Environment.getExternalStorageDirectory() + "/DocumentScanner/";
        if (!folder.matches("")) {
            directory = new File(dir, folder);
            File mypath = new File(directory, filename);
            try (FileOutputStream fos = new FileOutputStream(mypath)) {
                // PNG is lossless, so the quality value 50 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Can't save image", Toast.LENGTH_SHORT).show();
                // On failure no screen is opened and the user stays here with a toast.
                return;
            }
            Intent mIntent = new Intent(this, DetailActivity.class);
            mIntent.putExtra("folder", folder);
            startActivity(mIntent);
        } else {
            // this.dir is the intent's directory; the local dir names the storage root, so the
            // field must be qualified.
            directory = new File(dir, this.dir);
            File mypath = new File(directory, filename);
            try (FileOutputStream fos = new FileOutputStream(mypath)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Can't save image", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent mIntent = new Intent(this, ShowImageActivity.class);
            mIntent.putExtra("directory_name", this.dir);
            startActivity(mIntent);
        }
    }

    /**
     * A new page is saved in the background; the compressed bitmap is prepared in the constructor,
     * on the calling thread, before execute.
     */
    private class SaveImageToStorageAsynTask extends AsyncTask<String, Void, Boolean> {
        String namenew = "Images";
        Bitmap bitmapImage;
        final ProgressDialog pdLoading = new ProgressDialog(ColorImageActivity.this);


        public SaveImageToStorageAsynTask(String name, Bitmap bitmap) {
            this.namenew = name;

            File compressedFile = null;

            try {
                // Reads path while it still holds the temporary image path set in popup_request.
                compressedFile = wellatix.createpdf.docsscaner.models.Utils.getCompressed(ColorImageActivity.this, path);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {

                // If either step fails bitmapImage stays null; compress then throws inside
                // doInBackground's try and the task returns false.
                bitmapImage = wellatix.createpdf.docsscaner.models.Utils.getBitmap(ColorImageActivity.this, Uri.fromFile(compressedFile));
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pdLoading.setMessage("Saving");
            pdLoading.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            path = Environment.getExternalStorageDirectory() + "/DocumentScanner/";
            // edit marks adding to an existing document, stored under folder; otherwise the page
            // goes into the numbered "Doc Scanner" folder.
            if (edit != null) {
                directory = new File(path, folder);
            } else {
                directory = new File(path, directoryName);
            }
            if (!directory.exists()) {
                directory.mkdirs();


            }
            long unixTime = new Date().getTime() / 1000;
            String u = String.valueOf(unixTime);
            // File name is the current second, so two saves in the same second into one folder
            // would reuse the name.
            mypath = new File(directory, u + ".jpg");
            try (FileOutputStream fos = new FileOutputStream(mypath)) {
                bitmapImage.compress(Bitmap.CompressFormat.PNG, 10, fos);
                fos.close();
                // The bitmap is recycled once written, so it cannot be drawn afterwards.
                bitmapImage.recycle();
                // The database row is added only after the file was written without an exception.
                dbHelper.insertPage(count, mypath.getAbsolutePath());
                return true;
            } catch (Exception e) {
                Log.i("exception", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return false;

        }

        @Override
        protected void onPostExecute(Boolean saved) {
            super.onPostExecute(saved);
            if (pdLoading != null && pdLoading.isShowing()) {
                pdLoading.dismiss();
            }
            // On failure this screen stays with its page, and submit may be tapped again.
            if (!saved) {
                Toast.makeText(ColorImageActivity.this, "Can't save image", Toast.LENGTH_SHORT).show();
                count1 = 0;
                return;
            }
            if (edit != null) {
                Intent mIntent = new Intent(ColorImageActivity.this, DetailActivity.class);
                mIntent.putExtra("folder", folder);
                startActivity(mIntent);
            } else {
                Intent mIntent = new Intent(ColorImageActivity.this, ShowImageActivity.class);
                // Clears the stored folderName, so the next onCreate reads it as empty and does
                // not treat the next page as an edit.
                editor.putString("folderName", "");
                editor.apply();
                mIntent.putExtra("folder", folder);
                mIntent.putExtra("directory_name", directoryName);
                startActivity(mIntent);
            }
        }
    }

    /**
     * Two-pass decode: a bounds-only pass reads the image size without allocating pixels, then the
     * real decode is downsampled to about screen size to limit memory.
     */
    private Bitmap getBitmap() {

        File imgFile = new File(uri.getPath());

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        try (FileInputStream is = new FileInputStream(imgFile)) {
            BitmapFactory.decodeStream(is, null, bmOptions);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;

            // The sample factor comes from the image bounds and the screen's pixel size.
            bmOptions.inSampleSize = wellatix.createpdf.docsscaner.models.Utils.calculateInSampleSize(bmOptions, screenWidth, screenHeight);

            bmOptions.inJustDecodeBounds = false;

            // The first stream was consumed by the bounds pass, so the file is read afresh for the
            // real decode.
            Bitmap decoded = BitmapFactory.decodeFile(uri.getPath(), bmOptions);
            Matrix m = new Matrix();
            m.setRectToRect(new RectF(0, 0, decoded.getWidth(), decoded.getHeight()), new RectF(0, 0, 800, 800), Matrix.ScaleToFit.CENTER);
            // With a null matrix this is a plain full-size copy of the decoded image.
            bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), null, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If the file cannot be opened, the bitmap field is returned, which is still null on the
        // first call.
        return bitmap;
    }

    /**
     * Finds which button was passed by comparing its drawable's ConstantState with the resource
     * drawables; this only matches when they share that state, and if none matches no highlight
     * changes.
     */
    public void setColorFilter(ImageView currentButton) {
        if (currentButton.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.normal).getConstantState()) {
            setColorFilter(currentButton, ivEnhace, ivBlackWhite, ivGray, ivLighten);
        } else if (currentButton.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.enhance).getConstantState()) {
            setColorFilter(currentButton, ivNormal, ivBlackWhite, ivGray, ivLighten);
        } else if (currentButton.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.b_and_w).getConstantState()) {
            setColorFilter(currentButton, ivNormal, ivEnhace, ivGray, ivLighten);
        } else if (currentButton.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.gray).getConstantState()) {
            setColorFilter(currentButton, ivNormal, ivEnhace, ivBlackWhite, ivLighten);
        } else if (currentButton.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.lighten).getConstantState()) {
            setColorFilter(currentButton, ivNormal, ivEnhace, ivBlackWhite, ivGray);
        }
    }

    public void setColorFilter(ImageView ivSelected, ImageView iv1, ImageView iv2, ImageView iv3, ImageView iv4) {
        // The selected icon is tinted by multiplying it with a blue color; clearing the other four
        // keeps exactly one button highlighted.
        ivSelected.getDrawable().setColorFilter(new PorterDuffColorFilter(Color.parseColor("#27BDFF"), PorterDuff.Mode.MULTIPLY));
        iv1.getDrawable().clearColorFilter();
        iv2.getDrawable().clearColorFilter();
        iv3.getDrawable().clearColorFilter();
        iv4.getDrawable().clearColorFilter();
    }

}
