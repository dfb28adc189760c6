/*
 * Opens FreeWordSearchActivity when the browse screen's search control is clicked and logs a
 * click_search_icon analytics event whose screen_name is the fragment's getLabel value, which
 * TopBrowseFragment fixes as "Top".
 */
package com.ixvano.android.danimestb.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.ui.activities.FreeWordSearchActivity;

final class SearchClickListener implements View.OnClickListener {
    final TopBrowseFragment fragment;

    SearchClickListener(final TopBrowseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View v) {
        fragment.startActivity(new Intent(fragment.getActivity(), FreeWordSearchActivity.class));
        Bundle fbEventParams = new Bundle();
        fbEventParams.putString("screen_name", fragment.getLabel());
        MyApplication.getInstance().getFaManager().logEvent("click_search_icon", fbEventParams);
    }
}
