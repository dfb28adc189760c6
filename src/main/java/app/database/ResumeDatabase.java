/*
 * Wraps one SQLiteDatabase holding the resumeinfo and resumepoint tables, and runs queries,
 * inserts, updates and deletes against the table named by a uri's last path segment. open must
 * succeed before any other method, since they all use the database it opens. query hands back an
 * in-memory copy of the rows rather than a live cursor.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;

/**
 * The resume-information database (tables resumeinfo and resumepoint) behind ResumeInfoManager;
 * each content uri names its table in its last path segment.
 */
public final class ResumeDatabase {
    /**
     * Set by open; every other method dereferences it.
     */
    private SQLiteDatabase db;

    public ResumeDatabase(Context context) {
    }

    /**
     * Creates the parent directories and the database file if needed, then each table only if
     * absent, so opening the same path again keeps existing rows. Any runtime failure gives false,
     * for instance a bare file name, whose getParentFile is null.
     */
    public boolean open(String path) {
        try {
            new File(path).getParentFile().mkdirs();
            db = SQLiteDatabase.openOrCreateDatabase(path, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS resumeinfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, service_id TEXT,"
                    + " content_id TEXT, resume_info_url TEXT, resume_info_url_expiration INTEGER, multidevice_state INTEGER,"
                    + " keep_alive_interval INTEGER, background_play INTEGER, recommended_url TEXT, endroll_skiptime INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS resumepoint (_id INTEGER PRIMARY KEY AUTOINCREMENT, service_id TEXT,"
                    + " content_id TEXT, uri TEXT, mountinfo INTEGER, resume_point INTEGER, resume_point_lastupdate INTEGER)");
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * For a uri whose last segment is resumepoint, this gives the table resumepoint.
     */
    private static String table(Uri uri) {
        return uri.getLastPathSegment();
    }

    public MatrixCursor query(Uri uri, String where, String[] args, String order) {
        Cursor cursor = db.query(table(uri), null, where, args, null, null, order);
        // Rows are copied so the source cursor can be closed here; INTEGER columns become Long and
        // every other type, NULL included, is read with getString.
        MatrixCursor copy = new MatrixCursor(cursor.getColumnNames());
        while (cursor.moveToNext()) {
            Object[] row = new Object[cursor.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) cursor.getLong(i) : cursor.getString(i);
            }
            copy.addRow(row);
        }
        cursor.close();
        return copy;
    }

    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        // SQLiteDatabase.insert reports failure as -1, which gives null; otherwise the new row id
        // is appended, e.g. id 12 turns a resumeinfo uri into that uri plus the segment 12.
        return id < 0 ? null : Uri.withAppendedPath(uri, Long.toString(id));
    }

    /**
     * Returns the number of rows changed; a null where clause applies to every row of the table,
     * and delete behaves the same way.
     */
    public int update(Uri uri, ContentValues values, String where, String[] args) {
        return db.update(table(uri), values, where, args);
    }

    public int delete(Uri uri, String where, String[] args) {
        return db.delete(table(uri), where, args);
    }
}
