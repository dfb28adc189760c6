package com.ixvano.android.danimestb;

import android.app.Activity;

import com.ixvano.android.danimestb.ui.activities.AgreementActivity;
import com.ixvano.android.danimestb.ui.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not a test; surefire runs it only when named):
 * {@code mvn -B test -Dtest=StartApp [-Ddanime.agree=false] [-Ddanime.screenshot=target/screen.png]}.
 * Starts the stand-in API server, launches the app's launcher, lets the main looper run, accepts the
 * agreement on a first run (unless danime.agree=false), and prints each screen shown with its visible
 * text; the last screen is drawn into a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        System.out.println("stand-in API server: " + AppRunner.prepareDevice());
        AppRunner app = new AppRunner().launch().run(1000);
        app.runUntil(() -> app.top() instanceof AgreementActivity || app.log.contains("SplashActivity finished"), 20000);
        Activity top = app.top();
        if (top instanceof AgreementActivity && Boolean.parseBoolean(System.getProperty("danime.agree", "true"))) {
            app.log.add("(pressing the agree button)");
            top.findViewById(R.id.button_agree).performClick();
            app.run(2000).runUntil(() -> !(app.top() instanceof SplashActivity), 20000);
            app.run(2000); // the top menu's genre rows come from the cache the first poll fills
        } else if (top instanceof AgreementActivity) {
            app.log.add("(pressing the cancel button)");
            top.findViewById(R.id.button_cancel).performClick();
            app.run(1000);
        }
        for (String line : app.log) {
            System.out.println("shown: " + line);
        }
        if (app.exited()) {
            System.out.println("on screen: nothing (the app has exited)");
            return;
        }
        System.out.println("on screen: " + app.top().getClass().getSimpleName());
        System.out.println("visible text: " + app.visibleText());
        String png = System.getProperty("danime.screenshot", "target/screen.png");
        app.screenshot(png);
        System.out.println("screenshot: " + png);
    }
}
