/*
 * Registers the device once with a server by sending an HTTP GET whose query string carries the
 * caller's cid, a device identifier, platform, player, model, app package and an optional extra,
 * then records success in the private SharedPreferences file "DEVICEREG". One static instance owns
 * a single Loader, so a register call made while a load is running is logged and ignored. The
 * device identifier is a name-based UUID of ANDROID_ID, or else a random UUID kept under
 * "deviceId". After a completed load, "registered" is true and later register calls send nothing
 * until reset clears the preferences.
 */
package ini.dcm.mediaplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DeviceRegistration {
    private final Loader loader;
    /**
     * Counts load errors for the current registration; startRegistration zeroes it and onLoadError
     * increments it, so only the first error is retried.
     */
    private int registrationAttempts;

    /**
     * Eagerly created singleton that all static entry points delegate to, so they share one Loader
     * and one attempt counter.
     */
    private static final DeviceRegistration instance = new DeviceRegistration();

    @Nullable
    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("DEVICEREG", Context.MODE_PRIVATE);
    }

    /**
     * Canceling first makes the Loader call onLoadCanceled, which reports onError(null) to the
     * pending callback. Clearing also drops "deviceId", so a new random id is made later when
     * ANDROID_ID is unavailable.
     */
    private void clearRegistration(Context context) {
        SharedPreferences preferences = getPreferences(context);
        if(preferences == null) {
            return;
        }
        if(loader.isLoading()) {
            loader.cancelLoading();
        }
        preferences.edit()
                .clear()
                .apply();
    }

    public static boolean isRegistered(Context context) {
        final SharedPreferences preferences = instance.getPreferences(context);
        if(preferences == null) {
            return false;
        }
        return instance.readRegistered(preferences);
    }

    public static void register(Context context, @Nullable Callback callback, Uri uri, String cid, @Nullable String extra) {
        instance.startRegistration(context, callback, uri, cid, extra);
    }

    public static void reset(Context context) {
        instance.clearRegistration(context);
    }

    private DeviceRegistration() {
        loader = new Loader("DeviceRegistration");
    }

    private boolean readRegistered(SharedPreferences preferences) {
        return preferences.getBoolean("registered", false);
    }

    private synchronized void startRegistration(Context context, @Nullable Callback callback, Uri uri, String cid, @Nullable String extra) {
        if(loader.isLoading()) {
            MediaLog.i("DeviceRegistration", "registration already in progress");
            return;
        }
        // Reset on every call that gets past the in-progress check, before the preference checks.
        registrationAttempts = 0;
        final SharedPreferences preferences = getPreferences(context);
        if(preferences == null) {
            return;
        }
        // Already registered: returns without a request and without calling the callback.
        if(!shouldRegister(preferences)) {
            return;
        }
        // Both timeouts are 8 seconds, and redirects may switch between http and https.
        final DefaultHttpDataSource dataSource = new DefaultHttpDataSource.Factory()
                .setUserAgent("Neo Player")
                .setTransferListener(null)
                .setConnectTimeoutMs(8000)
                .setReadTimeoutMs(8000)
                .setAllowCrossProtocolRedirects(true)
                .createDataSource();
        // Each parameter is appended to the caller's URI. HashMap gives no fixed order, so the
        // order of parameters in the URL may vary between runs.
        final Uri.Builder urlBuilder = uri.buildUpon();
        Map<String, String> params = buildParams(preferences, context, cid, extra);
        for(Map.Entry<String, String> entry : params.entrySet()) {
            urlBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        Uri url = urlBuilder.build();
        MediaLog.d("DeviceRegistration", "starting registration: " + url);
        // Success depends only on the load completing; the ResponseParser result is never read.
        loader.startLoading(new ParsingLoadable<>(dataSource, new DataSpec(url), 10011, new ResponseParser.Parser()), new Loader.Callback<ParsingLoadable<ResponseParser>>() {
            @Override
            public void onLoadCompleted(ParsingLoadable<ResponseParser> loadable, long elapsedRealtimeMs, long loadDurationMs) {
                markRegistered(context, callback);
            }

            @Override
            public void onLoadCanceled(ParsingLoadable<ResponseParser> loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
                notifyResult(callback, null, true);
            }

            @Override
            public Loader.LoadErrorAction onLoadError(ParsingLoadable<ResponseParser> loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount) {
                // Worked case: first error, 0 < 1 so retry, and the counter becomes 1. The error
                // is only logged and RETRY is returned. Second error, 1 < 1 is false, so
                // callback.onError gets the error and DONT_RETRY ends the load, for at most two
                // attempts.
                boolean retry = registrationAttempts++ < 1;
                notifyResult(callback, error, !retry);
                if(retry) {
                    return Loader.RETRY;
                } else {
                    return Loader.DONT_RETRY;
                }
            }
        }, 3);
    }

    private boolean shouldRegister(SharedPreferences preferences) {
        if(readRegistered(preferences)) {
            MediaLog.d("DeviceRegistration", "already registered");
            return false;
        }
        return true;
    }

    private Map<String, String> buildParams(SharedPreferences preferences, Context context, String cid, @Nullable String extra) {
        Map<String, String> params = new HashMap<>();
        params.put("cid", cid);
        params.put("did", getDeviceId(context, preferences).toString());
        // For example, a device on release "13" sends "android_13".
        params.put("platform", "android_" + Build.VERSION.RELEASE);
        params.put("player", "neo_1.0.0");
        params.put("model", Build.MODEL);
        params.put("app", context.getApplicationContext().getPackageName());
        // Left out entirely when extra is null or empty.
        if(!TextUtils.isEmpty(extra)) {
            params.put("extra", extra);
        }
        return params;
    }

    @NonNull
    private UUID getDeviceId(Context context, SharedPreferences preferences) {
        // The ANDROID_ID-derived id is preferred because it stays the same for the same ANDROID_ID
        // without needing storage. The stored random id is only the fallback.
        UUID androidId = getAndroidId(context);
        if(androidId != null) {
            return androidId;
        }
        return getStoredDeviceId(preferences);
    }

    @SuppressLint("HardwareIds")
    @Nullable
    private UUID getAndroidId(Context context) {
        String stringId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if(stringId == null || stringId.isEmpty()) {
            return null;
        }
        try {
            // nameUUIDFromBytes builds an MD5-based version 3 UUID, so the same ANDROID_ID always
            // maps to the same UUID.
            return UUID.nameUUIDFromBytes(stringId.getBytes("UTF-8"));
        } catch(UnsupportedEncodingException e) {
            return null;
        }
    }

    @NonNull
    private UUID getStoredDeviceId(SharedPreferences preferences) {
        UUID deviceId = null;
        String storedId = preferences.getString("deviceId", null);
        // A stored value that does not parse is logged and then replaced below, the same as a
        // missing one.
        if(storedId != null) {
            try {
                deviceId = UUID.fromString(storedId);
            } catch(IllegalArgumentException e) {
                MediaLog.w("DeviceRegistration", "The stored data is not a valid device identifier:" + storedId);
            }
        }
        if(deviceId == null) {
            // Persisted so that later calls reuse this id instead of generating a new one each
            // time.
            deviceId = UUID.randomUUID();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("deviceId", deviceId.toString());
            editor.apply();
        }
        return deviceId;
    }

    /**
     * The flag is written before onSuccess runs. apply updates the in-memory preferences at once,
     * so isRegistered called from the callback already returns true.
     */
    private void markRegistered(Context context, @Nullable Callback callback) {
        SharedPreferences preferences = getPreferences(context);
        if(preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("registered", true);
        editor.apply();
        if(callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * A null error means the load was canceled. A cancel always reaches the callback as
     * onError(null), while a real error reaches it only when lastErrorDispatch is true.
     */
    private void notifyResult(@Nullable Callback callback, @Nullable IOException error, boolean lastErrorDispatch) {
        boolean canceled = error == null;
        if(canceled) {
            MediaLog.i("DeviceRegistration", "registration canceled");
        } else {
            MediaLog.w("DeviceRegistration", "registration failed with " + error);
        }
        if((!canceled && !lastErrorDispatch) || callback == null) {
            return;
        }
        callback.onError(error);
    }

    /**
     * Receives onSuccess after a completed registration, or onError with the final IOException, or
     * null when the load was canceled.
     */
    public interface Callback {
        void onSuccess();
        void onError(Exception error);
    }
}
