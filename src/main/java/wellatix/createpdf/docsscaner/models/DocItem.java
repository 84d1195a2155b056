/*
 * Pairs a document's folder name with an already decoded preview bitmap for DocsAdapter; both are
 * fixed at construction.
 */
package wellatix.createpdf.docsscaner.models;

import android.graphics.Bitmap;

/**
 * One scanned document on the home list: its folder name and the preview of its first image.
 */
public class DocItem {

    private final String name;

    private final Bitmap bitmap;

    public DocItem(String name, Bitmap bitmap) {
        this.name = name;
        this.bitmap = bitmap;
    }

    public String getName() {
        return name;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
