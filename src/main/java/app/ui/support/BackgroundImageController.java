/*
 * Shows a remote image as the window background through the leanback BackgroundManager. The
 * constructor attaches the manager and records the window size once, using WindowMetrics minus
 * system-bar insets on API 30 and later and DisplayMetrics before that. Each updateBackground call
 * starts a BackgroundLoadTask that tries the main URL, then the fallback URL, and clears the
 * background when both fail. The task holds its owner only weakly, so a pending load does not keep
 * the controller alive.
 */
package app.ui.support;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowInsets;
import android.view.WindowMetrics;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.BackgroundManager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.lang.ref.WeakReference;

public final class BackgroundImageController {
    private final Activity activity;
    private BackgroundManager backgroundManager;
    private DisplayMetrics displayMetrics;
    private WindowMetrics windowMetrics;

    /**
     * Picasso's get() blocks until the image is decoded and is not allowed on the main thread, so
     * this is only called from the task's doInBackground. Returns true once the fetch succeeds
     * even if the manager has since detached and nothing was set, so the fallback is not tried; a
     * null or empty URL, a missing activity or any exception returns false.
     */
    static boolean loadBackgroundBitmap(BackgroundImageController backgroundImageController, String url, int width, int height) {
        if (!TextUtils.isEmpty(url)) {
            Activity activity = backgroundImageController.activity;
            if (activity != null) {
                try {
                    RequestCreator request = Picasso.with(activity).load(url);
                    request.resize(width, height);
                    Bitmap bitmap = request.get();
                    if (backgroundImageController.backgroundManager.isAttached()) {
                        backgroundImageController.backgroundManager.setBitmap(bitmap);
                    }
                    return true;
                } catch (Exception unused) {
                }
            }
        }
        return false;
    }

    public final void updateBackground(String url, String fallbackUrl) {
        int width;
        int height;
        // The metrics were captured in the constructor, so later window size changes are not
        // reflected. Example: bounds 1920x1080 with a 48 px bottom bar and no side insets give
        // 1920x1032.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets insetsIgnoringVisibility = this.windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            width = (this.windowMetrics.getBounds().width() - insetsIgnoringVisibility.left) - insetsIgnoringVisibility.right;
            height = (this.windowMetrics.getBounds().height() - insetsIgnoringVisibility.top) - insetsIgnoringVisibility.bottom;
        } else {
            width = this.displayMetrics.widthPixels;
            height = this.displayMetrics.heightPixels;
        }
        new BackgroundLoadTask(this, url, fallbackUrl, width, height).execute(new Void[0]);
    }

    public BackgroundImageController(FragmentActivity fragmentActivity) {
        this.activity = fragmentActivity;
        this.backgroundManager = BackgroundManager.getInstance(fragmentActivity);
        this.backgroundManager.attach(fragmentActivity.getWindow());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            this.windowMetrics = fragmentActivity.getWindowManager().getCurrentWindowMetrics();
            return;
        }
        this.displayMetrics = new DisplayMetrics();
        fragmentActivity.getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
    }

    /**
     * Loads off the caller's path; the width and height are fixed when the task is created so
     * every attempt requests the same resize.
     */
    private static final class BackgroundLoadTask extends AsyncBackgroundTask {
        private final String fallbackUrl;
        private final int height;
        private final WeakReference<BackgroundImageController> ownerRef;
        private final String url;
        private final int width;

        BackgroundLoadTask(BackgroundImageController backgroundImageController, String url, String fallbackUrl, int width, int height) {
            this.ownerRef = new WeakReference<>(backgroundImageController);
            this.url = url;
            this.fallbackUrl = fallbackUrl;
            this.width = width;
            this.height = height;
        }

        @Override // app.ui.support.AsyncBackgroundTask
        protected final Object doInBackground(Object[] params) {
            BackgroundImageController backgroundImageController = this.ownerRef.get();
            // Stops when the controller has been collected, or when the activity is finishing and
            // the manager is already detached; otherwise at most two downloads are attempted in
            // order.
            if (backgroundImageController != null && (!backgroundImageController.activity.isFinishing() || backgroundImageController.backgroundManager.isAttached())) {
                if (!BackgroundImageController.loadBackgroundBitmap(backgroundImageController, this.url, this.width, this.height)) {
                    if (!BackgroundImageController.loadBackgroundBitmap(backgroundImageController, this.fallbackUrl, this.width, this.height)) {
                        try {
                            // Reached only when neither URL yields a bitmap; clearing leaves no
                            // stale image from an earlier call, and any exception from the manager
                            // is ignored.
                            if (backgroundImageController.backgroundManager.isAttached()) {
                                backgroundImageController.backgroundManager.clearDrawable();
                                return null;
                            }
                            return null;
                        } catch (Exception unused) {
                            return null;
                        }
                    }
                    return null;
                }
                return null;
            }
            return null;
        }
    }
}
