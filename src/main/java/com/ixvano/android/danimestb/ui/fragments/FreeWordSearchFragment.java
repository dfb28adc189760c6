/*
 * Runs a leanback search screen that queries two content providers as the user types and shows the
 * hits as up to two card rows. Each accepted query change restarts loader 1 (titles) and loader 2
 * (keywords). Each finished load rebuilds the shared rows adapter from both cursor adapters, so
 * whichever loader finishes last still shows both rows in a fixed order. Clicking a title card
 * opens the content, and clicking a keyword opens a title list filtered by it. Both paths send
 * analytics. The search bar captured in onCreateView is later read by stopRecognizing.
 */
package com.ixvano.android.danimestb.ui.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.app.SearchSupportFragment;
import androidx.leanback.database.CursorMapper;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.CursorObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SearchBar;
import androidx.leanback.widget.SearchEditText;
import androidx.leanback.widget.SpeechOrbView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import util.AccountActions;
import app.anime.SearchCodes;
import app.anime.SearchContents;
import app.model.ContentItem2;
import app.provider.ContentsContract;
import app.provider.PersonsContract;
import app.text.Labeled;
import app.ui.support.Analytics;
import app.tracking.ScreenTracker;
import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.R;
import com.ixvano.android.danimestb.ui.activities.TitleListActivity;
import presenters.ContentCardPresenter;
import presenters.TextPresenter;

import java.lang.reflect.Field;

/**
 * フリーワード検索フラグメント
 */
public class FreeWordSearchFragment extends SearchSupportFragment implements
        SearchSupportFragment.SearchResultProvider,
        LoaderManager.LoaderCallbacks, Labeled {

    /** コンテンツ一覧表示用アダプタ */
    private CursorObjectAdapter contentAdapter;

    /** 検索ワード表示用アダプタ */
    private CursorObjectAdapter keywordAdapter;

    /** 結果リスト */
    private ArrayObjectAdapter rowsAdapter;

    /** 検索文字列 */
    private String searchQuery;

    /** 検索フォームレイアウト */
    private SearchBar searchBar;

    /** Cursor キャッシュ */
    private final LongSparseArray<Cursor> cursorCache = new LongSparseArray<>();

    /** 結果無し画面 */
    private View emptyView;

    @Override
    public final String getLabel() {
        return "FreeWord";
    }

    /**
     * SearchSupportFragment shows whatever rows onLoadFinished puts in this adapter; the field is
     * still null until onCreate has run.
     */
    @Override
    public final ObjectAdapter getResultsAdapter() {
        return rowsAdapter;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Holds at most two ListRows, the title row first and the keyword row second, and is
        // cleared and refilled on every load.
        rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());

        final ContentCardPresenter contentPresenter = new ContentCardPresenter(this);
        contentPresenter.setContentLines(0);
        // Content rows map to ContentItem2 and keyword rows map to String; ItemClickListener tells
        // them apart by that type.
        contentAdapter = new CursorObjectAdapter(contentPresenter);
        // Content rows map to ContentItem2 and keyword rows map to String; ItemClickListener tells
        // them apart by that type.
        contentAdapter.setMapper(new ContentMapper());

        final TextPresenter keymordPresenter = new TextPresenter(this);
        keywordAdapter = new CursorObjectAdapter(keymordPresenter);
        keywordAdapter.setMapper(new KeywordMapper());

        setTitle(getString(2131689696));
        setBadgeDrawable(ResourcesCompat.getDrawable(
                getResources(), 2131230799, null));
        // Both registrations must be in place before the view is shown, because
        // SearchSupportFragment pulls results and routes clicks through them.
        setSearchResultProvider(this);
        setOnItemViewClickedListener(new ItemClickListener());
    }

    /**
     * Builds the query for each loader from the current searchQuery, which updateSearchText always
     * sets before restarting, so it is non-empty here.
     */
    @Override
    @NonNull
    public final Loader<Cursor> onCreateLoader(final int id, @Nullable final Bundle args) {
        final MyApplication app = MyApplication.getInstance();
        final String query = searchQuery;
        // 並び順の句に埋め込むためシングルクォートをエスケープする
        final String escapedQuery = query.contains("'") ? query.replace("'", "''") : query;
        // Id 1 searches ContentsContract titles and id 2 searches PersonsContract keywords; the
        // ids must match those used in updateSearchText, onLoadFinished and onLoaderReset.
        switch (id) {
        case 1:
            // The selection matches the query anywhere in either column through bound arguments,
            // while the sort clause ranks hits: for query "ab", a kana "abc" ranks 1, a name "abx"
            // with another kana ranks 2, and "xab" ranks 3.
            return new CursorLoader(app,
                    ContentsContract.CONTENT_URI,
                    null,
                    "title_name LIKE ? OR "
                            + "title_kana LIKE ?",
                    new String[]{"%" + query + "%", "%" + query + "%"},
                    " CASE WHEN title_kana LIKE '" + escapedQuery
                            + "%' THEN 1 "
                            + "WHEN title_name LIKE '" + escapedQuery
                            + "%' THEN 2 "
                            + "ELSE 3 END");

        case 2:
            return new CursorLoader(app,
                    PersonsContract.CONTENT_URI,
                    null,
                    "keyword LIKE ? OR "
                            + "keyword_kana LIKE ?",
                    new String[]{"%" + query + "%", "%" + query + "%"},
                    " CASE WHEN keyword_kana LIKE '" + escapedQuery
                            + "%' THEN 1 "
                            + "WHEN keyword LIKE '" + escapedQuery
                            + "%' THEN 2 "
                            + "ELSE 3 END"
            );
        default:
            // Any id other than 1 or 2 is a programming error, since only updateSearchText starts
            // loaders.
            throw new IllegalArgumentException("unknown loader id. id=" + id);
        }
    }

    @Override
    public final View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        // The empty view covers the whole result list and is only created when the parent layout
        // is a FrameLayout; onLoadFinished later toggles it.
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // 「見つかりません」用レイアウトをListの上に重ねる
        if (view instanceof FrameLayout) {
            final FrameLayout rootView = (FrameLayout) view;
            final View emptyView = inflater.inflate(2131558539,
                    rootView,
                    false);
            rootView.addView(emptyView,
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
            this.emptyView = emptyView;
        }

        if (view != null) {
            // Kept so stopRecognizing can read and stop the bar's voice recognition.
            searchBar = view.findViewById(R.id.lb_search_bar);

            // 検索文字入力欄
            final SearchEditText searchEditText =
                    view.findViewById(R.id.lb_search_text_editor);

            // 音声入力ボタン（マイク）
            final MyApplication app = MyApplication.getInstance();
            // Without the RECORD_AUDIO permission, the microphone orb gets a different icon; the
            // orb itself stays in place.
            if (ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                final SpeechOrbView speechOrbView = view.findViewById(R.id.lb_search_bar_speech_orb);
                speechOrbView.setOrbIcon(ContextCompat.getDrawable(app, 2131230870));
            }
        }

        return view;
    }

    /**
     * Runs once for each of the two loaders, so a single query usually triggers two rebuilds.
     */
    @Override
    public final void onLoadFinished(final Loader loader, final Object data) {
        final Cursor cursor = ((Cursor) data);

        final int loaderId = loader.getId();
        // When a loader hands back the same Cursor instance it already delivered, the adapters and
        // rows are left untouched.
        if (cursorCache.get(loaderId) == cursor) {
            return;
        }

        cursorCache.put(loaderId, cursor);
        // The rows are rebuilt from scratch so that the row order does not depend on which loader
        // finishes first; the other adapter keeps its previous cursor.
        rowsAdapter.clear();
        if (loaderId == 1) {
            contentAdapter.changeCursor(cursor);
        } else if (loaderId == 2) {
            keywordAdapter.changeCursor(cursor);
        }

        // A row is added only when its adapter has items, so an empty category leaves no empty
        // header behind.
        if (contentAdapter.size() > 0) {
            HeaderItem header = new HeaderItem(getString(2131689698));
            ListRow row = new ListRow(header, contentAdapter);
            rowsAdapter.add(row);
        }

        if (keywordAdapter.size() > 0) {
            HeaderItem header = new HeaderItem(getString(2131689697));
            ListRow row = new ListRow(header, keywordAdapter);
            rowsAdapter.add(row);
        }

        // The "not found" view shows only when both adapters are empty, for example 0 titles and 0
        // keywords.
        emptyView.setVisibility((keywordAdapter.size() + contentAdapter.size()) > 0
                ? View.GONE : View.VISIBLE);
    }

    /**
     * Releases the adapter's cursor for a reset loader; every id other than 2 is treated as the
     * content loader.
     */
    @Override
    public final void onLoaderReset(@NonNull final Loader loader) {
        if (loader.getId() == 2) {
            keywordAdapter.changeCursor(null);
        } else {
            contentAdapter.changeCursor(null);
        }
    }

    @Override
    public final boolean onQueryTextChange(final String newQuery) {
        String.format("Search text changed: %s", newQuery);
        // Both typing and submitting go through the same filter, so a submit of the same text
        // starts no new load.
        updateSearchText(newQuery);
        return true;
    }

    @Override
    public final boolean onQueryTextSubmit(final String query) {
        String.format("Search text submitted: %s", query);
        // If the submitted text was rejected (empty, "nil" or unchanged), searchQuery keeps its
        // earlier value, and that earlier value is what gets logged.
        updateSearchText(query);

        // アナリティクスに送信
        final Bundle bundle = new Bundle();
        bundle.putString("screen_name", "FreeWordSearch");
        bundle.putString("search_text", searchQuery);
        MyApplication.getInstance().getFaManager().logEvent("confirm_search_text", bundle);

        return true;
    }

    @Override
    public final void onResume() {
        super.onResume();

        // 画面トラッキング(検索)
        ScreenTracker.trackScreen(this);
    }

    @Override
    public final void startRecognition() {

        // 検索結果の先頭行を選択してから音声認識を開始する
        final RowsSupportFragment rowFragment =
                (RowsSupportFragment) getChildFragmentManager().findFragmentById(R.id.lb_results_frame);
        if (rowFragment != null) {
            rowFragment.setSelectedPosition(0, true);
        }

        super.startRecognition();
    }

    /**
     * 画像カードコンテンツタップ計測用ログ送信処理
     */
    static void logClickImageCard(final FreeWordSearchFragment fragment) {
        final Bundle bundle = new Bundle();
        bundle.putString("screen_name", "FreeWordSearch");
        bundle.putString("search_text", fragment.searchQuery);
        MyApplication.getInstance().getFaManager().logEvent("click_imagecard", bundle);
    }

    /**
     * 音声認識中であれば停止する
     * @return 音声認識を停止した場合はtrue
     */
    public final boolean stopRecognizing() {
        // Reads SearchBar's private recognition flag by reflection; any failure (a missing field,
        // no access, or a null bar) leaves the flag false, so the method reports false and stops
        // nothing.
        boolean mRecognizing = false;
        try {
            final Field mRecognizingField = SearchBar.class.getDeclaredField("mRecognizing");
            mRecognizingField.setAccessible(true);
            mRecognizing = mRecognizingField.getBoolean(searchBar);
        } catch (Exception ex) {
            // do nothing.
        }
        if (mRecognizing) {
            // Only called when the flag says recognition is running, so callers can use the return
            // value to decide whether the key press was consumed.
            searchBar.stopRecognition();
            return true;
        }
        return false;
    }

    /**
     * 検索ワード表示アップデート
     * @param newQuery 検索文字列
     */
    private void updateSearchText(final String newQuery) {
        // Input is ignored when empty, equal to the literal "nil", or equal to the current query;
        // for example, typing "a" then "a" again restarts the loaders only once.
        if (!TextUtils.isEmpty(newQuery)
                && !newQuery.equals("nil")
                && !TextUtils.equals(newQuery, searchQuery)) {
            searchQuery = newQuery;
            // restartLoader throws away any load still running for that id, so results from an
            // older query are not delivered after a newer one.
            LoaderManager.getInstance(this).restartLoader(1, null, this);
            LoaderManager.getInstance(this).restartLoader(2, null, this);
        }
    }

    /**
     * コンテンツ一覧マップ
     */
    public static final class ContentMapper extends CursorMapper {
        /**
         * Left empty on purpose; bind looks up each column by name on every row instead of caching
         * indices.
         */
        @Override
        protected final void bindColumns(final Cursor cursor) {
        }

        /**
         * getColumnIndexOrThrow throws IllegalArgumentException if a column is missing, and the
         * 720p thumbnail reuses the single thumbnail URL.
         */
        @Override
        protected final Object bind(Cursor cursor) {
            final ContentItem2 item = new ContentItem2();

            item.serviceId = SearchCodes.lookupCode(
                    cursor.getString(cursor.getColumnIndexOrThrow(
                            "service_id")));
            item.titleId = cursor.getString(cursor.getColumnIndexOrThrow(
                    "contents_id"));
            item.titleName = cursor.getString(cursor.getColumnIndexOrThrow(
                    "title_name"));
            item.note = cursor.getString(cursor.getColumnIndexOrThrow("sub_title"));
            item.thumbnailUrl = cursor.getString(cursor.getColumnIndexOrThrow(
                    "thumbnail_url"));
            item.thumbnail720pUrl = item.thumbnailUrl;
            item.remarks = cursor.getString(cursor.getColumnIndexOrThrow(
                    "title_type"));
            return item;
        }
    }

    /**
     * 検索キーワードマップ
     */
    public static final class KeywordMapper extends CursorMapper {
        @Override
        protected final void bindColumns(final Cursor cursor) {
        }

        @Override
        protected final Object bind(Cursor cursor) {
            // Each keyword row becomes a plain String, which is what routes its click to the
            // keyword branch.
            return cursor.getString(cursor.getColumnIndexOrThrow("keyword"));
        }
    }

    /**
     * 項目クリックリスナ
     */
    private final class ItemClickListener implements OnItemViewClickedListener {
        /**
         * Titles open directly and keywords start TitleListActivity; the image-card click log
         * below is sent for every click, including items of neither type.
         */
        @Override
        public final void onItemClicked(
                Presenter.ViewHolder itemViewHolder,
                Object item,
                RowPresenter.ViewHolder rowViewHolder,
                Row row) {

            // コンテンツアイテムタップ
            if (item instanceof ContentItem2) {
                ContentItem2 contentItem = ((ContentItem2) item);
                AccountActions.openContent(getActivity(), contentItem);

                // アナリティクスに送信
                Analytics.getTracker().send(
                        "fromSch",
                        "freeWord",
                        "/sch",
                        contentItem.titleId,
                        null);
            }

            // 検索キーワードタップ
            else if (item instanceof String) {
                String keyword = ((String) item);
                Intent intent;

                // TitleListActivity receives the keyword wrapped in a SearchContents under the
                // "search_condition" extra.
                intent = new Intent(FreeWordSearchFragment.this.getActivity(), TitleListActivity.class);
                SearchContents searchContents = new SearchContents();
                searchContents.setSearchKey(keyword);
                intent.putExtra("search_condition", searchContents);

                FreeWordSearchFragment.this.startActivity(intent);

                // アナリティクスに送信
                Analytics.getTracker().send(
                        "fromSch",
                        "freeWord",
                        "/sch",
                        null,
                        keyword);
            }

            // 画像カードタップ計測(どの要素をタップしても計測)
            logClickImageCard(FreeWordSearchFragment.this);
        }
    }
}
