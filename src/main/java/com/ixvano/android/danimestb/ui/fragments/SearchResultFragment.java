/*
 * Shows the results of an index search in a five-column grid. onAttach reads the search type and
 * the chosen index record, starts loader 0 and sets the title. onCreate runs after it and picks a
 * content-card or keyword-text presenter, depending on whether the type uses the contents URI. The
 * loader builds its filter from the record's codes, each result replaces the adapter's cursor, and
 * an empty result puts a full-size empty view in place. Clicks on content open it, and every click
 * is logged.
 */
package com.ixvano.android.danimestb.ui.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.database.CursorMapper;
import androidx.leanback.widget.CursorObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.TitleView;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.ixvano.android.danimestb.MyApplication;

import util.AccountActions;
import app.anime.SearchCodes;
import app.anime.SearchResultRecord;
import app.anime.SearchType;
import app.model.ContentItem2;
import presenters.ContentCardPresenter;
import presenters.TextPresenter;
import app.ui.support.Analytics;
import app.text.Labeled;
import app.tracking.ScreenTracker;

public class SearchResultFragment extends VerticalGridSupportFragment implements LoaderManager.LoaderCallbacks, OnItemViewClickedListener, Labeled {
    /**
     * Created in onCreate and fed each loader result through changeCursor.
     */
    private CursorObjectAdapter adapter;
    /**
     * container and emptyView hold the last empty view that was added, so it can be removed before
     * a new one is added or once results arrive.
     */
    private FrameLayout container;
    private View emptyView;
    private SearchType indexType;
    private SearchResultRecord searchIndex;

    @Override
    public final String getLabel() {
        int ordinal = this.indexType.ordinal();
        if (ordinal != 0) {
            return ordinal != 1 ? null : "Result_Song";
        }
        return "Result_Content";
    }

    @Override
    public final void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The fragment requires arguments that carry both entries.
        this.indexType = (SearchType) getArguments().getParcelable("search_index_type");
        this.searchIndex = (SearchResultRecord) getArguments().getParcelable("search_index");
        int unused = this.searchIndex.firstCode;
        LoaderManager.getInstance(this).initLoader(0, null, this);
        // The title format depends on the type. Keyword types use one string, and contents types
        // use either a song string or a content string; each is formatted with the index name.
        if (!this.indexType.isContentsUri()) {
            setTitle(getString(2131689689, new Object[]{this.searchIndex.name}));
        } else if (this.indexType.isSong()) {
            setTitle(getString(2131689685, new Object[]{this.searchIndex.name}));
        } else {
            setTitle(getString(2131689684, new Object[]{this.searchIndex.name}));
        }
        Analytics.getInstance().sendScreen("/grid", this.searchIndex.name);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Contents types show cards with extras hidden and zero content lines, and the content
        // part is shown only for songs. Other types show plain keyword text.
        if (this.indexType.isContentsUri()) {
            ContentCardPresenter contentCardPresenter = new ContentCardPresenter(this);
            contentCardPresenter.setShowContent(this.indexType.isSong());
            contentCardPresenter.setShowExtras(false);
            contentCardPresenter.setContentLines(0);
            this.adapter = new CursorObjectAdapter(contentCardPresenter);
            this.adapter.setMapper(new SearchContentMapper());
        } else {
            TextPresenter textPresenter = new TextPresenter(this);
            this.adapter = new CursorObjectAdapter(textPresenter);
            this.adapter.setMapper(new KeywordMapper());
        }
        setAdapter(this.adapter);
        // The transition is prepared only on a fresh start, but the task that starts it is posted
        // on the main looper 500 ms later in both cases.
        if (bundle == null) {
            prepareEntranceTransition();
        }
        VerticalGridPresenter verticalGridPresenter = new VerticalGridPresenter();
        verticalGridPresenter.setNumberOfColumns(5);
        setGridPresenter(verticalGridPresenter);
        new Handler(Looper.getMainLooper()).postDelayed(new EntranceTransitionTask(this), 500);
        setOnItemViewClickedListener(this);
    }

    @Override
    @NonNull
    public final Loader<Cursor> onCreateLoader(int id, @Nullable Bundle bundle) {
        String titleType;
        String[] selectionArgs;
        String selection;
        // titleType is written into the selection string instead of being bound as an argument:
        // song types use 1 and others use 0.
        if (this.indexType.isSong()) {
            titleType = "1";
        } else {
            titleType = "0";
        }
        // A second code above 0 adds an index_row filter. Example: firstCode 3 with secondCode 0
        // binds the service code, the search type and "3"; with secondCode 2, "2" is also bound
        // for the row.
        if (this.searchIndex.secondCode > 0) {
            if (this.indexType.isContentsUri()) {
                selection = "title_type = " + titleType + " AND service_id = ? AND index_type = ? AND index_column = ? AND index_row = ?";
            } else {
                selection = "service_id = ? AND index_type = ? AND index_column = ? AND index_row = ?";
            }
            // The first placeholder, service_id, is bound to the type's search code.
            selectionArgs = new String[]{this.indexType.getSearchCode(), this.indexType.getSearchType(), Integer.toString(this.searchIndex.firstCode), Integer.toString(this.searchIndex.secondCode)};
        } else {
            if (this.indexType.isContentsUri()) {
                selection = "title_type = " + titleType + " AND service_id = ? AND index_type = ? AND index_column = ?";
            } else {
                selection = "service_id = ? AND index_type = ? AND index_column = ?";
            }
            selectionArgs = new String[]{this.indexType.getSearchCode(), this.indexType.getSearchType(), Integer.toString(this.searchIndex.firstCode)};
        }
        // Results come from the type's own content URI, sorted by _id.
        return new CursorLoader(getActivity(), this.indexType.getContentUri(), null, selection, selectionArgs, "_id");
    }

    @Override
    public final void onItemClicked(Presenter.ViewHolder viewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        if (item instanceof ContentItem2) {
            AccountActions.openContent(getActivity(), (ContentItem2) item);
        }
        // The event is logged for any clicked item, with the screen label and the index name.
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", getLabel());
        bundle.putString("search_text", this.searchIndex.name);
        MyApplication.getInstance().getFaManager().logEvent("click_imagecard", bundle);
    }

    @Override
    public final void onLoadFinished(@NonNull Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        // Every result is swapped in, so a null or empty cursor clears any earlier rows.
        this.adapter.changeCursor(cursor);
        // The empty view fills the container.
        if (this.adapter.size() <= 0) {
            // Any earlier empty view is removed first so that repeated empty results do not stack
            // views; a fresh one is then inflated and added.
            if (this.container != null && this.emptyView != null) {
                this.container.removeView(this.emptyView);
            }
            this.container = (FrameLayout) getView().findViewById(2131361997);
            this.emptyView = View.inflate(getContext(), 2131558539, null);
            this.emptyView.setVisibility(View.VISIBLE);
            this.container.addView(this.emptyView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } else if (this.container != null && this.emptyView != null) {
            this.container.removeView(this.emptyView);
        }
    }

    @Override
    public final void onLoaderReset(@NonNull Loader loader) {
    }

    @Override
    public final void onResume() {
        super.onResume();
        ScreenTracker.track(this);
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        TextView textView;
        super.onViewCreated(view, bundle);
        // The same title text tweak as on the genre screen: no extra font padding, and no fallback
        // line spacing on Android P and later.
        TitleView titleView = getActivity() == null ? null : (TitleView) getActivity().findViewById(2131361897);
        if (titleView == null) {
            textView = null;
        } else {
            textView = (TextView) titleView.findViewById(2131362252);
        }
        if (textView != null) {
            textView.setIncludeFontPadding(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                textView.setFallbackLineSpacing(false);
            }
        }
    }

    /**
     * Maps a contents row to a ContentItem2. The service id column holds a code string that
     * SearchCodes.lookupCode converts, both thumbnail fields share one URL, and remarks holds the
     * title type.
     */
    public static final class SearchContentMapper extends CursorMapper {
        @Override
        protected final Object bind(Cursor cursor) {
            ContentItem2 contentItem2 = new ContentItem2();
            contentItem2.serviceId = SearchCodes.lookupCode(cursor.getString(cursor.getColumnIndexOrThrow("service_id")));
            contentItem2.titleId = cursor.getString(cursor.getColumnIndexOrThrow("contents_id"));
            contentItem2.titleName = cursor.getString(cursor.getColumnIndexOrThrow("title_name"));
            contentItem2.note = cursor.getString(cursor.getColumnIndexOrThrow("sub_title"));
            contentItem2.thumbnailUrl = cursor.getString(cursor.getColumnIndexOrThrow("thumbnail_url"));
            contentItem2.thumbnail720pUrl = contentItem2.thumbnailUrl;
            contentItem2.remarks = cursor.getString(cursor.getColumnIndexOrThrow("title_type"));
            return contentItem2;
        }

        @Override
        protected final void bindColumns(Cursor cursor) {
        }
    }

    /**
     * Keyword types bind each row to its keyword string, which TextPresenter draws.
     */
    public static final class KeywordMapper extends CursorMapper {
        @Override
        protected final Object bind(Cursor cursor) {
            return cursor.getString(cursor.getColumnIndexOrThrow("keyword"));
        }

        @Override
        protected final void bindColumns(Cursor cursor) {
        }
    }
}
