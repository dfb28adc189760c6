package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.ui.activities.WebActivity;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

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
}
