/*
 * Tests the screen that shows one document's pages: it lists the page images in a folder, opens a
 * tapped page, sends "add" back to the home screen, and saves the folder as a PDF. The pages are
 * seeded as files, a count of 3 is stored, and the screen is rebuilt from the same intent after
 * each change to the folder so that it re-reads the files. PDF output is checked with iText's
 * PdfReader: its page count and page height.
 */
package wellatix.createpdf.docsscaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wellatix.createpdf.docsscaner.TestSupport.*;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfReader;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import wellatix.createpdf.R;
import wellatix.createpdf.docsscaner.activities.HomeActivity;
import wellatix.createpdf.docsscaner.activities.ImageActivity;
import wellatix.createpdf.docsscaner.activities.ShowImageActivity;

@RunWith(RobolectricTestRunner.class)
public class ShowImageActivityTest {

    /** A new document's pages open on a tap, "add" reopens Home's chooser, and "Save PDF" writes the named PDF, or says that it could not. */
    @Test
    public void newDocumentAddsAPageOrSavesAsPdf() throws Exception {
        writeImage(new File(docs("Doc Scanner3"), "1.jpg"), 60, 80, Color.RED);
        // The pages differ in orientation, 60 x 80 and 80 x 60, so the A4 check below does not
        // depend on an image's own shape.
        writeImage(new File(docs("Doc Scanner3"), "2.jpg"), 80, 60, Color.BLUE);
        prefs().edit().putInt("count", 3).commit();
        Intent intent = new Intent(context(), ShowImageActivity.class).putExtra("directory_name", "Doc Scanner3");
        ShowImageActivity screen = Robolectric.buildActivity(ShowImageActivity.class, intent).setup().get();

        RecyclerView grid = screen.findViewById(R.id.rvPics);
        waitUntil(() -> grid.getChildCount() == 2);
        // The second cell is tapped, so "position" must be 1, and "mItems" holds both pages of the
        // folder.
        grid.getChildAt(1).performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("Doc Scanner3", page.getStringExtra("directory"));
        assertEquals(1, page.getIntExtra("position", -1));
        assertEquals(2, ((List<?>) page.getSerializableExtra("mItems")).size());

        screen.findViewById(R.id.add).performClick();
        // next fails unless the started screen is HomeActivity; the chooser dialog must already be
        // showing on it.
        next(screen, HomeActivity.class);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        File unreadable = new File(docs("Doc Scanner3"), "3.jpg");
        // Three bytes are not a decodable image, so the save has to fail: a "Can't save PDF" toast
        // and no screen started.
        Files.write(unreadable.toPath(), new byte[] {1, 2, 3});
        // The screen is rebuilt so that it lists the folder again, now with 3.jpg in it.
        screen = Robolectric.buildActivity(ShowImageActivity.class, intent).setup().get();
        screen.findViewById(R.id.save).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals("Can't save PDF", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        unreadable.delete();
        // The bad file is gone, so the rebuilt screen holds only the two real pages.
        screen = Robolectric.buildActivity(ShowImageActivity.class, intent).setup().get();
        screen.findViewById(R.id.save).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.etPDFName)).setText("Receipts");
        // The typed name becomes Receipts.pdf inside the document's folder, and a successful save
        // goes back to HomeActivity.
        popup.findViewById(R.id.ok).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        PdfReader pdf = new PdfReader(new File(docs("Doc Scanner3"), "Receipts.pdf").getPath());
        assertEquals(2, pdf.getNumberOfPages());
        // Page 2 comes from the 80 x 60 image yet has A4 height, so every page is laid out at A4
        // size, whatever the image's shape.
        assertEquals(PageSize.A4.getHeight(), pdf.getPageSize(2).getHeight(), 0.01);
    }
}
