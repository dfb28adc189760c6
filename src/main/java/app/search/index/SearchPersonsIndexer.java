/*
 * Loads artist, cast and director TSV files into the search_persons table. A name such as
 * "7_cast.tsv" gives service id "7" and, through TsvIndexer's suffix mapping, index type "3". Each
 * row supplies four columns.
 */
package app.search.index;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;

public final class SearchPersonsIndexer extends TsvIndexer {
    public SearchPersonsIndexer(Context context) {
        super(
                context,
                "insert into search_persons (service_id, index_type, index_column, index_row, keyword, keyword_kana) values (?, ?, ?, ?, ?, ?);",
                "search_persons",
                "([0-9]+)_(artist|cast|director).tsv"
        );
    }

    @Override
    protected final void bindRow(SQLiteStatement statement, String[] row) {
        statement.bindString(1, getServiceId());
        statement.bindString(2, getIndexType());
        statement.bindString(3, row[0]);
        statement.bindString(4, row[1]);
        statement.bindString(5, row[2]);
        // A row with fewer than four fields throws here, and TsvIndexer skips it.
        statement.bindString(6, row[3]);
    }
}
