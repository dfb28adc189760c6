/*
 * Loads title TSV files into the search_contents table. A name such as "12_title.tsv" matches the
 * pattern, and its digit group "12" becomes the service id. Each row binds the service id, the
 * index type and nine TSV columns.
 */
package app.search.index;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;

public final class SearchContentsIndexer extends TsvIndexer {
    public SearchContentsIndexer(Context context) {
        super(
                context,
                "insert into search_contents (service_id, index_type, index_column, index_row, title_name, contents_id, thumbnail_url, sub_title, payment_flag, title_kana, title_type) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);",
                "search_contents",
                "([0-9]+)_title.*\\.tsv"
        );
    }

    @Override
    protected final void bindRow(SQLiteStatement statement, String[] row) {
        statement.bindString(1, getServiceId());
        statement.bindString(2, getIndexType());
        statement.bindString(3, row[0]);
        statement.bindString(4, row[1]);
        statement.bindString(5, row[2]);
        statement.bindString(6, row[3]);
        statement.bindString(7, row[4]);
        statement.bindString(8, row[5]);
        // The flag is "1" only when a seventh column exists and equals that literal, otherwise
        // "0". Rows with fewer than nine fields throw at row[7] or row[8], and TsvIndexer skips
        // them.
        statement.bindString(9, row.length > 6 && "有料".equals(row[6]) ? "1" : "0");
        statement.bindString(10, row[7]);
        statement.bindString(11, row[8]);
    }
}
