package ini.dcm.mediaplayer.ibis.js;

import android.util.Pair;

import ini.dcm.mediaplayer.plugin.BaseNativePlugin;
import ini.dcm.mediaplayer.plugin.PluginException;

import java.util.List;

/**
 * A JavaScript evaluation environment.
 */
public interface JsEngine {

  /**
   * Callbacks for JS script evaluation.
   */
  interface ScriptEvaluationListener {
    /**
     * Called when JS scripts was successfully evaluated.
     * @param scriptInfo the infomation about the <code>script</code>.
     */
    void onScriptEvaluationSuccess(BaseNativePlugin.ScriptInfo scriptInfo);

    /**
     * Called when JS scripts failed.
     * @param scriptInfo the infomation about the <code>script</code>.
     * @param e the exception.
     */
    void onScriptEvaluationFailure(BaseNativePlugin.ScriptInfo scriptInfo,
        Exception e);
  }

  /**
   * Callback for reporting asynchronous error.
   */
  interface AsyncErrorCallback {
    /**
     * Receives errors raised after the JS call has returned, such as a failing __finish handler in
     * HttpRequestCallback, which cannot be thrown back to the script.
     */
    void onError(Exception e);
  }

  /**
   * Evaluate JavaScript.
   * @param listener the callback for scrtipt evaluation process observing.
   * @param errorCallback the callback for reporting asynchronous errors.
   * @throws PluginException
   */
  boolean evaluateScript(ScriptEvaluationListener listener,
      AsyncErrorCallback errorCallback) throws PluginException;

  /**
   * Execute JavaScript function with no return value
   * @param twinObject JavaScript object that defines the function to be called.
   * @param functionName Function name.
   * @param args Function parameters.
   * @throws PluginException
   */
  void executeVoidFunction(Object twinObject, String functionName,
                           Object[] args) throws PluginException;

  /**
   * Copy some of the properties from a JavaScript object to a JavaScript
   * arbitrary object.
   * @param twinObject JavaScript object that will have properties added
   * to.
   * @param keys Property keys to be copied, each key also needs to be mapped
   * @throws PluginException
   */
  void addProperties(Object twinObject,
      List<Pair<String, String>> keys) throws PluginException;

  /**
   * Execute JavaScript function that returns a string.
   * @param twinObject JavaScript object that defines the function to be called.
   * @param functionName Function name.
   * @param args Function parameters.
   * @return The string returned by the JavaScript function.
   */
  String executeStringFunction(Object twinObject,
                               String functionName, Object[] args) throws PluginException;

  /**
   * Execute JavaScript function that returns an integer.
   * @param twinObject JavaScript object that defines the function to be called.
   * @param functionName Function name.
   * @param args Function parameters.
   * @return The integer returned by the JavaScript function.
   */
  int executeIntegerFunction(Object twinObject,
                             String functionName, Object[] args) throws PluginException;

  /**
   * Execute JavaScript function that returns a long.
   * @param twinObject JavaScript object that defines the function to be called.
   * @param functionName Function name.
   * @param args Function parameters.
   * @return The long returned by the JavaScript function.
   */
  long executeLongFunction(Object twinObject,
                           String functionName, Object[] args) throws PluginException;

  /**
   * Free the JavaScript object's Native Java object.
   * @param twinObject JavaScript object that will be freed.
   */
  void release(Object twinObject) throws PluginException;

}
