package com.ixvano.android.danimestb.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.SurfaceHolder;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.R;
import com.ixvano.android.danimestb.player.PlayerPresenter;
import com.ixvano.android.danimestb.ui.fragments.TitleDetailFragment;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.model.ContentItem2;
import app.model.PlaybackInfo;
import ini.dcm.mediaplayer.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class PlaybackOverlayActivityTest {

    @Test
    public void episodeChosenOnTheTitleScreenGetsItsCustomDataAndGoesToThePlayer() throws Exception {
        Browse.standIn();
        ContentItem2 card = new ContentItem2();
        card.serviceId = 2;
        card.titleId = "10001";
        Intent intent = new Intent(MyApplication.getInstance(), TitleDetailActivity.class).putExtra("title", card);
        TitleDetailActivity title = Robolectric.buildActivity(TitleDetailActivity.class, intent).setup().get();
        TitleDetailFragment detail = (TitleDetailFragment) title.getSupportFragmentManager().findFragmentByTag("titleDetail");
        ObjectAdapter rows = detail.getAdapter();
        Browse.waitFor("episodes", () -> rows.size() >= 2 && rows.get(1) instanceof ListRow
                && ((ListRow) rows.get(1)).getAdapter().size() > 0);
        ListRow episodes = (ListRow) rows.get(1);
        detail.getOnItemViewClickedListener().onItemClicked(null, episodes.getAdapter().get(0), null, episodes);
        Browse.waitFor("the player screen", () -> shadowOf(title).peekNextStartedActivity() != null);
        Intent play = shadowOf(title).getNextStartedActivity();
        assertEquals(PlaybackOverlayActivity.class.getName(), play.getComponent().getClassName());
        PlaybackInfo video = play.getParcelableExtra("video_file");
        assertEquals("1000101", video.episodeId);

        // the surface comes up, then the player is opened with the licence settings and custom data
        PlaybackOverlayActivity player = Robolectric.buildActivity(PlaybackOverlayActivity.class, play).setup().get();
        PlayerPresenter view = player.findViewById(R.id.surfaceview);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        Browse.waitFor("custom data", () -> AppConfig.getInstance().get("WV_LICACQ_CUSTOM_DATA").length() > 0);
        String token = new String(Base64.decode(AppConfig.getInstance().get("WV_LICACQ_CUSTOM_DATA"), 0), StandardCharsets.UTF_8);
        assertTrue(token, token.contains("\"contentId\":\"1000101\""));
        assertEquals(video.licenseUrl, AppConfig.getInstance().get("WV_LICACQ_SERVER_URL"));
        assertEquals("widevine", AppConfig.getInstance().get("player.supportedMediaDrmScheme"));
        assertTrue(AppConfig.getInstance().get("WV_LICACQ_HTTP_HEADER").startsWith("User-Agent:"));
    }
}
