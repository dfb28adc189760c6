/*
 * Turns an external subtitle location into raw bytes: readFile opens a local file, and download
 * issues an HTTP GET and packs the status, header map and body into an HttpResult. Both drain
 * their stream through readAll; nothing is kept between calls.
 */
package ini.dcm.mediaplayer.common;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Reads an external subtitle file, from a local path or over HTTP(S).
 */
public final class SubtitleLoader {
    /**
     * Applied separately to connecting and to each read, so a slow server can take longer than 8
     * seconds in total.
     */
    private static final int TIMEOUT_MS = 8000;

    private SubtitleLoader() {
    }

    public static byte[] readFile(Uri uri) throws IOException {
        // A URI with no path part, such as an opaque one, falls back to its whole string as the
        // file path.
        String path = uri.getPath() != null ? uri.getPath() : uri.toString();
        try (InputStream in = new FileInputStream(new File(path))) {
            return readAll(in);
        }
    }

    /** GETs the URI; the status, headers and body come back whatever the status. */
    public static HttpResult download(Uri uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            int status = connection.getResponseCode();
            // HttpURLConnection throws from getInputStream on an error status, so from 400 up the
            // error stream is read instead; it can be null when the server sent no body, which the
            // next line turns into an empty array.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] body = in != null ? readAll(in) : new byte[0];
            return new HttpResult(status, connection.getHeaderFields(), body);
        } finally {
            // Runs after the body has been read, and also when connecting or reading throws.
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        // Closes the stream it was given once the stream is drained.
        in.close();
        return out.toByteArray();
    }

    public static final class HttpResult {
        private final int statusCode;
        private final Map<String, List<String>> headers;
        private final byte[] body;

        HttpResult(int statusCode, Map<String, List<String>> headers, byte[] body) {
            this.statusCode = statusCode;
            this.headers = headers;
            this.body = body;
        }

        public int getStatusCode() {
            return statusCode;
        }

        /** The values of the header, its name matched without case; empty when absent. */
        public String[] getHeaders(String name) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                // The connection stores the status line under a null key, which is skipped here;
                // with two keys differing only in case, the first in map order wins.
                if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
                    return entry.getValue().toArray(new String[0]);
                }
            }
            return new String[0];
        }

        public byte[] getBody() {
            return body;
        }
    }
}
