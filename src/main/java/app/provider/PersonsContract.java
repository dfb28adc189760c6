/*
 * Holds the content URI for the persons table of an index-search provider.
 */
package app.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class PersonsContract implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.parse("content://com.ixvano.android.danimestb.providers.indexsearch/persons");
}
