package mediaplayer.ibis.drm;

import android.content.Context;

import com.google.android.exoplayer2.util.Util;

/** The user agent that DRM requests send, worked out once from the application. */
public final class Config {
    private static String userAgent;

    private Config() {}

    public static synchronized void init(Context context) {
        userAgent = Util.getUserAgent(context, context.getPackageName());
    }

    public static synchronized String getUserAgent() {
        return userAgent;
    }
}
