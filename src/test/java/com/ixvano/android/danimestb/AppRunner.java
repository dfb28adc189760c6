/*
 * Drives the app's activities under Robolectric from outside. The stack of controllers and the
 * startIntents list run in parallel, index for index. run advances the main looper in 100 ms
 * steps, sleeping briefly in real time, and after each step finishes activities marked finishing
 * and starts the next intent the top activity asked for, until nothing changes. The seen set makes
 * each intent start at most once, and forResult marks the intents whose result goes back to the
 * activity below.
 */
package com.ixvano.android.danimestb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvano.android.idmanager.DimServiceAppService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebSettings;

import stubs.server.StandInServer;

/**
 * Runs the app as Android would under Robolectric: the launcher intent from the manifest, each
 * activity the app starts (with its result handed back to the caller), the main looper in steps,
 * and finished activities taken off the stack.
 */
public final class AppRunner {
    /**
     * Static, so each call to prepareDevice stops the previous server before it starts a new one.
     */
    private static StandInServer server;

    /**
     * Parallel to startIntents: entry i of each belongs to the same activity, and finish removes
     * both together.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> startIntents = new ArrayList<>();
    /**
     * Compared by identity, so two intents that look equal are still told apart.
     */
    private final Set<Intent> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<Intent> forResult = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Each activity shown, in order, with its visible text when it came up. */
    public final List<String> log = new ArrayList<>();

    /** A fresh stand-in API server, the device's Wi-Fi, a WebView user agent and the ID manager app with its service. */
    public static String prepareDevice() throws IOException {
        if (server != null) {
            server.stop();
        }
        server = StandInServer.start(0);
        // Points the app's base URL property at the fresh server.
        System.setProperty("danime.base_url", server.baseUrl());
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 Chrome/120.0.0.0 Safari/537.36");
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The active network now reports Wi-Fi as its transport.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        PackageInfo idmApp = new PackageInfo();
        idmApp.packageName = "com.ixvano.android.idmanager";
        idmApp.applicationInfo = new ApplicationInfo();
        idmApp.applicationInfo.packageName = idmApp.packageName;
        // Installs the ID manager package so that package manager lookups find it.
        shadowOf(app.getPackageManager()).installPackage(idmApp);
        ComponentName idm = new ComponentName(idmApp.packageName, "com.ixvano.android.idmanager.DimServiceAppService");
        DimServiceAppService service = new DimServiceAppService();
        // Both the default null action and the custom action bind to the same service's binder, so
        // bindService with either intent connects.
        for (String action : new String[] {null, "DimServiceAppServiceCustomStb"}) {
            Intent intent = new Intent(action).setComponent(idm);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, idm, service.onBind(intent));
        }
        return server.baseUrl();
    }

    /** Starts what the launcher starts. */
    public AppRunner launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Resolves the launcher activity from the manifest and sets it as the component, because
        // start() loads the class from the component name.
        launcher.setComponent(new ComponentName(app, app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name));
        start(launcher);
        return this;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public boolean exited() {
        return stack.isEmpty();
    }

    /** Lets the main looper (and the app's background work) run for about the given time. */
    public AppRunner run(long millis) throws InterruptedException {
        // Each pass advances the looper clock 100 ms, sleeps 50 ms in real time for background
        // threads, then steps; millis 250 gives passes at t = 0, 100 and 200, so 300 ms of looper
        // time.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            step();
        }
        return this;
    }

    /**
     * Runs until the condition holds (checked every 100 ms of the main looper's time), at most for the
     * given time; the app's server calls take real time, so each step also waits a little.
     */
    public AppRunner runUntil(BooleanSupplier condition, long maxMillis) throws InterruptedException {
        // The condition is checked before each 100 ms run, so maxMillis 1000 allows at most 10
        // runs.
        for (long t = 0; t < maxMillis && !condition.getAsBoolean(); t += 100) {
            run(100);
        }
        return this;
    }

    private void step() {
        boolean changed = true;
        while (changed) {
            changed = false;
            // Scans from the top down and finishes one finishing activity per pass, breaking
            // because removal shifts the indices; the while loop repeats until no pass finishes or
            // starts anything.
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity activity = stack.get(i).get();
                if (activity.isFinishing()) {
                    finish(i);
                    changed = true;
                    break;
                }
            }
            Activity top = top();
            // Only the top activity's requests are looked at.
            Intent next = top == null ? null : nextStarted(top);
            if (next != null) {
                start(next);
                changed = true;
            }
        }
    }

    private Intent nextStarted(Activity top) {
        // A request for a result is checked first; seen.add returns false for an intent already
        // handled, so each is started only once.
        ShadowActivity.IntentForResult forResult = shadowOf(top).getNextStartedActivityForResult();
        if (forResult != null && seen.add(forResult.intent)) {
            this.forResult.add(forResult.intent);
            return forResult.intent;
        }
        Intent intent;
        // Drains the application's queue of started activities, skipping intents already seen and
        // implicit intents without a component, which start() could not turn into a class.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (seen.add(intent) && intent.getComponent() != null) {
                return intent;
            }
        }
        return null;
    }

    /** Starts an activity as the app would. */
    @SuppressWarnings("unchecked")
    public void start(Intent intent) {
        // Marking the intent here also covers intents started directly, such as the launcher
        // intent.
        seen.add(intent);
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (previous != null) {
            // The previous activity pauses before the new one is created, and stops afterwards
            // only if it is not finishing; a finishing one is torn down later by step.
            previous.pause();
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup runs the new activity through create, start and resume.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            stack.add(controller);
            startIntents.add(intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (previous != null && !previous.get().isFinishing()) {
            previous.stop();
        }
        log.add(top().getClass().getSimpleName() + ": " + visibleText());
    }

    private void finish(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        Intent intent = startIntents.remove(index);
        Activity activity = controller.get();
        controller.pause().stop().destroy();
        // After the removal, index == stack.size() holds only if the finished activity was the top
        // one; with a stack of 3, finish(2) leaves size 2. Only then does the caller below get a
        // result and come back.
        if (index > 0 && index == stack.size()) {
            Activity caller = stack.get(index - 1).get();
            if (forResult.contains(intent)) {
                shadowOf(caller).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            // A caller that is itself finishing is not restarted; the next pass of step removes
            // it.
            if (!caller.isFinishing()) {
                stack.get(index - 1).restart().resume();
            }
        }
        log.add(activity.getClass().getSimpleName() + " finished");
    }

    /** The text the user sees: the top activity's shown text views, then any dialog on it. */
    public String visibleText() {
        List<String> texts = new ArrayList<>();
        Activity top = top();
        if (top != null) {
            collect(top.getWindow().getDecorView(), texts);
        }
        // The latest dialog counts only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("[dialog]");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not shown is skipped together with all its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines become spaces, so each text stays one segment between the " | " separators.
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the top activity's window into a PNG file. */
    public void screenshot(String path) throws IOException {
        View root = top().getWindow().getDecorView();
        // Falls back to 960 by 540 when the view has not been laid out to a size.
        int width = root.getWidth() > 0 ? root.getWidth() : 960;
        int height = root.getHeight() > 0 ? root.getHeight() : 540;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
