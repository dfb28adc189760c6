/*
 * Fragment showing a single text message, taken from the string resource id in the
 * "STATE_KEY_MESSAGE_RES_ID" argument. Without arguments or with id 0, the view starts empty and
 * invisible. showMessage and clearMessage use the TextView found in onCreateView, so they can only
 * run after the view is created.
 */
package com.ixvano.android.danimestb.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixvano.android.danimestb.R;

public class MessageFragment extends Fragment {
    private TextView messageView;

    public void clearMessage() {
        this.messageView.setText("");
        // INVISIBLE hides the text but keeps its layout space.
        this.messageView.setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int resId;
        View view = inflater.inflate(2131558456, container, false);
        this.messageView = (TextView) view.findViewById(R.id.message);
        // Missing arguments and a missing key both give 0, which is treated as "no message" below.
        if (getArguments() != null) {
            resId = getArguments().getInt("STATE_KEY_MESSAGE_RES_ID", 0);
        } else {
            resId = 0;
        }
        // Zero means no message: valid Android resource ids are never 0.
        if (resId == 0) {
            clearMessage();
        } else {
            showMessage(getString(resId));
        }
        return view;
    }

    public void showMessage(String message) {
        this.messageView.setText(message);
        this.messageView.setVisibility(View.VISIBLE);
    }
}
