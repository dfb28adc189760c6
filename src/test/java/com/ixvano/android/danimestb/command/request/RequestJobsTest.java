/*
 * Runs each request class of the app against the local server through StandIn.run, which starts a
 * request and idles the main looper until its listener gets a CommandResult, then checks the
 * parsed model in arg(1), the HTTP Response in arg(0), or the rows written to MediaProvider's
 * database. setUp starts the server only once per run, sets danime.base_url back to it before each
 * test, builds a resumed FragmentActivity for requests that need an activity, and takes the
 * MyApplication instance for the cache and index jobs. Because the server is shared, tests of its
 * lists check membership, and the member flag is reset in a finally block. The failure tests point
 * danime.base_url elsewhere, relying on the next setUp to restore it.
 */
package com.ixvano.android.danimestb.command.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.Parcel;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.command.Command.CommandResult;
import com.ixvano.android.danimestb.data.PreparingCustomDataError;
import com.ixvano.android.danimestb.providers.MediaProvider;
import com.ixvano.android.danimestb.providers.ProviderContract;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.anime.SearchContents;
import app.anime.WorkList;
import app.http.HttpClient;
import app.model.ContentItem2;
import app.model.ContinueData;
import app.model.PlaybackInfo;
import app.model.RelatedCategories;
import app.model.TitleDetail;
import app.model.TitleEpisodes;
import app.model.UserStatus;
import app.provider.ContentsContract;
import app.provider.PersonsContract;
import app.request.IndexDownloadRequest;
import app.request.KeyVisualRequest;
import app.ui.support.UserAgentProvider;
import customdata.ResponseCollector;
import request.CustomDataLauncherKt;

/** Each server call of the app through its own request classes, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RequestJobsTest {
    /**
     * Server base URL; the expected manifest and keep-alive URLs are built from it.
     */
    private String base;
    private FragmentActivity activity;
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        base = StandIn.start();
        // setup() takes the activity through create, start and resume, so requests and fragment
        // transactions run on a live activity.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        app = MyApplication.getInstance();
    }

    /**
     * Keeps the order of the items, so comparing with List.of checks order as well as content.
     */
    private static List<String> titleIds(List<ContentItem2> items) {
        List<String> ids = new ArrayList<>();
        for (ContentItem2 item : items) {
            ids.add(item.titleId);
        }
        return ids;
    }

    /**
     * Opens a fresh DatabaseHelper and counts rows with a raw where clause; callers quote string
     * ids themselves, as in video_title_id = 't-shared'.
     */
    private long count(String table, String where) {
        return DatabaseUtils.queryNumEntries(new MediaProvider.DatabaseHelper(app).getReadableDatabase(), table, where);
    }

    @Test
    public void aTitleStoredUnderASecondGenreKeepsItsRowInTheFirst() {
        // Inserts the same title for g-first once and g-second twice; each genre must end with
        // exactly one row, so the second genre neither replaces the first row nor duplicates its
        // own.
        for (String genre : new String[] {"g-first", "g-second", "g-second"}) {
            ContentValues values = new ContentValues();
            values.put("category", 3);
            values.put("service_id", 2);
            values.put("target_genre_id", genre);
            values.put("video_title_id", "t-shared");
            app.getContentResolver().insert(ProviderContract.GenreContentsUris.CONTENT_URI, values);
        }
        assertEquals(1, count("titles", "video_title_id = 't-shared' AND target_genre_id = 'g-first'"));
        assertEquals(1, count("titles", "video_title_id = 't-shared' AND target_genre_id = 'g-second'"));
    }

    @Test
    public void titleReadsTheDetail() throws Exception {
        // For these requests arg(1) carries the parsed model.
        CommandResult result = StandIn.run(new TitleRequest(activity, 2, "10008"));
        TitleDetail detail = (TitleDetail) result.arg(1);
        assertEquals("ダンスカバー 第二弾", detail.titleName);
        assertEquals("1000801", detail.episode.episodeId);
    }

    @Test
    public void episodeListReadsEveryEpisode() throws Exception {
        TitleEpisodes episodes = (TitleEpisodes) StandIn.run(new EpisodeListRequest(activity, 2, "10001")).arg(1);
        assertEquals(3, episodes.episodes.size());
        assertEquals("はじめての空", episodes.episodes.get(1).episodeTitle);
    }

    @Test
    public void relatedContentsGroupsTitlesByGenre() throws Exception {
        RelatedCategories related = (RelatedCategories) StandIn.run(new RelatedContentsRequest(activity, 2, "10004")).arg(1);
        assertEquals("コメディ", related.categories.get(1).name);
        assertEquals(List.of("10002", "10006"), titleIds(related.categories.get(1).contents));
    }

    @Test
    public void favChangeTogglesMyListThatTitleListShows() throws Exception {
        // Action 1 adds the title and arg(2) reports 1; action 2 removes it and reports 0, and the
        // genre "mypage_02afav" lists the result.
        assertEquals(1, StandIn.run(new FavoriteRequest(activity, 2, 1, "10003")).arg(2));
        WorkList list = (WorkList) StandIn.run(new GenreTitlesRequest(activity, 2, "mypage_02afav", 0)).arg(1);
        // the stand-in is shared by the test classes: other titles may stand in the list too
        assertTrue(titleIds(list.getWorks()).contains("10003"));
        assertEquals(0, StandIn.run(new FavoriteRequest(activity, 2, 2, "10003")).arg(2));
        list = (WorkList) StandIn.run(new GenreTitlesRequest(activity, 2, "mypage_02afav", 0)).arg(1);
        assertFalse(titleIds(list.getWorks()).contains("10003"));
    }

    @Test
    public void genreAndTitleCachesFillTheTables() throws Exception {
        // booleanArg is true on success; four genre rows under parent 'active_a000' for category
        // 10 must follow.
        assertTrue(StandIn.run(new GenreCacheRequest(app, 2, 10)).booleanArg());
        assertEquals(4, count("genres", "parent_genre_id = 'active_a000' AND category = 10"));
        // List 3 fills category 10, and three titles land under 'g_comedy'.
        assertTrue(StandIn.run(new ResponseCollector(app, 3, 10, true)).isSuccess());
        assertEquals(3, count("titles", "target_genre_id = 'g_comedy' AND category = 10"));
    }

    @Test
    public void cachedListIsAskedIfModifiedSinceAndTakes304() throws Exception {
        // The first fetch of list 11 gets 200; the second, still forced, asks if modified since
        // and takes 304 as success; the unforced third leaves arg(0) null, and the two rows from
        // the first fetch remain.
        assertEquals(200, ((HttpClient.Response) StandIn.run(new ResponseCollector(app, 11, 30, true)).arg(0)).getStatusCode());
        CommandResult again = StandIn.run(new ResponseCollector(app, 11, 30, true));
        assertTrue(again.isSuccess());
        assertEquals(304, ((HttpClient.Response) again.arg(0)).getStatusCode());
        // within the cache time no call is made at all
        CommandResult cached = StandIn.run(new ResponseCollector(app, 11, 30, false));
        assertTrue(cached.isSuccess());
        assertNull(cached.arg(0));
        assertEquals(2, count("titles", "category = 30"));
    }

    @Test
    public void videoFileListGivesPlaybackThatResumeReturns() throws Exception {
        // The server builds the manifest URL from its base and the episode id, for example base +
        // "/manifest/1000102.mpd".
        PlaybackInfo info = (PlaybackInfo) StandIn.run(new VideoFileRequest(activity, "1000102", 2, 3)).arg(1);
        assertEquals(base + "/manifest/1000102.mpd", info.videoFiles.get(0).url);
        assertEquals(base + "/resumeinfo", info.keepAliveUrl);
        // The resume point comes from the preceding video file request alone; nothing else sets
        // it.
        ContinueData last = (ContinueData) StandIn.run(new ResumeRequest(activity, false)).arg(1);
        assertEquals(5, last.type);
        assertEquals("1000102", last.episodeId);
        assertEquals(2, last.serviceId);
    }

    /** Runs the custom-data job for the info on a fragment of the activity; the token or the error it ends with. */
    private Object requestCustomData(PlaybackInfo info) throws Exception {
        // The custom-data job needs an attached fragment; commitNow attaches it synchronously
        // before the call.
        Fragment fragment = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "player").commitNow();
        // A one-element array lets both lambdas write the outcome; whichever callback fires sets
        // it.
        final Object[] outcome = new Object[1];
        CustomDataLauncherKt.requestCustomData(fragment, info, token -> {
            outcome[0] = token;
            return Unit.INSTANCE;
        }, error -> {
            outcome[0] = error;
            return Unit.INSTANCE;
        });
        // Up to 1000 rounds of idling plus 10 ms sleep, about 10 s, since the job works off the
        // main thread and posts back; null is returned if no callback fired.
        for (int i = 0; i < 1000 && outcome[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return outcome[0];
    }

    @Test
    public void customDataIsFetchedWithTheManifestKeyAndTheOneTimeKey() throws Exception {
        PlaybackInfo info = (PlaybackInfo) StandIn.run(new VideoFileRequest(activity, "1000301", 2, 3)).arg(1);
        // The token is Base64 of JSON, and the decoded text must name the same content id as the
        // episode requested.
        String token = new String(Base64.getDecoder().decode((String) requestCustomData(info)), StandardCharsets.UTF_8);
        assertTrue(token, token.contains("\"contentId\":\"1000301\""));
    }

    @Test
    public void customDataWithoutVideoFilesReachesTheErrorHandler() throws Exception {
        PlaybackInfo info = (PlaybackInfo) StandIn.run(new VideoFileRequest(activity, "1000301", 2, 3)).arg(1);
        // Clearing the video files takes away the manifest the job needs, so it ends in the error
        // callback with message "462".
        info.videoFiles.clear();
        assertEquals("462", ((PreparingCustomDataError) requestCustomData(info)).getErrorMessage());
    }

    @Test
    public void userStatusIsStoredFromTheReplyHeader() throws Exception {
        // For a non-member the request reports failure yet still stores the status, read back with
        // the label 非会員.
        assertFalse(StandIn.run(new UserStatusRequest(activity)).isSuccess());
        assertEquals("非会員", UserStatus.load(activity).getLabel());
        StandIn.server().setMember(true);
        try {
            assertTrue(StandIn.run(new UserStatusRequest(activity)).isSuccess());
            assertTrue(UserStatus.load(activity).isMember());
        } finally {
            // Resets the shared server even on failure so other tests see a non-member.
            StandIn.server().setMember(false);
        }
    }

    @Test
    public void freeWordSearchFindsTitlesByTheirPeople() throws Exception {
        // SearchContents is built from a Parcel holding one string; setDataPosition(0) rewinds it
        // before createFromParcel reads it.
        Parcel parcel = Parcel.obtain();
        parcel.writeString("北村");
        parcel.setDataPosition(0);
        KeyVisualRequest request = new KeyVisualRequest(activity, SearchContents.CREATOR.createFromParcel(parcel), 0);
        WorkList found = (WorkList) StandIn.run(request).arg(1);
        // A person's name finds the titles they appear in, in this order.
        assertEquals(List.of("10001", "10003"), titleIds(found.getWorks()));
    }

    @Test
    public void indexDownloadImportsTheTsvFiles() throws Exception {
        // Downloads the index files and imports them into the contents and persons tables.
        assertTrue(StandIn.run(new IndexDownloadRequest(app)).isSuccess());
        // a song stands once, where the anime-song index search looks for it
        Cursor titles = app.getContentResolver().query(ContentsContract.CONTENT_URI, null,
                "title_name = ?", new String[]{"放課後ステージ 歌集"}, null);
        assertEquals(1, titles.getCount());
        titles.moveToFirst();
        // Both columns are read back as strings.
        assertEquals("1", titles.getString(titles.getColumnIndexOrThrow("index_type")));
        assertEquals("1", titles.getString(titles.getColumnIndexOrThrow("title_type")));
        titles.close();
        Cursor cast = app.getContentResolver().query(PersonsContract.CONTENT_URI, null,
                "index_type = '3' AND index_column = '6'", null, null);
        assertEquals(1, cast.getCount());
        cast.close();
    }

    @Test
    public void rpcErrorEntryCompletesWithTheErrorFlag() throws Exception {
        // Id 99999 makes the server answer with an RPC error entry; the result fails with TRUE in
        // arg(1).
        CommandResult result = StandIn.run(new RelatedContentsRequest(activity, 2, "99999"));
        assertFalse(result.isSuccess());
        assertEquals(Boolean.TRUE, result.arg(1));
    }

    @Test
    public void statusAbove300Completes() throws Exception {
        // A path the server does not serve gives 404; the Response carries status 404 and error
        // code 3.
        System.setProperty("danime.base_url", base + "/nowhere");
        CommandResult result = StandIn.run(new UserStatusRequest(activity));
        assertFalse(result.isSuccess() || result.isCancelled());
        HttpClient.Response response = (HttpClient.Response) result.arg(0);
        assertEquals(404, response.getStatusCode());
        assertEquals(3, response.getErrorCode());
    }

    @Test
    public void refusedConnectionCompletes() throws Exception {
        int port;
        // Binding port 0 takes a free port, and closing it at once leaves a port where connections
        // are refused, giving error code 97.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        System.setProperty("danime.base_url", "http://127.0.0.1:" + port);
        CommandResult result = StandIn.run(new UserStatusRequest(activity));
        assertFalse(result.isSuccess() || result.isCancelled());
        assertEquals(97, ((HttpClient.Response) result.arg(0)).getErrorCode());
    }

    @Test
    public void theDeviceIdOfTheUserAgentIsAsciiInAnArabicLocale() {
        // Saves the default locale, which is restored in finally so later tests keep theirs.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            // Removing "uuid" makes getOrCreateUuid generate a new id under the Arabic locale,
            // where default digits are not ASCII; the pattern demands "1" followed by 81 lowercase
            // hex characters.
            PreferenceManager.getDefaultSharedPreferences(app).edit().remove("uuid").commit();
            String id = UserAgentProvider.getOrCreateUuid(app);
            assertTrue(id, id.matches("1[0-9a-f]{81}"));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
