/*
 * Holds the content URIs that other code uses to reach the media provider's tables, plus a helper
 * that walks the genre hierarchy through that provider.
 */
package com.ixvano.android.danimestb.providers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import util.AccountActions;

@SuppressWarnings("unused")
public final class ProviderContract {

	/**
	 * Follows the first child genre of the given genre down until a genre without children is reached.
	 */
	public static String resolveLeafGenre(final Context context, final int category,
										  final int serviceId, final String targetGenre) {
		// Finds genres with this category and service whose parent is targetGenre, takes the child
		// with the lowest _id and recurses on it, returning targetGenre once no child exists; e.g.
		// A with child B and B with childless C gives C, and a null cursor counts as no child.
		String retVal = null;
		final Cursor cursor = context.getContentResolver().query(
		  ContentsUris.CONTENT_URI, new String[]{"genre_id"},
		  "category = ? AND service_id = ? AND parent_genre_id = ?",
		  new String[]{Integer.toString(category), Integer.toString(serviceId), targetGenre},
		  ContentsUris._ID);
		if (cursor != null && cursor.moveToFirst()) {
			retVal = cursor.getString(0);
		}
		AccountActions.closeQuietly(cursor);
		return (retVal != null) ? resolveLeafGenre(context, category, serviceId, retVal) : targetGenre;
	}

	public static final class UserStatusContract {

		public static final Uri CONTENT_URI =
		  Uri.parse("content://com.ixvano.android.danimestb.providers/media/user_status");
	}

	public static final class CacheContract {

		public static final Uri CONTENT_URI =
		  Uri.parse("content://com.ixvano.android.danimestb.providers/media/requests");
	}

	/**
	 * This URI points at the titles table.
	 */
	public static final class GenreContentsUris implements BaseColumns {

		public static final Uri CONTENT_URI =
		  Uri.parse("content://com.ixvano.android.danimestb.providers/media/titles");
	}

	/**
	 * This URI points at the genres table, which resolveLeafGenre queries.
	 */
	public static final class ContentsUris implements BaseColumns {

		public static final Uri CONTENT_URI =
		  Uri.parse("content://com.ixvano.android.danimestb.providers/media/genres");
	}
}
