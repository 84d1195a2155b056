/*
 * Lists the .jpg pages in DocumentScanner/<directory_name> on external storage as a two-column
 * grid, rebuilt on every resume. Add sends the stored page count to HomeActivity and closes this
 * screen. Save asks for a name in a full-screen dialog and writes every listed page, in listing
 * order, into <name>.pdf in the same folder with iText. It returns Home only if that write
 * succeeded. The items list is shared: onResume fills it and writePdf reads it, so the PDF holds
 * exactly what the grid last showed.
 */
package wellatix.createpdf.docsscaner.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import wellatix.createpdf.R;
import wellatix.createpdf.docsscaner.adapters.DetailAdapter;
import wellatix.createpdf.docsscaner.models.DetailItem;

/**
 * A new document's pages: adds another page through HomeActivity's chooser, or saves the pages
 * as a PDF under a name the user types.
 */
public class ShowImageActivity extends AppCompatActivity {

    private String directoryName;

    private File directory;

    private RecyclerView rvPics;

    private final ArrayList<DetailItem> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image_n);
        directoryName = getIntent().getStringExtra("directory_name");
        // The same folder name is handed to the adapter, so ImageActivity opens the same
        // directory.
        directory = new File(Environment.getExternalStorageDirectory(), "/DocumentScanner/" + directoryName);
        ((TextView) findViewById(R.id.name)).setText(directoryName);
        rvPics = findViewById(R.id.rvPics);
        rvPics.setLayoutManager(new GridLayoutManager(this, 2));
        findViewById(R.id.add).setOnClickListener(view -> {
            // Handed the stored count, HomeActivity opens its chooser and the next page joins
            // this document.
            Intent intent = new Intent(this, HomeActivity.class);
            // The count comes from the "Prefs" preferences and is 0 when it was never stored.
            intent.putExtra("count", getSharedPreferences("Prefs", MODE_PRIVATE).getInt("count", 0));
            startActivity(intent);
            finish();
        });
        findViewById(R.id.save).setOnClickListener(view -> askPdfName());
    }

    /** Lists the pages again on every resume, so a page deleted in ImageActivity is gone. */
    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before refilling; otherwise every resume would append the pages again.
        items.clear();
        for (File file : directory.listFiles()) {
            // Files are matched by containing ".jpg", so the PDF is skipped. The order is whatever
            // listFiles returns, which is unsorted.
            if (file.getName().contains(".jpg")) {
                items.add(new DetailItem(file.getAbsolutePath()));
            }
        }
        // The extra key "directory" makes DetailAdapter pass the folder to ImageActivity under
        // that name instead of "folder".
        rvPics.setAdapter(new DetailAdapter(this, items, directoryName, "directory"));
    }

    private void askPdfName() {
        // A full-screen theme whose window background is made transparent below, so only the
        // inflated popup shows.
        Dialog savePopup = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        savePopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(this).inflate(R.layout.save_popup_n, null);
        EditText etPdfName = view.findViewById(R.id.etPDFName);
        savePopup.setContentView(view);
        view.findViewById(R.id.ok).setOnClickListener(v -> {
            savePopup.dismiss();
            // The typed text plus ".pdf". An existing file of that name is overwritten, because
            // FileOutputStream truncates it.
            if (!writePdf(new File(directory, etPdfName.getText() + ".pdf"))) {
                // On failure the screen stays, so the user can save again.
                Toast.makeText(this, "Can't save PDF", Toast.LENGTH_SHORT).show();
                return;
            }
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        });
        view.findViewById(R.id.cancel).setOnClickListener(v -> savePopup.dismiss());
        savePopup.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        savePopup.show();
    }

    /** One A4 page per image, scaled to fit and centred, as DetailActivity lays them out; false if it failed. */
    private boolean writePdf(File pdf) {
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            // A4 with 5 pt margins on every side.
            Document document = new Document(PageSize.A4, 5, 5, 5, 5);
            // The writer must be attached before open(), or nothing is written to the stream.
            PdfWriter.getInstance(document, out);
            document.open();
            for (DetailItem item : items) {
                document.newPage();
                Image image = Image.getInstance(item.getPath());
                // Fits within the whole A4 page and keeps the aspect ratio; a 2000x1000 image
                // becomes about 595x297.5.
                image.scaleToFit(document.getPageSize().getWidth(), document.getPageSize().getHeight());
                // Absolute positioning ignores the margins and centres the image; for the
                // 595x297.5 example, y = (842 - 297.5) / 2 = 272.25.
                image.setAbsolutePosition((PageSize.A4.getWidth() - image.getScaledWidth()) / 2, (PageSize.A4.getHeight() - image.getScaledHeight()) / 2);
                document.add(image);
            }
            document.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
