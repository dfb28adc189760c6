/*
 * Builds a leanback browse screen of genre rows from the content provider in two loader stages.
 * Loader 1 reads the genre list for the category, service and parent genre given in the arguments.
 * For each genre it creates a header, a cursor-backed card adapter and a show-more flag, all keyed
 * by the hash of the genre id, and then starts a loader with that same id to fill the row. Row
 * results go to the matching adapter, wrapped in ContentCursor when a trailing more card is
 * wanted, and GenreContentMapper turns rows into ContentItem2 cards. Clicks open the content, a
 * nested genre list or a title list, and log analytics events.
 */
package com.ixvano.android.danimestb.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.database.CursorMapper;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.CursorObjectAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.TitleView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.providers.ProviderContract;
import com.ixvano.android.danimestb.ui.activities.TitleListActivity;

import util.AccountActions;
import app.anime.KeywordSearchItem;
import app.model.ContentItem2;
import app.model.Genre;
import presenters.HeaderPresenter;
import presenters.ItemCardPresenter;
import app.ui.support.Analytics;
import app.ui.support.ContentCursor;
import app.text.Labeled;
import app.tracking.ScreenTracker;

import java.util.HashMap;
import java.util.Objects;

public class GenreFragment extends BrowseSupportFragment implements LoaderManager.LoaderCallbacks, OnItemViewClickedListener, Labeled {
    /**
     * Latest cursor per loader id, used to ignore a repeated delivery of the same cursor.
     */
    private final LongSparseArray<Cursor> cursors = new LongSparseArray<>();
    /**
     * Maps each loader id to its row adapter; filled while loader 1's cursor is walked.
     */
    private HashMap adapters;
    private ArrayObjectAdapter rowsAdapter;
    /**
     * Maps each loader id to a Boolean saying whether that row gets a more card.
     */
    private HashMap subGenreFlags;
    /**
     * Row size cap from the max_contents argument, 50 by default; it is also passed on to nested
     * genre lists.
     */
    private int maxContents;
    /**
     * Read in onAttach, so disableHeaders() only takes effect when it is called before the
     * fragment is attached.
     */
    private boolean headersDisabled;

    @Override
    public String getLabel() {
        return "Genre";
    }

    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        if (item instanceof ContentItem2) {
            ContentItem2 content = (ContentItem2) item;
            Genre genre = Genre.findGenre(this.getActivity(), content.serviceId, content.targetGenreId);
            String eventName;
            String path;
            // Items with enabled set to false open directly. Enabled items, including the more
            // card built by the mapper, lead to either a nested genre list or a title list.
            if (!content.enabled) {
                AccountActions.openContent(this.getActivity(), content);
                boolean fromTop;
                if (content.category == 10) {
                    fromTop = true;
                } else {
                    fromTop = false;
                }

                // Category 10 selects the top-page event name and path; any other category selects
                // the genre-selection ones.
                if (fromTop) {
                    eventName = "fromTop";
                } else {
                    eventName = "fromGen_sel";
                }

                Analytics analytics = Analytics.getInstance();
                if (fromTop) {
                    path = "/tp";
                } else {
                    path = "/gen_sel";
                }

                analytics.sendEvent(eventName, genre.genreName, path, content.titleId, null);
            } else if (genre.existSubGenre) {
                Intent genreIntent = new Intent();
                genreIntent.putExtra("category", content.category);
                genreIntent.putExtra("service_id", content.serviceId);
                genreIntent.putExtra("genre_id", content.targetGenreId);
                genreIntent.putExtra("max_contents", this.maxContents);
                AccountActions.openGenreList(this.getActivity(), genreIntent);
            } else {
                Intent titleListIntent = new Intent(this.getActivity(), TitleListActivity.class);
                titleListIntent.putExtra("search_condition", new KeywordSearchItem(content.serviceId, content.targetGenreId));
                this.startActivity(titleListIntent);
            }

            // Logged for every ContentItem2 click, whichever branch ran.
            String genreId = content.targetGenreId;
            Bundle bundle = new Bundle();
            bundle.putString("screen_name", "GenreSearch");
            bundle.putString("genre_id", genreId);
            MyApplication application = MyApplication.getInstance();
            application.getFaManager().logEvent("click_imagecard", bundle);
        }

    }

    /**
     * Hook for subclasses, called after all rows are added and before the entrance transition
     * starts; it does nothing here.
     */
    protected void onRowsReady(ArrayObjectAdapter adapter) {
    }

    protected void trackPage(String title) {
        Analytics.getInstance().sendScreen("/gen_sel", title);
    }

    protected final void disableHeaders() {
        this.headersDisabled = true;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (this.getArguments() != null) {
            this.maxContents = this.getArguments().getInt("max_contents", 50);
        }

        // The maps and the rows adapter must exist before initLoader, because the loader callbacks
        // fill them.
        this.adapters = new HashMap();
        this.rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        this.subGenreFlags = new HashMap();
        // 1 shows the headers, 3 disables them
        byte headersState;
        if (this.headersDisabled) {
            headersState = 1;
        } else {
            headersState = 3;
        }

        this.setHeadersState(headersState);
        // Back-key header transitions follow the same flag as the header state.
        this.setHeadersTransitionOnBackEnabled(this.headersDisabled);
        LoaderManager.getInstance(this).initLoader(1, null, this);
    }

    @Override
    @NonNull
    public final Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        Uri uri;
        String[] selectionArgs;
        String selection;
        String sortOrder;
        // Loader 1 lists the genres. With no arguments the selection is null, so no filter is
        // applied to the contents query.
        if (id == 1) {
            uri = ProviderContract.ContentsUris.CONTENT_URI;
            BaseBundle arguments = this.getArguments();
            if (arguments != null) {
                int category = arguments.getInt("category", 10);
                int serviceId = arguments.getInt("service_id", 2);
                String genreId = arguments.getString("genre_id", "active_a000");
                String categoryArg = Integer.toString(category);
                String serviceIdArg = Integer.toString(serviceId);
                selectionArgs = new String[]{categoryArg, serviceIdArg, genreId};
                selection = "category = ? AND service_id = ? AND parent_genre_id = ?";
            } else {
                selection = null;
                selectionArgs = null;
            }

            sortOrder = "_id";
        } else {
            // Row loaders are only started from onLoadFinished with a bundle, so args is required
            // here.
            Objects.requireNonNull(args);
            uri = ProviderContract.GenreContentsUris.CONTENT_URI;
            int serviceId = args.getInt("service_id");
            String genreId = args.getString("genre_id");
            String serviceIdArg = Integer.toString(serviceId);
            selectionArgs = new String[]{serviceIdArg, genreId};
            selection = "service_id = ? AND target_genre_id = ?";
            // the row limit is appended to the sort order
            StringBuilder builder = new StringBuilder();
            builder.append("_id limit ");
            builder.append(this.maxContents);
            // With a cap of 50 the sort order reads "_id limit 50".
            sortOrder = builder.toString();
        }

        // The application context is used so the loader does not hold a reference to the
        // fragment's activity.
        MyApplication application = MyApplication.getInstance();
        Context appContext = application.getApplicationContext();
        return new CursorLoader(appContext, uri, null, selection, selectionArgs, sortOrder);
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        int id = loader.getId();
        // A loader can deliver the same cursor again; that case is skipped so the rows are not
        // rebuilt.
        if (this.cursors.get((long) id) != cursor) {
            if (id != 1) {
                this.cursors.put((long) id, cursor);
                // The flag stored from the genre list wins. If none was stored, the row gets a
                // more card when its count reaches the cap, for example 50 rows with a cap of 50.
                Boolean showMore = (Boolean) this.subGenreFlags.get(id);
                // rows with more content than shown get a trailing "more" card
                if (showMore != null ? showMore : cursor.getCount() >= this.maxContents) {
                    cursor = new ContentCursor(cursor);
                }

                CursorObjectAdapter adapter = (CursorObjectAdapter) this.adapters.get(id);
                if (adapter != null) {
                    adapter.changeCursor(cursor);
                }
            } else {
                // A new genre list replaces everything: old cursors are dropped and the rows are
                // rebuilt from scratch.
                this.cursors.clear();
                this.cursors.put((long) id, cursor);
                this.rowsAdapter.clear();

                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    int serviceId = cursor.getInt(cursor.getColumnIndexOrThrow("service_id"));
                    String genreId = cursor.getString(cursor.getColumnIndexOrThrow("genre_id"));
                    String genreName = cursor.getString(cursor.getColumnIndexOrThrow("genre_name"));
                    boolean showMore = true;
                    boolean hasSubGenre;
                    if (cursor.getInt(cursor.getColumnIndexOrThrow("exist_sub_genre")) == 1) {
                        hasSubGenre = true;
                    } else {
                        hasSubGenre = false;
                    }

                    int totalCount = cursor.getInt(cursor.getColumnIndexOrThrow("total_count"));
                    HeaderPresenter.NamedHeaderItem header = new HeaderPresenter.NamedHeaderItem(genreName);
                    // The genre id's hash serves as both this row's loader id and its map key,
                    // which links the row loader's result back to its adapter.
                    int loaderId = genreId.hashCode();
                    CursorObjectAdapter adapter = new CursorObjectAdapter(new ItemCardPresenter(this));
                    adapter.setMapper(new GenreContentMapper());
                    this.adapters.put(loaderId, adapter);
                    HashMap flags = this.subGenreFlags;
                    // Example with a cap of 50: a genre with no sub-genres and 40 titles gets no
                    // more card. A genre with 80 titles, or any genre with sub-genres, does.
                    if (!hasSubGenre && totalCount <= this.maxContents) {
                        showMore = false;
                    }

                    flags.put(loaderId, showMore);
                    ListRow listRow = new ListRow(header, adapter);
                    this.rowsAdapter.add(listRow);
                    Bundle bundle = new Bundle();
                    bundle.putInt("service_id", serviceId);
                    bundle.putString("genre_id", genreId);
                    // initLoader with an id that already exists reuses that loader instead of
                    // restarting it.
                    LoaderManager.getInstance(this).initLoader(loaderId, bundle, this);
                }

                this.onRowsReady(this.rowsAdapter);
                // Pairs with prepareEntranceTransition in onViewCreated, so the transition runs
                // once the rows exist.
                this.startEntranceTransition();
            }

        }
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        int id = loader.getId();
        // A row reset only detaches that adapter's cursor; a reset of the genre list removes all
        // rows.
        if (id != 1) {
            CursorObjectAdapter adapter = (CursorObjectAdapter) this.adapters.get(id);
            if (adapter != null) {
                adapter.changeCursor(null);
            }
        } else {
            this.rowsAdapter.clear();
        }

    }

    @Override
    public final void onResume() {
        super.onResume();
        ScreenTracker.track(this);
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView titleText = null;
        String title;
        if (this.getArguments() != null) {
            BaseBundle arguments = this.getArguments();
            // The title comes from header_title when it is given. Otherwise it is the genre's name
            // looked up by service and genre id, or an empty string if no genre is found. Without
            // arguments it is null.
            if (arguments.containsKey("header_title")) {
                title = arguments.getString("header_title");
            } else {
                int serviceId = arguments.getInt("service_id");
                String genreId = arguments.getString("genre_id", "active_a000");
                Genre genre = Genre.findGenre(this.getActivity(), serviceId, genreId);
                if (genre != null) {
                    title = genre.genreName;
                } else {
                    title = "";
                }
            }
        } else {
            title = null;
        }

        this.setTitle(title);
        if (this.getActivity() != null) {
            // The colours and title text tweaks need the activity, so they are skipped when the
            // fragment is detached.
            this.setBrandColor(ContextCompat.getColor(this.getActivity(), 2131099714));
            this.setSearchAffordanceColor(ContextCompat.getColor(this.getActivity(), 2131099805));
            TitleView titleView = (TitleView) this.getActivity().findViewById(2131361897);
            if (titleView != null) {
                titleText = (TextView) titleView.findViewById(2131362252);
            }

            if (titleText != null) {
                // Removes extra font padding from the title bar text. Fallback line spacing is
                // also turned off on Android P and later, where that setter exists.
                titleText.setIncludeFontPadding(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    titleText.setFallbackLineSpacing(false);
                }
            }
        }

        // The entrance transition is prepared before the adapter is set, so the rows appear only
        // when onLoadFinished starts it.
        this.setHeaderPresenterSelector(new SinglePresenterSelector());
        this.trackPage(title);
        this.setOnItemViewClickedListener(this);
        this.prepareEntranceTransition();
        this.setAdapter(this.rowsAdapter);
    }

    /**
     * Maps row cursors to ContentItem2 cards, unwrapping ContentCursor first. For the virtual row,
     * the item is read from the delegate cursor and marked enabled with no thumbnails, which makes
     * it the more card.
     */
    public final class GenreContentMapper extends CursorMapper {
        @Override
        protected final Object bind(Cursor cursor) {
            ContentItem2 item;
            boolean hidden;
            if (cursor instanceof ContentCursor) {
                ContentCursor contentCursor = (ContentCursor) cursor;
                hidden = contentCursor.isVirtualRow();
                cursor = contentCursor.getDelegate();
            } else {
                hidden = false;
            }

            if (hidden) {
                item = new ContentItem2(cursor);
                ContentItem2 moreItem = item;
                moreItem.enabled = true;
                moreItem.thumbnailUrl = null;
                moreItem.thumbnail720pUrl = null;
            } else {
                item = new ContentItem2(cursor);
            }

            return item;
        }

        /**
         * Left empty because column indexes are not cached; bind does all the reading.
         */
        @Override
        protected final void bindColumns(Cursor cursor) {
        }
    }
}
