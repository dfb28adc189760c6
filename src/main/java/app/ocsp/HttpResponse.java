package app.ocsp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP responses abstraction.
 */
final class HttpResponse {

    /**
     * The name is the printable ASCII before the first colon. Leading spaces and tabs are stripped
     * from the value.
     */
    private static final Pattern headerPattern = Pattern.compile("^([\\x20-\\x7E]*?):[\t ]*(.*)", Pattern.DOTALL);
    /**
     * "HTTP/1.1 200 OK" yields "HTTP/1.1" and "200". A line with no space after the code does not
     * match and gives -1.
     */
    private static final Pattern statusLinePattern = Pattern.compile("^([\\x20-\\x7E]*?) (\\d{3}) (.*)", Pattern.DOTALL);
    /**
     * "1a;ext" yields size "1a", which is 26 bytes. Chunk extensions are ignored.
     */
    private static final Pattern chunkSizePattern = Pattern.compile("^([0-9a-fA-F]*)(.*)", Pattern.DOTALL);

    private int statusCode = -1;
    private byte[] body = new byte[0];
    private final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
    private final SocketInputStream stream;

    /**
     * Constructs an HttpResponse.
     * @param in The open byte stream ready for reading the HTTP response.
     */
    HttpResponse(SocketInputStream in) {
        // The whole response is read here. On IOException, the status code is set to -1 so the
        // failure is visible, and the stream is always closed.
        stream = in;
        try {
            String statusLine = readLine();
            statusCode = parseStatusCode(statusLine);
            headers.putAll(readHeaders());
            // Header names are stored lowercased, so lookups must use lowercase keys.
            String contentLength = headers.get("content-length");
            // Without a Content-Length, a body is read only for chunked encoding; otherwise it
            // stays empty.
            if (contentLength == null || "".equals(contentLength)) {
                String encoding = headers.get("transfer-encoding");
                if (encoding != null && "chunked".equals(encoding.toLowerCase())) {
                	body = readChunkedBody();
                }
            }
            else {
                int length = Integer.parseInt(contentLength);
                if (length > 0) {
                    body = readFixedBody(length);
                }
            }
        }
        catch (IOException e) {
        	statusCode = -1;
        }
        finally {
            try {
                stream.close();
            }
            catch (IOException e) { }
        }
    }

    /**
     * Reads a line of text.
     * @return The line of text without terminator.
     */
    private String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        while (true) {
            int ch = stream.read();
            // A line ends only at CRLF, so a bare LF stays in the text. At end of stream the
            // partial line is returned.
            if (ch != '\n' || sb.length() <= 0 || sb.charAt(sb.length() - 1) != '\r') {
                if (ch == -1) {
                    break;
                }
                sb.append((char) ch);
            }
            else {
                // Remove the \r.
                sb.deleteCharAt(sb.length() - 1);
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Returns the chunked data in the socket buffer as a byte array.
     * Chunks are concatenated into one array.
     * @return The full content as one array.
     */
    private byte[] readChunkedBody() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (true) {
            String line = readLine();
            // An empty size line also ends the body.
            if ("".equals(line)) {
                break;
            }
            Matcher sizeMatcher = chunkSizePattern.matcher(line);
            if (!sizeMatcher.find()) {
                continue;
            }
            int chunkLength = Integer.parseInt(sizeMatcher.group(1), 16);
            // A zero-size chunk ends the body, and any trailers are left unread.
            if (chunkLength <= 0) {
                break;
            }
            int totalRead = 0;
            while (totalRead < chunkLength) {
                // Reading never goes past the chunk, so the CRLF after it is not taken as data.
                int readCount = this.stream.read(buffer, 0, Math.min(buffer.length, chunkLength - totalRead));
                if (readCount < 0) {
                    throw new IOException("Unexpected end of stream in chunked body.");
                }
                totalRead += readCount;
                stream.write(buffer, 0, readCount);
            }
            // This consumes the CRLF that follows the chunk data.
            readLine();
        }
        this.stream.close();
        return stream.toByteArray();
    }

    /**
     * Reads a body of a fixed length.
     * @param contentLength The expected content length.
     * @return The content as a byte array.
     */
    private byte[] readFixedBody(int contentLength) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (true) {
            int readCount = this.stream.read(buffer);
            if (readCount < 0) {
                break;
            }
            stream.write(buffer, 0, readCount);
            // The loop stops at end of stream or once exactly contentLength bytes are collected.
            if (contentLength == stream.size()) {
                break;
            }
        }
        return stream.toByteArray();
    }

    /**
     * Reads HTTP headers.
     */
    private LinkedHashMap readHeaders() throws IOException {
        LinkedHashMap headers = new LinkedHashMap();
        while (true) {
            String headerLine = readLine();
            if (headerLine.length() == 0) {
                // This is the last line. So return LinkedHashMap.
                return headers;
            }
            Matcher matcher = headerPattern.matcher(headerLine);
            if (!matcher.find()) {
                continue;
            }
            // A repeated header overwrites the earlier value.
            String key = matcher.group(1).toLowerCase();
            String value = matcher.group(2);
            headers.put(key, value);
        }
    }

    /**
     * Obtains the status code from the HTTP status line.
     * @param statusLine The HTTP status line string.
     * @return The status code, or -1 if not present.
     */
    private static int parseStatusCode(String statusLine) {
    	
        if (statusLine == null) {
        	return -1;
        }

        Matcher matcher = statusLinePattern.matcher(statusLine);

        if (matcher.find()) {
            String version = matcher.group(1).toUpperCase();                

            // Only HTTP/1.x is accepted, in any letter case.
            if (!version.startsWith("HTTP/1.")) {
                return -1;
            }

            String strStatusCode = matcher.group(2);
            return Integer.valueOf(strStatusCode);
        }
        else {
        	return -1;
        }
    }

    /**
     * Returns the body content.
     */
    final byte[] getBody() {
        return body;
    }

    /**
     * Returns the Location URL declared in this response.
     */
    final String getLocation() {
        // Returns null when the response has no Location header.
        return headers.get("location");
    }

    /**
     * Returns the HTTP status code reported by this response.
     */
    final int getStatusCode() {
        return statusCode;
    }
}
