/*
 * Streams one TSV zip entry into a SQLite table through an insert statement whose parameters a
 * subclass binds. importStream takes serviceId from the first capture group of the file name and
 * indexType from its suffix. It keeps both in fields that bindRow reads through the getters, so
 * each call overwrites them for the current file. Lines are split on tabs and inserted in
 * transactions committed every 5000 rows. The table and its SQLITE_SEQUENCE row are cleared once
 * per instance, on its first import, so later files add to earlier ones.
 */
package app.search.index;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ixvano.android.danimestb.providers.IndexSearchProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

public abstract class TsvIndexer {
    private final Context context;
    private final String insertSql;
    private final String tableName;
    private final String fileNamePattern;
    private String serviceId;
    private String indexType;
    /**
     * Set after the first clear and never reset.
     */
    private boolean tableCleared;

    protected TsvIndexer(Context context, String insertSql, String tableName, String fileNamePattern) {
        this.context = context;
        this.insertSql = insertSql;
        this.tableName = tableName;
        this.fileNamePattern = fileNamePattern;
    }

    protected abstract void bindRow(SQLiteStatement statement, String[] fields);

    protected final String getIndexType() {
        return indexType;
    }

    protected final String getServiceId() {
        return serviceId;
    }

    public final boolean matchesFileName(String fileName) {
        // The pattern is compiled on every call, and find() lets the match sit anywhere in the
        // name.
        return Pattern.compile(fileNamePattern).matcher(fileName).find();
    }

    public final void importStream(ZipInputStream inputStream, String fileName) throws IOException {
        {
            Matcher matcher = Pattern.compile(fileNamePattern).matcher(fileName);
            if (!matcher.find()) {
                throw new IllegalArgumentException("index type is not match. : ".concat(fileName));
            }
            // Both subclass patterns capture the leading digits here.
            serviceId = matcher.group(1);
        }

        // Suffixes are checked in this order; for example "3_director.tsv" gives "2".
        if (fileName.contains("_movie.tsv") || fileName.contains("_title.tsv")) {
            indexType = "1";
        } else if (fileName.contains("_music.tsv")) {
            indexType = "5";
        } else if (fileName.contains("_director.tsv")) {
            indexType = "2";
        } else if (fileName.contains("_cast.tsv")) {
            indexType = "3";
        } else if (fileName.contains("_artist.tsv")) {
            indexType = "4";
        } else {
            throw new IllegalArgumentException("unknown index type. : ".concat(fileName));
        }

        final IndexSearchProvider.SearchDatabaseHelper helper = new IndexSearchProvider.SearchDatabaseHelper(context);
        final SQLiteDatabase db = helper.getWritableDatabase();
        SQLiteStatement statement = null;

        try {
            // Compiled once and reused for every row of this file.
            statement = db.compileStatement(insertSql);

            db.beginTransaction();
            // The table is emptied only before the first file imported by this instance
            if (!tableCleared) {
                db.delete(tableName, null, null);
                // Deleting this row resets SQLite's AUTOINCREMENT counter for the table, if the
                // table has one.
                db.delete("SQLITE_SEQUENCE", "NAME = ?", new String[]{tableName});
                tableCleared = true;
            }

            int count = 0;
            // Left unclosed, because closing it would close the ZipInputStream the caller is still
            // iterating.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

            String line;
            while ((line = reader.readLine()) != null) {
                // split drops trailing empty strings, so a contents row whose last two fields are
                // empty yields 7 elements and is skipped.
                String[] fields = line.split("\t");
                try {
                    bindRow(statement, fields);
                    statement.executeInsert();
                    statement.clearBindings();
                } catch (ArrayIndexOutOfBoundsException ignored) {}

                if (count % 10000 == 0) {
                }
                // Commit periodically so the transaction does not grow too large
                if (count % 5000 == 0 && count != 0) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    db.beginTransaction();
                }
                count++;
            }
            // Marks the last batch, which endTransaction in the finally block then commits. An
            // exception before this point rolls back only the open batch.
            db.setTransactionSuccessful();
        } finally {
            try {
                // The nested finally still closes the statement and the helper if endTransaction
                // throws.
                db.endTransaction();
            } finally {
                if (statement != null) {
                    statement.close();
                }
                helper.close();
            }
        }
    }
}
