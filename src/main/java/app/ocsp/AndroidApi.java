/*
 * Thin static pass-throughs: one fetches the AppOpsManager service, the other sets a media URI on
 * a MediaDescription builder.
 */
package app.ocsp;

import android.app.AppOpsManager;
import android.content.Context;
import android.media.MediaDescription;
import android.net.Uri;

/**
 * Static wrappers around Android API calls.
 */
public final class AndroidApi {
    /**
     * Returned as Object, so callers cast it themselves.
     */
    public static Object getAppOpsManager(Context context) {
        return context.getSystemService(AppOpsManager.class);
    }

    public static void setDescriptionUri(MediaDescription.Builder builder, Uri uri) {
        builder.setMediaUri(uri);
    }
}
