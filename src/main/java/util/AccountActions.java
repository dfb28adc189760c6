package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.ui.activities.ContentsActivity;
import com.ixvano.android.danimestb.ui.activities.GenericsActivity;
import com.ixvano.android.danimestb.ui.activities.IndexSearchActivity;
import com.ixvano.android.danimestb.ui.activities.MainActivity;
import com.ixvano.android.danimestb.ui.activities.RegisterActivity;
import com.ixvano.android.danimestb.ui.activities.TitleDetailActivity;
import com.ixvano.android.danimestb.ui.activities.WebActivity;
import com.ixvano.android.danimestb.ui.fragments.MessageFragment;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.anime.SearchType;
import app.model.ContentItem2;

/**
 * Helpers the screens and the network code share: streams, closing, opening a web page, logging out.
 */
public final class AccountActions {

    public static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static byte[] streamToBytes(InputStream in) throws IOException {
        return readStream(in);
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException | RuntimeException e) {
                // nothing left to do with it
            }
        }
    }

    /** Shows the page in the app's WebView screen, which back can close. */
    public static void open(Context context, String url) {
        Intent intent = new Intent(context, WebActivity.class).putExtra("url", url).putExtra("cancelable", true);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void handleLogout(Context context) {
        MyApplication.getInstance().logout();
    }

    /** The application context, for the helpers that run without a screen. */
    private static Context appContext;

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void copyAsset(AssetManager assets, String name, String outPath) throws IOException {
        try (InputStream in = assets.open(name); OutputStream out = new FileOutputStream(outPath)) {
            out.write(readStream(in));
        }
    }

    public static void openUrl(Context context, String url) {
        open(context, url);
    }

    public static void showWebPage(FragmentActivity activity, String url) {
        open(activity, url);
    }

    /** Logs out; the caller's dialog has already told the user the account is gone. */
    public static void deleteAccount(Context context) {
        handleLogout(context);
    }

    /** Logs out and starts again from the top menu, the app's screens having been closed. */
    public static void signOut(Context context) {
        handleLogout(context);
        context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Drops the device's local id (the "uuid" setting), so that a new one is made. */
    public static void resetLocalId(Activity activity) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("uuid").commit();
    }

    public static void showRegistration(FragmentActivity activity) {
        activity.startActivity(new Intent(activity, RegisterActivity.class));
    }

    /** A GenericsActivity showing the layout. */
    public static void showScreen(FragmentActivity activity, int layoutResId) {
        activity.startActivity(new Intent(activity, GenericsActivity.class).putExtra("layout_res_id", layoutResId));
    }

    public static void openWebPage(Activity activity, int layoutResId) {
        activity.startActivity(new Intent(activity, GenericsActivity.class).putExtra("layout_res_id", layoutResId));
    }

    public static void openSearchList(Activity activity, SearchType type) {
        activity.startActivity(new Intent(activity, IndexSearchActivity.class).putExtra("index_type", (Parcelable) type));
    }

    /** A ContentsActivity with the extras of the given intent. */
    public static void openGenreList(Activity activity, Intent extras) {
        activity.startActivity(new Intent(activity, ContentsActivity.class).putExtras(extras));
    }

    public static void openSearchResult(Activity activity, Intent extras) {
        openGenreList(activity, extras);
    }

    public static void openContent(Activity activity, ContentItem2 item) {
        activity.startActivity(new Intent(activity, TitleDetailActivity.class).putExtra("title", item));
    }

    /** Shows the progress screen, a MessageFragment tagged "progress" over the activity's content. */
    public static void showProgress(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        if (!activity.isDestroyed() && !fm.isStateSaved() && fm.findFragmentByTag("progress") == null) {
            // commit, not commitNow: screens show it from onAttach, while a transaction runs
            fm.beginTransaction().add(android.R.id.content, new MessageFragment(), "progress").commit();
        }
    }

    public static void hideProgress(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        if (!activity.isDestroyed() && !fm.isStateSaved()) {
            fm.executePendingTransactions();
        }
        Fragment progress = fm.findFragmentByTag("progress");
        if (progress != null && !activity.isDestroyed() && !fm.isStateSaved()) {
            fm.beginTransaction().remove(progress).commit();
        }
    }
}
