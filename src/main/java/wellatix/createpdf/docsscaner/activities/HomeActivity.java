/*
 * Lists scanned document folders and starts a new scan from the camera or the gallery. Filewalker
 * looks in the DocumentScanner folder on external storage for subfolders whose names match ids
 * from DBHelper, and builds one DocItem per folder with the first image found as its preview.
 * onCreate and onResume both run the walk and then rebuild the RecyclerView adapter. openCamera
 * and openMediaContent launch external apps. onActivityResult decodes the returned image, stores
 * it through Utils, updates the saved scan counter and passes the stored path to
 * PolygonViewScreen.
 */
package wellatix.createpdf.docsscaner.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;

import org.opencv.android.OpenCVLoader;

import wellatix.createpdf.R;
import wellatix.createpdf.docsscaner.adapters.DocsAdapter;
import wellatix.createpdf.docsscaner.helper.DBHelper;
import wellatix.createpdf.docsscaner.models.DocItem;
import wellatix.createpdf.docsscaner.models.Utils;

/**
 * HomeActivity Class that initializes Opencv and store the camera or gallery images into external storage of a device.
 *
 */

public class HomeActivity extends AppCompatActivity {

    private String path;

    private ImageView cameraFab,galleryFab;

    /**
     * Request code that routes camera results in onActivityResult; gallery picks use the literal
     * 1, so the two values must stay distinct.
     */
    private static final int CAMERA = 152;

    private File file;

    private String dirpath;

    /**
     * Folders matched by Filewalker, kept in first-seen order without repeats; the set is never
     * cleared, so entries build up across walks, and a folder deleted since is skipped only by the
     * isDirectory check.
     */
    private LinkedHashSet<File> fileList;

    private String imgDecodableString;

    private Uri uri;

    DBHelper helper;

    private DocsAdapter adapter;

    /**
     * Rows shown in the list; Filewalker.walk replaces this list on each run, so an adapter must
     * be created after the walk to see the new one.
     */
    ArrayList<DocItem> docItems;

    private DocItem currentDocItem;

    boolean isActivityResumed = false;

    TextView tvName;

    private RecyclerView rvDocs;

    SharedPreferences preferences;

    SharedPreferences.Editor editor;

    private Uri selectedImage;

    /**
     * Scan counter saved in the Prefs preferences and passed to PolygonViewScreen with each new
     * image.
     */
    int count;

    private Bitmap thumbnail;

    public static final String IMAGE_DIRECTORY = "ImageScalling";

    public static final String DATE_FORMAT = "yyyyMMdd_HHmmss";

    private AdView mAdView;

    static {
        // Runs once when the class loads; a failure is only logged and the activity still starts.
        if (!OpenCVLoader.initDebug()) {
            Log.i("ERROR", "Unable to load OpenCV");
        } else {
            Log.i("SUCCESS", "OpenCV loaded");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_n);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest=new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        helper = new DBHelper(this);
        file = new File(Environment.getExternalStorageDirectory() + "/" + IMAGE_DIRECTORY);
        if (!file.exists()) {
            file.mkdirs();
        }
        preferences = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        editor = preferences.edit();
        save = preferences.getInt("save", 0);
        // intentCount is the launching intent's count extra, or 0 when the extra is absent; when
        // the stored count equals it, the source dialog opens at once and returned images do not
        // raise the counter.
        intentCount = getIntent().getIntExtra("count", 0);
        count = preferences.getInt("count", 0);
        cameraFab = findViewById(R.id.camera);
        galleryFab = findViewById(R.id.gallery);

        tvName = findViewById(R.id.name);
        tvName.setText(getResources().getString(R.string.app_name));
        // The picker dialog appears only when the stored count is non-zero and equal to
        // intentCount, e.g. stored 3 with extra 3; a first run (stored 0), or stored 3 with no
        // extra, shows no dialog.
        if (count != 0)
            if (count == intentCount) {
                Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.custom_gal_cam_dialog_n);
                ImageView galaryImage = dialog.findViewById(R.id.gallery);
                ImageView cameraImage = dialog.findViewById(R.id.camera);
                galaryImage.setOnClickListener(view -> openMediaContent());
                cameraImage.setOnClickListener(view -> openCamera());
                // A zero dim amount with FLAG_DIM_BEHIND and a transparent background leaves the
                // screen behind the full-screen dialog visible and undimmed.
                dialog.getWindow().getAttributes().dimAmount = 0.0f;
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                dialog.show();
            }
        rvDocs = findViewById(R.id.rvDocs);
        docItems = new ArrayList<>();
        // This walk fills docItems before the adapter is built; onResume repeats the same walk
        // straight after onCreate on first start.
        HomeActivity.Filewalker fw = new HomeActivity.Filewalker();
        String dirpath = Environment.getExternalStorageDirectory().toString();
        File file = new File(dirpath, "/DocumentScanner");
        fileList = new LinkedHashSet<>();
        fw.walk(file);
        adapter = new DocsAdapter(this, docItems);
        rvDocs.setAdapter(adapter);
        rvDocs.setLayoutManager(new LinearLayoutManager(this));

        cameraFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCamera();
            }
        });

        galleryFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMediaContent();
            }
        });

    }


    /**
     * Shows the same gallery/camera dialog as onCreate, built with the activity as its context.
     */
    private class CameraButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            Dialog dialog = new Dialog(HomeActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_gal_cam_dialog_n);
            ImageView galaryImage = dialog.findViewById(R.id.gallery);
            ImageView cameraImage = dialog.findViewById(R.id.camera);
            galaryImage.setOnClickListener(view1 -> openMediaContent());
            cameraImage.setOnClickListener(view12 -> openCamera());
            dialog.getWindow().getAttributes().dimAmount = 0.0f;
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            dialog.show();
        }

    }

    /**
     * save is read from preferences in onCreate; intentCount holds the launching intent's count
     * extra.
     */
    int save, intentCount;

    @Override
    protected void onResume() {
        super.onResume();
        // Walks again on every resume, so folders added or removed while another screen was open
        // are shown; a new adapter is set because walk swaps in a fresh docItems list.
        Filewalker fw = new Filewalker();
        dirpath = Environment.getExternalStorageDirectory().toString();
        fw.walk(new File(dirpath, "/DocumentScanner"));
        adapter = new DocsAdapter(this, docItems);
        rvDocs.setAdapter(adapter);
        rvDocs.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Builds docItems from one scan of the given root, reading helper and writing docItems,
     * fileList and currentDocItem of the enclosing activity.
     */
    public class Filewalker {

        public void walk(File root) {
            docItems = new ArrayList<>();
            Calendar calendar = Calendar.getInstance();
            // listFiles returns null when root is missing or unreadable, and docItems then stays
            // empty.
            File[] list = root.listFiles();
            if (list != null) {
                for (File file : list) {
                    {
                        // The name is matched as a regular expression against "Doc Scanner" plus
                        // each database id, so only exact names such as Doc Scanner7 match; the
                        // ids are fetched again for each entry in root.
                        for (int num : helper.getAllIds()) {
                            if (file.getName().matches("Doc Scanner" + num)) {
                                fileList.add(file);
                            }
                        }
                    }
                }
                // Goes through every folder matched so far, not only the ones found in this call,
                // in the order each was first found.
                for (File file : fileList) {
                    if (file.isDirectory()) {
                        if (!file.getName().equals("thumbnails")) {
                            currentDocItem = null;
                            Bitmap myBitmap = null;

                            File imgFile = null;
                            if (file.exists()) {
                                // The extension checks are case-sensitive, so a file ending in
                                // .JPG is not picked up.
                                File[] files = file.listFiles(new FilenameFilter() {
                                    @Override
                                    public boolean accept(File dir, String name) {
                                        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
                                    }
                                });
                                if (files != null && files.length > 0) {
                                    // listFiles gives no set order, so which image becomes the
                                    // preview can vary between devices.
                                    imgFile = files[0]; // Select the first image in the folder
                                }
                            }

                            if (imgFile != null) {
                                try (FileInputStream fis = new FileInputStream(imgFile)) {
                                    myBitmap = BitmapFactory.decodeStream(fis);
                                    System.out.println("File name" + imgFile);
                                    System.out.println("bitmap" + myBitmap);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // A DocItem is added even when no image was found or decoding failed,
                            // in which case its bitmap is null.
                            currentDocItem = new DocItem(file.getName(), myBitmap);
                            docItems.add(currentDocItem);
                        }
                    }
                }
            }
        }
    }

    /**
     * The picked image comes back to onActivityResult under request code 1.
     */
    public void openMediaContent() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, 1);

    }

    public void openCamera() {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Nothing is launched when no app can handle image capture.
        if (captureIntent.resolveActivity(getPackageManager()) != null) {
            // The camera app writes the full-size photo to this file; onActivityResult reads it
            // back from the same Utils path rather than from the result intent.
            Uri photoUri = Uri.fromFile(Utils.getCameraFilePath(HomeActivity.this));
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(captureIntent, CAMERA);
        }
        // Set even when no camera app was found.
        isActivityResumed = true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so the counter changes only when an image comes
        // back.
        if (resultCode == RESULT_OK)
            switch (requestCode) {
                case 1:
                    try {
                        selectedImage = data.getData();
                        // Counter rule shared with the camera branch: a stored 0 becomes 1;
                        // otherwise the counter rises only when it differs from intentCount, e.g.
                        // 4 with extra 0 becomes 5, while 4 with extra 4 stays 4. The value is
                        // saved before decoding, so it is kept even if the image later fails.
                        if (count != 0) {
                            if (count != intentCount) {
                                count = count + 1;
                                editor.putInt("count", count);
                                editor.apply();
                            }
                        } else {
                            count = count + 1;
                            editor.putInt("count", count);
                            editor.apply();
                        }
                        // The content URI is turned into a file path so the image can be decoded
                        // straight from disk at full size in ARGB_8888.
                        String picturePath = Utils.getRealPathFromUri(selectedImage, HomeActivity.this);
                        Log.i("GET_PATH", picturePath);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        Bitmap bitmap = BitmapFactory.decodeFile(picturePath, options);
                        // Utils stores a copy and returns its path, which is passed under
                        // imageTest1 here but under imageTest in the camera branch, so the two
                        // sources arrive under different keys.
                        String imgpath1 = Utils.storeImage(bitmap, this, "count");
                        Intent intent = new Intent(this, PolygonViewScreen.class);
                        intent.putExtra("count", count);
                        intent.putExtra("imageTest1", imgpath1);
                        startActivity(intent);
                    } catch (Exception e) {
                        // Any failure is only printed, and no next screen starts.
                        e.printStackTrace();
                    }
                    break;
                case CAMERA:
                    try {
                        if (count != 0) {
                            if (count != intentCount) {
                                count = count + 1;
                                editor.putInt("count", count);
                                editor.apply();
                            }
                        } else {
                            count = count + 1;
                            editor.putInt("count", count);
                            editor.apply();
                        }
                        try {
                            // The photo is read from the file given as EXTRA_OUTPUT in openCamera,
                            // since that file holds the capture rather than the result intent.
                            imgDecodableString = Utils.getCameraFilePath(this).getAbsolutePath();
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 2;
                            // Utils.compressImage returns encoded bytes, which are decoded into
                            // the bitmap that then gets stored.
                            byte[] imageArray = Utils.compressImage(imgDecodableString);
                            Bitmap thumbnail = BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length);
                            String imgpath = Utils.storeImage(thumbnail, this, "count");
                            Intent i = new Intent(this, PolygonViewScreen.class);
                            i.putExtra("count", count);
                            i.putExtra("imageTest", imgpath);
                            startActivity(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

            }
    }
}
