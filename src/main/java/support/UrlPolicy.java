package support;

import android.net.Uri;

import app.config.StringResources;

/**
 * Which pages the app's WebView may open: http(s) pages of the service's own host, or of the host
 * its page URLs are configured on.
 */
public final class UrlPolicy {
    private static final String SERVICE_HOST = "animestore.example";
    /** The privacy policy page's URL key; the app's other pages share its host. */
    private static final int PAGE_URL_KEY = 2131362267;

    private UrlPolicy() {
    }

    public static boolean isAllowedUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (host == null || !("https".equals(scheme) || "http".equals(scheme))) {
            return false;
        }
        if (host.equals(SERVICE_HOST) || host.endsWith("." + SERVICE_HOST)) {
            return true;
        }
        String pageUrl = StringResources.get(PAGE_URL_KEY);
        return pageUrl != null && host.equals(Uri.parse(pageUrl).getHost());
    }
}
