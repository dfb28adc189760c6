package com.ixvano.android.danimestb.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.media.tv.TvContract;

import androidx.preference.PreferenceManager;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.command.request.GenreCacheRequest;
import com.ixvano.android.danimestb.command.request.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

import com.ixvano.android.danimestb.ui.activities.Browse;

import customdata.ResponseCollector;

@RunWith(RobolectricTestRunner.class)
public class UpdateRecommendationsJobServiceTest {

    @Test
    public void theTitleCachePollFillsTheHomeScreenChannelsWithTheServersTitles() throws Exception {
        Browse.standInWithChannels();
        MyApplication app = MyApplication.getInstance();
        // commit writes synchronously, unlike apply, so the flag is stored before the requests
        // below run.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("agreement5", true).commit();
        // the poll: genres of the top category, then their titles, which refreshes the recommendations
        assertTrue(StandIn.run(new GenreCacheRequest(app, 2, 10)).isSuccess());
        assertTrue(StandIn.run(new ResponseCollector(app, 3, 10, true)).isSuccess());

        ShadowContentResolver tv = shadowOf(app.getContentResolver());
        List<String> programs = new ArrayList<>();
        // Polls for up to about 10 s (1000 passes of 10 ms) until three preview programs have been
        // inserted, rebuilding the list from scratch on each pass because the inserts can land
        // after the requests have returned.
        for (int i = 0; i < 1000 && programs.size() < 3; i++) {
            programs.clear();
            // Iterates a copy of the recorded statements, so inserts that arrive during the loop
            // do not disturb the iteration.
            for (ShadowContentResolver.InsertStatement insert : new ArrayList<>(tv.getInsertStatements())) {
                if (insert.getUri().equals(TvContract.PreviewPrograms.CONTENT_URI)) {
                    ContentValues program = insert.getContentValues();
                    programs.add(program.getAsString(TvContract.PreviewPrograms.COLUMN_TITLE) + " "
                            + program.getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI));
                }
            }
            Thread.sleep(10);
        }
        assertEquals(List.of("星屑のパイロット tvrecommendation://titledetail/10001",
                "蒼の剣士 tvrecommendation://titledetail/10003",
                "ねこまち商店街 tvrecommendation://titledetail/10002"), programs);
        int channels = 0;
        for (ShadowContentResolver.InsertStatement insert : tv.getInsertStatements()) {
            if (insert.getUri().equals(TvContract.Channels.CONTENT_URI)) {
                channels++;
            }
        }
        // Three channel inserts are expected, one for each added genre.
        assertEquals(3, channels);
    }
}
