package com.ixvano.android.danimestb.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.command.request.StandIn;
import com.ixvano.android.danimestb.ui.fragments.FreeWordSearchFragment;
import com.ixvano.android.danimestb.ui.fragments.TitleGridFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.model.ContentItem2;
import app.request.IndexDownloadRequest;

@RunWith(RobolectricTestRunner.class)
public class FreeWordSearchActivityTest {
    private FreeWordSearchActivity activity;
    private FreeWordSearchFragment search;

    @Before
    public void openTheSearchScreen() throws Exception {
        Browse.standIn();
        // The download must succeed before the screen is built, so the index is in place from the
        // first query.
        assertTrue(StandIn.run(new IndexDownloadRequest(MyApplication.getInstance())).isSuccess());
        activity = Robolectric.buildActivity(FreeWordSearchActivity.class).setup().get();
        search = (FreeWordSearchFragment) activity.getSupportFragmentManager().findFragmentById(com.ixvano.android.danimestb.R.id.search_fragment);
    }

    @Test
    public void findsTitlesAndPeopleHereAndAPersonsTitlesOnTheServer() throws Exception {
        search.setSearchQuery("北村", true);
        ObjectAdapter rows = search.getResultsAdapter();
        // The second argument submits the query. Results arrive on the main looper, which waitFor
        // idles. A person's name comes back as a single row whose first item is the keyword
        // string.
        Browse.waitFor("keyword row", () -> rows.size() == 1);
        ListRow keywords = (ListRow) rows.get(0);
        assertEquals("北村 悠", keywords.getAdapter().get(0));

        search.setSearchQuery("星屑", true);
        // The adapter is reused for the next query, and its size is already 1 from the keyword
        // search. The wait therefore also checks that the row's first item is a ContentItem2, not
        // just the row count.
        Browse.waitFor("title row", () -> rows.size() == 1 && ((ListRow) rows.get(0)).getAdapter().get(0) instanceof ContentItem2);
        assertEquals("星屑のパイロット", ((ContentItem2) ((ListRow) rows.get(0)).getAdapter().get(0)).titleName);

        // a keyword opens the list of the server's keyword search
        search.getRowsSupportFragment().getOnItemViewClickedListener().onItemClicked(null, "北村 悠", null, keywords);
        // The click only starts an activity, so the test takes the started intent from the shadow
        // and builds that screen by hand.
        Intent list = shadowOf(activity).getNextStartedActivity();
        TitleListActivity titles = Robolectric.buildActivity(TitleListActivity.class, list).setup().get();
        TitleGridFragment grid = (TitleGridFragment) titles.getSupportFragmentManager().findFragmentByTag("title_list");
        Browse.waitFor("keyword titles", () -> grid.getAdapter() != null && grid.getAdapter().size() == 2);
        assertEquals("10001", ((ContentItem2) grid.getAdapter().get(0)).titleId);
        assertEquals("10003", ((ContentItem2) grid.getAdapter().get(1)).titleId);
    }

    @Test
    public void showsTheEmptyViewWhenNothingMatches() throws Exception {
        search.setSearchQuery("該当なし", true);
        ViewGroup root = (ViewGroup) search.getView();
        // The empty view is taken to be the root's last child. The wait holds until it turns
        // visible, and the assertion after it confirms that no result row was added.
        View empty = root.getChildAt(root.getChildCount() - 1);
        Browse.waitFor("empty view", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, search.getResultsAdapter().size());
    }
}
