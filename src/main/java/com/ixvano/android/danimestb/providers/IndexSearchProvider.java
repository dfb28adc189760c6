/*
 * Keeps a local SQLite search index of titles and cast keywords and serves it through content
 * URIs, including the suggestion path that platform search queries. SearchDatabaseHelper owns
 * search.db: it builds both tables, each with a composite index on service, index type, column and
 * row. On the upgrade to version 2 it adds a title type column, deletes one cached request row
 * through the media provider and calls ScreenStateScheduler.startPolling. Writers insert and
 * delete rows through the "contents" and "persons" paths and can group them in applyBatch so they
 * commit together. Each change notifies the URI's observers, and cursors returned by query for
 * those paths are registered on their URI so they hear those notifications.
 */
package com.ixvano.android.danimestb.providers;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.screen.ScreenStateScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provider for search.db under the authority
 * "com.ixvano.android.danimestb.providers.indexsearch". It serves two index tables, "contents"
 * and "persons", plus the search suggestion paths.
 */
public class IndexSearchProvider extends ContentProvider {

	/**
	 * Opens search.db at version 2 and keeps the context so the upgrade step can reach the media
	 * provider through the content resolver.
	 */
	public static final class SearchDatabaseHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "search.db";
		/**
		 * Raising this makes onUpgrade run once for each version step between the stored and the
		 * new number, so each new number needs a matching case there.
		 */
		private static final int DATABASE_VERSION = 2;

		@SuppressWarnings("NullableProblems")
		private final Context context;

		public SearchDatabaseHelper(final Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			// Each table and its index are dropped before being created, so running this where
			// they already exist rebuilds them empty instead of failing on CREATE.
			try {
				// コンテンツテーブル作成
				db.execSQL("DROP TABLE IF EXISTS " + Tables.PROP_CONTENTS_TABLE);
				db.execSQL("DROP INDEX IF EXISTS " + Tables.IDX_CONTENTS_TABLE);
				// title_type is declared here with default '0' and also added by the version 2
				// upgrade, so fresh and upgraded databases end with the same columns.
				db.execSQL("CREATE TABLE " +
				  Tables.PROP_CONTENTS_TABLE +
				  "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				  Fields.PROP_SERVICE_ID + " TEXT, " +
				  Fields.PROP_INDEX_TYPE + " INTEGER, " +
				  Fields.PROP_INDEX_COLUMN + " INTEGER, " +
				  Fields.PROP_INDEX_ROW + " INTEGER, " +
				  Fields.PROP_TITLE + " TEXT, " +
				  Fields.PROP_CONTENT_ID + " TEXT, " +
				  Fields.PROP_THUMBNAIL_URL + " TEXT, " +
				  Fields.PROP_PAYMENT + " INTEGER, " +
				  Fields.PROP_SUB_TITLE + " TEXT, " +
				  Fields.PROP_TITLE_KANA + " TEXT, " +
				  Fields.PROP_TITLE_TYPE + " TEXT DEFAULT '0' );");

				// SQLite can use this index for filters on service_id alone or on any leading run
				// of these four columns in this order.
				db.execSQL("CREATE INDEX " +
				  Tables.IDX_CONTENTS_TABLE + " ON " +
				  Tables.PROP_CONTENTS_TABLE + " (" +
				  Fields.PROP_SERVICE_ID + "," + Fields.PROP_INDEX_TYPE + "," +
				  Fields.PROP_INDEX_COLUMN + "," + Fields.PROP_INDEX_ROW +
				  ");");

				// 出演者テーブル作成
				db.execSQL("DROP TABLE IF EXISTS " + Tables.PROP_PERSONS_TABLE);
				db.execSQL("DROP INDEX IF EXISTS " + Tables.IDX_PERSONS_TABLE);
				// Persons rows share the four index columns with contents and add a keyword and
				// its reading; the suggestion query reads only the contents table.
				db.execSQL("CREATE TABLE " +
				  Tables.PROP_PERSONS_TABLE +
				  "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				  Fields.PROP_SERVICE_ID + " TEXT, " +
				  Fields.PROP_INDEX_TYPE + " INTEGER, " +
				  Fields.PROP_INDEX_COLUMN + " INTEGER, " +
				  Fields.PROP_INDEX_ROW + " INTEGER, " +
				  Fields.PROP_PERSON + " TEXT, " +
				  Fields.PROP_PERSON_YOMI + " TEXT);");

				db.execSQL("CREATE INDEX " +
				  Tables.IDX_PERSONS_TABLE + " ON " +
				  Tables.PROP_PERSONS_TABLE + " (" +
				  Fields.PROP_SERVICE_ID + "," + Fields.PROP_INDEX_TYPE + "," +
				  Fields.PROP_INDEX_COLUMN + "," + Fields.PROP_INDEX_ROW +
				  ");");

			} catch (SQLException e) {
				throw e;
			}
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVversion, final int newVersion) {
			// Applies one step per version from old+1 through new, so a version 1 database opened
			// at version 2 runs case 2 once, and a later version 3 would run only case 3 for a
			// version 2 database.
			for (int version = oldVversion + 1; version <= newVersion; version++) {
				switch (version) {
				case 2:
					// ALTER TABLE ADD COLUMN gives every row already present the default '0'.
					db.execSQL("ALTER TABLE " +
							Tables.PROP_CONTENTS_TABLE + " ADD COLUMN " + Fields.PROP_TITLE_TYPE + " TEXT DEFAULT '0' ");

					// Drop the cached request so the index is fetched again
					context.getContentResolver().delete(
							ProviderContract.CacheContract.CONTENT_URI,
							"request_id = ?",
							new String[]{ "2:6" }
					);

					ScreenStateScheduler.startPolling();

					break;

				// Versions without a case need no schema change.
				default:
					break;
				}
			}
		}
	}

	/**
	 * Maps this authority's paths to Matches codes; an unmatched URI yields -1, which every CRUD
	 * method rejects with IllegalArgumentException.
	 */
	private static final UriMatcher URI_MATCHER;

	/**
	 * Columns requested by every suggestion query; each name is a key of the projection map, which
	 * replaces it with the SQL expression and alias that the search framework reads.
	 */
	private static final String[] SUGGEST_PROJECTION;
	/**
	 * Built once in the static block and afterwards used only through its query method.
	 */
	private static final SQLiteQueryBuilder SEARCH_QUERY_BUILDER;

	static {
		URI_MATCHER = new UriMatcher(-1);
		// Keys are the names a projection may use and values are the SQL that replaces them: real
		// columns are renamed to SearchManager suggestion columns, and the rest are constants, so
		// every row has the same content type, zero live and size values, stereo audio, and null
		// prices, rating, year and duration.
		final Map<String, String> searchMap = new HashMap<>();
		searchMap.put(BaseColumns._ID, BaseColumns._ID);
		searchMap.put(Fields.PROP_TITLE, Fields.PROP_TITLE + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_1);
		searchMap.put(Fields.PROP_THUMBNAIL_URL, Fields.PROP_THUMBNAIL_URL + " AS " + SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE);
		searchMap.put(Fields.PROP_SUB_TITLE, Fields.PROP_SUB_TITLE + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_2);
		searchMap.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, BaseColumns._ID + " AS " + SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
		searchMap.put(SearchManager.SUGGEST_COLUMN_CONTENT_TYPE, "'video/mp4' AS " + SearchManager.SUGGEST_COLUMN_CONTENT_TYPE);
		searchMap.put(SearchManager.SUGGEST_COLUMN_IS_LIVE, "0 AS " + SearchManager.SUGGEST_COLUMN_IS_LIVE);
		searchMap.put(SearchManager.SUGGEST_COLUMN_VIDEO_WIDTH, "0 AS " + SearchManager.SUGGEST_COLUMN_VIDEO_WIDTH);
		searchMap.put(SearchManager.SUGGEST_COLUMN_VIDEO_HEIGHT, "0 AS " + SearchManager.SUGGEST_COLUMN_VIDEO_HEIGHT);
		// stereo
		searchMap.put(SearchManager.SUGGEST_COLUMN_AUDIO_CHANNEL_CONFIG, "'2.0' AS " + SearchManager.SUGGEST_COLUMN_AUDIO_CHANNEL_CONFIG);
		searchMap.put(SearchManager.SUGGEST_COLUMN_PURCHASE_PRICE, "null AS " + SearchManager.SUGGEST_COLUMN_PURCHASE_PRICE);
		searchMap.put(SearchManager.SUGGEST_COLUMN_RENTAL_PRICE, "null AS " + SearchManager.SUGGEST_COLUMN_RENTAL_PRICE);
		searchMap.put(SearchManager.SUGGEST_COLUMN_RATING_STYLE, "null AS " + SearchManager.SUGGEST_COLUMN_RATING_STYLE);
		searchMap.put(SearchManager.SUGGEST_COLUMN_RATING_SCORE, "null AS " + SearchManager.SUGGEST_COLUMN_RATING_SCORE);
		searchMap.put(SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR, "null AS " + SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR);
		searchMap.put(SearchManager.SUGGEST_COLUMN_DURATION, "null AS " + SearchManager.SUGGEST_COLUMN_DURATION);
		searchMap.put(SearchManager.SUGGEST_COLUMN_INTENT_ACTION, "'global_search' AS " + SearchManager.SUGGEST_COLUMN_INTENT_ACTION);
		// Joins service and content id with a slash, so service '2' and content '123' give the
		// intent data id '2/123'.
		searchMap.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, Fields.PROP_SERVICE_ID + " || '/' || " +
		  Fields.PROP_CONTENT_ID + " AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);

		SEARCH_QUERY_BUILDER = new SQLiteQueryBuilder();
		SEARCH_QUERY_BUILDER.setTables(Tables.PROP_CONTENTS_TABLE);
		// With a projection map set, the builder rewrites every requested column through it, so
		// SUGGEST_PROJECTION may name only keys present in searchMap.
		SEARCH_QUERY_BUILDER.setProjectionMap(searchMap);
		// The first column of the search query result must be _id
		SUGGEST_PROJECTION = new String[]{BaseColumns._ID,
		  Fields.PROP_TITLE,
		  Fields.PROP_SUB_TITLE,
		  Fields.PROP_THUMBNAIL_URL,
		  SearchManager.SUGGEST_COLUMN_CONTENT_TYPE,
		  SearchManager.SUGGEST_COLUMN_IS_LIVE,
		  SearchManager.SUGGEST_COLUMN_VIDEO_WIDTH,
		  SearchManager.SUGGEST_COLUMN_VIDEO_HEIGHT,
		  SearchManager.SUGGEST_COLUMN_AUDIO_CHANNEL_CONFIG,
		  SearchManager.SUGGEST_COLUMN_PURCHASE_PRICE,
		  SearchManager.SUGGEST_COLUMN_RENTAL_PRICE,
		  SearchManager.SUGGEST_COLUMN_RATING_STYLE,
		  SearchManager.SUGGEST_COLUMN_RATING_SCORE,
		  SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR,
		  SearchManager.SUGGEST_COLUMN_DURATION,
		  SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
		  SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID};

		URI_MATCHER.addURI(
		  "com.ixvano.android.danimestb.providers.indexsearch",
		  "contents",
		  Matches.CONTENTS
		);
		URI_MATCHER.addURI(
		  "com.ixvano.android.danimestb.providers.indexsearch",
		  "persons",
		  Matches.PERSONS
		);
		URI_MATCHER.addURI(
		  "com.ixvano.android.danimestb.providers.indexsearch",
		  SearchManager.SUGGEST_URI_PATH_QUERY,
		  Matches.QUERY
		);
		// The second pattern matches the form that carries the query text as one extra path
		// segment, e.g. search_suggest_query/abc; both patterns map to QUERY.
		URI_MATCHER.addURI(
		  "com.ixvano.android.danimestb.providers.indexsearch",
		  SearchManager.SUGGEST_URI_PATH_QUERY + "/*",
		  Matches.QUERY
		);
	}

	/**
	 * Set in onCreate; every CRUD method gets its database from this helper, so they share one
	 * SQLiteDatabase instance and can join the transaction that applyBatch opens.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private SearchDatabaseHelper dbHelper;

	public IndexSearchProvider() {
		// dummy
	}

	@NonNull
	@Override
	public ContentProviderResult[] applyBatch(@NonNull final ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		// super.applyBatch calls this provider's insert and delete for each operation, and they
		// get the same database instance, so their writes belong to the transaction opened here.
		final SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentProviderResult[] results;
		db.beginTransaction();
		try {
			results = super.applyBatch(operations);
			// Reached only if every operation applied; if any throws, endTransaction runs without
			// this mark and rolls back the whole batch.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return results;
	}

	@Override
	public int delete(@NonNull final Uri uri, final String selection, final String[] selectionArgs) {
		final SQLiteDatabase db = dbHelper.getWritableDatabase();

		String table;
		// Only the two table paths can delete; the suggestion path falls through to default and
		// throws.
		final int uriType = URI_MATCHER.match(uri);
		switch (uriType) {
			case Matches.CONTENTS:
				table = Tables.PROP_CONTENTS_TABLE;
				break;

			case Matches.PERSONS:
				table = Tables.PROP_PERSONS_TABLE;
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// A null selection deletes every row of the table; the returned count is the number of
		// rows removed.
		final int count = db.delete(table, selection, selectionArgs);

		// Observers are notified even when no row was deleted.
		if (getContext() != null)
			 //noinspection ConstantConditions
			 {
				getContext().
				  getContentResolver().
				  notifyChange(uri, null);
			}

		return count;
	}

	@Override
	public String getType(@NonNull final Uri uri) {
		// QUERY reports the suggestion MIME type that the search framework expects, while the
		// table paths report directory types.
		switch (URI_MATCHER.match(uri)) {
			case Matches.CONTENTS:
				return "vnd.android.cursor.dir/contents";

			case Matches.PERSONS:
				return "vnd.android.cursor.dir/persons";

			case Matches.QUERY:
				return SearchManager.SUGGEST_MIME_TYPE;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(@NonNull final Uri uri, final ContentValues values) {
		final SQLiteDatabase db = dbHelper.getWritableDatabase();

		String table;
		final int uriType = URI_MATCHER.match(uri);
		switch (uriType) {
			case Matches.CONTENTS:
				table = Tables.PROP_CONTENTS_TABLE;
				break;

			case Matches.PERSONS:
				table = Tables.PROP_PERSONS_TABLE;
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// db.insert returns -1 when the row could not be written, for example on a constraint
		// error; null is then returned and nobody is notified.
		final long newId = db.insert(table, null, values);

		if (newId == -1L)
			 return null;

		if (getContext() != null)
			 //noinspection ConstantConditions
			 {
				getContext().
				  getContentResolver().
				  notifyChange(uri, null);
			}

		// Appends the new row id to the request URI, so .../contents with id 42 returns
		// .../contents/42.
		return ContentUris.withAppendedId(uri, newId);
	}

	@Override
	public boolean onCreate() {
		// Only builds the helper; search.db is opened or created on the first getReadableDatabase
		// or getWritableDatabase call.
		dbHelper = new SearchDatabaseHelper(getContext());
		return true;
	}

	@Nullable
	@Override
	public Cursor query(@NonNull final Uri uri, final String[] projection, final String selection,
						final String[] selectionArgs, final String sortOrder) {
		final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		// Arguments that would go before the caller's; none are added for the table paths, so the
		// caller's array passes through.
		final List<String> selectionArgsBuilder = new ArrayList<>();
		String querySelection = selection;

		switch (URI_MATCHER.match(uri)) {
			case Matches.CONTENTS:
				queryBuilder.setTables(Tables.PROP_CONTENTS_TABLE);
				break;

			case Matches.PERSONS:
				queryBuilder.setTables(Tables.PROP_PERSONS_TABLE);
				break;

			case Matches.QUERY:
				// The search text comes from the first selection argument or the last path segment
				final String query = ((selectionArgs != null && selectionArgs.length > 0)
				  ? selectionArgs[0] : uri.getLastPathSegment()).toLowerCase();
				// The text is lowercased and wrapped in % so it matches anywhere in the title or
				// its kana reading; e.g. "Abc" binds "%abc%" twice, and rows come back ordered by
				// _id, while the caller's projection, selection and sort order are not used on
				// this path.
				Cursor cursor = SEARCH_QUERY_BUILDER.query(
				  dbHelper.getReadableDatabase(), SUGGEST_PROJECTION,
				  Fields.PROP_TITLE + " LIKE ?" +
					" OR " + Fields.PROP_TITLE_KANA + " LIKE ?",
				  new String[]{"%" + query + "%",
					"%" + query + "%"
				  }, null, null,
				  BaseColumns._ID
				);

				// getCount makes the cursor run the query and count its rows before it is
				// returned; unlike the table paths, this cursor gets no notification URI.
				cursor.getCount();
				return cursor;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		final Cursor resultCursor;

		// The merged array holds builder arguments first and then the caller's, e.g. 1 builder and
		// 2 caller arguments give 3 entries with the builder's at index 0.
		final int count = selectionArgsBuilder.size();
		String[] trueSelectionArgs;
		if (count == 0) {
			trueSelectionArgs = selectionArgs;
		} else {
			final int rawCount = selectionArgs != null ? selectionArgs.length : 0;
			trueSelectionArgs = new String[count + rawCount];

			for (int i = 0; i < count; i++) {
				trueSelectionArgs[i] = selectionArgsBuilder.get(i);
			}
			for (int i = 0; i < rawCount; i++) {
				trueSelectionArgs[count + i] = selectionArgs[i];
			}
		}
		resultCursor = queryBuilder.query(db, projection, querySelection, trueSelectionArgs, null,
		  null, sortOrder);
		// Registering the request URI lets insert and delete notifications on that URI reach this
		// cursor's observers.
		if ((resultCursor != null) && (getContext() != null)) {
			resultCursor.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return resultCursor;
	}

	@Override
	public int update(@NonNull final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		// Rows are never changed here; no table is touched and zero is reported.
		return 0;
	}

	/**
	 * Codes returned by URI_MATCHER; QUERY covers both suggestion patterns.
	 */
	private static final class Matches {

		public static final int CONTENTS = 1;
		public static final int PERSONS = 2;
		public static final int QUERY = 10;
	}

	/**
	 * Table and index names shared by the schema, the CRUD methods and the suggestion builder.
	 */
	private static final class Tables {

		public static final String PROP_CONTENTS_TABLE = "search_contents";
		public static final String IDX_CONTENTS_TABLE = PROP_CONTENTS_TABLE + "_idx";
		public static final String PROP_PERSONS_TABLE = "search_persons";
		public static final String IDX_PERSONS_TABLE = "search_persions_idx";
	}

	/**
	 * Column names shared by the schema, the suggestion projection map and the LIKE filter.
	 */
	private static final class Fields {

		public static final String PROP_SERVICE_ID = "service_id";
		public static final String PROP_INDEX_TYPE = "index_type";
		public static final String PROP_INDEX_COLUMN = "index_column";
		public static final String PROP_INDEX_ROW = "index_row";
		public static final String PROP_TITLE = "title_name";
		public static final String PROP_TITLE_KANA = "title_kana";
		public static final String PROP_CONTENT_ID = "contents_id";
		public static final String PROP_THUMBNAIL_URL = "thumbnail_url";
		public static final String PROP_SUB_TITLE = "sub_title";
		public static final String PROP_PAYMENT = "payment_flag";
		public static final String PROP_PERSON = "keyword";
		public static final String PROP_PERSON_YOMI = "keyword_kana";
		public static final String PROP_TITLE_TYPE = "title_type";
	}
}
