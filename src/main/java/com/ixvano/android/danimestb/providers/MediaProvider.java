/*
 * Stores the app's cached media data in SQLite (user status, request cache entries, genres, titles
 * and key/value properties) and exposes each table under its own media/ path. DatabaseHelper
 * creates media.db, seeds five default genres on creation and adds the rental genre on the upgrade
 * to version 2. insert works as an upsert: it looks for a row with the same key, updates it and
 * returns its id, and inserts only when there is none, while query, update and delete act directly
 * on the matched table. Every write notifies the URI and query registers its cursor on that URI,
 * so observers see changes; applyBatch wraps a batch in one transaction.
 */
package com.ixvano.android.danimestb.providers;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvano.android.danimestb.R;

import java.util.ArrayList;
import java.util.List;

import util.AccountActions;

/**
 * Provider for media.db under the authority "com.ixvano.android.danimestb.providers", with one
 * path per table under "media/".
 */
public class MediaProvider extends ContentProvider {

	/**
	 * Owns media.db; the context is kept to read the localized genre names from resources.
	 */
	public static final class DatabaseHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "media.db";
		/**
		 * Raising this runs onUpgrade once per version step, so each new number needs a case
		 * there.
		 */
		private static final int DATABASE_VERSION = 2;

		@SuppressWarnings("NullableProblems")
		private final Context context;

		public DatabaseHelper(final Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.context = context;
		}

		/**
		 * Seeds popular and release date as non-top genres in categories 10 and 30, and the
		 * history, favorite and rental pages as top genres in category 20.
		 */
		private void insertDefaultGenres(final SQLiteDatabase db) {
			insertGenre(db, false, 10, "active_a000", context.getString(R.string.text_genre_popular));
			insertGenre(db, true, 20, "mypage_01ahistory", context.getString(R.string.text_genre_watch_history));
			insertGenre(db, true, 20, "mypage_02afav", context.getString(R.string.text_genre_favorite));
			insertGenre(db, true, 20, "mypage_03arental", context.getString(R.string.text_genre_rental));
			insertGenre(db, false, 30, "active_a001", context.getString(R.string.text_genre_release_date));
		}

		@SuppressWarnings("SameParameterValue")
		private static void insertGenre(final SQLiteDatabase db, final boolean topGenre,
										final int category, final String key, final String genre) {
			// Every seeded genre gets service_id 2 and default_genre 1, which sets these rows
			// apart from genres stored without default_genre, which receive the column default 0.
			final ContentValues values = new ContentValues();
			values.put(Fields.PROP_CATEGORY, category);
			values.put(Fields.PROP_SERVICE_ID, 2);
			values.put(Fields.PROP_GENRE_ID, key);
			values.put(Fields.PROP_GENRE_NAME, genre);
			values.put(Fields.PROP_TOP_GENRE, topGenre ? 1 : 0);
			values.put(Fields.PROP_DEFAULT_GENRE, 1);
			// Written straight to the table rather than through the provider, so there is no
			// upsert check and no change notification; a second call with the same key adds
			// another row.
			db.insert(Tables.PROP_GENRES_TABLE, null, values);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			try {
				// Each table is dropped before creation, so this rebuilds from empty even if a
				// table already exists.
				db.execSQL("DROP TABLE IF EXISTS " + Tables.PROP_USER_STATUS_TABLE);
				// service is an INTEGER PRIMARY KEY, which in SQLite aliases the rowid, so the id
				// that insert returns for this table equals the service number.
				db.execSQL("CREATE TABLE " + Tables.PROP_USER_STATUS_TABLE +
				  '(' + Fields.PROP_SERVICE + " INTEGER PRIMARY KEY, " +
				  Fields.PROP_USER_STATUS + " TEXT);");

				db.execSQL("DROP TABLE IF EXISTS " + Tables.PROP_REQUESTS_TABLE);
				// request_id is a text primary key, so a second plain insert with the same id
				// would fail; insert avoids this by updating the existing row first.
				db.execSQL("CREATE TABLE " + Tables.PROP_REQUESTS_TABLE +
				  '(' + Fields.PROP_REQUEST_ID + " TEXT PRIMARY KEY, " +
				  Fields.PROP_REFRESH_TIME + " BIGINT, " +
				  Fields.PROP_LAST_MODIFIED_STRING + " TEXT);");

				db.execSQL("DROP TABLE IF EXISTS " + Tables.PROP_GENRES_TABLE);
				// top_genre and default_genre default to 0, so genres written without those values
				// are neither top nor default.
				db.execSQL("CREATE TABLE " + Tables.PROP_GENRES_TABLE +
				  "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				  Fields.PROP_CATEGORY + " INTEGER, " +
				  Fields.PROP_SERVICE_ID + " INTEGER, " +
				  Fields.PROP_GENRE_ID + " TEXT, " +
				  Fields.PROP_GENRE_NAME + " TEXT, " +
				  Fields.PROP_PARENT_GENRE + " TEXT, " +
				  Fields.PROP_EXIST_SUB_GENRE + " INTEGER, " +
				  Fields.PROP_LEVELS + " INTEGER, " +
				  Fields.PROP_TOTAL_COUNT + " INTEGER, " +
				  Fields.PROP_TOP_GENRE + " INTEGER DEFAULT 0, " +
				  Fields.PROP_DEFAULT_GENRE + " INTEGER DEFAULT 0);");

				db.execSQL("DROP TABLE IF EXISTS " + Tables.PROP_TITLES_TABLE);
				// insert identifies a title row by video title, target genre and category
				// together.
				db.execSQL("CREATE TABLE " + Tables.PROP_TITLES_TABLE +
				  "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				  Fields.PROP_CATEGORY + " INTEGER, " +
				  Fields.PROP_SERVICE_ID + " INTEGER, " +
				  Fields.PROP_TARGET_GENRE + " TEXT, " +
				  Fields.PROP_GENRE_ID + " TEXT, " +
				  Fields.PROP_VIDEO_TITLE_ID + " TEXT, " +
				  Fields.PROP_VIDEO_TITLE_NAME + " TEXT, " +
				  Fields.PROP_TITLE_THUMBNAIL_720P + " TEXT, " +
				  Fields.PROP_TITLE_THUMBNAIL + " TEXT, " +
				  Fields.PROP_VIDEO_EPISODE_ID + " TEXT, " +
				  Fields.PROP_VIDEO_EPISODE_TEXT + " TEXT, " +
				  Fields.PROP_VIDEO_EPISODE_TITLE_NAME + " TEXT, " +
				  Fields.PROP_CONTENT_TYPE + " TEXT, " +
				  Fields.PROP_DOWNLOAD + " INTEGER DEFAULT 0, " +
				  Fields.PROP_ANISONG_FLAG + " INTEGER DEFAULT 0, " +
				  Fields.PROP_HD_FLAG + " INTEGER DEFAULT 0); ");

				db.execSQL("DROP TABLE IF EXISTS " + Tables.PROP_PROPERTIES_TABLE);
				// Plain key/value store with system_key as primary key.
				db.execSQL("CREATE TABLE " + Tables.PROP_PROPERTIES_TABLE +
				  '(' + Fields.PROP_SYSTEM_KEY + " TEXT PRIMARY KEY, " +
				  "system_value TEXT);");

				// Seeding runs inside onCreate, so fresh databases already contain the rental
				// genre that the version 2 upgrade adds for older ones.
				insertDefaultGenres(db);

			} catch (SQLException e) {
				throw e;
			}
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			// Steps from old+1 to new; a version 1 database opened at version 2 runs case 2 once
			// and gains the rental genre.
			for (int version = oldVersion + 1; version <= newVersion; version++) {
				switch (version) {
				case 2:
					insertGenre(db, true, 20, "mypage_03arental", context.getString(R.string.text_genre_rental));
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Maps each media/ path to a UrisType code; any other URI yields -1 and the CRUD methods throw
	 * IllegalArgumentException.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(-1);

	static {
		URI_MATCHER.addURI("com.ixvano.android.danimestb.providers", "media/user_status", UrisType.USER_STATUS);
		URI_MATCHER.addURI("com.ixvano.android.danimestb.providers", "media/requests", UrisType.REQUESTS);
		URI_MATCHER.addURI("com.ixvano.android.danimestb.providers", "media/genres", UrisType.GENRES);
		URI_MATCHER.addURI("com.ixvano.android.danimestb.providers", "media/titles", UrisType.TITLES);
		URI_MATCHER.addURI("com.ixvano.android.danimestb.providers", "media/properties", UrisType.PROPERTIES);
	}

	/**
	 * Notifies observers that the data behind the given URI has changed.
	 *
	 * @param toBeNotified the URI whose observers are notified.
	 */
	private void notifyChange(@NonNull final Uri toBeNotified) {
		// A null context skips the notification instead of throwing.
		if (getContext() != null)
			 //noinspection ConstantConditions
			 {
				getContext().
				  getContentResolver().
				  notifyChange(toBeNotified, null);
			}
	}

	/**
	 * Updates the row whose key column matches the value in {@code values}.
	 *
	 * @return the row id of the matching row, or -1 when there is none.
	 */
	private static long findOrUpdate(final SQLiteDatabase db, final String table, final String key, final ContentValues values) {
		// Returns the first matching row's rowid, or -1 when the key value finds no row; when one
		// is found, the update then rewrites every row with that key using all the given values.
		long retVal = -1L;
		final String contentKey = values.getAsString(key);
		// rowid is selected because user_status, requests and properties have no _id column.
		final Cursor cursor = db.query(table, new String[]{"rowid"},
		  key + " = ?", new String[]{contentKey}, null, null, null);
		if (cursor.moveToFirst()) {
			retVal = cursor.getLong(0);
		}
		AccountActions.closeQuietly(cursor);

		if (retVal >= 0L) {
			db.update(table, values, key + " = ?", new String[]{contentKey});
		}
		return retVal;
	}

	@NonNull
	@Override
	public ContentProviderResult[] applyBatch(@NonNull final ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		// super.applyBatch feeds each operation back into insert, update or delete, which use the
		// same database instance and so join this transaction; an exception leaves it unmarked,
		// and endTransaction then rolls everything back.
		final SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentProviderResult[] results;
		db.beginTransaction();
		try {
			results = super.applyBatch(operations);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return results;
	}

	/**
	 * Set in onCreate and shared by every method, so all calls use the helper's one database
	 * instance.
	 */
	private DatabaseHelper dbHelper;

	@Override
	public int delete(@NonNull final Uri uri, final String selection, final String[] selectionArgs) {
		final SQLiteDatabase db = dbHelper.getWritableDatabase();

		final String table;
		final int uriType = URI_MATCHER.match(uri);
		switch (uriType) {
			case UrisType.USER_STATUS:
				table = Tables.PROP_USER_STATUS_TABLE;
				break;

			case UrisType.REQUESTS:
				table = Tables.PROP_REQUESTS_TABLE;
				break;

			case UrisType.GENRES:
				table = Tables.PROP_GENRES_TABLE;
				break;

			case UrisType.TITLES:
				table = Tables.PROP_TITLES_TABLE;
				break;

			case UrisType.PROPERTIES:
				table = Tables.PROP_PROPERTIES_TABLE;
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// A null selection clears the whole table; observers are notified whatever the count.
		final int count = db.delete(table, selection, selectionArgs);
		this.notifyChange(uri);

		return count;
	}

	@Override
	public String getType(@NonNull final Uri uri) {
		switch (URI_MATCHER.match(uri)) {
			case UrisType.USER_STATUS:
				return "vnd.android.cursor.dir/user_status";

			case UrisType.REQUESTS:
				return "vnd.android.cursor.dir/requests";

			case UrisType.GENRES:
				return "vnd.android.cursor.dir/genres";

			case UrisType.TITLES:
				return "vnd.android.cursor.dir/titles";

			case UrisType.PROPERTIES:
				return "vnd.android.cursor.dir/properties";

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(@NonNull final Uri uri, final ContentValues values) {
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		final String table;
		long newId;
		final int uriType = URI_MATCHER.match(uri);

		// Each table case first looks for an existing row; a match is updated, notified and
		// returned early, otherwise break falls through to the plain insert below.
		switch (uriType) {
			case UrisType.USER_STATUS:
				table = Tables.PROP_USER_STATUS_TABLE;
				// Keyed by service; e.g. values with service 2 update the row whose rowid is 2 and
				// return .../user_status/2.
				newId = findOrUpdate(db, Tables.PROP_USER_STATUS_TABLE,
				  Fields.PROP_SERVICE, values);
				if (newId >= 0L) {
					this.notifyChange(uri);
					return ContentUris.withAppendedId(uri, newId);
				}
				break;

			case UrisType.REQUESTS:
				table = Tables.PROP_REQUESTS_TABLE;
				// Keyed by request_id, so writing the same request again replaces its stored
				// values in place.
				newId = findOrUpdate(db, Tables.PROP_REQUESTS_TABLE,
				  Fields.PROP_REQUEST_ID, values);
				if (newId >= 0L) {
					this.notifyChange(uri);
					return ContentUris.withAppendedId(uri, newId);
				}
				break;

			case UrisType.GENRES:
				table = Tables.PROP_GENRES_TABLE;
				// Genres match on genre_id alone and report the _id column; the same key array is
				// reused for the update.
				final String[] key = new String[]{values.
				  getAsString(Fields.PROP_GENRE_ID)};
				Cursor cursor = db.query(Tables.PROP_GENRES_TABLE,
				  new String[]{"_id"},
				  Fields.PROP_GENRE_ID + " = ?", key, null, null, null);
				newId = -1L;
				if (cursor.moveToFirst()) {
					newId = cursor.getLong(0);
				}
				AccountActions.closeQuietly(cursor);

				if (newId >= 0L) {
					db.update(Tables.PROP_GENRES_TABLE, values,
					  Fields.PROP_GENRE_ID + " = ?", key);
					this.notifyChange(uri);
					return ContentUris.withAppendedId(uri, newId);
				}
				break;

			case UrisType.TITLES:
				table = Tables.PROP_TITLES_TABLE;
				// Category is bound as text alongside title id and target genre, so the same video
				// title under another genre or category is a separate row.
				final String[] titleKey = new String[]{values.
				  getAsString(Fields.PROP_VIDEO_TITLE_ID), values.getAsString(Fields.PROP_TARGET_GENRE),
				  values.getAsString(Fields.PROP_CATEGORY)};
				final String titleWhere = Fields.PROP_VIDEO_TITLE_ID + " = ? AND " + Fields.PROP_TARGET_GENRE
				  + " = ? AND " + Fields.PROP_CATEGORY + " = ?";
				cursor = db.query(Tables.PROP_TITLES_TABLE,
				  new String[]{"_id"},
				  titleWhere, titleKey, null, null, null);
				newId = -1L;
				if (cursor.moveToFirst()) {
					newId = cursor.getLong(0);
				}
				AccountActions.closeQuietly(cursor);

				if (newId >= 0L) {
					db.update(Tables.PROP_TITLES_TABLE, values,
					  titleWhere, titleKey);
					this.notifyChange(uri);
					return ContentUris.withAppendedId(uri, newId);
				}
				break;

			case UrisType.PROPERTIES:
				table = Tables.PROP_PROPERTIES_TABLE;
				// Keyed by system_key, so writing a property twice keeps one row holding the
				// latest values.
				newId = findOrUpdate(db, Tables.PROP_PROPERTIES_TABLE,
				  Fields.PROP_SYSTEM_KEY, values);
				if (newId >= 0L) {
					this.notifyChange(uri);
					return ContentUris.withAppendedId(uri, newId);
				}
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Reached only when no matching row exists; -1 from db.insert means the write failed, and
		// null is returned without notification.
		newId = db.insert(table, null, values);

		if (newId == -1L) {
			return null;
		}

		this.notifyChange(uri);
		return ContentUris.withAppendedId(uri, newId);
	}

	@Override
	public boolean onCreate() {
		// Only builds the helper; media.db is opened, created or upgraded on first database
		// access.
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Nullable
	@Override
	public Cursor query(@NonNull final Uri uri, final String[] projection, final String selection,
						final String[] selectionArgs, final String sortOrder) {
		final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		// Arguments placed before the caller's; nothing is added for these paths, so the caller's
		// array is used as is.
		final List<String> selectionArgsBuilder = new ArrayList<>();
		String querySelection = selection;

		switch (URI_MATCHER.match(uri)) {
			case UrisType.USER_STATUS:
				queryBuilder.setTables(Tables.PROP_USER_STATUS_TABLE);
				break;

			case UrisType.REQUESTS:
				queryBuilder.setTables(Tables.PROP_REQUESTS_TABLE);
				break;

			case UrisType.GENRES:
				queryBuilder.setTables(Tables.PROP_GENRES_TABLE);
				break;

			case UrisType.TITLES:
				queryBuilder.setTables(Tables.PROP_TITLES_TABLE);
				break;

			case UrisType.PROPERTIES:
				queryBuilder.setTables(Tables.PROP_PROPERTIES_TABLE);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		final Cursor resultCursor;

		// If any were added, the merged array puts them first: 2 builder and 1 caller argument
		// give 3 entries, with the caller's at index 2.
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
		// Registers the cursor on the request URI so notifyChange from writes on the same URI
		// reaches its observers.
		if ((resultCursor != null) && (getContext() != null)) {
			resultCursor.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return resultCursor;
	}

	@Override
	public int update(@NonNull final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		final String table;
		final int uriType = URI_MATCHER.match(uri);

		switch (uriType) {
			case UrisType.USER_STATUS:
				table = Tables.PROP_USER_STATUS_TABLE;
				break;

			case UrisType.REQUESTS:
				table = Tables.PROP_REQUESTS_TABLE;
				break;

			case UrisType.GENRES:
				table = Tables.PROP_GENRES_TABLE;
				break;

			case UrisType.TITLES:
				table = Tables.PROP_TITLES_TABLE;
				break;

			case UrisType.PROPERTIES:
				table = Tables.PROP_PROPERTIES_TABLE;
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Updates whatever rows match the caller's selection, with no upsert logic; observers are
		// notified even when zero rows changed.
		final int count = db.update(table, values, selection, selectionArgs);
		this.notifyChange(uri);

		return count;
	}

	@SuppressWarnings("MagicConstant")
	private static final class UrisType {

		/**
		 * Codes are matched by value only, so their order and gaps carry no meaning beyond being
		 * distinct.
		 */
		public static final int USER_STATUS = 1;
		public static final int PROPERTIES = 8;
		public static final int REQUESTS = 2;
		public static final int GENRES = 3;
		public static final int TITLES = 4;
	}

	private static final class Tables {

		/**
		 * Table names used by the schema, the matcher cases and findOrUpdate.
		 */
		public static final String PROP_USER_STATUS_TABLE = "user_status";
		public static final String PROP_REQUESTS_TABLE = "requests";
		public static final String PROP_GENRES_TABLE = "genres";
		public static final String PROP_TITLES_TABLE = "titles";
		public static final String PROP_PROPERTIES_TABLE = "properties";
	}

	@SuppressWarnings("unused")
	private static final class Fields {

		/**
		 * Column names; insert's upsert keys are service, request_id, genre_id, system_key and the
		 * title triple video_title_id, target_genre_id and category.
		 */
		public static final String PROP_SERVICE = "service";
		public static final String PROP_USER_STATUS = "user_status";
		public static final String PROP_REQUEST_ID = "request_id";
		public static final String PROP_REFRESH_TIME = "refresh_time";
		public static final String PROP_LAST_MODIFIED_STRING =
		  "last_modified_string";
		public static final String PROP_GENRE_ID = "genre_id";
		public static final String PROP_CATEGORY = "category";
		public static final String PROP_SERVICE_ID = "service_id";
		public static final String PROP_GENRE_NAME = "genre_name";
		public static final String PROP_PARENT_GENRE =
		  "parent_genre_id";
		public static final String PROP_EXIST_SUB_GENRE =
		  "exist_sub_genre";
		public static final String PROP_LEVELS = "levels";
		public static final String PROP_TOTAL_COUNT = "total_count";
		public static final String PROP_TOP_GENRE = "top_genre";
		public static final String PROP_DEFAULT_GENRE = "default_genre";

		public static final String PROP_TARGET_GENRE =
		  "target_genre_id";
		public static final String PROP_VIDEO_TITLE_ID =
		  "video_title_id";
		public static final String PROP_VIDEO_TITLE_NAME =
		  "video_title_name";
		public static final String PROP_TITLE_THUMBNAIL_720P =
		  "title_thumbnail720p_url";
		public static final String PROP_TITLE_THUMBNAIL = "title_thumbnail_url";
		public static final String PROP_VIDEO_EPISODE_ID =
		  "episode_id";
		public static final String PROP_VIDEO_EPISODE_TEXT =
		  "episode_text";
		public static final String PROP_VIDEO_EPISODE_TITLE_NAME =
		  "episode_title_name";
		public static final String PROP_CONTENT_TYPE = "content_type";
		public static final String PROP_DOWNLOAD = "is_downloaded";
		public static final String PROP_ANISONG_FLAG = "is_anime_song";
		public static final String PROP_HD_FLAG = "is_hd";

		/**
		 * The value column of properties is named system_value directly in onCreate and has no
		 * constant here.
		 */
		public static final String PROP_SYSTEM_KEY = "system_key";
	}
}
