/*
 * Obtains an access token from an HTTP endpoint by sending a request whose Authorization header
 * carries the user name plus an AES-CTR encrypted "user:androidId:key" string, with the same
 * timestamp sent in an x-issue-time header and mixed into the IV. authenticate() stores the URL,
 * user and listener and starts the first request; renew() reuses those stored values, so
 * authenticate() must come first. An ExoPlayer Loader runs a ParsingLoadable whose TokenParser
 * turns the JSON reply into an AuthToken. loadCallback stores the token, releases the loader and
 * reports to the listener, with the renewing flag choosing between the initial and the renew
 * callbacks.
 */
package ini.dcm.mediaplayer.ibis;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationSession {

    /**
     * Per request, at most one of these is called: a completed load or a load given up in
     * onLoadError picks one, a canceled load calls none, and a request that cannot start is
     * reported only from renew().
     */
    public interface AuthCallback {
        /**
         * Callback is called when a renewed authentication succeeds
         */
        void onAuthRenewSuccess();

        /**
         * Callback is called when a renewed authentication fails
         */
        void onAuthRenewFailure(IOException ex);

        /**
         * Callback is called when the initial authentication succeeds
         */
        void onAuthSuccess();

        /**
         * Callback is called when the initial authentication fails
         */
        void onAuthFailure(IOException ex);
    }

    /**
     * Non-null while a request is in flight; isAuthNeeded() treats a non-null loader as "request
     * already pending".
     */
    private Loader loader = null;
    /**
     * Null until the first successful load, then replaced on each later success.
     */
    AuthToken token;
    private final Context context;
    private int attempts;
    private String userName;
    private String authUrl;
    /**
     * True from authenticate() until the first result, so results go to
     * onAuthSuccess/onAuthFailure; false after renew(), which selects the renew callbacks.
     */
    private boolean renewing;
    private AuthCallback listener;

    public AuthenticationSession(Context context) {
        this.context = context;
    }

    /**
     * Returns false, with no listener call, if any step up to starting the load throws, for
     * example while reading assets or encrypting.
     */
    private boolean startAuthRequest() {
        try {
            attempts = 0;
            // The same seconds value goes both into the header and into the IV used by encrypt().
            String timeStamp = currentTimestamp();
            DefaultHttpDataSource dataSource = new DefaultHttpDataSource("MediaPlayer");
            String credentials = encryptCredentials(timeStamp);
            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("Authorization", "Basic " + credentials);
            extraHeaders.put("x-issue-time", timeStamp);
            DataSpec dataSpectemp = new DataSpec.Builder().setUri(Uri.parse(authUrl)).setHttpRequestHeaders(extraHeaders).setHttpMethod(DataSpec.HTTP_METHOD_GET).build();
            MediaLog.logDebug("AuthSession", "auth request sent");
            // TokenParser runs on the loader's thread; an exception it throws reaches onLoadError.
            ParsingLoadable<AuthToken> loadable = new ParsingLoadable<>(dataSource, dataSpectemp,
                    10010, new AuthToken.TokenParser());

            loader = new Loader("AuthLoader");
            // Passes 3 as the loader's default minimum retry count; onLoadError still decides
            // retries itself.
            loader.startLoading(loadable, loadCallback, 3);
            return true;
        } catch (Exception e) {
            MediaLog.logErrorWithThrowable("AuthSession",
                    "AuthenticationSession could not start auth request : " + e, e);
            return false;
        }
    }

    /**
     * False while a request runs, so callers do not start a second one; otherwise true when there
     * is no token or it is older than the expiry window.
     */
    public boolean isAuthNeeded() {
        return loader == null && (token == null || token.isExpired());
    }

    public void cancelLoad() {
        if (loader != null && loader.isLoading()) {
            loader.release();
            loader = null;
        }
    }

    /**
     * Clearing renewing makes the outcome go to onAuthRenewSuccess/onAuthRenewFailure.
     */
    public void renew() {
        renewing = false;
        if (!startAuthRequest() && listener != null) {
            listener.onAuthRenewFailure(new IOException("Auth renew request could not be started"));
        }
    }

    /**
     * Returns whether the request started; on false no callback follows.
     */
    public boolean authenticate(String url, String user, AuthCallback listener) {
        authUrl = url;
        userName = user;
        this.listener = listener;
        renewing = true;
        return startAuthRequest();
    }

    // Builds Base64("user:" + encrypted "user:androidId:key")
    private String encryptCredentials(String timeStamp) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // ANDROID_ID can be null, so it becomes empty and the message keeps both colons.
        String androidId =
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            androidId = "";
        }
        // Key and IV are stored Base64-encoded in the assets; the decoded key bytes serve both as
        // the AES key and, as a string, as the last part of the message.
        byte[] keyEnc = Base64.decode(getKeyFromAssets("KEY"), Base64.DEFAULT);
        byte[] ivArray = Base64.decode(getKeyFromAssets("IV"), Base64.DEFAULT);
        String key = new String(keyEnc);
        String message = userName + ":" + androidId + ":" + key;
        byte[] cmiserialslonimpiAES = encrypt(message, timeStamp, keyEnc, ivArray);
        // The user name and colon are prepended as plain UTF-8 bytes ahead of the ciphertext; the
        // joined bytes are Base64-encoded with NO_WRAP so the header has no line breaks.
        byte[] sendbuff = (userName + ":").getBytes("UTF-8");
        byte[] data = new byte[sendbuff.length + cmiserialslonimpiAES.length];
        System.arraycopy(sendbuff, 0, data, 0, sendbuff.length);
        System.arraycopy(cmiserialslonimpiAES, 0, data, sendbuff.length, cmiserialslonimpiAES.length);
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static String currentTimestamp() {
        // Whole seconds since the epoch as a decimal string, narrowed to int.
        return Integer.toString((int) (System.currentTimeMillis() / 1000));
    }

    /**
     * Reads a property from keys.ini in the app assets; returns null if the file cannot be read or
     * the name is absent, and always closes the stream.
     */
    private String getKeyFromAssets(String shareKey) {
        Properties prop = new Properties();
        InputStream input = null;
        String property = null;
        try {
            input = context.getAssets().open("keys.ini");
            prop.load(input);
            property = prop.getProperty(shareKey);
        } catch (IOException e) {
            MediaLog.logErrorWithThrowable("AuthSession",
                    "AuthenticationSession get the following error when trying to read <keys> file : "
                            + e, e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    MediaLog.logErrorWithThrowable("AuthSession",
                            "AuthenticationSession get the following error when trying to close keys file input stream : "
                                    + e, e);
                }
            }
        }
        return property;
    }

    public Loader.Callback<ParsingLoadable<AuthToken>> loadCallback = new Loader.Callback<ParsingLoadable<AuthToken>>() {
        @Override
        public void onLoadCompleted(ParsingLoadable<AuthToken> loadable,
                                    long elapsedRealtimeMillis,
                                    long loadDurationMillis) {
            // The parser either returns a token or throws, so a completed load always yields a
            // non-null token.
            token = loadable.getResult();
            MediaLog.logDebug("AuthSession", "auth response received");
            // The loader is released and cleared before the listener is called, so isAuthNeeded()
            // is already up to date inside the callback.
            if (loader != null) {
                loader.release();
            }
            loader = null;
            if (listener != null) {
                if (renewing) {
                    listener.onAuthSuccess();
                } else {
                    listener.onAuthRenewSuccess();
                }
            }
            renewing = false;
        }

        @Override
        public void onLoadCanceled(ParsingLoadable<AuthToken> loadable,
                                   long elapsedRealtimeMillis,
                                   long loadDurationMillis,
                                   boolean released) {
            // A canceled load reports nothing to the listener.
            loader = null;
            renewing = false;
        }

        @Override
        public Loader.LoadErrorAction onLoadError(ParsingLoadable<AuthToken> loadable,
                                      long elapsedRealtimeMillis,
                                      long loadDurationMillis,
                                      IOException error,
                                      int errorCount) {
            MediaLog.logDebug("AuthSession", "auth failure " + error);
            // With errorCount 1 the sum is 2 and the load retries; with 2 it reaches 3 and stops.
            // A bad status code, a wrong content type or an auth=false reply stops at once.
            boolean cancel = errorCount + 1 >= 3
                    || error instanceof HttpDataSource.InvalidResponseCodeException
                    || error instanceof HttpDataSource.InvalidContentTypeException
                    || error instanceof AuthenticationFailureException;
            if (cancel) {
                if (loader != null) {
                    loader.release();
                }
                loader = null;
                if (listener != null) {
                    if (renewing) {
                        listener.onAuthFailure(error);
                    } else {
                        listener.onAuthRenewFailure(error);
                    }
                }
                renewing = false;
                return Loader.DONT_RETRY;
            }
            return Loader.RETRY;
        }
    };

    /**
     * Null until a token has been received.
     */
    public String getToken() {
        return token != null ? token.token : null;
    }


    /**
     * Writes the timestamp bytes into the caller's ivArray in place, ending just before index 10:
     * a 10-byte timestamp fills bytes 0 to 9, a 9-byte one fills bytes 1 to 9, and one longer than
     * 10 bytes makes arraycopy throw.
     */
    byte[] encrypt(String value, String timestamp, byte[] keyEnc, byte[] ivArray)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        byte[] time = timestamp.getBytes("UTF-8");
        System.arraycopy(time, 0, ivArray, 10 - time.length, time.length);
        Key key = new SecretKeySpec(keyEnc, "AES");
        AlgorithmParameterSpec ivSpec = new IvParameterSpec(ivArray);
        // CTR mode without padding gives a ciphertext exactly as long as the UTF-8 message.
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
        return cipher.doFinal(value.getBytes("UTF-8"));
    }

    /**
     * Thrown by the parser when the reply refuses authentication; onLoadError stops retrying on
     * this type.
     */
    private static final class AuthenticationFailureException extends IOException {
        AuthenticationFailureException(String message) {
            super(message);
        }
    }

    /**
     * Pairs the received token with the local time it was parsed, which drives expiry.
     */
    private static class AuthToken {

        @NonNull
        final String token;
        final long issueTime;

        static long currentTime() {
            return System.currentTimeMillis();
        }

        AuthToken(String token) {
            this.token = token;
            this.issueTime = currentTime();
        }

        public boolean isExpired() {
            // 72,000,000 ms is 20 hours after parsing, measured on the wall clock.
            return issueTime + 72000000L < currentTime();
        }

        /**
         * Expects a UTF-8 JSON object with a boolean "auth" and a string "token".
         */
        public static class TokenParser implements ParsingLoadable.Parser<AuthToken> {
            @Override
            public AuthToken parse(Uri responseUrl, InputStream inputStream) throws IOException {
                byte[] responseData = Util.toByteArray(inputStream);
                try {
                    String jsonStr = new String(responseData, "UTF-8");
                    MediaLog.logInfo("PAuth", "PA response received, length: " + jsonStr.length());
                    try {
                        JSONObject result = new JSONObject(jsonStr);
                        // A missing or non-boolean "auth" throws JSONException, which becomes a
                        // plain IOException and so follows the normal retry count.
                        boolean auth = result.getBoolean("auth");
                        String token = optString(result, "token", null);
                        // Both an auth=false reply and a missing or null token count as a refused
                        // login.
                        if (!auth || token == null) {
                            throw new AuthenticationFailureException("Plugin auth is not valid: auth=" + auth + " token=" + token);
                        } else {
                            return new AuthToken(token);
                        }
                    } catch (JSONException e) {
                        throw new IOException("Error in plugin authentication message: " + jsonStr, e);
                    }
                } catch (UnsupportedEncodingException e) {
                    throw new IOException("Error in plugin authentication message: unsupported message encoding", e);
                }
            }

            /**
             * Returns the fallback when the key is missing, is JSON null, or cannot be read as a
             * string.
             */
            private static String optString(JSONObject json, String key, String fallback) {
                try {
                    if (!json.has(key) || json.isNull(key)) {
                        return fallback;
                    } else {
                        return json.getString(key);
                    }
                } catch (JSONException e) {
                    return fallback;
                }
            }
        }
    }
}
