/*
 * Shows one scan folder inside external storage's DocumentScanner directory. It lists the folder's
 * .jpg images in a two-column grid, adds images from the camera or gallery, renames the folder's
 * PDF, and rebuilds that PDF from the images. The folder comes from the "folder" intent extra and
 * is also stored in shared preferences. LoadPhotos fills pathList on create and on each resume,
 * and PDFAsyncTask reads pathList through convertit, so the PDF holds whatever images the latest
 * scan found. Camera and gallery picks are stored through Utils and handed to PolygonViewScreen; a
 * successful save or a back press returns to HomeActivity.
 */
package wellatix.createpdf.docsscaner.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import wellatix.createpdf.R;
import wellatix.createpdf.docsscaner.adapters.DetailAdapter;
import wellatix.createpdf.docsscaner.models.DetailItem;
import wellatix.createpdf.docsscaner.models.Utils;

public class DetailActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code that onActivityResult uses to tell a camera result apart from a gallery pick,
     * which uses request code 1.
     */
    private static final int CAMERA = 152;
    private ImageView back;
    /**
     * path first holds the DocumentScanner root, then is reassigned in onCreate to this folder's
     * own path, which is the value the image-limit checks in onClick list.
     */
    private String folderName, path;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    private String imgDecodableString;
    private File file;
    private File directory;
    private RecyclerView rvPics;
    /**
     * listFiles and listFile are both overwritten by later scans (renameFile, LoadPhotos), so they
     * only reflect the most recent listing.
     */
    private File[] listFiles, listFile;

    /**
     * Absolute paths of the folder's .jpg files in listing order, filled by LoadPhotos and read by
     * convertit to lay out the PDF pages.
     */
    List<String> pathList;
    ArrayList<Bitmap> bitmaps;
    private Uri selectedImage;
    private ImageView fabCamera, fabGallery;
    LinearLayout galleryCameraLayout;
    TextView fab,rename,tvName;
    private AdView mAdView;
    private View view;
    private Button ok,cancel;
    /**
     * Base name of the folder's PDF, shown in tvName and used to prefill the rename field.
     */
    private String pdfName;
    private EditText etPdfName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_n);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        back=findViewById(R.id.back);
        tvName=findViewById(R.id.tv_name);
        path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DocumentScanner/";
        folderName = getIntent().getStringExtra("folder");
        directory = new File(path, folderName);
        listFiles = directory.listFiles();

        // If several names contain ".pdf", the last one in listing order sets the label. The name
        // is cut at its first dot, so "my.scan.pdf" shows as "my".
        for (File file : listFiles) {
            if (file.getName().contains(".pdf")) {
                pdfName= file.getName().substring(0, file.getName().indexOf("."));
                tvName.setText(pdfName);
            }
        }
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        pathList = new ArrayList<>();
        preferences = getSharedPreferences("Prefs", MODE_PRIVATE);
        editor = preferences.edit();
        back.setOnClickListener(this);
        editor.putString("folderName", folderName);
        editor.apply();
        galleryCameraLayout = findViewById(R.id.gallery_cam_layout);
        bitmaps = new ArrayList<>();
        fab=findViewById(R.id.fab);
        fab.setOnClickListener(this);
        rvPics = findViewById(R.id.rvPics);
        file = new File(Environment.getExternalStorageDirectory(), "/DocumentScanner/" + folderName);
        listFile = file.listFiles();
        // The count covers every entry in the folder, the PDF included. For example, one .pdf and
        // 19 .jpg files give 20, so the add buttons stay visible; one more image makes 21 and
        // hides them.
        if (listFile.length < 21) {
            galleryCameraLayout.setVisibility(View.VISIBLE);
        } else {
            galleryCameraLayout.setVisibility(View.GONE);
        }
        fabCamera = findViewById(R.id.fab_camera);
        fabGallery = findViewById(R.id.fab_gallery);
        path = Environment.getExternalStorageDirectory() + "/DocumentScanner/" + folderName;
        rename=findViewById(R.id.rename);
        rename.setOnClickListener(this);
        fabCamera.setOnClickListener(this);
        fabGallery.setOnClickListener(this);
        // First load of the grid. onResume also starts a load, so the grid is re-scanned whenever
        // the screen comes back to the foreground.
        new LoadPhotos(folderName).execute();
    }

    /**
     * Asks the camera app to write the photo to Utils.getCameraFilePath, the same file the CAMERA
     * branch of onActivityResult reads back. If no app handles the intent, nothing happens.
     */
    public void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            Uri uri = Uri.fromFile(Utils.getCameraFilePath(this));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, CAMERA);
        }
    }

    /**
     * Request code 1 routes the picked image to the gallery branch of onActivityResult.
     */
    public void openMediaContent() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, 1);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab:
                new PDFAsyncTask().execute();
                break;
            case R.id.rename:
                renameFile();

                break;
            case R.id.back:
                onBackPressed();
                break;
            case R.id.fab_camera:
                // Re-lists the folder on each tap rather than trusting the count from onCreate, so
                // images added since then count toward the same limit of fewer than 21 entries.
                if (new File(path).listFiles().length < 21) {
                    openCamera();
                } else {
                    Toast.makeText(this, "Can't save image,You reach at end of limit", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.fab_gallery:
                if (new File(path).listFiles().length < 21) {
                    openMediaContent();
                } else {
                    Toast.makeText(this, "Can't save image,You reach at end of limit", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
    /**
     * Opens a full-screen, untitled dialog with the current PDF base name prefilled. OK renames
     * the PDF on disk and updates the label; Cancel only closes the dialog.
     */
    public void renameFile(){
        Dialog save_popup = new Dialog(this,android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        save_popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        view = LayoutInflater.from(this).inflate(R.layout.save_popup_n, null);
        etPdfName = view.findViewById(R.id.etPDFName);
        etPdfName.setText(pdfName);
        ok = view.findViewById(R.id.ok);
        cancel = view.findViewById(R.id.cancel);
        save_popup.setContentView(view);
        ok.setOnClickListener(view -> {
            // A local path, so the field that the limit checks in onClick read keeps this folder.
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DocumentScanner/";
            directory = new File(path, folderName);
            listFiles = directory.listFiles();
            pdfName=etPdfName.getText().toString();
            // Every name containing ".pdf" is renamed to the typed text plus ".pdf" in the same
            // folder. The result of renameTo is not checked.
            for (File file : listFiles) {
                if (file.getName().contains(".pdf")) {
                    file.renameTo(new File(directory.getAbsolutePath(), etPdfName.getText().toString()+".pdf" ));
                }
            }
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DocumentScanner/";
            directory = new File(path, folderName);
            listFiles = directory.listFiles();
            // Reads the label back from disk instead of from the typed text, so it shows the name
            // that actually exists. Typing "report" gives "report.pdf" and the label "report";
            // typing "a.b" gives "a.b.pdf" but the label "a", because the cut is at the first dot.
            for(File file:listFiles){
                if (file.getName().contains(".pdf")) {
                    pdfName = file.getName().substring(0, file.getName().indexOf("."));
                    tvName.setText(pdfName);
                }
            }

            save_popup.dismiss();
        });
        cancel.setOnClickListener(view -> {
            save_popup.dismiss();
        });
        // dimAmount 0 with FLAG_DIM_BEHIND leaves the activity behind undarkened, and the
        // transparent background lets the layout draw its own frame.
        save_popup.getWindow().getAttributes().dimAmount=0.0f;
        save_popup.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        save_popup.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        save_popup.show();
    }
    /**
     * Scans the folder for .jpg files and binds them to the grid. It shows a blocking progress
     * dialog while the scan runs off the UI thread.
     */
    public class LoadPhotos extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog;
        String folderName;
        ArrayList<DetailItem> detailItems = new ArrayList<>();
        private DetailItem detailItem;

        public LoadPhotos(String folderName) {
            this.folderName = folderName;
        }

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(DetailActivity.this, "Loading", "Loading...", true);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            // Writes the activity fields file, listFile and pathList from the background thread.
            // pathList is cleared first, so a rescan replaces the list instead of appending to it.
            file = new File(Environment.getExternalStorageDirectory(), "/DocumentScanner/" + folderName);
            if (file.isDirectory()) {
                detailItems.clear();
                pathList.clear();
                listFile = file.listFiles();
                for (File file : listFile) {
                    // Only names containing ".jpg" become grid items and PDF pages; the .pdf and
                    // any other files are skipped.
                    if (file.getName().contains(".jpg")) {
                        pathList.add(file.getAbsolutePath());
                        detailItem = new DetailItem(file.getAbsolutePath());
                        detailItems.add(detailItem);
                    }
                }
            }
            return String.valueOf(bitmaps);
        }

        @Override
        protected void onPostExecute(String result) {
            // A fresh adapter is built on every load, with two columns per grid row.
            DetailAdapter detailAdapter = new DetailAdapter(DetailActivity.this, detailItems, folderName);
            rvPics.setLayoutManager(new GridLayoutManager(DetailActivity.this, 2));
            // onPostExecute already runs on the UI thread, so runOnUiThread calls refresh at once,
            // before setAdapter.
            runOnUiThread(() -> detailAdapter.refresh());
            rvPics.setAdapter(detailAdapter);
            dialog.dismiss();
        }
    }

    /**
     * Deletes a directory tree depth-first, so each subdirectory is emptied before its own delete.
     * The return value reflects only the final delete of path; failures on children are ignored.
     * When listFiles gives null (for example, path is a plain file), it returns true without
     * deleting anything.
     */
    public static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files == null) {
                return true;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return (path.delete());
    }


    @Override
    protected void onResume() {
        super.onResume();
        new LoadPhotos(folderName).execute();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity; HomeActivity is then started explicitly.
        super.onBackPressed();
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }


    /**
     * Writes the collected .jpg paths into the folder's existing .pdf under that file's own name,
     * overwriting it. If the folder has no .pdf, nothing is written. Returns false when an
     * exception is thrown; the file can then be left partly written.
     */
    private boolean convertit(String folderName) {
        try {
            // A4 with 5-point margins. Images are scaled to the full page size, not to the area
            // inside the margins.
            Document document = new Document(PageSize.A4, 5, 5, 5, 5);
            String folder = Environment.getExternalStorageDirectory().toString();
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DocumentScanner/";
            File directory = new File(path, folderName);
            File[] list = directory.listFiles();
            for (File file : list) {
                if (file.getName().contains(".pdf")) {
                    if (file.exists()) {
                        // Opening the stream truncates the existing PDF, which is then rewritten
                        // under the same file name.
                        try (FileOutputStream out = new FileOutputStream(folder + "/DocumentScanner/" + folderName + "/" + file.getName())) {
                            PdfWriter writer = PdfWriter.getInstance(document, out);
                            document.open();
                            for (int i = 0; i < pathList.size(); i++) {
                                //fetching image file from path
                                document.newPage();
                                Image image = Image.getInstance(pathList.get(i));
                                //scaling image to fit the page
                                image.scaleToFit(document.getPageSize().getWidth(), document.getPageSize().getHeight());
                                image.setAlignment(Image.ALIGN_CENTER);
                                // Centers the scaled image. For the 595 x 297.5 case, x = (595 -
                                // 595) / 2 = 0 and y = (842 - 297.5) / 2 = 272.25.
                                image.setAbsolutePosition((PageSize.A4.getWidth() - image.getScaledWidth()) / 2, (PageSize.A4.getHeight() - image.getScaledHeight()) / 2);
                                document.add(image);
                            }

                            document.close();
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored. Errors in either branch are only logged, so the
        // user stays on this screen.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CAMERA:
                    try {
                        File imgFile = Utils.getCameraFilePath(this);
                        imgDecodableString = imgFile.getAbsolutePath();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 2;
                        // The photo is re-encoded through Utils.compressImage and decoded from
                        // those bytes before Utils.storeImage saves it.
                        byte[] imageArray = Utils.compressImage(imgDecodableString);
                        Bitmap bMap = BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length);
                        String imagePath = Utils.storeImage(bMap, this, "count");
                        // The camera branch passes the stored path as "imageTest" and sends no
                        // "folder" extra; the gallery branch passes "imageTest1" together with
                        // "folder".
                        Intent intent = new Intent(this, PolygonViewScreen.class);
                        intent.putExtra("edit", "edit");
                        intent.putExtra("imageTest", imagePath);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    try {
                        selectedImage = data.getData();
                        // Resolves the picked content Uri to a file path so BitmapFactory can
                        // decode it at full ARGB_8888 quality.
                        String picturePath = Utils.getRealPathFromUri(selectedImage,this);
                        Log.i("GET_PATH", picturePath);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        Bitmap originalBitmap = BitmapFactory.decodeFile(picturePath, options);
                        String imagePath = Utils.storeImage(originalBitmap,this, "count");
                        Intent intent = new Intent(this, PolygonViewScreen.class);
                        intent.putExtra("edit", "edit");
                        intent.putExtra("imageTest1", imagePath);
                        intent.putExtra("folder",folderName);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        }
    }

    /**
     * Builds the PDF off the UI thread, then returns to HomeActivity and clears the
     * ImageCompressor cache folder. If the PDF could not be written, this screen stays.
     */
    private class PDFAsyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Created along with the task object, before execute, so the dialog is ready for
         * onPreExecute.
         */
        ProgressDialog pdLoading = new ProgressDialog(DetailActivity.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdLoading.setMessage("Saving as PDF...");
            pdLoading.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return convertit(folderName);
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            super.onPostExecute(saved);
            pdLoading.dismiss();
            if (!saved) {
                Toast.makeText(DetailActivity.this, "Can't save PDF", Toast.LENGTH_SHORT).show();
                return;
            }

            // HomeActivity starts and this screen finishes before the cache is cleared; the
            // cleanup still runs because it needs only the Context.
            startActivity(new Intent(DetailActivity.this, HomeActivity.class));
            finish();

            // Falls back to the internal cache when no external cache is available, so the path to
            // ImageCompressor always resolves.
            File exCacheDir = getExternalCacheDir();
            if (exCacheDir == null) {
                exCacheDir = getCacheDir();
            }
            String cacheDir = exCacheDir.getAbsolutePath() + "/ImageCompressor";
            deleteDirectory(new File(cacheDir));
        }
    }

}
