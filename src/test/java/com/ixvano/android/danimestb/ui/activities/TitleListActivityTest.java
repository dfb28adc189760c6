/*
 * Checks that the title grid pages its list: with 60 titles set up through Browse, it first holds
 * 50, and selecting a card near the end of those makes it load and append the other 10.
 */
package com.ixvano.android.danimestb.ui.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.leanback.widget.ObjectAdapter;

import com.ixvano.android.danimestb.ui.fragments.TitleGridFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.anime.KeywordSearchItem;
import app.model.ContentItem2;

@RunWith(RobolectricTestRunner.class)
public class TitleListActivityTest {

    @Test
    public void showsTheFirstPageAndLoadsTheNextWhenTheLastRowsAreReached() throws Exception {
        // Called before the activity is built, so that the list it loads has 60 titles: one page
        // of 50 and 10 more.
        Browse.standInWithTitles(60);
        // as a genre's "more" card opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TitleListActivity.class)
                .putExtra("search_condition", new KeywordSearchItem(2, "g_action"));
        TitleListActivity activity = Robolectric.buildActivity(TitleListActivity.class, intent).setup().get();
        TitleGridFragment grid = (TitleGridFragment) activity.getSupportFragmentManager().findFragmentByTag("title_list");

        // The adapter fills asynchronously and may be null at first, so the test polls until it
        // holds exactly the first page.
        Browse.waitFor("first page", () -> grid.getAdapter() != null && grid.getAdapter().size() == 50);
        ObjectAdapter adapter = grid.getAdapter();
        assertEquals("作品0", ((ContentItem2) adapter.get(0)).titleName);

        // Selecting item 44 of the 50 loaded reaches the last rows, which makes the grid request
        // the next page; the other arguments are passed as null.
        grid.onItemSelected(null, adapter.get(44), null, null);
        Browse.waitFor("next page", () -> adapter.size() == 60);
        assertEquals("作品59", ((ContentItem2) adapter.get(59)).titleName);
        // Appended items keep their list position as rank, so the 60th title has rank 59.
        assertEquals(59, ((ContentItem2) adapter.get(59)).rank);
    }
}
