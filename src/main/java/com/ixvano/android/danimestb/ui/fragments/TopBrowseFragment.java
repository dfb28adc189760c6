/*
 * Builds the top browse screen's fixed menu rows and routes clicks on them. onRowsReady adds four
 * ListRows: mylist, history and rental images; browsing entry points; a support or settings row;
 * and an about row. The third row's header and settings card depend on
 * UserAgentProvider.isIdManagerEnabled(). onItemClicked dispatches on the resource ID of
 * Identifiable items to list, search, web page or settings screens and hands unmatched IDs and
 * other items to GenreFragment. onAttach turns off headers and installs SearchClickListener.
 */
package com.ixvano.android.danimestb.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityOptionsCompat;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.ixvano.android.danimestb.R;
import com.ixvano.android.danimestb.ui.activities.ApplicationPrivacyPolicyActivity;
import com.ixvano.android.danimestb.ui.activities.FreeWordSearchActivity;
import com.ixvano.android.danimestb.ui.activities.SettingsActivity;
import com.ixvano.android.danimestb.ui.activities.TitleListActivity;

import util.AccountActions;
import presenters.BaseFragmentPresenter;
import presenters.FocusImagePresenter;
import presenters.HeaderPresenter;
import presenters.ImageCardPresenter;
import app.anime.KeywordSearchItem;
import app.anime.SearchType;
import app.ui.support.Analytics;
import app.ui.support.UserAgentProvider;

public class TopBrowseFragment extends GenreFragment {
    public static final int DEFAULT_INDEX = 0;

    @Override
    protected final void onRowsReady(final ArrayObjectAdapter adapter) {
        // Each item's first resource ID here is the value onItemClicked switches on, so a new item
        // needs a matching case there.
        HeaderPresenter.NamedHeaderItem header = new HeaderPresenter.NamedHeaderItem(getString(R.string.main_item_search));
        FocusImagePresenter presenter = new FocusImagePresenter(this);
        ArrayObjectAdapter row = new ArrayObjectAdapter(presenter);
        row.add(new FocusImagePresenter.FocusImageItem(R.drawable.menu_mylist, R.drawable.main_top_mylist));
        row.add(new FocusImagePresenter.FocusImageItem(R.drawable.menu_history, R.drawable.main_top_history));
        row.add(new FocusImagePresenter.FocusImageItem(R.drawable.menu_rental, R.drawable.main_top_rental));
        adapter.add(new ListRow(header, row));

        // Second row: search, streaming series, streaming song and dancover series.
        header = new HeaderPresenter.NamedHeaderItem(getString(R.string.main_item_section_browsing));
        presenter = new FocusImagePresenter(this);
        row = new ArrayObjectAdapter(presenter);
        row.add(new FocusImagePresenter.FocusImageItem(R.drawable.menu_search, R.drawable.main_top_search));
        row.add(new FocusImagePresenter.FocusImageItem(R.drawable.menu_streaming_series, R.drawable.streaming_anime));
        row.add(new FocusImagePresenter.FocusImageItem(R.drawable.menu_streaming_song, R.drawable.anison_music));
        row.add(new FocusImagePresenter.FocusImageItem(R.drawable.menu_dancover_series, R.drawable.dancover_theater));
        adapter.add(new ListRow(header, row));

        // The third row's header and subtitle switch between support and settings depending on
        // whether the ID manager is enabled.
        if (!UserAgentProvider.isIdManagerEnabled()) {
            header = new HeaderPresenter.NamedHeaderItem(getString(R.string.main_item_section_support));
            header.setCustomName(getString(R.string.main_item_section_support_subtitle));
        } else {
            header = new HeaderPresenter.NamedHeaderItem(getString(R.string.main_item_section_settings));
            header.setCustomName(getString(R.string.main_item_section_settings_subtitle));
        }
        ImageCardPresenter imagePresenter = new ImageCardPresenter(this);
        row = new ArrayObjectAdapter(imagePresenter);
        row.add(new ImageCardPresenter.TitleImageItem(R.string.option_inquiry, R.drawable.setting_inquiry));
        row.add(new ImageCardPresenter.TitleImageItem(R.string.option_help, R.drawable.setting_help));
        // The settings card uses a different label under the ID manager; both label IDs lead to
        // SettingsActivity.
        if (!UserAgentProvider.isIdManagerEnabled()) {
            row.add(new ImageCardPresenter.TitleImageItem(R.string.option_settings, R.drawable.setting_other));
        } else {
            row.add(new ImageCardPresenter.TitleImageItem(R.string.option_idmanager_settings, R.drawable.setting_other));
        }
        adapter.add(new ListRow(header, row));

        // The last row holds only the privacy policy card.
        header = new HeaderPresenter.NamedHeaderItem(getString(R.string.main_item_about));
        header.setCustomName(getString(R.string.main_item_about_subtitle));
        imagePresenter = new ImageCardPresenter(this);
        row = new ArrayObjectAdapter(imagePresenter);
        row.add(new ImageCardPresenter.TitleImageItem(R.string.option_privacy_policy, R.drawable.setting_privacy));
        adapter.add(new ListRow(header, row));
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public final void onItemClicked(final Presenter.ViewHolder viewHolder,
                                    final Object item,
                                    final RowPresenter.ViewHolder rowViewHolder,
                                    final Row row) {
        // Only Identifiable items are dispatched here; everything else goes to GenreFragment's
        // handler.
        if (item instanceof BaseFragmentPresenter.Identifiable) {
            final Intent intent;
            switch (((BaseFragmentPresenter.Identifiable) item).getId()) {
                // The three list entries open TitleListActivity with a KeywordSearchItem whose
                // keywords are the ones TitleGridFragment.getLabel maps to MyList, History and
                // Rental.
                case R.drawable.menu_mylist:
                    intent = new Intent(getActivity(), TitleListActivity.class);
                    intent.putExtra("search_condition", new KeywordSearchItem(2, "mypage_02afav"));
                    startActivity(intent);
                    break;
                case R.drawable.menu_history:
                    intent = new Intent(getActivity(), TitleListActivity.class);
                    intent.putExtra("search_condition", new KeywordSearchItem(2, "mypage_01ahistory"));
                    // History also passes marquee 1, which TitleGridFragment reads as the card
                    // content-line setting.
                    intent.putExtra("marquee", 1);
                    startActivity(intent);
                    break;
                case R.drawable.menu_rental:
                    intent = new Intent(getActivity(), TitleListActivity.class);
                    intent.putExtra("search_condition", new KeywordSearchItem(2, "mypage_03arental"));
                    startActivity(intent);
                    break;
                case R.drawable.menu_search:
                    startActivity(new Intent(getActivity(), FreeWordSearchActivity.class));
                    break;
                case R.drawable.menu_streaming_series:
                    AccountActions.openSearchList(getActivity(), SearchType.ANIME_CONTENTS);
                    break;
                case R.drawable.menu_streaming_song:
                    AccountActions.openSearchList(getActivity(), SearchType.ANIME_SONG_CONTENTS);
                    break;
                case R.drawable.menu_dancover_series:
                    // Dancover opens a search result built from fixed extras instead of a keyword
                    // list.
                    intent = new Intent();
                    intent.putExtra("service_id", 2);
                    intent.putExtra("genre_id", "active_a001");
                    intent.putExtra("category", 30);
                    intent.putExtra("max_contents", 50);
                    AccountActions.openSearchResult(getActivity(), intent);
                    break;
                // Help and inquiry each open a web page layout and log their own screen view.
                case R.string.option_help:
                    AccountActions.openWebPage(getActivity(), R.layout.help_page);
                    Analytics.getInstance().sendScreen("/help", null);
                    break;
                case R.string.option_inquiry:
                    AccountActions.openWebPage(getActivity(), R.layout.contact_page);
                    Analytics.getInstance().sendScreen("/info", null);
                    break;
                case R.string.option_settings:
                case R.string.option_idmanager_settings:
                    // The scene transition is built from the activity, so settings are not opened
                    // without one.
                    if (getActivity() != null) {
                        startActivity(new Intent(getActivity(), SettingsActivity.class),
                            ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());
                    }
                    break;
                case R.string.option_privacy_policy:
                    startActivity(new Intent(getActivity(), ApplicationPrivacyPolicyActivity.class));
                    break;
                // IDs not handled here fall back to GenreFragment's handler.
                default:
                    super.onItemClicked(viewHolder, item, rowViewHolder, row);
                    break;
            }
            return;
        }
        super.onItemClicked(viewHolder, item, rowViewHolder, row);
    }

    /**
     * Fixed label used as the analytics screen name, including in SearchClickListener's
     * click_search_icon event.
     */
    @Override
    public final String getLabel() {
        return "Top";
    }

    /**
     * Page views from this fragment are logged under the "/tp" screen path.
     */
    @Override
    protected final void trackPage(final String title) {
        Analytics.getInstance().sendScreen("/tp", title);
    }

    @Override
    public final void onAttach(@NonNull final Context context) {
        // Headers are disabled before super.onAttach runs, and the search listener is installed
        // after it.
        disableHeaders();
        super.onAttach(context);
        setOnSearchClickedListener(new SearchClickListener(this));
    }
}
