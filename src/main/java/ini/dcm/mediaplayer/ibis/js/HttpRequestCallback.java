/*
 * Connects a JavaScript HTTP request object to V8HttpClient. When the script calls the bound
 * function, invoke reads the method, url, async flag, headers and the body argument from the
 * object. It then builds and sends a V8HttpClient request and registers it with the session. A
 * ResponseCallback keeps a twin handle to the object, writes status, body and error fields onto it
 * when the response arrives, and calls its __finish function. After that, ResponseCallback closes
 * the twin and removes the client from the session. Setup errors release the twin and are
 * rethrown; errors while applying a response go to the asynchronous error callback.
 */
package ini.dcm.mediaplayer.ibis.js;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8ResultUndefined;
import com.eclipsesource.v8.V8Value;

import ini.dcm.mediaplayer.ibis.MediaLog;

class HttpRequestCallback implements JavaVoidCallback {
  private static final String TAG = "Neo.JSV8Session";
  /**
   * Receives exceptions raised while a response is applied, because that happens later, outside
   * the script call that started the request.
   */
  private final JsEngine.AsyncErrorCallback asynchronousErrorCallback;
  private final JSV8Session session;

  public HttpRequestCallback(JsEngine.AsyncErrorCallback asynchronousErrorCallback, JSV8Session session) {
    this.asynchronousErrorCallback = asynchronousErrorCallback;
    this.session = session;
  }

  /**
   * Falls back to "text" when the property is undefined, empty or anything other than
   * "arraybuffer" or "text"; for example, "json" yields "text".
   */
  @SuppressWarnings("deprecation") private static String getResponseType(V8Object self) {
    String responseType = "text";
    try {
      responseType = self.getString("responseType");
    } catch (V8ResultUndefined ignored) {
    }
    if (TextUtils.isEmpty(responseType) || !responseType.equals("arraybuffer") && !responseType.equals("text")) {
      responseType = "text";
    }
    return responseType;
  }

  @SuppressWarnings("deprecation") @Override public void invoke(V8Object self, V8Array args) {
    String method, url, body, responseType;
    ResponseCallback responseCallback = null;
    try {
      method = self.getString("method");
      url = self.getString("url");
      boolean async = self.getBoolean("async");
      // The twin is created before anything else can fail, so the catch block can still close it.
      responseCallback = new ResponseCallback(self);

      V8HttpClient wrapper = new V8HttpClient(responseCallback);
      wrapper.open(method, url, async);

      // Each entry is a two-element [name, value] array; every nested array and the outer array
      // are closed after use to free their V8 handles.
      V8Array requestHeaders = self.getArray("requestHeaders");
      for (int i = 0; i < requestHeaders.length(); ++i) {
        V8Array header = requestHeaders.getArray(i);
        wrapper.addRequestHeader(header.getString(0), header.getString(1));
        header.close();
      }
      requestHeaders.close();

      body = null;
      byte[] bodyBytes = null;
      // Only the first argument is read. Undefined or null means no body, a string is sent as
      // UTF-8 text, an array is read as bytes, and any other type goes through getString.
      if (args.length() >= 1) {
        switch (args.getType(0)) {
          case V8Value.UNDEFINED:
          case V8Value.NULL:
            body = null;
            break;
          case V8Value.STRING:
            body = args.getString(0);
            break;
          case V8Value.V8_ARRAY:
            V8Array bodyArray = args.getArray(0);
            bodyBytes = bodyArray.getBytes(0, bodyArray.length());
            bodyArray.close();
            break;
          default:
            body = args.getString(0);
            break;
        }
      }
      responseType = getResponseType(self);

      // Bytes take precedence over text. With neither, a null body goes out, and V8HttpClient
      // sends no body.
      if (bodyBytes != null) {
        wrapper.send(bodyBytes, responseType);
      } else if (body != null) {
        wrapper.sendText(body, responseType);
      } else {
        wrapper.send((byte[]) null, responseType);
      }

      // Registers the client with the session; ResponseCallback.finish removes it once the
      // response has been handled.
      session.addTask(wrapper);

    } catch (Exception e) {
      MediaLog.logErrorWithThrowable(TAG, "error in HTTP request: " + e, e);
      if (responseCallback != null) {
        // Passing null closes the twin without removing anything from the session, since the
        // failure may have come before or inside addTask.
        responseCallback.finish(null);
      }
      throw e;
    }
  }

  private class ResponseCallback implements V8HttpClient.ResponseListener {
    private final V8Object twinObject;

    ResponseCallback(V8Object object) {
      // The twin is a second handle to the same JS object, so the object can still be reached
      // after invoke returns and the response arrives.
      twinObject = object.twin();
    }

    @SuppressWarnings("deprecation") @Override public void onResponse(V8HttpClient wrapper, V8HttpClient.Response response) {
      try {
        V8 runtime = twinObject.getRuntime();

        twinObject.add("status", response.status);
        twinObject.add("__statusText", response.statusText);
        String responseType = getResponseType(twinObject);
        if (responseType.equals("text")) {
          // In text mode the message is a String, or null if the request failed or UTF-8 decoding
          // failed.
          twinObject.add("response", (String) response.message);
        } else if (responseType.equals("arraybuffer")) {
          byte[] bytes = (byte[]) response.message;
          // The message is null when the request failed; an empty array is then delivered.
          if (bytes == null) {
            bytes = new byte[0];
          }
          V8Array responseArray = new V8Array(runtime);
          // Each byte is pushed as a separate signed number, so 0xFF arrives in the script as -1.
          for (byte b : bytes) {
            responseArray.push(b);
          }
          twinObject.add("response", responseArray);
          responseArray.close();
        } else {
          MediaLog.logWarning(TAG, "undefined response type of HTTPRequest: " + responseType);
          twinObject.addUndefined("response");
        }
        twinObject.add("__timedout", response.timeout);
        twinObject.add("__errorCode", response.errorCode);
        twinObject.add("__errorMessage", response.errorMessage);
        twinObject.add("__aborted", response.aborted);
        // __finish is called only after every field is set, so the script sees a complete result.
        twinObject.executeVoidFunction("__finish", null);
      } catch (Exception e) {
        MediaLog.logWarningWithThrowable(TAG, "failed to invoke HTTPRequest.__finish", e);
        asynchronousErrorCallback.onError(e);
      } finally {
        // Runs even when __finish throws, so the twin is always closed and the client removed.
        finish(wrapper);
      }
    }

    /**
     * Errors are only logged, because this runs from finally and catch paths where a new exception
     * would hide the original one.
     */
    public void finish(@Nullable V8HttpClient wrapper) {
      try {
        twinObject.close();
        if (wrapper != null) {
          session.removeTask(wrapper);
        }
      } catch (Throwable e) {
        MediaLog.logWarning(TAG, "HTTPRequest object release error: " + e);
      }
    }

    /**
     * Called from V8HttpClient.cancel; it closes the twin but leaves the client registered with
     * the session.
     */
    @Override public void release(V8HttpClient wrapper) {
      try {
        twinObject.close();
      } catch (Throwable e) {
        MediaLog.logWarning(TAG, "HTTPRequest object release error: " + e);
      }
    }
  }
}
