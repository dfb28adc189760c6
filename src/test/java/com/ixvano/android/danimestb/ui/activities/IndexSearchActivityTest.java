/*
 * Opens the kana index screen for anime titles after the index download, clicks one kana cell, and
 * follows the started intent to the results screen. The results grid fills asynchronously, so the
 * test idles the main looper until it holds the two titles filed under that kana.
 */
package com.ixvano.android.danimestb.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.command.request.StandIn;
import com.ixvano.android.danimestb.ui.fragments.SearchResultFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.anime.SearchType;
import app.model.ContentItem2;
import app.request.IndexDownloadRequest;

@RunWith(RobolectricTestRunner.class)
public class IndexSearchActivityTest {

    @Test
    public void aKanaOfTheIndexShowsTheTitlesFiledUnderIt() throws Exception {
        Browse.standIn();
        assertTrue(StandIn.run(new IndexDownloadRequest(MyApplication.getInstance())).isSuccess());
        // The cast selects the Parcelable overload of putExtra for the enum value.
        Intent open = new Intent(MyApplication.getInstance(), IndexSearchActivity.class)
                .putExtra("index_type", (Parcelable) SearchType.ANIME_CONTENTS);
        IndexSearchActivity index = Robolectric.buildActivity(IndexSearchActivity.class, open).setup().get();

        // The kana cell is found by its view tag, a colon-separated string that ends in the kana
        // itself.
        View ho = index.getWindow().getDecorView().findViewWithTag("6:5:ほ");
        assertTrue(ho.performClick());
        Intent result = shadowOf(index).getNextStartedActivity();
        assertEquals(IndexSearchResultActivity.class.getName(), result.getComponent().getClassName());

        IndexSearchResultActivity screen = Robolectric.buildActivity(IndexSearchResultActivity.class, result).setup().get();
        SearchResultFragment grid = (SearchResultFragment) screen.getSupportFragmentManager().findFragmentByTag("index_search_result");
        // Waits until the grid holds exactly two titles.
        Browse.waitFor("results", () -> grid.getAdapter().size() == 2);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            names.add(((ContentItem2) grid.getAdapter().get(i)).titleName);
        }
        // The test checks with contains rather than by position, so it does not depend on result
        // order. The list itself serves as the failure message.
        assertTrue(names.toString(), names.contains("星屑のパイロット") && names.contains("放課後ステージ"));
    }
}
