package com.ixvano.android.danimestb.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.command.request.GenreTitlesRequest;
import com.ixvano.android.danimestb.command.request.StandIn;
import com.ixvano.android.danimestb.ui.fragments.TitleDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.anime.WorkList;
import app.model.ContentItem2;
import app.model.TitleDetail;

@RunWith(RobolectricTestRunner.class)
public class TitleDetailActivityTest {

    /**
     * Searches the overview's actions linearly for the given id and returns null when none
     * matches. The test treats null as meaning that the action is not shown yet.
     */
    private static Action action(DetailsOverviewRow overview, long id) {
        ObjectAdapter actions = overview.getActionsAdapter();
        for (int i = 0; i < actions.size(); i++) {
            if (((Action) actions.get(i)).getId() == id) {
                return (Action) actions.get(i);
            }
        }
        return null;
    }

    @Test
    public void showsTheTitleWithItsEpisodesAndTogglesItOnMyList() throws Exception {
        Browse.standIn();
        // as a title card opens it
        ContentItem2 card = new ContentItem2();
        card.serviceId = 2;
        card.titleId = "10002";
        Intent intent = new Intent(MyApplication.getInstance(), TitleDetailActivity.class).putExtra("title", card);
        TitleDetailActivity activity = Robolectric.buildActivity(TitleDetailActivity.class, intent).setup().get();
        TitleDetailFragment detail = (TitleDetailFragment) activity.getSupportFragmentManager().findFragmentByTag("titleDetail");

        ObjectAdapter rows = detail.getAdapter();
        // Rows fill in asynchronously, so the test waits until row 1 is a ListRow holding the
        // title's two episodes.
        Browse.waitFor("overview and episodes", () -> rows.size() >= 2 && rows.get(1) instanceof ListRow
                && ((ListRow) rows.get(1)).getAdapter().size() == 2);
        DetailsOverviewRow overview = (DetailsOverviewRow) rows.get(0);
        assertEquals("ねこまち商店街", ((TitleDetail) overview.getItem()).titleName);
        assertEquals("1000201", ((ContentItem2) ((ListRow) rows.get(1)).getAdapter().get(0)).episodeId);

        // Action id 2 is the add action. After adding, the overview is expected to show id 3, the
        // remove action, which the wait below watches for.
        Action add = action(overview, 2);
        assertNotNull(add);
        FullWidthDetailsOverviewRowPresenter presenter = (FullWidthDetailsOverviewRowPresenter)
                ((ClassPresenterSelector) rows.getPresenterSelector()).getPresenter(overview);
        // The click goes through the listener that the overview's presenter holds, found via the
        // adapter's presenter selector.
        presenter.getOnActionClickedListener().onActionClicked(add);
        Browse.waitFor("remove action", () -> action(overview, 3) != null);

        WorkList myList = (WorkList) StandIn.run(new GenreTitlesRequest((FragmentActivity) activity, 2, "mypage_02afav", 0)).arg(1);
        assertEquals("10002", myList.getWorks().get(0).titleId);

        // and off it again, which leaves the stand-in's list as it was
        presenter.getOnActionClickedListener().onActionClicked(action(overview, 3));
        Browse.waitFor("add action", () -> action(overview, 2) != null);
        myList = (WorkList) StandIn.run(new GenreTitlesRequest((FragmentActivity) activity, 2, "mypage_02afav", 0)).arg(1);
        // Zero works after the second toggle confirms that the removal reached the server.
        assertEquals(0, myList.getCount());
    }
}
