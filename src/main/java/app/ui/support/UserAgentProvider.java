/*
 * Builds and caches the app's user-agent strings: one for null or non-https URLs and one for https
 * URLs that adds a persisted generated id in the imei field. Both end with the current safe mode's
 * analytics suffix and the WebView Chrome version read once at class initialisation. Each variant
 * is built once per process, so later safe-mode, locale or version changes do not alter the cached
 * strings. getOrCreateUuid creates the id on first use and stores it in the default shared
 * preferences; later calls read it back.
 */
package app.ui.support;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebSettings;

import androidx.preference.PreferenceManager;

import com.ixvano.android.danimestb.MyApplication;

import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import safemode.SafeModeManager;

public final class UserAgentProvider {
    private static String cachedHttpsUserAgent;
    private static String cachedUserAgent;

    private static final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Takes the text after "Chrome/" up to the next space, e.g. "... Chrome/120.0.1 Mobile Safari"
     * gives ";webview:Chrome/120.0.1"; a default agent without "Chrome/" throws during class
     * initialisation.
     */
    private static final String userAgentSuffix = ";webview:Chrome/" + WebSettings.getDefaultUserAgent(MyApplication.getInstance()).split("Chrome/", 0)[1].split(" ", 0)[0];

    public static String getOrCreateUuid(Context context) {
        String uuid = PreferenceManager.getDefaultSharedPreferences(context).getString("uuid", null);
        if (uuid == null) {
            // Turn a random UUID into four 10-digit numbers, then interleave random hex digits after a leading "1"
            StringBuffer stringBuffer = new StringBuffer();
            String hex = UUID.randomUUID().toString().replaceAll("-", "");
            // The dashless UUID is 32 hex chars, so each chunk is 8 hex digits. The largest,
            // ffffffff, is 4294967295; shifted left it becomes 8589934590, which fits in 10
            // digits, so %010d always gives exactly 10. Example: "0000000a" gives 10 << 1 = 20,
            // padded to "0000000020".
            int chunkLength = hex.length() / 4;
            for (int i = 0; i < 4; i++) {
                int start = i * chunkLength;
                stringBuffer.append(String.format(Locale.US, "%010d", Long.valueOf(Long.parseLong(hex.substring(start, (i + 1) * chunkLength), 16) << 1)));
            }
            String digits = stringBuffer.toString();
            StringBuffer uuidBuffer = new StringBuffer("1");
            Random random = new Random();
            char[] digitChars = digits.toCharArray();
            for (char c : digitChars) {
                uuidBuffer.append(c);
                uuidBuffer.append((hexDigits.clone())[random.nextInt(16)]);
            }
            // 40 digits each followed by a random hex char, plus the leading "1" and one more
            // random char, always give an 82-character id.
            uuid = uuidBuffer.append((hexDigits.clone())[random.nextInt(16)]).toString();
            // commit writes synchronously, so the id is stored before it is returned and reused on
            // later calls.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }

    /**
     * Example: ja_JP gives "ja-jp" and en with no country gives "en"; an empty language falls back
     * to Locale.JAPAN's language alone, without a country.
     */
    private static String getLocaleTag() {
        StringBuilder sb = new StringBuilder();
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        if (!language.isEmpty()) {
            sb.append(language.toLowerCase(Locale.getDefault()));
            String country = locale.getCountry();
            if (!country.isEmpty()) {
                sb.append("-");
                sb.append(country.toLowerCase(Locale.getDefault()));
            }
        } else {
            sb.append(Locale.JAPAN.getLanguage());
        }
        return sb.toString();
    }

    public static String getUserAgent(Context context, String url) {
        // A null URL takes the non-https branch; the context is only used on the first build of
        // each variant, so later callers get the cached string regardless.
        if (url == null || !url.startsWith("https://")) {
            String cached = cachedUserAgent;
            if (cached != null) {
                return cached;
            }
            String userAgent = String.format(Locale.US, "DOCOMO/2.0 %s(ASTB 2.0;%s;Android;%s;%s);locale:%s;display:%s;buildid:%s", Build.MODEL, getAppVersionName(context), Build.VERSION.RELEASE, Integer.valueOf(Build.VERSION.SDK_INT), getLocaleTag(), Build.DISPLAY, Build.ID);
            userAgent = (userAgent + SafeModeManager.getCurrentMode().suffixForAnalytics()) + userAgentSuffix;
            cachedUserAgent = userAgent;
            return userAgent;
        }
        String cached = cachedHttpsUserAgent;
        if (cached != null) {
            return cached;
        }
        String uuid = getOrCreateUuid(context);
        String userAgent = String.format(Locale.US, "DOCOMO/2.0 %s(ASTB 2.0;%s;Android;%s;%s);locale:%s;imei:%s;display:%s;buildid:%s", Build.MODEL, getAppVersionName(context), Build.VERSION.RELEASE, Integer.valueOf(Build.VERSION.SDK_INT), getLocaleTag(), uuid, Build.DISPLAY, Build.ID);
        userAgent = (userAgent + SafeModeManager.getCurrentMode().suffixForAnalytics()) + userAgentSuffix;
        cachedHttpsUserAgent = userAgent;
        return userAgent;
    }

    public static boolean isIdManagerEnabled() {
        PackageManager packageManager = MyApplication.getInstance().getPackageManager();
        try {
            packageManager.getPackageInfo("com.ixvano.android.idmanager", PackageManager.GET_ACTIVITIES);
            // True only for the default enabled state; an installed package explicitly set to
            // enabled or disabled returns false, and a missing package returns false.
            return packageManager.getApplicationEnabledSetting("com.ixvano.android.idmanager") == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
        } catch (PackageManager.NameNotFoundException unused) {
            return false;
        }
    }

    public static String getAppVersionName(Context context) {
        String packageName = context.getPackageName();
        String versionName = "";
        try {
            // Returns "" when the package is not found, but a package with no versionName returns
            // null.
            versionName = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException unused) {
        }
        return versionName;
    }
}
