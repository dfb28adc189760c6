/*
 * Shows a resume prompt for the content passed in the "continue" argument: the content's image
 * fills the layout and a dialog that cannot be cancelled offers two choices. One button logs a
 * decline event and finishes the host activity. The other passes the content's ids to the
 * ContinueWatchManager built in onAttach to start playback, then logs a watch event. Both buttons
 * and the back key use the static helpers, which finish the activity or send analytics events
 * tagged with the Continue screen. When the argument is absent, the activity is finished at once
 * and the layout is returned without a prompt.
 */
package com.ixvano.android.danimestb.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixvano.android.danimestb.MyApplication;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.model.ContinueData;
import app.ui.support.ContinueWatchManager;
import app.text.Labeled;
import app.tracking.ScreenTracker;

public class ContinueFragment extends Fragment implements Labeled {
    private ContinueWatchManager continueManager;

    /**
     * Does nothing once the fragment is detached, because getActivity() is then null.
     */
    static void finishFragment(ContinueFragment fragment) {
        if (fragment.getActivity() != null) {
            fragment.getActivity().finish();
        }

    }

    /**
     * The content_id entry is added only when data is non-null, so an event without content still
     * carries the screen name.
     */
    static void trackContinueAction(ContinueFragment fragment, String eventName, ContinueData data) {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", "Continue");
        if (data != null) {
            bundle.putString("content_id", data.episodeId);
        }

        MyApplication application = MyApplication.getInstance();
        application.getFaManager().logEvent(eventName, bundle);
    }

    @Override
    public final String getLabel() {
        return "Continue";
    }

    @Override
    public final void onAttach(@NonNull Context context) {
        super.onAttach(context);
        FragmentActivity activity;
        // Uses the attach context when it is an Activity and otherwise falls back to the host
        // activity. The manager must exist before onCreateView, because the dialog's watch button
        // uses it.
        if (context instanceof Activity) {
            activity = (FragmentActivity) context;
        } else {
            activity = (FragmentActivity) this.getActivity();
        }

        this.continueManager = new ContinueWatchManager((FragmentActivity) activity);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131558449, container, false);
        ContinueData continueData = null;
        if (this.getArguments() != null) {
            continueData = (ContinueData) this.getArguments().getParcelable("continue");
        }

        if (continueData != null) {
            // fit() scales the image to the target view's size, and error() shows a fallback
            // drawable if the load fails.
            RequestCreator request = Picasso.with(this.getActivity()).load(continueData.imageUrl);
            request.fit();
            request.error(2131230832);
            request.into((ImageView) view.findViewById(2131362050));
            // Final copy so the anonymous button listeners can capture the content.
            final ContinueData data = continueData;
            (new AlertDialog.Builder(this.getActivity())).setTitle(2131689726).setCancelable(false).setMessage(continueData.title + "\n" + continueData.subtitle).setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // KEYCODE_BACK closes the dialog and the activity. KEYCODE_SEARCH
                    // is consumed so search cannot open over the dialog. The
                    // dialog is not cancelable, so only these keys and the buttons close it.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        ContinueFragment.this.finishFragment(ContinueFragment.this);
                    } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                        return true;
                    }

                    return false;
                }
            }).setPositiveButton(2131689518, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    ContinueData selected = data;
                    ContinueFragment fragment = ContinueFragment.this;
                    // Declining logs the event with the same content id and then closes the host
                    // activity.
                    String eventName = "click_not_watch_continued";
                    fragment.trackContinueAction(fragment, eventName, selected);
                    ContinueFragment.this.finishFragment(ContinueFragment.this);
                }
            }).setNegativeButton(2131689519, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    ContinueData selected = data;
                    ContinueFragment fragment = ContinueFragment.this;
                    // type 5 is saved as episode progress, others as title progress
                    if (selected.type == 5) {
                        fragment.continueManager.startEpisodePlayback(true, selected.episodeId, selected.serviceId, System.currentTimeMillis());
                    } else {
                        fragment.continueManager.startPlayback(selected.serviceId, selected.titleId, selected.episodeId, true, System.currentTimeMillis());
                    }

                    // The watch path does not finish the activity here. Playback is requested with
                    // the current time, and then the event is logged.
                    fragment.trackContinueAction(fragment, "click_watch_continued", selected);
                }
            }).show();
        } else if (this.getActivity() != null) {
            // Without content there is nothing to prompt for, so the activity is closed, and the
            // inflated layout is still returned from onCreateView.
            this.getActivity().finish();
        }

        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reports this screen under the label returned by getLabel().
        ScreenTracker.track(this);
    }
}
