/*
 * Refreshes TV home-screen recommendations from the app's genre content provider on a background
 * thread. refreshRecommendations first clears the old entries, which are preview programs on API
 * 26 and up and notifications below it. It then stops unless the "agreement5" preference is true
 * and a RefreshRecord is found. On 26 and up it fills three preview channels through
 * addChannelPrograms. Below that it may publish up to five notifications through
 * RecommendationBuilder and schedule this job again after the refresh interval. onStartJob
 * triggers the same refresh, and all paths share the notificationManager fetched when the instance
 * is created.
 */
package com.ixvano.android.danimestb.service;

import util.AccountActions;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.TaskStackBuilder;
import androidx.tvprovider.media.tv.Channel;
import androidx.tvprovider.media.tv.ChannelLogoUtils;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.R;
import com.ixvano.android.danimestb.providers.ProviderContract;
import com.ixvano.android.danimestb.ui.activities.TitleDetailActivity;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;

import app.model.RefreshRecord;
import app.model.ContentItem2;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.ui.support.PreferenceReader;

public class UpdateRecommendationsJobService extends JobService {
	/**
	 * Serves both as the isUpdateDue threshold and as the job's minimum latency in scheduleJob.
	 */
	private static final long refreshIntervalMillis;   // 14日
	/**
	 * Resolved from MyApplication at construction, so the application instance must already exist
	 * whenever this class is instantiated, including from the receiver.
	 */
	private final NotificationManager notificationManager = (NotificationManager) MyApplication.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

	static {
		TimeUnit.MINUTES.toMillis(90L);
		// 14 days × 86,400,000 ms gives 1,209,600,000 ms.
		refreshIntervalMillis = TimeUnit.DAYS.toMillis(14L);
	}

	public UpdateRecommendationsJobService() {
	}

	/**
	 * ホーム画面のチャンネルに番組を追加する
	 *
	 * @param channelTitle タイトル行に表示させる文字列
	 * @param keyTag       取得するジャンルID
	 */
	static void addChannelPrograms(UpdateRecommendationsJobService service, String channelTitle, String keyTag, Context context) {
		// Set either from the first channel whose display name matches or from the id of a newly
		// inserted channel.
		long channelId = 0;
		boolean channelFound = false;
		// 与えられたタイトルのチャンネルが存在するかチェック
		Cursor channelCursor = context.getContentResolver().query(TvContractCompat.Channels.CONTENT_URI,
				new String[]{TvContractCompat.Channels._ID, TvContractCompat.Channels.COLUMN_DISPLAY_NAME}, null, null, null);
		// Scans the channels in cursor order and stops at the first display-name match, so
		// duplicate titles always resolve to the earliest row.
		try {
			if (channelCursor != null && channelCursor.moveToFirst()) {
				do {
					Channel channel = Channel.fromCursor(channelCursor);
					if (channelTitle.equals(channel.getDisplayName())) {
						// タイトルと一致するチャンネルが存在したのでそのIDを記録して抜ける
						channelId = channel.getId();
						channelFound = true;
						break;
					}
				} while (channelCursor.moveToNext());
			}
		} finally {
			// Runs in finally, so the channel cursor is handed off on the break path and on the
			// exceptional path alike.
			AccountActions.closeQuietly(channelCursor);
		}
		// チャンネルが無かったので作成する
		if (!channelFound) {
			final Channel.Builder builder = new Channel.Builder();
			builder.setType(TvContractCompat.Channels.TYPE_PREVIEW)
					.setDisplayName(channelTitle)
					.setAppLinkIntentUri(Uri.parse("tvrecommendation://top/").buildUpon().build());
			Uri channelUri = context.getContentResolver().insert(TvContractCompat.Channels.CONTENT_URI, builder.build().toContentValues());
			// A failed insert ends this method with an exception, which also skips any later
			// addChannelPrograms calls in the same refresh.
			if (channelUri == null) {
				throw new NullPointerException("channelUri must be null");
			}
			// parseId reads the trailing numeric id of the returned URI, so a URI ending in /7
			// yields channel 7.
			channelId = ContentUris.parseId(channelUri);
			ChannelLogoUtils.storeChannelLogo(context, channelId, BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_icon_large));
			TvContractCompat.requestChannelBrowsable(context, channelId);
		}
		// 指定のジャンルのリストを取得
		Cursor cursor = context.getContentResolver().query(ProviderContract.GenreContentsUris.CONTENT_URI, null, "genre_id = ?", new String[]{keyTag}, null);

		// A null cursor adds no programs, leaving an existing or newly created channel empty.
		if (cursor != null) {
			try {
				// On an empty cursor moveToFirst fails and isAfterLast is already true, so the
				// loop body never runs.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String videoTitleId;
					String videoTitleName;
					String backgroundUri = null;
					String episodeId;
					String episodeTitleName;
					@SuppressWarnings("unused")
					String episodeText;
					String contentType;

					// getColumnIndexOrThrow throws IllegalArgumentException for a missing column.
					// The NullPointerException catch below does not catch it, so it leaves the
					// method.
					int category = cursor.getInt(cursor.getColumnIndexOrThrow("category"));
					@SuppressWarnings("unused")
					int serviceId = cursor.getInt(cursor.getColumnIndexOrThrow("service_id"));
					videoTitleId = cursor.getString(cursor.getColumnIndexOrThrow("video_title_id"));
					@SuppressWarnings("unused")
					String targetGenreId = cursor.getString(cursor.getColumnIndexOrThrow("target_genre_id"));
					@SuppressWarnings("unused")
					String genreId = cursor.getString(cursor.getColumnIndexOrThrow("genre_id"));
					videoTitleName = cursor.getString(cursor.getColumnIndexOrThrow("video_title_name"));
					String tn720p = cursor.getString(cursor.getColumnIndexOrThrow("title_thumbnail720p_url"));
					String tn = cursor.getString(cursor.getColumnIndexOrThrow("title_thumbnail_url"));
					// 取得文字列で作り変え
					if (tn720p != null) {
						// The 720p thumbnail wins over the standard one. If both are null,
						// backgroundUri stays null.
						backgroundUri = tn720p;
					} else if (tn != null) {
						backgroundUri = tn;
					}
					episodeText = cursor.getString(cursor.getColumnIndexOrThrow("episode_text"));
					// エピソードタイトル
					episodeTitleName = cursor.getString(cursor.getColumnIndexOrThrow("episode_title_name"));
					// エピソードID
					episodeId = cursor.getString(cursor.getColumnIndexOrThrow("episode_id"));
					// コンテンツタイプ
					contentType = cursor.getString(cursor.getColumnIndexOrThrow("content_type"));
					// ダウンロード状態
					@SuppressWarnings("unused")
					int downloadStatus = cursor.getInt(cursor.getColumnIndexOrThrow("is_downloaded"));
					// アニメソングかどうか
					@SuppressWarnings("unused")
					int animeSongDownloadStatus = cursor.getInt(cursor.getColumnIndexOrThrow("is_anime_song"));
					// Only rows whose content_type is not "episode" become preview programs;
					// episode rows are skipped.
					if (!"episode".equals(contentType)) {
						String uri = backgroundUri;
						// With no thumbnail URL, the poster falls back to the bundled no_image
						// resource URI from getPosterUri.
						if (uri == null) {
							if (backgroundUri != null) {
								uri = (backgroundUri);
							} else {
								uri = (getPosterUri(context));
							}
						}
						PreviewProgram.Builder builder = new PreviewProgram.Builder();
						builder.setChannelId(channelId)
								.setType(TvContractCompat.PreviewPrograms.TYPE_MOVIE)
								.setTitle(videoTitleName)
								.setIntentUri(Uri.parse("tvrecommendation://titledetail/").buildUpon().appendPath(videoTitleId).build())
								.setPosterArtUri(Uri.parse(uri));

						// The returned program URI is not kept; the entries are found again only
						// through the blanket delete at the start of the next refresh.
						context.getContentResolver().insert(TvContractCompat.PreviewPrograms.CONTENT_URI, builder.build().toContentValues());
					}

					// Advancing at the end of each iteration keeps skipped episode rows from
					// stalling the loop.
					cursor.moveToNext();
				}
			} catch (NullPointerException ex) {
			} finally {
				// Runs on every exit path, including a swallowed NullPointerException.
				AccountActions.closeQuietly(cursor);
			}
		}
	}

	/**
	 * Due once now ≥ refreshTime + 1,209,600,000 ms. For example, with refreshTime 0 it becomes
	 * true from 1,209,600,000 onward. The formatted date strings do not affect the result.
	 */
	static boolean isUpdateDue(UpdateRecommendationsJobService service, RefreshRecord record) {
		long lastUpdatedMillis = record.refreshTime;
		long currentTimeMillis = System.currentTimeMillis();

		boolean needsUpdate = currentTimeMillis >= lastUpdatedMillis + refreshIntervalMillis;
		Date dateCurrent = new Date(currentTimeMillis);
		SimpleDateFormat ssd = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		String pubDateStr = ssd.format(dateCurrent);
		// 前回更新時間
		Date datePublished = new Date(lastUpdatedMillis);
		pubDateStr = ssd.format(datePublished);
		return needsUpdate;
	}

	static void publishRecommendations(UpdateRecommendationsJobService service, Context context) {
		// Holds each row's _id, which doubles as notification id, cache file suffix and intent
		// action.
		int id = 0;

		// One builder is reused for every row, so each row must overwrite every field it relies
		// on.
		RecommendationBuilder builder = new RecommendationBuilder();
		builder.setContext(context);
		builder.useDefaultSmallIcon();

		// Appending LIMIT to the sort order caps the result at five rows ordered by _id.
		Cursor cursor = context.getContentResolver().query(
				ProviderContract.GenreContentsUris.CONTENT_URI, null, "genre_id = ?",
				new String[]{"CO00000002"},
				"_id LIMIT 5");

		if (cursor != null) {
			try {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					// Because build2 bands by this value, the group and sort key depend on the
					// row's _id, not on its position in the cursor.
					id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
					ContentItem2 item = new ContentItem2(cursor);
					if (!"episode".equals(item.contentType)) {
						String background_url = item.thumbnailUrl;
						String tn720p = item.thumbnail720pUrl;
						// 720pのサムネイルを優先する
						if (tn720p != null) {
							// Same precedence as in addChannelPrograms: the 720p thumbnail is
							// preferred when present.
							background_url = tn720p;
						}
						builder.setBackgroundUri((background_url));
						builder.setId(id);
						builder.setTitle(item.titleName);
						PendingIntent intent = createContentIntent(item, id, context);
						builder.setContentIntent2(intent);
						Bitmap bmp = null;
						if (background_url != null) {
							try {
								// Picasso's get() loads synchronously, which is acceptable on this
								// worker thread. A ResponseException falls back to the
								// placeholder, while any other IOException reaches the outer catch
								// and abandons the remaining rows.
								bmp = Picasso.with(context).load(background_url).get();
							} catch (Downloader.ResponseException ex) {
								bmp = null;
							}
						}
						if (bmp == null) {
							// Guarantees a non-null bitmap, so build2 always writes a cache file
							// for this id.
							bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_image);
						}
						builder.setBitmap(bmp);
						Notification notification = builder.build2();
						// Posting with an id already in use replaces the earlier notification.
						service.notificationManager.notify(id, notification);
					}
					cursor.moveToNext();
				}
			} catch (IOException e) {
				;
			} finally {
				// Runs after normal completion or an abandoned loop alike.
				AccountActions.closeQuietly(cursor);
			}
		}
	}

	static void scheduleJob(UpdateRecommendationsJobService service, Context context) {
		JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// Job id 0 is fixed, so scheduling again replaces any pending job with that id instead of
		// adding another. setPersisted keeps the job across device reboots.
		JobInfo.Builder builder = new JobInfo.Builder(0, new ComponentName(context, UpdateRecommendationsJobService.class));
		builder.setPersisted(true);
		// The job becomes eligible no earlier than 14 days after scheduling.
		builder.setMinimumLatency(refreshIntervalMillis);
		jobScheduler.schedule(builder.build());
	}

	/**
	 * タイトル詳細画面を開くPendingIntentを作成する
	 *
	 * @param item    コンテンツ
	 * @param id      通知ID
	 * @param context Context
	 * @return PendingIntent
	 */

	private static PendingIntent createContentIntent(ContentItem2 item, int id, Context context) {
		Intent intent = new Intent(context, TitleDetailActivity.class);
		// The detail screen receives the whole item under "title" and the notification id under
		// "NotificationId".
		intent.putExtra("title", item);
		intent.putExtra("NotificationId", id);
		// Using the id as the action makes each intent distinct under Intent.filterEquals. Without
		// it, request code 0 with FLAG_UPDATE_CURRENT would make every tile share one
		// PendingIntent carrying the last item's extras.
		intent.setAction(Long.toString(id));
		TaskStackBuilder taskBuilder = TaskStackBuilder.create(context);
		taskBuilder.addParentStack(TitleDetailActivity.class);
		taskBuilder.addNextIntent(intent);
		intent.setAction(Long.toString(id));
		// FLAG_IMMUTABLE only exists from API 23, so older devices get FLAG_UPDATE_CURRENT alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return taskBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			return taskBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		}
	}

	@Override
	public final boolean onStartJob(JobParameters params) {
		refreshRecommendations(MyApplication.getInstance().getApplicationContext());
		// The refresh runs on its own thread, and returning false tells the scheduler the job is
		// already finished.
		return false;
	}

	@Override
	public final boolean onStopJob(JobParameters params) {
		// Returning false asks the scheduler not to retry an interrupted run.
		return false;
	}

	/**
	 * レコメンデーションのタイル更新処理
	 *
	 * @param context コンテキスト
	 */
	public final void refreshRecommendations(final Context context) {
		// Queries, image downloads and provider writes all happen off the calling thread, so this
		// method returns immediately.
		new Thread(new Runnable() {
			@Override
			public final void run() {
				final UpdateRecommendationsJobService service = UpdateRecommendationsJobService.this;
				// 既存のおすすめを削除
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// The selection is null, so every preview program reachable through this URI
					// is removed before new ones are added.
					context.getContentResolver().delete(TvContractCompat.PreviewPrograms.CONTENT_URI, null, null);
				} else {

					service.notificationManager.cancelAll();
				}
				// アプリの利用規約に同意するが設定されているか
				if (!PreferenceReader.getBooleanPref(context, "agreement5", false)) {
					// Clearing has already happened, so without the agreement the home screen is
					// simply left empty.
					return;
				}
				// DBから最終更新日時の取得
				RefreshRecord record = RefreshRecord.find(context, 2, 2);
				// A missing record also ends the refresh after the clear, on both API paths.
				if (record == null) {
					return;
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// Three channels are filled in a fixed order, each paired with the genre id it
					// queries: "tv_program_list", "CO00000002" and "ranking_list".
					addChannelPrograms(service, context.getString(R.string.tv_channel_title_tv_program_list),
							"tv_program_list", context); // チャンネル番組
					addChannelPrograms(service, context.getString(R.string.tv_channel_title_music_video),
							"CO00000002", context);
					addChannelPrograms(service, context.getString(R.string.tv_channel_title_ranking_list),
							"ranking_list", context); // ランキング
				} else {
					// Publishing and rescheduling go ahead only when isUpdateDue returns false,
					// that is, within 14 days of refreshTime.
					if (isUpdateDue(service, record)) {
						return;
					}
					// タイルを表示する
					publishRecommendations(service, context);
					// 次回の更新をスケジュールする
					scheduleJob(service, context);
				}
			}
		}).start();
	}

	// no_image画像のUri文字列生成
	private static String getPosterUri(Context context) {
		return "android.resource://" + context.getResources().getResourcePackageName(R.drawable.no_image) + "/" +
				context.getResources().getResourceTypeName(R.drawable.no_image) + "/" +
				context.getResources().getResourceEntryName(R.drawable.no_image);
	}
}
