/*
 * Sends a POST with the given headers and optional body and follows 3xx responses that carry a
 * Location header itself, up to maxRedirects times, re-posting the same headers and body to each
 * resolved URL. Once the status is final, it reads the body from the input stream below 400 and
 * from the error stream otherwise. Callers therefore get a Response for error statuses instead of
 * an exception from reading. addHeader and addHeaders build the multi-valued header map that post
 * copies onto every connection it opens.
 */
package ini.dcm.mediaplayer.ibis;

import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Posts DRM licence and provisioning requests over HTTP, following up to a number of redirects,
 * and hands back the status, headers and body whatever the status is.
 */
public class LicenseHttpClient {
    /**
     * Number of redirect hops post follows; the next 3xx is returned as the Response itself, so
     * with 0 no redirect is followed.
     */
    private final int maxRedirects;

    public LicenseHttpClient() {
        this(5);
    }

    public LicenseHttpClient(int maxRedirects) {
        this.maxRedirects = maxRedirects;
    }

    public static final class Response {
        public final int status;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Response(int status, Map<String, List<String>> headers, byte[] body) {
            this.status = status;
            this.headers = headers;
            this.body = body;
        }

        public boolean isSuccessful() {
            // Only 2xx counts: 200 and 204 pass, while 304 and 404 do not.
            return status / 100 == 2;
        }
    }

    /** Adds one value to a header. */
    public static void addHeader(Map<String, List<String>> headers, String name, String value) {
        // Existing values are kept, so adding the same name twice sends both values as two request
        // properties.
        if (!headers.containsKey(name)) {
            headers.put(name, new ArrayList<String>());
        }
        headers.get(name).add(value);
    }

    /** Adds the headers of a setting: "Name: value" entries, one a line. */
    public static void addHeaders(Map<String, List<String>> headers, String lines) {
        // Splits on LF or CRLF. A line with no colon, or with the colon first (an empty name), is
        // skipped, and name and value are trimmed: " X-Id : 42 " adds X-Id with value 42.
        for (String line : lines.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                addHeader(headers, line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
    }

    public Response post(String url, Map<String, List<String>> headers, byte[] body) throws IOException {
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // The loop below follows redirects instead of the connection, so the hop count is
                // bounded and each hop is re-sent as a POST with the body.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("POST");
                connection.setDoOutput(body != null);
                for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                    for (String value : header.getValue()) {
                        connection.addRequestProperty(header.getKey(), value);
                    }
                }
                if (body != null) {
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                }
                int status = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // Once redirects reaches maxRedirects, a 3xx is returned as it is; a 3xx without
                // Location is returned as well.
                if (status / 100 == 3 && location != null && redirects < maxRedirects) {
                    url = new URL(new URL(url), location).toString();
                    continue;
                }
                // getInputStream throws on an error status, hence the error stream; that stream
                // can be null, which yields an empty body.
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                byte[] data = in == null ? new byte[0] : Util.toByteArray(in);
                return new Response(status, connection.getHeaderFields(), data);
            } finally {
                // Also runs on the continue path, so each hop's connection is released before the
                // next one opens.
                connection.disconnect();
            }
        }
    }
}
