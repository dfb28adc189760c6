/*
 * Shows the details screen for one title: onCreate takes the title from the launching intent's
 * "title" extra or from a global-search URI, then builds the presenter selector and the row
 * adapter. onResume and a local broadcast call loadContent. loadContent fetches the TitleDetail,
 * rebuilds the overview row at index 0, and then requests either the episode list (playable
 * titles) or related contents. Static helpers take the fragment as a parameter: setupPlayAction
 * inserts the episode row at index 1, and addSeriesRows inserts category rows after it. Action IDs
 * 1 to 6 and row header IDs 0 and 1 link these rows to the click handling. The request callbacks
 * and the click listener share detail, overviewRow, episodeAdapter, primaryAction and
 * mylistAction, and isLoading stops loads from overlapping.
 */
package com.ixvano.android.danimestb.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.DetailsSupportFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.R;
import com.ixvano.android.danimestb.command.Command;
import com.ixvano.android.danimestb.command.request.EpisodeListRequest;
import com.ixvano.android.danimestb.command.request.FavoriteRequest;
import com.ixvano.android.danimestb.command.request.RelatedContentsRequest;
import com.ixvano.android.danimestb.command.request.TitleRequest;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.model.ContentItem2;
import app.model.RelatedCategories;
import app.model.TitleDetail;
import util.AccountActions;
import presenters.ContentCardPresenter;
import presenters.DescriptionPresenter;
import presenters.DetailsLogoPresenter;
import presenters.PosterPresenter;
import app.text.Labeled;
import app.anime.SearchCodes;
import app.tracking.ScreenTracker;
import app.ui.support.AccountCleaner;
import app.ui.support.Analytics;
import app.ui.support.AsyncBackgroundTask;
import app.ui.support.BackgroundImageController;
import app.ui.support.ContinueWatchManager;
import app.ui.support.ErrorDialogs;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * デタイル再生画面を生成する
 *
 */

public class TitleDetailFragment extends DetailsSupportFragment implements Labeled {

    /**コンテンツ詳細を保持する変数*/
    TitleDetail detail;

    /**
     * Top-level rows of the screen: index 0 is the overview row, index 1 is the episode row when
     * there is one, and category rows follow.
     */
    private ArrayObjectAdapter rowAdapter;

    /**
     * Maps row classes to presenters; the ListRow presenter is added only on the non-playable path
     * of loadContent.
     */
    ClassPresenterSelector presenterSelector;

    /**
     * Created in onCreate and used by bindContentDetail to switch the screen background to the
     * detail's index and title image URLs.
     */
    private BackgroundImageController mylistHelper;

    /**
     * Replaced on every successful load; its actions adapter holds the play, restriction and
     * mylist actions, and LoadImageTask sets its poster.
     */
    DetailsOverviewRow overviewRow;

    /**
     * The mylist action currently shown (ID 2 or 3), kept so updateMylistAction can remove it
     * before adding its replacement.
     */
    private Action mylistAction;

    /**
     * Set to ID 4 in bindContentDetail for playable titles, then replaced by ID 5 or 6 in
     * setupPlayAction.
     */
    private Action primaryAction;

    /**
     * Supplies the serviceId and titleId that every request on this screen is keyed by; null means
     * there is nothing to load.
     */
    private ContentItem2 titleItem;

    /**
     * Items of the episode row (header ID 0). It stays null until setupPlayAction runs;
     * addSeriesRows picks its insert index from this, and action 5 plays its first item.
     */
    ArrayObjectAdapter episodeAdapter;

    /**
     * True from the start of loadContent until the TitleRequest callback runs; onResume and the
     * broadcast receiver skip reloading while it is set.
     */
    private boolean isLoading;
    /**
     * Created in onAttach; starts playback for the click listener and records the click time on
     * each resume.
     */
    ContinueWatchManager tracker;

    /**finishを呼び出すClickListener*/
    final DialogInterface.OnClickListener finishListener
            = (dialog, which) -> {
        // The dialog can be clicked after the fragment has lost its activity, so a missing
        // activity ends the listener without finishing anything.
        if (TitleDetailFragment.this.getActivity() == null) return;
        TitleDetailFragment.this.getActivity().finish();
    };

    /**
     * Listens for "ACTION_REQUEST_EPISODE_LIST_DATA" between onStart and onStop; each broadcast
     * reloads the whole screen, not only the episode row.
     */
    private final BroadcastReceiver episodeListReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips when no title was resolved or a load is already running, so a broadcast never
            // starts a second request on top of the first.
            if(titleItem == null || isLoading) return;
            loadContent(titleItem.serviceId, titleItem.titleId);
        }
    };

    @Override
    public String getLabel() {
        // Label this fragment reports through the Labeled interface.
        return "TitleContent";
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Uses the context when it is an Activity, otherwise the host activity; the cast requires
        // that host to be a FragmentActivity.
        Activity activity = context instanceof Activity ? (Activity) context : getActivity();
        tracker = new ContinueWatchManager((FragmentActivity) activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the title check below, so it exists even when onCreate returns early.
        mylistHelper = new BackgroundImageController(getActivity());

        // インテントからタイトル情報を取得
        if (getActivity() != null) titleItem = getActivity().getIntent().getParcelableExtra("title");
        // タイトル情報が無い場合はグローバル検索の判定
        if (titleItem == null && !globalSearch()) return;

        // Reached only when an intent title exists or globalSearch found a path. Otherwise
        // rowAdapter stays null, and because titleItem is also null, neither onResume nor the
        // receiver ever calls loadContent.
        presenterSelector = new ClassPresenterSelector();
        if (getActivity() != null) {
            FullWidthDetailsOverviewRowPresenter detailPresenter = new DetailsPresenter(
                    new DescriptionPresenter(),
                    new DetailsLogoPresenter());
            detailPresenter.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.default_background));
            detailPresenter.setOnActionClickedListener(new DetailActionClickListener(this));
            // The overview starts in the half state; DetailsPresenter.onLayoutLogo sets it back to
            // half on every logo layout.
            detailPresenter.setInitialState(FullWidthDetailsOverviewRowPresenter.STATE_HALF);

            FullWidthDetailsOverviewSharedElementHelper helper =
                    new FullWidthDetailsOverviewSharedElementHelper();
            // The enter transition targets the shared element named "element_name".
            helper.setSharedElementEnterTransition(getActivity(), "element_name");
            detailPresenter.setListener(helper);
            detailPresenter.setParticipatingEntranceTransition(false);
            // Holds the entrance transition until startEntranceTransition, which addSeriesRows
            // calls after adding the category rows.
            prepareEntranceTransition();

            // Without an activity this registration is skipped, and the selector has no presenter
            // for the overview row.
            presenterSelector.addClassPresenter(DetailsOverviewRow.class, detailPresenter);
        }
       rowAdapter = new ArrayObjectAdapter(presenterSelector);
       setAdapter(rowAdapter);
       // Handles clicks on action items, episode cards and related-content cards; see
       // ItemClickListener.
       setOnItemViewClickedListener(new ItemClickListener());

    }

    @Override
    public void onResume() {
        super.onResume();
        // The click time is reset on every resume, including returns from playback.
        if(tracker != null) tracker.setTriggerClickTime(System.currentTimeMillis());
        // Reloads on every resume unless a load is running. When there is no title, screen
        // tracking happens here; otherwise the loadContent callback tracks once the detail is
        // known.
        if(titleItem != null && !isLoading)loadContent(titleItem.serviceId,titleItem.titleId);
        else ScreenTracker.track(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() == null) return;
        // Registered only while started, so broadcasts sent while the screen is stopped do not
        // trigger a reload.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(episodeListReceiver,
                        new IntentFilter("ACTION_REQUEST_EPISODE_LIST_DATA"));

    }

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() == null) return;
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(episodeListReceiver);
    }

    /**
     * グローバル検索
     * @return  グローバル検索のパスがあればtrue/無ければfalse
     */
    private boolean globalSearch() {
        // Becomes true whenever the action is global_search and the URI has a path, even when the
        // path does not match the pattern below.
        boolean detectGlobalIntent = false;
        if (getActivity() != null) {
            Intent search = getActivity().getIntent();
            String intentAction = search.getAction();
            // The action is compared ignoring case, so "GLOBAL_SEARCH" is also accepted.
            if ("global_search".equalsIgnoreCase(intentAction)) {
                // グローバル検索からの遷移
                Uri data = search.getData();
                ContentItem2 globalSearchItem;
                if (data != null) {
                    // コンテンツID発見
                    String searchData = data.getPath();
                    if (searchData != null) {
                        // The lazy first group stops at the first slash after the leading one.
                        // "/abc/123" gives "abc" and "123", and "/a/b/c" gives "a" and "b/c".
                        // "/abc" has no second slash, so it fails to match and titleItem stays
                        // null.
                        String regex = "^/(.*?)/(.*)$";
                        Pattern patternRegularExpression = Pattern.compile(regex);
                        Matcher matcher = patternRegularExpression.matcher(searchData);
                        // Set before the match check, so onCreate goes on to build the rows even
                        // when no title can be formed.
                        detectGlobalIntent = true;
                        if (matcher.matches()) {
                            String schemeRequest = matcher.group(1);
                            String id = matcher.group(2);
                            globalSearchItem = new ContentItem2();
                            titleItem = globalSearchItem;
                            globalSearchItem.titleId = id;
                            // The first path segment becomes the service id through
                            // SearchCodes.lookupCode, and the rest of the path becomes the title
                            // id.
                            globalSearchItem.serviceId = SearchCodes.lookupCode(schemeRequest);
                        }
                    }
                }
            }
        }

        return detectGlobalIntent;
    }


    /**
     * トレッキング用の画面名を取得する
     * @return  取得した画面名を返す／画面名が無い場合はtitleDetailを返す
     */
    private String getTrackingScreenName(){
        // Before a detail is loaded this is "TitleDetail"; afterwards it depends on delivery
        // restriction, so events logged during a load use the generic name.
        return detail!=null ? (detail.isDeliveryRestricted() ? "TitleDetailTitle" : "TitleDetailEpisode") : "TitleDetail";
    }

    /**
     * 詳細情報を取得する
     *
     * @param carrierId 配信会社データ
     * @param titleId   タイトルID
     */
    private void loadContent(int carrierId, String titleId) {
        // Without an activity the load is skipped and isLoading stays false.
        if (getActivity() == null) return;
        isLoading = true;
        // Removes every row, so the overview row built in bindContentDetail can always go in at
        // index 0 and the later rows at 1 and beyond.
        rowAdapter.clear();
        AccountActions.showProgress(getActivity());
        TitleRequest req = new TitleRequest(getActivity(), carrierId, titleId);
        // A request error dialog finishes the activity when dismissed.
        req.setDialogListener(finishListener);
        req.start((Command.CommandResult result) -> {
            // Cleared first in the callback so a broadcast or resume arriving during the follow-up
            // requests can start a new load.
            isLoading = false;
            AccountActions.hideProgress(getActivity());
            if (result.isSuccess()) {
                // The TitleDetail is taken from argument 1 of the result and stored before
                // bindContentDetail, which reads f.detail as well as its parameter.
                detail = (TitleDetail) result.arg(1);
                bindContentDetail(TitleDetailFragment.this, detail);

                // Playable titles load their episode list; the rest load related content rows.
                if (detail.isPlayable()) { // エピソード一覧
                    if (getActivity() != null) {
                        EpisodeListRequest req1 = new EpisodeListRequest(getActivity(), carrierId, titleId);
                        req1.setDialogListener(AccountCleaner.createDialogListener(getActivity()));
                        req1.start(new RowsLoadCallback(TitleDetailFragment.this, carrierId, titleId));
                    }
                } else { // 関連コンテンツ
                    // Related rows are ListRows, so their presenter must be in the selector before
                    // DetailLoadCallback adds them.
                    presenterSelector.addClassPresenter(ListRow.class, new ListRowPresenter());
                    if (getActivity() != null) {
                        new RelatedContentsRequest(getActivity(), carrierId, titleId)
                                .start(new DetailLoadCallback(TitleDetailFragment.this));
                    }
                }
            } else {
                DialogInterface.OnClickListener listener = finishListener;
                Activity activity = TitleDetailFragment.this.getActivity();
                // The error dialog is shown only while the activity is alive and not finishing;
                // its button finishes the activity.
                if (activity != null && !activity.isFinishing()) {
                    ErrorDialogs.showErrorDialog(TitleDetailFragment.this.getActivity(),
                            result, R.string.error_title, R.string.error_main, listener);
                }
            }
            // Runs after both success and failure, once detail has been set, so the tracked screen
            // reflects the loaded title.
            ScreenTracker.track(this);
        });
    }
    /**
     * ID 0 の行で指定位置を選択状態にする行プレゼンター
     *
     */
    public static final class SelectedPositionRowPresenter extends ListRowPresenter {
        /**
         * Position given to the grid of the row whose ID is 0; other rows keep their default
         * selection.
         */
        private final int selectedPosition;

        public SelectedPositionRowPresenter(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }

        @Override
        protected void onBindRowViewHolder(RowPresenter.ViewHolder holder, Object item) {
            super.onBindRowViewHolder(holder, item);
            ListRow listRow = (ListRow) item;
            // A ListRow built from a HeaderItem reports the header's ID, so only the episode row
            // (header 0) is matched here.
            long id = listRow.getId();
            if (id == 0) {
                ListRowPresenter.ViewHolder lvh
                        = (ListRowPresenter.ViewHolder) holder;
                HorizontalGridView gridView = lvh.getGridView();
                // Applied on every bind, so rebinding the episode row moves the selection back to
                // this position.
                gridView.setSelectedPosition(selectedPosition);
            }
        }
    }

    /**
     * 詳細行を生成し、アクションを設定して先頭に追加する
     */
    static void bindContentDetail(TitleDetailFragment f, TitleDetail detail) {
        if (f.getActivity() == null) return;
        // A new row object is made on every load; the previous one was removed when loadContent
        // cleared rowAdapter.
        f.overviewRow = new DetailsOverviewRow(detail);
        // A placeholder drawable is shown until LoadImageTask replaces it with the poster or the
        // default background.
        f.overviewRow.setImageDrawable(ResourcesCompat.getDrawable(f.getResources(), 2131230832, null));
        new LoadImageTask(f).execute(new Void[0]);
        BackgroundImageController controller = f.mylistHelper;
        TitleDetail current = f.detail;
        // Uses f.detail, which loadContent set to this same detail just before the call.
        controller.updateBackground(current.indexImageUrl, current.titleImageUrl);
        ArrayObjectAdapter adapter = (ArrayObjectAdapter) f.overviewRow.getActionsAdapter();
        // Delivery-restricted titles get action ID 1, which the click listener plays from
        // detail.episode.
        if (detail.isDeliveryRestricted()) {
            String label = f.getString(2131689529);
            adapter.add(new Action(1L, label, null));
        }
        if (detail.isPlayable()) {
            // Action ID 4 is the initial play action, later replaced at index 0 by setupPlayAction
            // once the episode list arrives.
            adapter.add(f.primaryAction = new Action(4L, f.getString(2131689523), null));
        }
        // Adds the mylist action after the play actions, matching the saved favorite status.
        f.updateMylistAction(f.overviewRow, detail, detail.favoriteStatus);
        // Inserted at index 0 so later rows can be added at fixed indexes 1 and 2.
        f.rowAdapter.add(0, f.overviewRow);
        // The analytics page is "/ci_title" for restricted titles and "/ci_episode" otherwise,
        // labelled with the title id.
        Analytics.getInstance().sendScreen(detail.isDeliveryRestricted() ? "/ci_title" : "/ci_episode", detail.titleId);
    }

    /**
     * マイリストの状態に応じてアクションを差し替える（3の場合は何もしない）
     */
    final void updateMylistAction(DetailsOverviewRow row, TitleDetail detail, int state) {
        // State 3 leaves both the actions and favoriteStatus unchanged.
        if (state == 3) return;
        ArrayObjectAdapter adapter = (ArrayObjectAdapter) row.getActionsAdapter();
        Action previous = mylistAction;
        // The old action is removed first, so only one mylist action is ever in the row; the new
        // one is appended at the end.
        if (previous != null) adapter.remove(previous);
        Action action = null;
        // State 1 shows action ID 3, and states 0 and 2 show ID 2. For example, going from 1 to 0
        // removes the ID 3 action and appends an ID 2 action.
        if (state == 1) {
            action = new Action(3L, getString(2131689681), null);
        } else if (state == 0 || state == 2) {
            action = new Action(2L, getString(2131689680), null);
        }
        mylistAction = action;
        adapter.add(action);
        // The state is written back into the detail so later calls and the mylist handling see the
        // current status.
        detail.favoriteStatus = state;
    }

    /**
     * 再生ボタンのクリックを記録する
     * @param contentId コンテンツID
     */
    static void trackPlayTitleClick(TitleDetailFragment f, String contentId) {
        // Logged through the application's analytics manager with the clicked content id and the
        // screen name derived from the loaded detail.
        Bundle params = new Bundle();
        params.putString("content_id", contentId);
        params.putString("screen_name", f.getTrackingScreenName());
        MyApplication.getInstance().getFaManager().logEvent("click_play_title_detail", params);
    }

    static void setupPlayAction(TitleDetailFragment f) {
        // Returns when the fragment is detached or has no activity, leaving the rows as they are.
        if (f.isDetached()) return;
        if (f.getActivity() == null) return;
        ArrayObjectAdapter adapter = (ArrayObjectAdapter) f.overviewRow.getActionsAdapter();
        // Continuous play (ID 5) starts from the first item in episodeAdapter; resume (ID 6) plays
        // episodeList.focusEpisodeId.
        if (f.detail.episodeList.playFromBeginning) {
            f.primaryAction = new Action(5L,
                    f.getString(R.string.action_continuous), null);
        } else {
            f.primaryAction = new Action(6L,
                    f.getString(R.string.action_resume), null);
        }
        // Overwrites the first action, the play action: a playable title is never delivery
        // restricted, so bindContentDetail added no ID 1 action before it.
        adapter.replace(0, f.primaryAction);
        // Created before the row is added; addSeriesRows reads its non-null value to place
        // category rows after the episode row.
        f.episodeAdapter = new ArrayObjectAdapter(new PosterPresenter(f));
        // Header ID 0 marks this as the episode row for ItemClickListener and
        // SelectedPositionRowPresenter.
        HeaderItem header = new HeaderItem(0, f.getString(R.string.episode_overview));
        // Requires the overview row at index 0, so the episode row sits directly below it;
        // otherwise the episode row is not added.
        if (f.rowAdapter.size() >= 1)
            f.rowAdapter.add(1, new ListRow(header, f.episodeAdapter));
    }

    static void addSeriesRows(TitleDetailFragment f, RelatedCategories categories) {
        if (f.isDetached()) return;
        if (f.getActivity() == null) return;
        if (categories == null) return;
        // Index 1 is directly under the overview row; index 2 is under the episode row when one
        // exists.
        int at = f.episodeAdapter == null ? 1 : 2;
        for (RelatedCategories.Category category : categories.categories) {
            // Header ID 1 makes clicks on these cards open the content instead of playing it.
            HeaderItem header = new HeaderItem(1, category.name);
            ContentCardPresenter ccp = new ContentCardPresenter(f);
            // The cards show no content lines below the image.
            ccp.setContentLines(0);
            ArrayObjectAdapter adapter = new ArrayObjectAdapter(ccp);
            for (ContentItem2 item : category.contents) adapter.add(item);
            // The index increases only when a row is added. With an episode row and three
            // categories, rows go in at 2, 3 and 4 in category order. If the adapter has fewer
            // rows than the index, for example after a reload cleared it, that category is
            // skipped.
            if (f.rowAdapter.size() >= at) {
                f.rowAdapter.add(at++, new ListRow(header, adapter));
            }
        }
        // Releases the entrance transition held back by prepareEntranceTransition in onCreate.
        f.startEntranceTransition();
    }

    static void trackEpisodeClick(TitleDetailFragment f,String contentId) {
        Bundle params = new Bundle();
        params.putString("content_id", contentId);
        params.putString("screen_name", f.getTrackingScreenName());
        MyApplication.getInstance().getFaManager().logEvent("click_episode", params);
    }

    static void trackSeriesRelatedClick(TitleDetailFragment f, String contentGroupId){
        Bundle params = new Bundle();
        params.putString("content_group_id", contentGroupId);
        params.putString("screen_name", f.getTrackingScreenName());
        MyApplication.getInstance().getFaManager().logEvent("click_series_related", params);
    }

    /**
     * FavoriteRequestを送信し、結果をIndexedLoadCallbackで受け取る
     */
    static void loadSeriesPage(TitleDetailFragment f, int carrierId, String channelCode, int sort) {
        // Sends the request with the given carrier, sort and channel code, and passes the result
        // to IndexedLoadCallback for this fragment.
        FavoriteRequest req1 = new FavoriteRequest(f.getActivity(), carrierId, sort, channelCode);
        req1.setDialogListener(AccountCleaner.createDialogListener(f.getActivity()));
        req1.start(new IndexedLoadCallback(f));
    }

    static void trackPlayEvent(TitleDetailFragment f, String action, String label) {
        // The category and page depend on delivery restriction, so this needs a loaded detail.
        Analytics.getInstance().sendEvent(f.detail.isDeliveryRestricted() ? "fromCi_TTL": "fromCi_Epi", action,
                f.detail.isDeliveryRestricted() ? "/ci_title": "/ci_episode", label, null);
    }

    static void trackMylistClick(TitleDetailFragment f, String contentGroupId, boolean push) {
        Bundle params = new Bundle();
        params.putString("content_group_id", contentGroupId);
        params.putString("screen_name", f.getTrackingScreenName());
        // Logs "click_mylist_regist" when push is true and "click_mylist_cancel" otherwise.
        if (push) MyApplication.getInstance().getFaManager().logEvent("click_mylist_regist", params);
        else MyApplication.getInstance().getFaManager().logEvent("click_mylist_cancel", params);
    }

    /**
     * Logged when the Information text opens the outline dialog.
     */
    static void trackMoreDetailClick(TitleDetailFragment f) {
        Bundle params = new Bundle();
        params.putString("screen_name", f.getTrackingScreenName());
        MyApplication.getInstance().getFaManager().logEvent("click_more_detail", params);
    }

    private final class ItemClickListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            Row rowObj = row;
            if (item instanceof Action) {
                Action action = (Action) item;
                // Action 1 plays the title's single episode through startEpisodePlayback, passing
                // the detail's category.
                if (action.getId() == 1L) {
                    int category = detail.category;
                    tracker.startEpisodePlayback(false, detail.episode.episodeId, category, System.currentTimeMillis());
                    trackPlayEvent(TitleDetailFragment.this, "play", detail.episode.episodeId);
                    trackPlayTitleClick(TitleDetailFragment.this, detail.episode.episodeId);
                } else if (action.getId() == 5L) {
                    // Action 5 plays the first episode row item, so it depends on setupPlayAction
                    // having created episodeAdapter.
                    ContentItem2 episode = (ContentItem2) episodeAdapter.get(0);
                    tracker.startPlayback(detail.category, detail.titleId,
                            episode.episodeId, false, System.currentTimeMillis());
                    trackPlayEvent(TitleDetailFragment.this, "play", episode.episodeId);
                    trackPlayTitleClick(TitleDetailFragment.this, episode.episodeId);
                } else if (action.getId() == 6L) {
                    // Action 6 resumes the focus episode reported in the episode list.
                    tracker.startPlayback(detail.category, detail.titleId, detail.episodeList.focusEpisodeId,
                            false, System.currentTimeMillis());
                    trackPlayEvent(TitleDetailFragment.this, "play", detail.episodeList.focusEpisodeId);
                    trackPlayTitleClick(TitleDetailFragment.this, detail.episodeList.focusEpisodeId);
                }
            } else if (item instanceof ContentItem2 && rowObj.getId() == 0) {
                // Episodes are the items of the episode row, the one with header ID 0.
                ContentItem2 episode = (ContentItem2) item;
                // Plays the clicked episode of this title and logs it as "play_episode".
                tracker.startPlayback(detail.category, detail.titleId,
                        episode.episodeId, false, System.currentTimeMillis());
                trackPlayEvent(TitleDetailFragment.this, "play_episode", episode.episodeId);
                trackEpisodeClick(TitleDetailFragment.this, episode.episodeId);
            } else if (item instanceof ContentItem2) {
                // Cards from any other row, such as the related categories, open their own content
                // screen; the event label is this title's id and the logged group id is the
                // clicked title's.
                ContentItem2 basis = (ContentItem2) item;
                AccountActions.openContent(TitleDetailFragment.this.getActivity(), basis);
                trackPlayEvent(TitleDetailFragment.this, "seriesRelated", detail.titleId);
                trackSeriesRelatedClick(TitleDetailFragment.this, basis.titleId);
            }
        }
    }

    /**
     * Loads the poster for the overview row; the fragment is held weakly, and once it is gone or
     * has no activity the task returns without loading.
     */
    private static final class LoadImageTask extends AsyncBackgroundTask {
        private final WeakReference<TitleDetailFragment> fragmentRef;

        LoadImageTask(TitleDetailFragment f) {
            this.fragmentRef = new WeakReference<>(f);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            TitleDetailFragment f = fragmentRef.get();
            if (f == null || f.getActivity() == null) return null;
            try {
                // Picasso's get() blocks until the bitmap is ready, which is why it runs in
                // doInBackground; the image is resized to the overview dimensions and falls back
                // to the error drawable.
                RequestCreator rc = Picasso.with(f.getActivity()).load(f.detail.titleImageUrl);
                rc.resizeDimen(R.dimen.details_overview_width, R.dimen.details_overview_height);
                rc.error(R.drawable.default_background);
                Bitmap poster = rc.get();
                f.overviewRow.setImageBitmap(f.getActivity(), poster);
            } catch (IOException e) {
                if (f.getActivity() != null) {
                    // An IOException shows the default background drawable instead of the poster.
                    f.overviewRow.setImageDrawable(ResourcesCompat.getDrawable(f.getResources(), R.drawable.default_background, null));
                }
            } catch (Exception e) {
                // その他の例外は無視する
            }
            return null;
        }
    }

    /**
     * Detail row presenter with its own layout: it positions the logo, actions and description,
     * and fills the description views from the loaded detail.
     */
    public final class DetailsPresenter
            extends FullWidthDetailsOverviewRowPresenter {

        public DetailsPresenter(DescriptionPresenter descriptionPresenter,
                                DetailsLogoPresenter absDetailsDescriptionPresenter) {
            super(descriptionPresenter, absDetailsDescriptionPresenter);
        }

        private TitleDetailFragment getFragment() {
            return TitleDetailFragment.this;
        }

        @Override
        protected int getLayoutResourceId() {
            return R.layout.tv_content_title_text;
        }

        @Override
        protected void onLayoutLogo(final FullWidthDetailsOverviewRowPresenter.ViewHolder vh, int oldState, boolean logoChanged) {
            TitleDetailFragment f = getFragment();
            // Layout is skipped unless the fragment is added, has an activity and its fragment
            // manager has not saved state.
            boolean state = f != null && f.getActivity() != null && f.isAdded() && !f.getParentFragmentManager().isStateSaved();
            if(!state) return;
            // Forces the half state every time the logo is laid out, whatever state the row was
            // in.
            setState(vh, FullWidthDetailsOverviewRowPresenter.STATE_HALF);
            super.onLayoutLogo(vh, oldState, logoChanged);
            View logo = vh.getLogoViewHolder().view;
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) logo.getLayoutParams();
            // Indents the logo by the keyLine dimension.
            lp.setMarginStart(f.getResources().getDimensionPixelSize(R.dimen.keyLine));
            logo.setLayoutParams(lp);
        }

        @Override
        protected void onLayoutOverviewFrame(FullWidthDetailsOverviewRowPresenter.ViewHolder vh, int oldState, boolean canceled) {
            // The base layout runs first, then the actions row and description are indented by
            // keyLineDoubleMargin.
            super.onLayoutOverviewFrame(vh, oldState, canceled);
            TitleDetailFragment f = getFragment();
            if (f.getActivity() == null) return;

            View actions = vh.getActionsRow();
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) actions.getLayoutParams();
            lp.setMarginStart(f.getResources().getDimensionPixelSize(R.dimen.keyLineDoubleMargin));
            actions.setLayoutParams(lp);
            View description = vh.getDetailsDescriptionFrame();
            lp = (ViewGroup.MarginLayoutParams) description.getLayoutParams();
            lp.setMarginStart(f.getResources().getDimensionPixelSize(R.dimen.keyLineDoubleMargin));
            description.setLayoutParams(lp);
            TextView titleName = description.findViewById(R.id.detailsDescriptionTitleNameLower);
            String titleNameLower = f.detail.titleNameLower;
            // With a positive running time, the formatted content_running text follows the lower
            // title after a space; zero or less shows the lower title alone.
            if (f.detail.runningTime > 0) {
                StringBuilder sb = new StringBuilder(titleNameLower + " ");
                sb.append(f.getString(R.string.content_running, f.detail.runningTime));
                titleName.setText(sb.toString());
            } else {
                titleName.setText(titleNameLower);
            }
            View downloaded = description.findViewById(R.id.HDIcon);
            // The HDIcon view follows the downloaded flag.
            downloaded.setVisibility(f.detail.downloaded ? View.VISIBLE : View.GONE);
            ImageView quality = description.findViewById(R.id.QualityIcon);
            // Quality 4 shows the FHD label and 5 shows the HD label; any other value leaves the
            // icon view as it is.
            boolean FHDIcon = f.detail.quality == 4;
            if (FHDIcon) {
                quality.setVisibility(View.VISIBLE);
                quality.setImageResource(R.drawable.detail_item_label_fhd_icon);
            } else {
                boolean HDIcon = f.detail.quality == 5;
                if (HDIcon) {
                    quality.setVisibility(View.VISIBLE);
                    quality.setImageResource(R.drawable.detail_item_label_hd_icon);
                }
            }
            View songVersion = description.findViewById(R.id.SongVersion);
            songVersion.setVisibility(f.detail.animeSong ? View.VISIBLE : View.GONE);
            View ageRestriction = description.findViewById(R.id.AgeRestricted);
            ageRestriction.setVisibility(f.detail.isAgeLimited() ? View.VISIBLE : View.GONE);
            TextView outline = description.findViewById(R.id.detailsDescriptionBody);
            // From API 24 the outline is parsed in legacy HTML mode; older versions use the
            // one-argument fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                outline.setText(Html.fromHtml(f.detail.titleDetail, Html.FROM_HTML_MODE_LEGACY));
            } else {
                outline.setText(Html.fromHtml(f.detail.titleDetail));
            }
            TextView information = description.findViewById(R.id.Information);
            // Clicking Information opens OutlineDialogFragment with the full outline, then logs
            // the click.
            information.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getFragment().getActivity() == null) return;
                    if (!getFragment().isAdded()) return;
                    FragmentActivity activity = getFragment().getActivity();
                    String outline = getFragment().detail.titleDetail;
                    Bundle args = new Bundle();
                    args.putString("outline", outline);
                    ClassLoader classLoader = activity.getClassLoader();
                    // The dialog is instantiated through the activity's fragment factory and given
                    // the outline as its "outline" argument.
                    OutlineDialogFragment fragment = (OutlineDialogFragment) activity.getSupportFragmentManager()
                            .getFragmentFactory().instantiate(classLoader, OutlineDialogFragment.class.getName());
                    fragment.setArguments(args);
                    fragment.show(getFragment().getParentFragmentManager(),"dialog");
                    trackMoreDetailClick(getFragment());
                }
            });
            information.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // The remote config string is parsed as hex. For example, "FF3366CC" parses to
                    // 0xFF3366CC, and the int cast keeps those 32 bits as an ARGB color. When
                    // focused the view takes this color; otherwise it takes contentDetailMore.
                    String color = FirebaseRemoteConfig.getInstance().getString("stb_contentDetailButtonColor");
                    try {
                        long longColor = Long.parseLong(color, 16);
                        if(view.isFocused()) {
                            view.setBackgroundColor((int) longColor);
                        }else {
                            view.setBackgroundColor(TitleDetailFragment.this.getActivity().getResources().getColor(R.color.contentDetailMore));
                        }
                    } catch (NumberFormatException e) {
                        //エラーが発生時の処理
                        e.toString();
                    }
                }
            });
        }
    }

    /**
     * Dialog that shows the full outline as HTML in a full-screen window without a title, with a
     * close button.
     */
    public static class OutlineDialogFragment extends DialogFragment implements Labeled{

        public static final int defaultValue = 0;

        @Override
        public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
            if (getActivity() == null) return super.onCreateDialog(savedInstanceState);
            Dialog dialog = new Dialog(getActivity());
            if (dialog.getWindow() != null) {
                // The no-title feature is requested before setContentView, as Window requires
                // features to be requested before content is added.
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // API 30 and later hide the status bar through the insets controller; older
                    // versions use the full-screen flag.
                    dialog.getWindow().getDecorView().getWindowInsetsController().hide(WindowInsets.Type.statusBars());
                } else {
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            dialog.setContentView(R.layout.tv_dialog_outline);

            if (getArguments() != null) {
                // A missing "outline" argument shows empty text.
                String outline = getArguments().getString("outline", "");
                TextView description = dialog.findViewById(R.id.outlineText);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    description.setText(Html.fromHtml(outline, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    description.setText(Html.fromHtml(outline));
                }
            }

            Button closeButton = dialog.findViewById(R.id.AlertCloseButton);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
            return dialog;
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            Dialog dialog = getDialog();
            Resources resources = getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            // The width is 70% of the display and the height all of it; a 1920x1080 display gives
            // 1344x1080.
            int width = (int) (metrics.widthPixels * 0.7);
            int height = (int) (metrics.heightPixels * 1.0);
            if(dialog != null && dialog.getWindow() != null){
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.width = width;
                params.height = height;
                dialog.getWindow().setAttributes(params);
            }
        }

        @Override
        public String getLabel() {
            // Label this dialog reports through the Labeled interface.
            return "ContentDetaill";
        }

        @Override
        public void onResume() {
            super.onResume();
            // Tracked on every resume, so reopening the dialog is counted again.
            ScreenTracker.track(this);
        }

    }

}
