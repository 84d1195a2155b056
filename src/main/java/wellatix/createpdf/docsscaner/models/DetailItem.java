/*
 * Holds one page's file path. It is Serializable so a whole ArrayList of pages can travel in one
 * intent extra.
 */
package wellatix.createpdf.docsscaner.models;

import java.io.Serializable;

/**
 * One page of a document, passed between screens as the extra "mItems".
 */
public class DetailItem implements Serializable {

    private final String path;

    public DetailItem(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
