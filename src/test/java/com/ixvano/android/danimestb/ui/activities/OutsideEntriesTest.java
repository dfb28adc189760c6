/*
 * Covers the ways the app is entered from outside its own screens. These are the title-detail
 * action and a recommendation URI sent to the splash, the loading screen launched with a title and
 * an optional episode, and a global search suggestion. Each case builds the intent an outside
 * caller would send and lets the activity run on Robolectric's main looper. It then checks which
 * screen is started next and with which extras. The agreement flag is stored before every test.
 */
package com.ixvano.android.danimestb.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import androidx.leanback.widget.DetailsOverviewRow;
import androidx.preference.PreferenceManager;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.command.request.StandIn;
import com.ixvano.android.danimestb.ui.fragments.TitleDetailFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.model.ContentItem2;
import app.model.PlaybackInfo;
import app.model.TitleDetail;
import app.request.IndexDownloadRequest;

@RunWith(RobolectricTestRunner.class)
public class OutsideEntriesTest {

    @Before
    public void agreedBefore() throws Exception {
        Browse.standIn();
        // commit writes synchronously, so the flag is stored before any activity is built.
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance()).edit().putBoolean("agreement5", true).commit();
    }

    /** Lets the splash run (its resume check, at least 2 s) until it starts the next screen. */
    private static Intent next(Activity activity) throws InterruptedException {
        // Up to 200 passes, each advancing the looper clock by 100 ms, give the splash about 20 s
        // of simulated time. peek leaves the intent queued, so the loop can keep testing for it.
        for (int i = 0; i < 200 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Unlike peek, get removes the intent it returns. A null result fails with the message
        // below.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no screen started", next);
        return next;
    }

    private static String titleOf(Intent detail) {
        assertEquals(TitleDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The title travels as a ContentItem2 under the "title" extra, and only its id is
        // compared.
        return ((ContentItem2) detail.getParcelableExtra("title")).titleId;
    }

    @Test
    public void theTitleDetailActionOpensTheTitleAfterTheSplash() throws Exception {
        // setClass makes the intent explicit, so the splash is built with the custom action and
        // TITLE_ID extra as an outside caller would send them.
        Intent link = new Intent("com.ixvano.android.danimestb.TITLE_DETAIL").putExtra("TITLE_ID", "10004")
                .setClass(MyApplication.getInstance(), SplashActivity.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
        assertEquals("10004", titleOf(next(splash)));
    }

    @Test
    public void aRecommendationOpensItsTitleAfterTheSplash() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tvrecommendation://titledetail/10003"))
                .setClass(MyApplication.getInstance(), SplashActivity.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
        assertEquals("10003", titleOf(next(splash)));
    }

    @Test
    public void theLoadingScreenPlaysTheGivenEpisode() throws Exception {
        Intent launch = new Intent(MyApplication.getInstance(), LoadingActivity.class)
                .putExtra("TITLE_ID", "10001").putExtra("EPISODE_ID", "1000102");
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, launch).setup().get();
        // waitFor idles the main looper until the loading screen has started its next activity.
        Browse.waitFor("player started", () -> shadowOf(loading).peekNextStartedActivity() != null);
        Intent player = shadowOf(loading).getNextStartedActivity();
        assertEquals(PlaybackOverlayActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("1000102", ((PlaybackInfo) player.getParcelableExtra("video_file")).episodeId);
    }

    @Test
    public void theLoadingScreenPlaysTheOnlyEpisodeOfATitleNotWatchedYet() throws Exception {
        Intent launch = new Intent(MyApplication.getInstance(), LoadingActivity.class).putExtra("TITLE_ID", "10007");
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, launch).setup().get();
        Browse.waitFor("player started", () -> shadowOf(loading).peekNextStartedActivity() != null);
        assertEquals("1000701", ((PlaybackInfo) shadowOf(loading).getNextStartedActivity().getParcelableExtra("video_file")).episodeId);
    }

    @Test
    public void aGlobalSearchSuggestionOpensItsTitle() throws Exception {
        MyApplication app = MyApplication.getInstance();
        // Runs the index download first, since the suggestion query below relies on it.
        assertTrue(StandIn.run(new IndexDownloadRequest(app)).isSuccess());
        // The URI follows the platform's suggestion form: the provider authority, then
        // SUGGEST_URI_PATH_QUERY, then the typed text.
        Cursor suggestions = app.getContentResolver().query(Uri.parse("content://com.ixvano.android.danimestb.providers.indexsearch/"
                + SearchManager.SUGGEST_URI_PATH_QUERY + "/ねこまち"), null, null, null, null);
        // At least one row must match, and only the first row is used.
        assertTrue(suggestions.moveToFirst());
        String action = suggestions.getString(suggestions.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_ACTION));
        String dataId = suggestions.getString(suggestions.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
        suggestions.close();
        // as the system builds it: the row's action, the searchable's intent data with the row's id
        Intent pick = new Intent(action, Uri.parse("content://com.ixvano.android.danimestb.providers.indexsearch/" + Uri.encode(dataId)))
                .setClass(app, TitleDetailActivity.class);
        // The intent carries no title extra, so the detail screen has to resolve the title from
        // the intent's data path.
        TitleDetailActivity activity = Robolectric.buildActivity(TitleDetailActivity.class, pick).setup().get();
        TitleDetailFragment detail = (TitleDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("titleDetail");
        // The adapter gains its overview row once the title has loaded, and that row's item is the
        // TitleDetail.
        Browse.waitFor("title", () -> detail.getAdapter().size() > 0);
        assertEquals("ねこまち商店街", ((TitleDetail) ((DetailsOverviewRow) detail.getAdapter().get(0)).getItem()).titleName);
    }
}
