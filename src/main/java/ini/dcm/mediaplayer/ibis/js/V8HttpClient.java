/*
 * Performs one HTTP request through HttpURLConnection and hands the result to a ResponseListener.
 * Callers call open, optionally addRequestHeader, and then send or sendText. The send step stores
 * the body and response type and runs the request either on a new thread or on the calling thread.
 * The result, or a Response that records a timeout or an error, is posted to a Handler tied to the
 * creating thread's looper (or the main looper) and is passed to the listener there unless cancel
 * has run. cancel clears that handler under a lock shared with the posting code, so a request that
 * finishes after cancellation posts nothing.
 */
package ini.dcm.mediaplayer.ibis.js;

import android.os.Handler;
import android.text.TextUtils;

import com.google.android.exoplayer2.util.Util;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import ini.dcm.mediaplayer.ibis.MediaLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class V8HttpClient implements Cancellable {

	/**
	 * Because this is fixed to true, the null-listener check in the constructor never throws.
	 */
	private static final boolean assertionsOff;
  static {
    assertionsOff = true;
  }

	interface ResponseListener {
		void release(V8HttpClient wrapper);
		void onResponse(V8HttpClient wrapper, Response response);
	}

	enum ResponseType {
		Text,
		ArrayBuffer;
	}

	/**
	 * A failed request yields a Response with status 0 and either timeout set, or errorCode 1 with
	 * the exception text.
	 */
	static final class Response implements Serializable {
		Object message = null;
		int status = 0;
    /**
     * Non-standard field holding the HTTP status message.
     */
    String statusText = null;
		int errorCode = 0;
		String errorMessage = null;
		boolean timeout = false;
		boolean aborted = false;

		public Response() {}
	}

	private ResponseListener callback;
	private ResponseType responseType;
	private String method;
	private String url;
	private boolean async;
	private Map<String, List<String>> requestHeaders;
	private byte[] requestBody = null;

  /**
   * Written by the request thread before the handler post that reads it in notifyResponse.
   */
  private Response response;
	private Handler handler;
	/**
	 * Guards handler between cancel clearing it and performRequest posting to it.
	 */
	private final Object lock = new Object();
	/**
	 * Checked in notifyResponse to drop a response whose message cancel could not remove in time.
	 */
	private boolean canceled;

	V8HttpClient(ResponseListener callback) {
		if (!assertionsOff && callback == null) {
      throw new AssertionError();
    }
		method = "GET";
		url = null;
		async = false;
		requestHeaders = new HashMap<>();
		this.callback = callback;
		// Captured here, so responses are delivered on the constructing thread's looper, or on the
		// main looper if that thread has none.
		handler = Util.createHandlerForCurrentOrMainLooper();
	}

	private Response sendRequest() throws IOException {
		Response response;
		HttpURLConnection urlConnection = null;
    OutputStream out = null;
    BufferedInputStream in = null;
		try {
			urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
      // The method is the one given to open(); a non-empty body is sent unless it is GET or HEAD.
      String requestMethod = method.toUpperCase(Locale.US);
      // For example, a POST with a 10-byte body enables output, while a GET with the same body, or
      // a POST with an empty body, sends nothing.
      if (requestBody != null && requestBody.length != 0 && !"GET".equals(requestMethod) && !"HEAD".equals(requestMethod)) {
        urlConnection.setRequestMethod(requestMethod);
        urlConnection.setDoOutput(true);
      } else {
        urlConnection.setRequestMethod(requestMethod);
        urlConnection.setDoOutput(false);
      }

      // addRequestProperty keeps earlier values, so every value of a repeated key is sent.
      for(String key:requestHeaders.keySet()) {
        for(String value:requestHeaders.get(key)) {
          urlConnection.addRequestProperty(key, value);
        }
      }

			urlConnection.connect();

			if (urlConnection.getDoOutput() && requestBody != null) {
				out = urlConnection.getOutputStream();
				out.write(requestBody);
			}

      response = new Response();
			response.status = urlConnection.getResponseCode();
      response.statusText = urlConnection.getResponseMessage();
			// Any 2xx status counts as success; for example, 204 reads the input stream and 404
			// reads the error stream.
			boolean success = (response.status / 100) == 2;

      // An error reply without a body has no error stream; its message is then empty.
      InputStream stream = success ? urlConnection.getInputStream() : urlConnection.getErrorStream();
      in = stream != null ? new BufferedInputStream(stream) : null;
      byte[] messageBytes = in != null ? readStream(in) : new byte[0];
			if (responseType == ResponseType.ArrayBuffer) {
				response.message = messageBytes;
			} else if (responseType == ResponseType.Text) {
        try {
          // If decoding fails, message stays null.
          response.message = new String(messageBytes, "UTF-8");
        } catch (Exception e) {
          MediaLog.logWarning("Neo:V8ttpClient", "failed to convert the response to String");
        }
      }

		} finally {
      // Streams are closed and the connection dropped on both the success and the failure path.
      Util.closeQuietly(in);
      Util.closeQuietly(out);
			if(urlConnection!=null) {
        urlConnection.disconnect();
      }
		}
		return response;
	}

	@Override
	public void cancel() {
		canceled = true;
		synchronized (lock) {
			// Removing pending messages drops a response that is already posted; clearing the
			// handler stops performRequest from posting a later one.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		// The listener is told to release its resources whether or not a response was delivered.
		callback.release(this);
	}

	/**
	 * Only stores the values; no connection is made until send.
	 */
	public void open(String method, String url, boolean async) {
		this.method = method;
		this.url = url;
		this.async = async;
	}

	public void sendText(String body, String responseType) {
		// A null body throws here. An empty string becomes a zero-length body, so no body is sent.
		send(body.getBytes(Charset.forName("UTF-8")), responseType);
	}

	private void performRequest() {
		Response response = new Response();
		try {
			response = sendRequest();
		}catch(SocketTimeoutException e) {
			// A timeout sets only the flag; status stays 0 and no message is set.
			response.timeout = true;
		}catch (Exception e) {
			// Any other failure, such as a malformed URL or a refused connection, becomes
			// errorCode 1 with the exception text.
			response.errorCode = 1;
			response.errorMessage = e.toString();
		}
		this.response = response;
		synchronized (lock) {
			// If cancel has already run, handler is null and the response is discarded.
			if(handler!=null){
				handler.post(new Runnable() {
					@Override
					public void run() {
						notifyResponse();
					}
				});
			}
		}
	}

	/**
	 * Values are appended in call order and duplicates are kept; keys are matched
	 * case-sensitively.
	 */
	public void addRequestHeader(String key, String value) {
		if(!requestHeaders.containsKey(key)) {
			requestHeaders.put(key, new ArrayList<String>());
		}
		List<String> values = requestHeaders.get(key);
		values.add(value);
	}

	/**
	 * The response type falls back to Text for a null, empty or unknown value, and an unknown
	 * value is logged.
	 */
	public void send(byte[] body, String responseType) {
		requestBody = body;
		if(TextUtils.isEmpty(responseType)) {
			this.responseType = ResponseType.Text;
		}else {
			if(responseType.equals("arraybuffer")) {
				this.responseType = ResponseType.ArrayBuffer;
			}else if(responseType.equals("text")){
				this.responseType = ResponseType.Text;
			}else {
				this.responseType = ResponseType.Text;
				MediaLog.logWarning("Neo:V8ttpClient", "unsupported responseType of HTTPRequest: "+responseType);
			}
		}

		// An async request gets its own thread; otherwise the caller blocks on network I/O. In
		// both cases the result still goes through the handler.
		if(async) {
      new Thread() {
        @Override
        public void run() {
          performRequest();
        }
      }.start();

		}else {
			performRequest();
		}
	}

	private void notifyResponse() {
		if(canceled) {
			MediaLog.logWarning("Neo:V8ttpClient", "HTTPRequest already canceled");
		}else {
			callback.onResponse(this, response);
		}
	}

	/**
	 * Reads the stream to its end in 4096-byte chunks.
	 */
	private static byte[] readStream(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
		byte[] buffer = new byte[4096];
		int len = 0;
		while ((len = in.read(buffer, 0, buffer.length)) != -1) {
			bos.write(buffer, 0, len);
		}
		return bos.toByteArray();
	}
}
