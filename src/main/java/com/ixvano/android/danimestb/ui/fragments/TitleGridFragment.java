/*
 * Shows a paged five-column grid of content cards for one search condition passed in the fragment
 * arguments. onAttach reads the condition and requests the first page; each successful page goes
 * from loadPage's callback into appendRows, which sets each item's rank to its adapter position.
 * Selecting a card in the last two loaded rows requests the next page from the current adapter
 * size until totalCount is reached, and the loading flag keeps selection from starting a second
 * request and ignores clicks while one is pending. Clicks play episodes directly or open other
 * content, and both clicks and screen views are reported to analytics.
 */
package com.ixvano.android.danimestb.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.TitleView;
import androidx.leanback.widget.VerticalGridPresenter;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.R;
import com.ixvano.android.danimestb.command.Command;

import java.util.List;

import util.AccountActions;
import app.model.ContentItem2;
import presenters.ContentCardPresenter;
import app.anime.KeywordSearchItem;
import app.anime.SearchContents;
import app.anime.SearchItemBase;
import app.anime.WorkList;
import app.ui.support.AccountCleaner;
import app.ui.support.Analytics;
import app.ui.support.ContinueWatchManager;
import app.ui.support.ErrorDialogs;
import app.text.Labeled;
import app.tracking.ScreenTracker;

public class TitleGridFragment extends VerticalGridSupportFragment
    implements OnItemViewClickedListener, OnItemViewSelectedListener, Labeled {

    /**
     * Read from the "search_condition" argument in onAttach; loadPage, getLabel and the click
     * analytics all use it.
     */
    private SearchItemBase searchCondition;
    /**
     * Created by the first appendRows call, so it stays null until a page with items arrives.
     */
    private ArrayObjectAdapter adapter;
    /**
     * Total number of matches, taken from the first successful page only; later pages do not
     * update it.
     */
    private Long totalCount;
    /**
     * From the "marquee" argument (default 0) and passed to the card presenter as its content
     * lines; TopBrowseFragment passes 1 for history.
     */
    private int marqueeIndex;
    private ContinueWatchManager tracker;
    /**
     * True from a page request until its callback runs; onItemClicked and onItemSelected both
     * return early while it is set.
     */
    private boolean loading;

    /**
     * Requests the page starting at startIndex through the search condition, showing progress
     * until the result arrives. Only the first page (startIndex 0) reacts to failures: a warning
     * finishes the activity, any other error shows a dialog whose button finishes it. A failure on
     * a later page only clears loading and hides progress.
     */
    private void loadPage(final int startIndex) {
        loading = true;
        AccountActions.showProgress(getActivity());
        searchCondition.showDialog(getActivity(), startIndex, AccountCleaner.createCleanupListener(getActivity()), new SearchItemBase.ResultCallback() {
            @Override
            public final void onResult(final Command.CommandResult result, final WorkList works) {
                loading = false;
                AccountActions.hideProgress(getActivity());
                // The fragment may have been detached while the request ran; without an activity
                // the result is not applied.
                if (TitleGridFragment.this.getActivity() == null) {
                    return;
                }
                if (result.isSuccess()) {
                    if (totalCount == null) {
                        totalCount = works.getCount();
                    }
                    // An empty first page overlays the grid_empty layout on grid_frame instead of
                    // appending rows.
                    if (works.getWorks().size() > 0) {
                        appendRows(TitleGridFragment.this, works.getWorks());
                    } else if (startIndex == 0 && TitleGridFragment.this.getView() != null) {
                        // The cast requires grid_frame to be a FrameLayout; the empty label is
                        // added to fill it completely.
                        final ViewGroup layout = (FrameLayout) TitleGridFragment.this.getView().findViewById(R.id.grid_frame);
                        final View label = View.inflate(TitleGridFragment.this.getContext(), R.layout.grid_empty, null);
                        label.setVisibility(View.VISIBLE);
                        layout.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
                    }
                } else if (result.isWarning()) {
                    if (startIndex == 0) {
                        getActivity().finish();
                    }
                } else {
                    if (startIndex == 0) {
                        ErrorDialogs.showErrorDialog(getActivity(), result, R.string.error_grid_title,
                            R.string.error_grid_message, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(final DialogInterface dialog, final int which) {
                                    getActivity().finish();
                                }
                            });
                    }
                }
            }
        });
    }

    @Override
    public final String getLabel() {
        // Keyword searches with a known keyword get a fixed analytics screen name, e.g.
        // "mypage_02afav" gives "MyList"; every other condition, including keyword searches with
        // other keywords, gives "Genre_" plus the condition's label.
        if (searchCondition instanceof KeywordSearchItem) {
            switch (((KeywordSearchItem) searchCondition).getKeyword()) {
                case "mypage_03arental":
                    return "Rental";
                case "tv_program_list":
                    return "More_Now";
                case "ranking_list":
                    return "More_Ranking";
                case "mypage_01ahistory":
                    return "History";
                case "CO00000002":
                    return "More_New";
                case "mypage_02afav":
                    return "MyList";
                default:
                    break;
            }
        }
        return "Genre_" + searchCondition.getLabel(getContext());
    }

    @Override
    public final void onAttach(@NonNull final Context context) {
        super.onAttach(context);
        // The tracker's activity is the context itself when it is a FragmentActivity, otherwise
        // getActivity().
        FragmentActivity activity = null;
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        } else {
            activity = getActivity();
        }
        // searchCondition has to be read before loadPage(0), which calls into it.
        searchCondition = getArguments().getParcelable("search_condition");
        marqueeIndex = getArguments().getInt("marquee", 0);
        loadPage(0);
        // The label serves both as the grid title and as the "/grid" analytics screen name.
        final String label = searchCondition.getLabel(getActivity());
        setTitle(label);
        tracker = new ContinueWatchManager(activity);
        Analytics.getInstance().sendScreen("/grid", label);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The entrance transition is prepared only on a fresh start, not when restoring saved
        // state.
        if (savedInstanceState == null) {
            prepareEntranceTransition();
        }
        final VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
        // The column count of 5 is also written into onItemSelected's last-two-rows test, so both
        // must change together.
        gridPresenter.setNumberOfColumns(5);
        setGridPresenter(gridPresenter);
        final Handler handler = new Handler(Looper.getMainLooper());
        // The transition starts after a fixed 500 ms on the main thread, whether or not the first
        // page has arrived.
        handler.postDelayed(new EntranceTransitionRunnable(this), 500);
        setOnItemViewClickedListener(this);
        setOnItemViewSelectedListener(this);
    }

    @Override
    public final void onItemClicked(final Presenter.ViewHolder viewHolder,
                                    final Object item,
                                    final RowPresenter.ViewHolder rowViewHolder,
                                    final Row row) {
        if (loading) {
            return;
        }
        final ContentItem2 clicked = (ContentItem2) item;
        String contentId = clicked.titleId;
        // Episodes start playback directly with the current time and report the episode ID; other
        // content types open through AccountActions and report the title ID.
        if ("episode".equals(clicked.contentType)) {
            tracker.startPlayback(clicked.serviceId, clicked.titleId, clicked.episodeId, false, System.currentTimeMillis());
            contentId = clicked.episodeId;
        } else {
            AccountActions.openContent(getActivity(), clicked);
        }

        // genre_id is the keyword for keyword searches and the condition's label otherwise.
        String genreId = searchCondition.getLabel(getContext());
        String screenNameFa = getLabel();
        if (searchCondition instanceof KeywordSearchItem) {
            genreId = ((KeywordSearchItem) searchCondition).getKeyword();
        }

        Bundle fbEventParams = new Bundle();
        fbEventParams.putString("screen_name", screenNameFa);
        fbEventParams.putString("genre_id", genreId);
        MyApplication.getInstance().getFaManager().logEvent("click_imagecard", fbEventParams);

        Analytics.getInstance().sendEvent("fromGrid", searchCondition.getSummary(getActivity()), "/grid", contentId, null);
    }

    @Override
    public final void onItemSelected(final Presenter.ViewHolder viewHolder,
                                     final Object item,
                                     final RowPresenter.ViewHolder rowViewHolder,
                                     final Row row) {
        if (!(item instanceof ContentItem2)) {
            return;
        }
        final ContentItem2 selected = (ContentItem2) item;
        final int size = adapter.size();
        final int rank = selected.rank;
        // No further page is requested once the loaded items reach totalCount or while a request
        // is pending.
        if (loading || adapter.size() >= totalCount) {
            return;
        }
        // load the next page once the selection reaches the last two rows
        if (selected.rank < adapter.size() - 5 - (adapter.size() % 5 == 0 ? 5 : adapter.size() % 5)) {
            return;
        }
        // The next page starts at the current item count, so appended ranks continue without gaps.
        loadPage(adapter.size());
    }

    @Override
    public final void onResume() {
        super.onResume();
        ScreenTracker.trackScreen(this);
    }

    @Override
    public final void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Finds the leanback title text inside the activity's title group; either lookup may be
        // null, and then nothing is changed.
        final TitleView title = (getActivity() == null ? null : getActivity().findViewById(androidx.leanback.R.id.browse_title_group));
        final TextView textView = (title == null ? null : title.findViewById(androidx.leanback.R.id.title_text));
        if (textView != null) {
            textView.setIncludeFontPadding(false);
            // setFallbackLineSpacing exists from Android P (API 28), hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                textView.setFallbackLineSpacing(false);
            }
        }
    }

    /**
     * Adds a page of ContentItem2 items, creating the adapter and card presenter on first use.
     * Each item's rank is set to its adapter position before it is added, e.g. with 20 items
     * loaded the next three get ranks 20, 21 and 22; onItemSelected's paging test relies on these
     * ranks.
     */
    static void appendRows(final TitleGridFragment fragment, final List content) {
        if (fragment.adapter == null) {
            final ContentCardPresenter presenter = new ContentCardPresenter(fragment);
            // Content display on the cards is turned off only for SearchContents conditions.
            presenter.setShowContent(!(fragment.searchCondition instanceof SearchContents));
            presenter.setShowExtras(true);
            presenter.setContentLines(fragment.marqueeIndex);
            fragment.adapter = new ArrayObjectAdapter(presenter);
        }
        for (final ContentItem2 item : (List<ContentItem2>) content) {
            item.rank = fragment.adapter.size();
            fragment.adapter.add(item);
        }
        // The adapter is set on the grid again after every page.
        fragment.setAdapter(fragment.adapter);
    }
}
