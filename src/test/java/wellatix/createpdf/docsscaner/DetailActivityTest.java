/*
 * Builds a document folder, Doc Scanner4 with two images and an empty Old.pdf, opens it from
 * HomeActivity's list, and exercises DetailActivity under Robolectric. The tests cover the label,
 * page taps, back, rename, the entry limit on adding pages, saving as PDF and its failure report,
 * and ImageActivity's swipe counter and delete. Screens are followed through started intents with
 * TestSupport's next, cropped and submit helpers.
 */
package wellatix.createpdf.docsscaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wellatix.createpdf.docsscaner.TestSupport.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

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
import wellatix.createpdf.docsscaner.activities.DetailActivity;
import wellatix.createpdf.docsscaner.activities.HomeActivity;
import wellatix.createpdf.docsscaner.activities.ImageActivity;
import wellatix.createpdf.docsscaner.helper.DBHelper;
import wellatix.createpdf.docsscaner.models.DetailItem;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    /**
     * Set by openDocument and read by the tests and by hasPageOfWidth.
     */
    private File folder;

    /** Opens Doc Scanner4 (a.jpg, b.jpg, Old.pdf) from its Home row, once its pages are listed. */
    private DetailActivity openDocument() throws Exception {
        folder = docs("Doc Scanner4");
        // Only a.jpg is recorded under id 4. That single row is what Home lists, while b.jpg
        // exists only on disk yet still shows in the grid.
        new DBHelper(context()).insertPage(4, writeImage(new File(folder, "a.jpg"), 60, 80, Color.RED).getPath());
        writeImage(new File(folder, "b.jpg"), 80, 60, Color.BLUE);
        // The empty Old.pdf supplies the document's name, "Old".
        new File(folder, "Old.pdf").createNewFile();
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        RecyclerView rows = home.findViewById(R.id.rvDocs);
        waitUntil(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        DetailActivity detail = next(home, DetailActivity.class);
        RecyclerView grid = detail.findViewById(R.id.rvPics);
        // Two cells, one for each .jpg; the PDF gets none.
        waitUntil(() -> grid.getChildCount() == 2);
        return detail;
    }

    /** The label is the PDF's name, the grid holds the pages, a page opens, back goes Home. */
    @Test
    public void openShowsTheDocument() throws Exception {
        DetailActivity detail = openDocument();
        // The label is the PDF's name without ".pdf".
        assertEquals("Old", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());

        ((RecyclerView) detail.findViewById(R.id.rvPics)).getChildAt(0).performClick();
        Intent page = shadowOf(detail).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), page.getComponent().getClassName());
        // DetailActivity's grid passes the folder under the "folder" key.
        assertEquals("Doc Scanner4", page.getStringExtra("folder"));

        detail.findViewById(R.id.back).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertTrue(detail.isFinishing());
    }

    /** Rename gives the PDF the typed name, and the label follows; adding still counts this document's entries. */
    @Test
    public void renameRenamesThePdf() throws Exception {
        installCamera();
        DetailActivity detail = openDocument();
        // Twenty other folders do not stop the add below, which shows the limit counts only this
        // document's own entries.
        for (int i = 0; i < 20; i++) {
            docs("Other" + i).mkdirs();
        }
        detail.findViewById(R.id.rename).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        // The rename dialog is prefilled with the current name.
        assertEquals("Old", ((EditText) popup.findViewById(R.id.etPDFName)).getText().toString());
        ((EditText) popup.findViewById(R.id.etPDFName)).setText("New");
        popup.findViewById(R.id.ok).performClick();

        assertTrue(new File(folder, "New.pdf").exists());
        assertFalse(new File(folder, "Old.pdf").exists());
        assertEquals("New", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());

        detail.findViewById(R.id.fab_camera).performClick();
        // A started camera capture shows that adding is still allowed.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(detail).getNextStartedActivity().getAction());
    }

    /** Past 20 entries a page is refused; below, one from the camera or the gallery joins this document. */
    @Test
    public void addPageKeepsToTheLimitAndJoinsThisDocument() throws Exception {
        installCamera();
        DetailActivity detail = openDocument();
        // Eighteen fillers plus a.jpg, b.jpg and Old.pdf make 21 entries, which is past the limit
        // of 20.
        for (int i = 0; i < 18; i++) {
            new File(folder, i + ".txt").createNewFile();
        }
        for (int control : new int[] {R.id.fab_camera, R.id.fab_gallery}) {
            detail.findViewById(control).performClick();
            assertEquals("Can't save image,You reach at end of limit", ShadowToast.getTextOfLatestToast());
            // A refused add starts nothing.
            assertNull(shadowOf(detail).getNextStartedActivity());
        }
        // Removing the fillers brings the folder back to three entries, so adding is allowed
        // again.
        for (File filler : folder.listFiles((dir, name) -> name.endsWith(".txt"))) {
            filler.delete();
        }

        detail.findViewById(R.id.fab_camera).performClick();
        answerCamera(detail, 300, 200);
        // Submit returns to DetailActivity on the same folder.
        assertEquals("Doc Scanner4", submit(cropped(detail), DetailActivity.class).getIntent().getStringExtra("folder"));
        // A 300 px width can only be the new page, because the existing pages are 60 and 80 wide.
        assertTrue(hasPageOfWidth(300));

        detail.findViewById(R.id.fab_gallery).performClick();
        // Its 120 px width again tells the gallery page apart from every other page.
        answerGallery(detail, Activity.RESULT_OK, writeImage(new File(context().getCacheDir(), "picked.png"), 120, 80, Color.GREEN));
        submit(cropped(detail), DetailActivity.class);
        assertTrue(hasPageOfWidth(120));
    }

    private boolean hasPageOfWidth(int width) {
        // Checks only the .jpg entries, decoding each one to compare its width.
        for (File page : folder.listFiles((dir, name) -> name.endsWith(".jpg"))) {
            if (BitmapFactory.decodeFile(page.getPath()).getWidth() == width) {
                return true;
            }
        }
        return false;
    }

    /** The fab rewrites the PDF with one A4 page per image and returns Home. */
    @Test
    public void fabSavesTheDocumentAsPdf() throws Exception {
        DetailActivity detail = openDocument();
        detail.findViewById(R.id.fab).performClick();
        // Saving finishes asynchronously, so the test waits until a screen has been started.
        waitUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);

        assertEquals(HomeActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        PdfReader pdf = new PdfReader(new File(folder, "Old.pdf").getPath());
        // Two PDF pages, one for each image, replacing the empty Old.pdf.
        assertEquals(2, pdf.getNumberOfPages());
        // Page width is compared within 0.01 pt of A4.
        assertEquals(PageSize.A4.getWidth(), pdf.getPageSize(1).getWidth(), 0.01);
    }

    /** A page that can't be read is reported, and the screen stays rather than going Home as if saved. */
    @Test
    public void fabReportsAPdfThatCannotBeWritten() throws Exception {
        DetailActivity detail = openDocument();
        // Three bytes that cannot be read as an image make the PDF write fail.
        Files.write(new File(folder, "b.jpg").toPath(), new byte[] {1, 2, 3});
        detail.findViewById(R.id.fab).performClick();
        waitUntil(() -> "Can't save PDF".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertFalse(detail.isFinishing());
    }

    /** A page opens where tapped, a swipe shows the counter, and delete with OK removes the shown page. */
    @Test
    public void imageScreenSwipesAndDeletes() throws Exception {
        DetailActivity detail = openDocument();
        ((RecyclerView) detail.findViewById(R.id.rvPics)).getChildAt(1).performClick();
        ImageActivity pages = next(detail, ImageActivity.class);
        ViewPager pager = pages.findViewById(R.id.view_pager);
        // Tapping the second cell opens the pager at position 1.
        assertEquals(1, pager.getCurrentItem());

        pager.setCurrentItem(0);
        // The counter is 1-based: "current / total".
        assertEquals("1 / 2", ShadowToast.getTextOfLatestToast());
        // Kept before deleting, so the test can check which file went.
        List<?> items = (List<?>) pages.getIntent().getSerializableExtra("mItems");
        pages.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks the delete posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The page shown at index 0 is deleted, and the other page is kept.
        assertFalse(new File(((DetailItem) items.get(0)).getPath()).exists());
        assertTrue(new File(((DetailItem) items.get(1)).getPath()).exists());
        // The image screen closes after the delete.
        assertTrue(pages.isFinishing());
    }
}
