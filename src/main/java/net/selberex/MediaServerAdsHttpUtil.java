/*
 * Sends a GET or POST over HttpURLConnection and returns the code, headers and body together in an
 * HttpResponse, following redirects by hand. Each attempt passes the URL through
 * ChangeHostUtil.replaceHostName before connecting, reads the success or error stream fully into
 * memory, and logs the URL and both bodies in Base64. A 3xx response with a Location header
 * restarts the loop on the resolved URL; any other response is returned.
 */
package net.selberex;

import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.util.Util;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import ini.dcm.mediaplayer.ibis.MediaLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class MediaServerAdsHttpUtil {

    /**
     * doHttpRequest allows requests at redirect counts 0 to 5, so at most five redirects are
     * followed; a sixth redirect ends in IOException.
     */
    private static final int MAX_REDIRECT_COUNT = 5;
    private static final String TAG = "MediaServerAdsHttpUtil";

    public static final class HttpResponse {
        public final byte[] body;
        public final Map<String, List<String>> headers;
        public final int responseCode;

        HttpResponse(int responseCode, HashMap<String, List<String>> headers, byte[] body, String newUrl) {
            this.responseCode = responseCode;
            this.headers = headers;
            this.body = body;
        }

        /**
         * True only for codes 200 to 299; a 3xx without Location reaches callers as unsuccessful.
         */
        public final boolean isSuccessful() {
            return this.responseCode >= 200 && this.responseCode < 300;
        }
    }

    @NonNull
    public static HttpResponse doHttpRequest(int timeout, HashMap requestHeaders, byte[] requestBody, String url)
            throws IOException {
        int redirectCount = 0;
        while (redirectCount <= MAX_REDIRECT_COUNT) {
            MediaLog.logDebug(TAG, url);
            MediaLog.logDebug(TAG, "doHttpRequest_start");
            if (requestBody != null) {
                // Base64.NO_WRAP keeps the whole body on one log line.
                MediaLog.logDebug(TAG, Base64.encodeToString(requestBody, Base64.NO_WRAP));
            }
            InputStream inputStream = null;
            HttpURLConnection connection = null;
            OutputStream outputStream = null;
            try {
                // Host replacement applies only to the connection; url keeps its unreplaced form,
                // and a relative Location is resolved against that form.
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(ChangeHostUtil.replaceHostName(url)).openConnection());
                if (requestBody == null) {
                    connection.setRequestMethod("GET");
                    connection.setDoOutput(false);
                } else {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                }
                if (timeout > 0) {
                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout);
                }
                if (requestHeaders != null) {
                    for (Object key : requestHeaders.keySet()) {
                        Object value = requestHeaders.get(key);
                        connection.setRequestProperty((String) key, (String) value);
                    }
                }
                // Automatic redirects are off, so each hop goes through this loop, its host
                // replacement and its count.
                connection.setInstanceFollowRedirects(false);
                connection.connect();
                // The body is written after connect; getResponseCode then sends the request and
                // waits for the reply.
                if (connection.getRequestMethod().equals("POST")) {
                    outputStream = connection.getOutputStream();
                    outputStream.write(requestBody);
                }
                int responseCode = connection.getResponseCode();
                Map<String, List<String>> headerFields = connection.getHeaderFields();
                HashMap responseHeaders = new HashMap(headerFields);
                // The status line comes under a null key; keep it under a generated key instead
                if (responseHeaders.containsKey(null)) {
                    responseHeaders.remove(null);
                    String noHeaderKey = "NoHeaderKey-" + UUID.randomUUID();
                    // A random UUID name makes a clash with a real header practically impossible,
                    // so the status line is nearly always kept.
                    if (!responseHeaders.containsKey(noHeaderKey)) {
                        responseHeaders.put(noHeaderKey, headerFields.get(null));
                    }
                }
                byte[] responseBody;
                // 2xx bodies come from getInputStream; other codes read getErrorStream, which can
                // be null and then leaves the body null.
                if (responseCode / 100 == 2) {
                    inputStream = new BufferedInputStream(connection.getInputStream());
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(4096);
                    byte[] buffer = new byte[4096];
                    while (true) {
                        // Reads chunks of up to 4096 bytes until -1 marks the end of the stream.
                        int read = inputStream.read(buffer, 0, 4096);
                        if (read == -1) {
                            break;
                        }
                        byteArrayOutputStream.write(buffer, 0, read);
                    }
                    responseBody = byteArrayOutputStream.toByteArray();
                } else {
                    InputStream errorStream = connection.getErrorStream();
                    if (errorStream == null) {
                        responseBody = null;
                    } else {
                        inputStream = new BufferedInputStream(errorStream);
                        ByteArrayOutputStream errorOutputStream = new ByteArrayOutputStream(4096);
                        byte[] errorBuffer = new byte[4096];
                        while (true) {
                            int read = inputStream.read(errorBuffer, 0, 4096);
                            if (read == -1) {
                                break;
                            }
                            errorOutputStream.write(errorBuffer, 0, read);
                        }
                        responseBody = errorOutputStream.toByteArray();
                    }
                }
                // Location is read only for 3xx codes; a 3xx without it is returned like any other
                // response.
                String location = responseCode / 100 != 3 ? null : connection.getHeaderField("Location");
                HttpResponse response =
                        new HttpResponse(
                                responseCode,
                                responseHeaders,
                                responseBody,
                                location
                        );
                // Streams and connection are released before the redirect check, so each hop opens
                // a new connection.
                Util.closeQuietly(inputStream);
                Util.closeQuietly(outputStream);
                connection.disconnect();
                MediaLog.logDebug(TAG, "doHttpRequest_end");
                if (responseBody != null) {
                    MediaLog.logDebug(TAG, Base64.encodeToString(responseBody, Base64.NO_WRAP));
                }
                if (location != null) {
                    // Example: a url ending in /a/b with Location c resolves to one ending in
                    // /a/c, while an absolute Location replaces url entirely.
                    url = new URL(new URL(url), location).toString();
                    redirectCount++;
                    continue;
                }
                return response;
            } catch (Throwable e) {
                Util.closeQuietly(inputStream);
                Util.closeQuietly(outputStream);
                if (connection != null) {
                    connection.disconnect();
                }
                throw e;
            }
        }
        throw new IOException("Maximum redirect exceeded");
    }
}
