/*
 * Sends a batch of HTTP POST requests on its own thread, with subclasses supplying the data and
 * handling through abstract hooks. run() reads the shared header map once from getParams and the
 * request list from getRequests. For each request it calls prepare, then asks shouldSend, then
 * resolves the URL with getUrl. It then opens a connection with a 30 second timeout, sets the
 * headers, and writes the URL-encoded request as the body. The map returned by parseResponse, or
 * by handleError on failure, goes to handleResult, and the connection is disconnected after every
 * attempt.
 */
package app.network;

import app.logging.Logger;

import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class HttpPostThread extends Thread {

    HttpPostThread() {}

    /**
     * Builds the form body by prefixing every pair with "&" and URL-encoding key and value as
     * UTF-8, with null keys or values sent as empty. For example, {a: "x y"} builds "&a=x+y" and
     * returns "a=x+y". Pair order follows HashMap iteration.
     */
    private String encodeParams(HashMap<String, String> params) {
        if (params == null || params.isEmpty()) return "";
        StringBuilder encodedParams = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            encodedParams.append("&");
            try {
                String key = param.getKey();
                encodedParams.append(
                        URLEncoder.encode(key != null ? key : "", "UTF-8"));
                encodedParams.append("=");
                String value = param.getValue();
                encodedParams.append(
                        URLEncoder.encode(value != null ? value : "", "UTF-8"));
            } catch (UnsupportedEncodingException uee) {
                // UTF-8 is a charset every Java platform must support, so this wrap is not
                // expected to run.
                throw new RuntimeException(uee);
            }
        }
        Logger.debug(getTag(), "request parameters: " + encodedParams.toString());
        // Drops the leading "&"; the early return for an empty map guarantees one is present here.
        return encodedParams.toString().substring(1);
    }

    protected abstract HashMap<String, String> getParams();
    protected abstract ArrayList<HashMap<String, String>> getRequests();
    protected abstract void prepare();
    protected abstract Boolean shouldSend(
            ArrayList<HashMap<String, String>> requests, HashMap<String, String> request);
    protected abstract String getUrl(HashMap<String, String> request);

    protected abstract HashMap handleError(String msg, IOException exception);
    protected abstract HashMap<String, String> parseResponse(HttpURLConnection conn);
    protected abstract void handleResult(HashMap result);

    /**
     * Uses the runtime subclass name, so every log line names the concrete task.
     */
    private String getTag() { return this.getClass().getSimpleName(); }

    @Override
    public final void run() {
        Logger.begin(getTag(), "");
        Logger.debug(getTag(), getTag() + " send to server");
        HashMap<String, String> result = new HashMap<>();
        HashMap<String, String> params = getParams();
        ArrayList<HashMap<String, String>> requests = getRequests();
        for (HashMap<String, String> request : requests) {
            prepare();
            Boolean shouldSend = shouldSend(requests, request);
            // A null answer ends run() at once, skipping the remaining requests and the end log;
            // false skips only this request.
            if (shouldSend == null) return;
            else if (!shouldSend) continue;
            String uri = getUrl(request);
            // A request without a URL is logged and skipped, and handleResult is not called for
            // it.
            if (TextUtils.isEmpty(uri)) {
                Logger.error(getTag(), "uri is null");
                continue;
            }

            HttpURLConnection urlConn = null;
            OutputStream postOutput = null;
            try {
                urlConn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(uri).openConnection());
                urlConn.setRequestMethod("POST");
                //是否获取InputStream返回结果
                urlConn.setDoInput(true);
                //是否以流的形式输出参数
                urlConn.setDoOutput(true);
                urlConn.setUseCaches(false);
                // 设置请求的超时时间
                urlConn.setConnectTimeout(30000);
                urlConn.setReadTimeout(30000);
                // These entries become request headers, not body fields, and the same headers go
                // on every request.
                if (params != null && !params.isEmpty()) {
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        String key = param.getKey();
                        String value = param.getValue();
                        urlConn.setRequestProperty(key, value);
                    }
                }

                // The stream is closed even if writing fails. getOutputStream already opens the
                // connection, so the connect() call below is ignored as a repeat call.
                try {
                    //POST请求
                    postOutput = urlConn.getOutputStream();
                    postOutput.write(encodeParams(request).getBytes("UTF-8"));
                    postOutput.flush();
                } finally {
                    if (postOutput != null) postOutput.close();
                }
                Logger.debug(getTag(), "post request");
                urlConn.connect();

                result = parseResponse(urlConn);
            } catch (MalformedURLException me) {
                // Both specific exceptions are IOException subclasses, so they must be caught
                // before the general IOException catch.
                result = handleError("MalformedURLException", me);
            } catch (SocketTimeoutException ste) {
                result = handleError("SocketTimeoutException", ste);
            } catch (IOException ie) {
                result = handleError("IOException", ie);
            } finally {
                if (urlConn != null) urlConn.disconnect();
            }

            // Runs once per request that got past the URL check, with either the parsed response
            // or the error map.
            handleResult(result);
        }

        Logger.end(getTag(), "");
    }
}
