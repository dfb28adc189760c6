/*
 * Hosts a MessageFragment in a plain FragmentActivity with the given arguments and checks its
 * message TextView. A string resource id under STATE_KEY_MESSAGE_RES_ID is shown as visible text;
 * with no arguments, the view stays invisible and empty.
 */
package com.ixvano.android.danimestb.ui.fragments;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ixvano.android.danimestb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.anime.SearchType;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MessageFragmentTest {

    /**
     * commitNow attaches the fragment synchronously, so its view exists when the TextView is
     * looked up; args may be null.
     */
    private TextView show(Bundle args) {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        MessageFragment fragment = new MessageFragment();
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView().findViewById(R.id.message);
    }

    @Test
    public void showsTheMessageOfTheNumericResourceId() {
        Bundle args = new Bundle();
        // Any numeric string resource id serves here; this label is used because its text is
        // checked below.
        args.putInt("STATE_KEY_MESSAGE_RES_ID", SearchType.ANIME_CAST.getLabelResId());
        TextView message = show(args);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("キャスト", message.getText().toString());
    }

    @Test
    public void startsHiddenWithoutAMessage() {
        TextView message = show(null);
        assertEquals(View.INVISIBLE, message.getVisibility());
        assertEquals("", message.getText().toString());
    }
}
