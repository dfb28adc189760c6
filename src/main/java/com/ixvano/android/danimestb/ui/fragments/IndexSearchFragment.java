/*
 * Shows a grid of index buttons for one search type and opens a result screen for the pressed
 * button. The type comes from the index_type argument, defaults to ANIME_CONTENTS, and selects
 * both the screen label and the analytics path. Each button's tag encodes the codes and name that
 * become a SearchResultRecord for IndexSearchResultActivity.
 */
package com.ixvano.android.danimestb.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.ixvano.android.danimestb.ui.activities.IndexSearchResultActivity;

import app.anime.SearchResultRecord;
import app.anime.SearchType;
import app.ui.support.Analytics;
import app.text.Labeled;
import app.tracking.ScreenTracker;

public class IndexSearchFragment extends Fragment implements View.OnClickListener, Labeled {
    private SearchType indexType;

    @Override
    public final String getLabel() {
        // Ordinal 0 maps to the content label, 1 to the song label, and any other type to null.
        int ordinal = this.indexType.ordinal();
        if (ordinal != 0) {
            return ordinal != 1 ? null : "Search50_Song";
        } else {
            return "Search50_Content";
        }
    }

    @Override
    public final void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (this.getArguments() != null) {
            this.indexType = (SearchType) this.getArguments().getParcelable("index_type");
        }

        // A missing or null argument falls back to ANIME_CONTENTS, so the later ordinal switches
        // never see null.
        if (this.indexType == null) {
            this.indexType = SearchType.ANIME_CONTENTS;
        }

        int ordinal = this.indexType.ordinal();
        if (ordinal != 0) {
            if (ordinal == 1) {
                Analytics.getInstance().sendScreen("/a_all", null);
            }
        } else {
            Analytics.getInstance().sendScreen("/c_all", null);
        }

    }

    @Override
    public final void onClick(View view) {
        // button tags are "column:row:name"
        String[] parts = ((String) view.getTag()).split(":", 0);
        // Example: the tag "3:0:foo" gives firstCode 3, secondCode 0 and the name foo. A second
        // code of 0 makes the result query filter on the column only.
        SearchResultRecord record = new SearchResultRecord();
        record.firstCode = Integer.parseInt(parts[0]);
        record.secondCode = Integer.parseInt(parts[1]);
        record.name = parts[2];
        Activity activity = this.getActivity();
        SearchType type = this.indexType;
        Intent intent = new Intent(activity, IndexSearchResultActivity.class);
        intent.putExtra("search_index_type", (Parcelable) type);
        intent.putExtra("search_index", record);
        // Two animation resources used for the opening transition of the result activity.
        intent.putExtra("override_activity_transition_open", new int[]{2130772001, 2130771992});
        activity.startActivity(intent);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131558454, container, false);
        ViewGroup grid = (GridLayout) view.findViewById(2131361996);

        // Only Button children that sit directly in the grid get the click listener; other
        // children are left alone.
        for (int i = 0; i < grid.getChildCount(); ++i) {
            View child = grid.getChildAt(i);
            if (child instanceof Button) {
                child.setOnClickListener(this);
            }
        }

        ((TextView) view.findViewById(2131362252)).setText(this.indexType.getLabelResId());
        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();
        ScreenTracker.track(this);
    }
}
