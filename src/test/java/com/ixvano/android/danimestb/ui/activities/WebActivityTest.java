/*
 * Opens WebActivity on a page URL taken from StringResources and waits until its WebFragment's
 * WebView has loaded that URL. It then calls the JavaScript interface registered as "apl" the way
 * the page's script would, and checks that openTitleDetail starts TitleDetailActivity with a
 * ContentItem2 carrying the given title id.
 */
package com.ixvano.android.danimestb.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.ui.fragments.WebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.config.StringResources;
import app.model.ContentItem2;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Test
    public void loadsThePageAndItsBridgeOpensATitle() throws Exception {
        Browse.standIn();
        // The same string is compared with the WebView's last loaded URL below.
        String page = StringResources.get(2131362267);
        // as AccountActions.open shows a page
        Intent intent = new Intent(MyApplication.getInstance(), WebActivity.class).putExtra("url", page).putExtra("cancelable", true);
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebFragment web = (WebFragment) activity.getSupportFragmentManager().findFragmentByTag("web");
        WebView view = web.getView().findViewById(com.ixvano.android.danimestb.R.id.web_view);
        // The load only happens after an earlier step in the fragment, so the shadow WebView is
        // polled instead of being checked right after setup().
        Browse.waitFor("page loaded after the certificate check", () -> page.equals(shadowOf(view).getLastLoadedUrl()));

        // the page's script calls apl.openTitleDetail("10004")
        Object apl = shadowOf(view).getJavascriptInterface("apl");
        java.lang.reflect.Method open = apl.getClass().getMethod("openTitleDetail", String.class);
        // setAccessible lets reflection call the method even when the interface object's class is
        // not public.
        open.setAccessible(true);
        open.invoke(apl, "10004");
        // No looper idle comes between the call and this check, so the activity is expected to be
        // started within openTitleDetail itself.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(TitleDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("10004", ((ContentItem2) detail.getParcelableExtra("title")).titleId);
    }
}
