package app.ui.support;

import android.webkit.CookieManager;

/**
 * Reads and removes the WebView's cookies, which HttpClient also stores its Set-Cookie replies in.
 */
public final class CookieHelper {
    /** The service's host, where the session cookies live. */
    private static final String SERVICE_URL = "https://animestore.example";

    public static String getCookie(String url) {
        return CookieManager.getInstance().getCookie(url);
    }

    public static String getCookies(String url) {
        return getCookie(url);
    }

    public static void removeCookie(String name) {
        CookieManager.getInstance().setCookie(SERVICE_URL, name + "=; Max-Age=0");
        CookieManager.getInstance().flush();
    }
}
