/*
 * Builds a recommendation-category notification for the TV home screen from values set one at a
 * time through the setters, and serves that notification's background image. build2 writes the
 * current bitmap as PNG to the cache file for mId and puts a content URI ending in mId into the
 * notification extras. The nested provider turns that URI back into the same cache file through
 * cacheFile. That shared naming is the link between the two halves. setContext must be called
 * before build2. Fields are never reset, so a builder reused for several items keeps each earlier
 * value until it is overwritten.
 */
package com.ixvano.android.danimestb.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ixvano.android.danimestb.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * ホーム画面のおすすめアイテム作成用ビルダークラス
 */
public final class RecommendationBuilder {

    /**
     * Channel id handed to NotificationCompat.Builder for every notification this builder
     * produces.
     */
    private static final String CHANNEL_ID = "RECOMMENDATION_CHANNEL_ID";

    /* IDに応じたグループとソートキー */
    private static final String KEY_SINGAKISHI = "Top";
    /**
     * KEY_SINGAKISHI is paired with KEY_ANIME_SONG, KEY_EPISODE with KEY_EPISODE_KEY, and
     * KEY_TITLE with KEY_TITLE_KEY, as group and sort key respectively.
     */
    private static final String KEY_ANIME_SONG = "1.0";
    private static final String KEY_EPISODE = "Middle";
    private static final String KEY_EPISODE_KEY = "0.7";
    private static final String KEY_TITLE = "Bottom";
    private static final String KEY_TITLE_KEY = "0.3";

    /**
     * Required before build2, which uses it for the cache directory, the colour lookup and the
     * notification builder.
     */
    private Context mContext;
    /**
     * Stays 0 unless useDefaultSmallIcon is called, and build2 passes it on unchanged.
     */
    private int mSmallIcon;
    private String mTitle;

    /**
     * Selects three things at once: the cache file name, the last segment of the background
     * content URI, and the group and sort-key band.
     */
    private int mId;
    private Bitmap mBitmap;
    /**
     * build2 only checks this for null; the URI placed in the extras is always the provider URI
     * built from mId, never this string.
     */
    private String mBackgroundUri;
    private PendingIntent mIntent;

    /**
     * ビルダークラス コンストラクター
     */
    public RecommendationBuilder() {
        super();
    }
    /**
     * コンテキスト設定
     * @param context コンテキスト
     */
    public final void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * 小アイコン指定
     */
    public final void useDefaultSmallIcon() {
        this.mSmallIcon = R.drawable.notification_icon_small;
    }

    /**
     * タイトル設定
     * @param title タイトル
     */
    public final void setTitle(String title) {
        this.mTitle = title;
    }

    /**
     * ID設定
     * @param id ID
     */
    public final void setId(int id) {
        this.mId = id;
    }
    /**
     * Bitmap設定
     * @param bitmap Bitmap
     */
    public final void setBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
    }
    /**
     * バックグランドの設定
     * @param backgroundUri 背景画像のURI
     */
    public final void setBackgroundUri(String backgroundUri) {
        this.mBackgroundUri = backgroundUri;
    }

    /**
     * Returns where to store the built background file.
     *
     * @param context The context.
     * @param id The id.
     */
    private static File cacheFile(Context context, int id) {
        // For example, id 3 maps to <cacheDir>/tmp3.png, and the provider's openFile must resolve
        // to exactly the same name.
        return new File(context.getCacheDir(), "tmp" + id + ".png");
    }

    /**
     * クリック時のインテント設定
     * @param intent PendingIntent
     */
    public final void setContentIntent2(PendingIntent intent) {
        this.mIntent = intent;
    }
    /**
     * 通知を作成する
     *
     */
    public final Notification build2() {
        Bundle bundle = new Bundle();
        File outputFile = cacheFile(mContext, mId);
        if (mBackgroundUri != null) {
            bundle.putString(Notification.EXTRA_BACKGROUND_IMAGE_URI, Uri.parse("content://com.ixvano.android.danimestb.recommendation/" + mId).toString());
        }

        String groupKey;
        String sortKey;
        // Bands by id: 0 to 2 give group "Top" with sort key "1.0", 3 and 4 give "Middle" with
        // "0.7", and 5 or above give "Bottom" with "0.3". For example, id 4 lands in "Middle".
        if (mId < 3) {
            groupKey = KEY_SINGAKISHI;
            sortKey = KEY_ANIME_SONG;
        } else if (mId < 5) {
            groupKey = KEY_EPISODE;
            sortKey = KEY_EPISODE_KEY;
        } else {
            groupKey = KEY_TITLE;
            sortKey = KEY_TITLE_KEY;
        }
        if (mBitmap != null) {
            try {
                // createNewFile is harmless when the file already exists, since FileOutputStream
                // truncates it anyway. Any IOException is swallowed and the notification is still
                // built, possibly pointing at a stale or absent file.
                outputFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(outputFile);
                // PNG is lossless, so the quality value 100 has no effect on the output.
                mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            } catch (IOException e) {
                // nothing
            }
        }
        // Ongoing with auto-cancel off, the tile stays until it is cancelled explicitly, as
        // cancelAll does in the job service. The same bitmap also serves as the large icon.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.mContext, CHANNEL_ID)
                .setContentTitle(mTitle)        // タイトル
                .setContentText(null)
                .setPriority(0)
                .setLocalOnly(true)
                .setOngoing(true)
                .setGroup(groupKey)
                .setSortKey(sortKey)
				.setColor(ContextCompat.getColor(mContext, R.color.recommendation_color))
				.setCategory(Notification.CATEGORY_RECOMMENDATION)
				.setLargeIcon(mBitmap)          // コンテンツアイコン
				.setSmallIcon(mSmallIcon)    // 小アイコン・ビュー上の表示アイコン
                .setAutoCancel(false)           // アイテムクリック時に消去しない
                .setContentIntent(mIntent)      // クリック時に起動
                .setExtras(bundle);             // Bundleに背景画像のURIを設定

        // Wraps the configured builder in BigPictureStyle and builds the final Notification from
        // it.
        Notification n = new NotificationCompat.BigPictureStyle(notificationBuilder).build();
        toString();
        return n;
    }

    @Override
    @NonNull
    public final String toString() {
        // Priority and description are printed as the constants 0 and null, matching what build2
        // passes to the builder rather than any field.
        return "RecommendationBuilder{" +
                ", mId=" + mId +
                ", mPriority=" + 0 +
                ", mSmallIcon=" + mSmallIcon +
                ", mTitle='" + mTitle + '\'' +
                ", mDescription='" + null + '\'' +
                ", mBitmap='" + mBitmap + '\'' +
                ", mBackgroundUri='" + mBackgroundUri + '\'' +
                ", mIntent=" + mIntent +
                '}';
    }

    // キャッシュに書き出した背景画像ファイルを通知フレームワークに提供する
    public static class RecommendationBackgroundContentProvider extends ContentProvider {

	/**
	 * Returning true reports successful creation; the provider holds no state of its own.
	 */
	@Override
	public final boolean onCreate() {
            return true;
        }

        /**
         * Query, insert, update, delete and getType are inert, returning null or 0; only openFile
         * does real work.
         */
        @Override
        public final Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public final Uri insert(@NonNull Uri uri, ContentValues insertValues) {
            return null;
        }

        @Override
        public final int update(@NonNull Uri uri, ContentValues valuesToUpdateValues, String updateWhere, String[] whereArgs) {
            return 0;
        }

        @Override
        public final int delete(@NonNull Uri uri, String deleteWhere, String[] whereArgs) {
            return 0;
        }

        @Override
        public final String getType(@NonNull Uri uri) {
            return null;
        }

        @Override
        public final ParcelFileDescriptor openFile(Uri uri, @NonNull String mode) throws FileNotFoundException {
		      // The last path segment must be a decimal id. A non-numeric segment throws
		      // NumberFormatException, and a missing cache file makes open throw
		      // FileNotFoundException. The requested mode is ignored and the file is always opened
		      // read-only.
		      int id = Integer.parseInt(uri.getLastPathSegment());
                    return ParcelFileDescriptor.open(cacheFile(getContext(), id), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }
}
