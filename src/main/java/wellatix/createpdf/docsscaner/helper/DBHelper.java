/*
 * Keeps one SQLite table, pages, in docscanner.db, with an integer id and a text path per row.
 * There is no key or uniqueness constraint, so one id has many rows and the same page can be
 * recorded twice. Readers only ask which ids exist.
 */
package wellatix.createpdf.docsscaner.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Records every saved page as a row (id, path); id is the document's number, as in "Doc Scanner3".
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String TABLE = "pages";

    public DBHelper(Context context) {
        // Schema version 1. onUpgrade is empty, so raising this number would leave the table
        // unchanged.
        super(context, "docscanner.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No primary key: each page adds its own row under its document's id.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER, path TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The ids of all documents that have at least one saved page, each once. */
    public ArrayList<Integer> getAllIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        // DISTINCT collapses a document's many page rows into one id; try-with-resources closes
        // the cursor.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT DISTINCT id FROM " + TABLE, null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
        }
        return ids;
    }

    public void insertPage(int id, String path) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("path", path);
        // SQLiteOpenHelper opens the database on the first call and reuses it on later calls.
        getWritableDatabase().insert(TABLE, null, values);
    }
}
