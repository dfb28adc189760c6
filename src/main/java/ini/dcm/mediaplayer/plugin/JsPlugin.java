/*
 * Runs the media player's plugin hooks (network, DRM, adaptive streaming and QoE) through
 * JavaScript, with a Java fallback used whenever a script call fails. Preparation runs on a
 * private handler thread: the update manager loads scripts and asks for authentication, and each
 * outcome sets a flag. Once both flags are set, maybeAllDone builds the bridge objects from the
 * initialization message and tells the listener; a delayed timeout cancels both steps if they are
 * too slow. openSession and closeSession run on the same thread while the caller waits on a mutex.
 * Opening starts two script engines, "base" and "qoe", and each bridge converts its arguments to
 * JSON with Gson and calls named functions in one of them.
 */
package ini.dcm.mediaplayer.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import ini.dcm.mediaplayer.MediaLog;
import ini.dcm.mediaplayer.ibis.AuthenticationSession;
import ini.dcm.mediaplayer.ibis.QoEManager;
import ini.dcm.mediaplayer.ibis.js.PluginMethodInvocation;
import ini.dcm.mediaplayer.ibis.js.ScriptHandler;
import ini.dcm.mediaplayer.ibis.plugin.Plugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides QoE reporting and enables content providers to control plugins including the
 * adaptive streaming algorithm. This class handles JavaScript and works as a wrapper of scripts.
 */
public class JsPlugin extends BaseNativePlugin
    implements PluginUpdateManager.PluginUpdateListener,
               PluginUpdateManager.PreparationListener,
               AuthenticationSession.AuthCallback {

  /**
   * Log tag for MediaLog; the bridge classes further down write the same text as a literal instead
   * of using this constant.
   */
  public static final String TAG = "Neo.JsPlugin";
  /**
   * Engine names. "qoe" is also the name of the QoE script and the plugin name that
   * checkPluginByName recognises, so a script called "qoe" always goes to the qoe engine.
   */
  final static String base = "base";
  final static String qoe = "qoe";
  /**
   * Default timeout in milliseconds for processing plugin script.
   */
  private static final long DEFAULT_PREPARATION_TIMEOUT = 2000L;

  @NonNull
  private final Context context;
  /**
   * Cached script storage. Each bridge's deleteCachedScript removes its own script from it, keyed
   * by plugin name.
   */
  private final VersionedStore scriptStore;
  /**
   * Thread that owns session open and close, preparation and the timeout; the update manager is
   * given its looper, so its callbacks arrive here as well.
   */
  private final HandlerThread handlerThread;
  /**
   * Handler for handlerThread; openSession and closeSession post work to it and block until that
   * work ends.
   */
  private final Handler handler;
  private final PluginUpdateManager updateManager;
  private final AuthenticationSession authenticationSession;
  /**
   * Java implementation that shares this plugin's SharedData and Configuration. Each bridge takes
   * the matching sub-plugin from it when the bridge is built and calls it when a script call
   * throws PluginException.
   */
  private final JavaPlugin fallbackPlugin;

  /**
   * The four bridges stay null until applyScriptSpecificConfigs builds them. Their nullness is
   * also how checkPluginByName decides which script updates to apply.
   */
  private DrmPluginBridge drmPlugin;
  private NetworkPluginBridge networkPlugin;
  private QoePluginBridge qoePlugin;
  private AdaptivePluginBridge adaptivePlugin;

  /**
   * Set by prepare; completion and error callbacks are posted to this handler.
   */
  private Handler preparationHandler;
  /**
   * Cleared after onPrepared has been delivered, so a later done notification is dropped.
   */
  private PreparationListener preparationListener;
  /**
   * Scheduled by prepare with postDelayed and removed by both notify methods; if it runs first, it
   * cancels loading and authentication and reports a timeout.
   */
  private final Runnable preparationTimeoutAction =
      new Runnable() {
        @Override
        public void run() {
          handlePreparationTimeout();
        }
      };
  /**
   * Keeps track whether the plugin preparation is done or not.
   */
  private boolean scriptLoadDone;
  /**
   * Set by onAuthSuccess and reset by onAuthFailure; maybeAllDone needs it and scriptLoadDone
   * together.
   */
  private boolean authenticationDone;
  /**
   * Value from onPrepared, passed on to the listener's onPrepared as the "plugin.init.updated"
   * flag.
   */
  private boolean scriptLoadDoneWithPluginUpdate;
  /**
   * Message from onPrepared; read by applyScriptSpecificConfigs once both flags are set.
   */
  private PluginInitializationMessage pluginInitMessage;

  /**
   * Changed only inside onOpenSession and onCloseSession, which run on the handler thread; opening
   * twice or closing twice throws IllegalStateException.
   */
  private boolean isOpen;
  /**
   * Lock for the handshake in openSession and closeSession: the caller waits on it while the
   * handler thread runs the work, then sets done and calls notify.
   */
  private final Object mutex = new Object();
  /**
   * Hold the exception thrown on the handler thread so that the waiting caller can rethrow it on
   * its own thread.
   */
  private PluginException pluginException;
  private IllegalStateException illegalStateException;

  /**
   * One named JavaScript engine. It starts its own HandlerThread at construction and builds a
   * ScriptHandler on that thread's looper, so script calls run off both the caller's thread and
   * the plugin's handler thread.
   */
  private static class ScriptEngine {
    final String engineName;
    final HandlerThread thread;
    final ScriptHandler scriptHandler;

    public ScriptEngine(Context context, String engineName) {
      this.engineName = engineName;
      this.thread = new HandlerThread("ScriptHandler_" + engineName);
      this.thread.start();
      this.scriptHandler = new ScriptHandler(this.thread.getLooper(), context);
    }
  }

  /**
   * Engines for the open session: base is added first, then qoe, by onOpenSession. onCloseSession
   * quits their threads and empties the list, after which scriptHandler() throws.
   */
  private final List<ScriptEngine> engines = new ArrayList<>(2);

  /**
   * Starts the handler thread at once. The bridges stay null until preparation completes, and the
   * script engines are only created by openSession.
   */
  public JsPlugin(@NonNull Context context) {
    super(new SharedData(), new Configuration());
    this.context = context;
    this.isOpen = false;
    this.handlerThread = new HandlerThread("JsPlugin");
    this.handlerThread.start();
    this.handler = new Handler(this.handlerThread.getLooper());
    this.fallbackPlugin = new JavaPlugin(context, getSharedData(), getConfiguration());
    this.adaptivePlugin = null;
    this.networkPlugin = null;
    this.drmPlugin = null;
    this.qoePlugin = null;
    this.scriptStore = new VersionedStore(context, "NEO_SCRIPT_STABLE_1");
    // This object is passed as both listeners, and the handler thread's looper is passed too, so
    // update and preparation callbacks arrive on that thread.
    this.updateManager =
        new PluginUpdateManager(
            scriptStore, this, this, this.handlerThread.getLooper());
    this.authenticationSession =
        new AuthenticationSession(context);
  }

  /**
   * Runs on the handler thread when the delay from prepare runs out. It stops script loading and
   * authentication, then reports PluginException code 3 to the preparation listener.
   */
  private void handlePreparationTimeout() {
    updateManager.cancel();
    authenticationSession.cancelLoad();
    notifyPreparationError(new PluginException("Preparation timed out: ", 3));
  }

  /**
   * Answers whether a bridge exists for a plugin name; only the four exact lowercase names can
   * match, and any other name gives false. For example, "network" is true only after a
   * NetworkConfig has been applied.
   */
  private boolean checkPluginByName(String name) {
    boolean ret;
    switch (name) {
      case "drm":
        ret = this.drmPlugin != null;
        break;
      case "network":
        ret = this.networkPlugin != null;
        break;
      case "qoe":
        ret = this.qoePlugin != null;
        break;
      case "adaptivestreaming":
        ret = this.adaptivePlugin != null;
        break;
      default:
        ret = false;
    }
    return ret;
  }

  /**
   * Methods the scripts call back into. One instance is handed to each engine in onScripts, and
   * its three methods match the three __plugin_callbacks calls in the footer script, each taking
   * the JSON strings that the footer built.
   */
  public class JsMethodInvocation implements PluginMethodInvocation {
    @Override
    public void invokeProvideQOEResponseMethod(String response) {
      // The raw response string goes to QoePluginBridge.provideQOEResponse, which parses it.
      qoePlugin.provideQOEResponse(response);
    }

    @Override
    public void invokeRequestShowAlertMethod(String alertInfo, String viewInfo, String charset) {
      try {
        // Alert info is parsed with a plain Gson, and view info with a Gson that has
        // QOEViewInfoDeserializer registered. The footer replaces an empty stringify result with
        // null, and Gson gives null for a null string, so in that case the default view info is
        // used.
        QOEHighlyCriticalInfo qoeAlertInfo = fromJsonWrapper(new Gson(), alertInfo, QOEHighlyCriticalInfo.class);
        Gson gson = new GsonBuilder().registerTypeAdapter(QOEViewInfo.class, new QOEViewInfo.QOEViewInfoDeserializer()).create();
        QOEViewInfo qoeViewInfo = fromJsonWrapper(gson, viewInfo, QOEViewInfo.class);
        if (qoeViewInfo == null) {
          qoeViewInfo = QOEViewInfo.DEFAULT_VIEW_INFO;
        }

        qoePlugin.requestShowAlert(qoeAlertInfo, qoeViewInfo, charset);
      } catch (PluginException exception) {
        notifyPluginError(exception);
      }
    }

    @Override
    public void invokeSetKeyResponseMethod(int sessionId, String keyResponse) {
      // The parsed key response goes to DrmPluginBridge.setKeyResponse, which chooses between the
      // callback's error path and its success path based on errorCode.
      Gson keyResponseGson = new Gson();
      try {
        NativePlugin.DRMPlugin.KeyResponse response =
            fromJsonWrapper(keyResponseGson, keyResponse, NativePlugin.DRMPlugin.KeyResponse.class);
        drmPlugin.setKeyResponse(sessionId, response);
      } catch (PluginException exception) {
        notifyPluginError(exception);
      }
    }
  }

  /**
   * Returns the protection systems as an array in descending priority, leaving the input list
   * unchanged. Null or empty input gives an empty array. Example: priorities 1, 5, 3 give 5, 3, 1.
   * Collections.sort is stable, so entries with equal priority keep their input order.
   */
  private static PluginInitializationMessage.Plugin.DrmConfig.ProtectionSystem[]
  sortProtectionSystemsByPriority(
      List<PluginInitializationMessage.Plugin.DrmConfig.ProtectionSystem>
          protectionSystems) {
    if (protectionSystems == null || protectionSystems.size() <= 0) {
      return new PluginInitializationMessage.Plugin.DrmConfig.ProtectionSystem[0];
    }
    List<PluginInitializationMessage.Plugin.DrmConfig.ProtectionSystem> list =
        new ArrayList<>(protectionSystems);
    Collections.sort(
        list,
        new Comparator<PluginInitializationMessage.Plugin.DrmConfig.ProtectionSystem>() {
          @Override
          public int compare(
              PluginInitializationMessage.Plugin.DrmConfig.ProtectionSystem ps1,
              PluginInitializationMessage.Plugin.DrmConfig.ProtectionSystem ps2) {
            return -(ps1.priority - ps2.priority);
          }
        });
    return list.toArray(new PluginInitializationMessage.Plugin.DrmConfig.ProtectionSystem[list.size()]);
  }

  /**
   * Runs on the handler thread through closeSession. Each engine's session is closed and its
   * thread quit; clearing the list then makes scriptHandler() throw, so any later bridge call goes
   * to the Java fallback.
   */
  private void onCloseSession() {
    MediaLog.d(TAG, "closeSession");
    if (this.isOpen == false) {
      throw new IllegalStateException("plugin session is already closed");
    }

    this.isOpen = false;

    for (final ScriptEngine engine : this.engines) {
      engine.scriptHandler.closeSession();
      engine.thread.quit();
    }
    this.engines.clear();
  }

  /**
   * Runs on the handler thread through openSession. Engines are created before onScripts because
   * onScripts loads scripts into every engine in the list, and isOpen is set only after loading
   * has returned.
   */
  private void onOpenSession() throws PluginException {
    MediaLog.d(TAG, "openSession");
    if (this.isOpen) {
      throw new IllegalStateException("plugin session is already open");
    }

    this.engines.add(new ScriptEngine(this.context, base));
    this.engines.add(new ScriptEngine(this.context, qoe));

    this.onScripts(this.updateManager.getActiveScripts());

    this.isOpen = true;
  }

  /**
   * Linear search by engine name. Before a session is open or after it is closed there is no
   * match, and the PluginException thrown here is what sends the bridges to their fallbacks.
   */
  private ScriptHandler scriptHandler(String engineName) throws PluginException {
    for (final ScriptEngine engine : engines) {
      if (engine.engineName.equals(engineName)) {
        return engine.scriptHandler;
      }
    }

    throw new PluginException("script handler may be destroyed");
  }

  /**
   * Converts a JsonSyntaxException into a PluginException that carries the bad text, so callers
   * need only one catch. A null string gives null rather than an exception, which callers check
   * for where it matters.
   */
  private static <T> T fromJsonWrapper(Gson gson, String json, Class<T> classOfT)
      throws PluginException {
    T obj;
    try {
      obj = gson.fromJson(json, classOfT);
    } catch (JsonSyntaxException e) {
      throw new PluginException("invalid json: " + json);
    }
    return obj;
  }

  @Override
  public AdaptivePlugin getAdaptivePlugin() {
    return adaptivePlugin;
  }

  @Override
  public DRMPlugin getDrmPlugin() {
    return drmPlugin;
  }

  /**
   * Config captured from the initialization message's QoE entry; it stays null until a QoeConfig
   * has been applied.
   */
  @Override
  protected Plugin.QoeConfig getInitialQoeConfig() {
    return qoeConfigFromInitData;
  }

  @Override
  public NetworkPlugin getNetworkPlugin() {
    return networkPlugin;
  }

  @Override
  public QOEPlugin getQOEPlugin() {
    return qoePlugin;
  }

  private Plugin.QoeConfig qoeConfigFromInitData;

  /**
   * Builds a bridge for each plugin entry whose param type is recognised, replacing any bridge
   * already present. Entries with no param are logged and skipped. maybeAllDone calls it before
   * telling the listener, so the getters already return the bridges when onPrepared runs.
   */
  public void applyScriptSpecificConfigs(PluginInitializationMessage initializationMessage) {
    for (Map.Entry<String, PluginInitializationMessage.Plugin> pluginEntry :
        initializationMessage.plugins.entrySet()) {
      PluginInitializationMessage.Plugin plugin = pluginEntry.getValue();
      if (plugin.param == null) {
        MediaLog.w(
            TAG,
            "unsupported configuration type " + plugin.name + " " + plugin.version);
        continue;
      }

      if (plugin.param instanceof PluginInitializationMessage.Plugin.QoeConfig) {
        qoePlugin = new QoePluginBridge();
        PluginInitializationMessage.Plugin.QoeConfig qoeConfig =
            (PluginInitializationMessage.Plugin.QoeConfig) plugin.param;

        // The server URL is written under two keys; the key with the leading dot keeps the value
        // exactly as it arrived.
        if (qoeConfig.serverUrl != null) {
          getConfiguration().set("plugin.qoe.serverURL", qoeConfig.serverUrl);
          getConfiguration().set(".plugin.qoe.serverURL.original", qoeConfig.serverUrl);
        }

        // Only interval and config are copied into the config that getInitialQoeConfig returns.
        qoeConfigFromInitData = new Plugin.QoeConfig();
        qoeConfigFromInitData.interval = qoeConfig.interval;
        qoeConfigFromInitData.config = qoeConfig.config;

      } else if (plugin.param instanceof PluginInitializationMessage.Plugin.DrmConfig) {
        // The DRM bridge is created even when its config is bad. Priorities become UUIDs in
        // descending priority order; any exception, such as a malformed uuid string, leaves an
        // empty priority array.
        drmPlugin = new DrmPluginBridge();
        try {
          PluginInitializationMessage.Plugin.DrmConfig.ProtectionSystem[]
              protectionSystemPriorities =
              sortProtectionSystemsByPriority(
                  ((PluginInitializationMessage.Plugin.DrmConfig) plugin.param)
                      .protectionSystems);
          super.protectionSystemPriorities = new UUID[protectionSystemPriorities.length];
          for (int i = 0; i < protectionSystemPriorities.length; i++) {
            super.protectionSystemPriorities[i] = UUID.fromString(protectionSystemPriorities[i].uuid);
          }
        } catch (Exception e) {
          MediaLog.w(
              TAG,
              "invalid drm element",
              e);
          super.protectionSystemPriorities = new UUID[0];
        }
      } else if (plugin.param instanceof PluginInitializationMessage.Plugin.AdaptiveConfig) {
        // The adaptive bridge starts with a default AdaptiveStreamingConfiguration; nothing in the
        // AdaptiveConfig entry is read here.
        adaptivePlugin = new AdaptivePluginBridge();

        NativePlugin.AdaptivePlugin.AdaptiveStreamingConfiguration configuration =
            new NativePlugin.AdaptivePlugin.AdaptiveStreamingConfiguration();
        adaptivePlugin.setConfiguration(configuration);
      } else if (plugin.param instanceof PluginInitializationMessage.Plugin.NetworkConfig) {
        networkPlugin = new NetworkPluginBridge();
      }
    }
  }

  /**
   * Blocks until onCloseSession has finished on the handler thread, and rethrows its
   * IllegalStateException. It must not be called on that thread, because the posted task could
   * never run while this waits.
   */
  @Override
  public void closeSession() {
    synchronized (mutex) {
      this.illegalStateException = null;

      // A one-element array so that the anonymous Runnable can write the flag.
      final boolean[] done = {false};
      // The session is closed on the handler thread; wait until it is done.
      handler.post(
          new Runnable() {
            @Override
            public void run() {
              try {
                onCloseSession();
              } catch (IllegalStateException e) {
                illegalStateException = e;
              } finally {
                // Taking the mutex here only succeeds because the waiting caller releases it
                // inside wait, which guarantees that the notify cannot be missed.
                synchronized (mutex) {
                  done[0] = true;
                  mutex.notify();
                }
              }
            }
          });

      boolean interrupted = false;
      // The loop guards against spurious wakeups. An interrupt does not stop the wait; it is
      // recorded and restored once the task is done.
      while (!done[0]) {
        try {
          mutex.wait();
        } catch (InterruptedException e) {
          interrupted = true;
        }
      }
      if (interrupted) {
        Thread.currentThread().interrupt();
      }

      if (this.illegalStateException != null) {
        throw this.illegalStateException;
      }
    }
  }

  @Override
  public void onAsynchronousExecutionError(PluginException e) {
    notifyError(e);
  }

  /**
   * Reports the failure to the preparation listener and clears the flag; maybeAllDone then only
   * logs, so the done notification is not sent.
   */
  @Override
  public void onAuthFailure(IOException exception) {
    MediaLog.i(
        TAG,
        "authentication failed " + exception);
    notifyPreparationError(exception);
    authenticationDone = false;
    maybeAllDone();
  }

  @Override
  public void onAuthRenewFailure(IOException exception) {
    MediaLog.i(
        TAG,
        "authentication renew failed " + exception);
  }

  @Override
  public void onAuthRenewSuccess() {
    MediaLog.i(
        TAG,
        "authentication renew succeeded");
    if (getQoeManager() != null && authenticationSession != null) {
      getQoeManager().setAuthenticationToken(authenticationSession.getToken());
    }
  }

  @Override
  public void onAuthSuccess() {
    MediaLog.i(
        TAG,
        "authentication succeeded");
    // Preparation finishes only after onPrepared has also set scriptLoadDone; these two callbacks
    // may arrive in either order.
    authenticationDone = true;
    maybeAllDone();
  }

  @Override
  public void onAuthenticationInfo(String authType, String authUrl) {
    authenticationSession.authenticate(authUrl, authType, this);
  }

  @Override
  public void onAuthenticationInfoFailure(PluginException e) {
    MediaLog.d(TAG, "auth failed..");
    notifyPreparationError(e);
  }

  @Override
  public void onPreparationFailed(Exception error) {
    notifyPreparationError(error);
  }

  @Override
  public void onPrepared(
      boolean scriptLoadDoneWithPluginUpdate, PluginInitializationMessage pluginInitMessage) {
    this.scriptLoadDoneWithPluginUpdate = scriptLoadDoneWithPluginUpdate;
    this.pluginInitMessage = pluginInitMessage;
    scriptLoadDone = true;
    maybeAllDone();
  }

  @Override
  public void onScriptUpdateDone(@NonNull Set<String> scriptNames) throws PluginException {
    List<Pair<String, String>> predefined = new ArrayList<>();
    predefined.add(new Pair<>(
        "plugin_footer",
        "\n" +
            "if (typeof DRMPlugin !== 'undefined') {\n" +
            "\n" +
            "  DRMPlugin.setKeyResponse = function(\n" +
            "      sessionId /* number */,\n" +
            "      keyResponse /* KeyResponse */) {\n" +
            "    __mp_global.checkFunction('DRMPlugin.setKeyResponse');\n" +
            "\n" +
            "    var jsonKeyResponse = JSON.stringify(keyResponse);\n" +
            "\n" +
            "    __plugin_callbacks.setKeyResponse(sessionId, jsonKeyResponse);\n" +
            "  }\n" +
            "}\n" +
            "\n" +
            "if (typeof QOEPlugin !== 'undefined') {\n" +
            "  QOEPlugin.provideQOEResponse = function(response) {\n" +
            "    __plugin_callbacks.provideQOEResponse(response);\n" +
            "  }\n" +
            "\n" +
            "  QOEPlugin.requestShowAlert = function(\n" +
            "      alertInfo /* AlertInfo */,\n" +
            "      viewInfo /* ViewInfo */,\n" +
            "      charset /* string */) {\n" +
            "    var alert = JSON.stringify(alertInfo);\n" +
            "    var view = JSON.stringify(viewInfo);\n" +
            "    if (!alert)\n" +
            "      alert = null;\n" +
            "    if (!view)\n" +
            "      view = null;\n" +
            "    if (!charset)\n" +
            "      charset = null;\n" +
            "\n" +
            "    __plugin_callbacks.requestShowAlert (alert, view, charset);\n" +
            "  }\n" +
            "}\n" +
            "\n" +
            "\n"));

    // These flags ensure each engine receives the footer at most once, even when several base
    // scripts were updated, for example "drm" and "network".
    boolean normalCalled = false;
    boolean qoeCalled = false;

    for (String name : scriptNames) {
      if (!checkPluginByName(name)) {
        continue;
      }

      if (name.equalsIgnoreCase(qoe) && !qoeCalled) {
        scriptHandler(qoe).updateScriptsAsync(predefined);
        qoeCalled = true;
      } else if (!normalCalled){
        scriptHandler(base).updateScriptsAsync(predefined);
        normalCalled = true;
      }
    }
  }

  @Override
  public void onScriptUpdateResult(String name, boolean success) {
    notifyInfo(
        outline.ScriptUpdateActions.resultAction(name), success);
  }

  @Override
  public void onScripts(List<ScriptInfo> scripts) {
    MediaLog.d(TAG, "onScripts");
    for (final ScriptEngine engine : this.engines) {
      List<ScriptInfo> list = new ArrayList<>();
      // Stub HTTPRequest class: its constructor lists the fields, and its prototype has
      // placeholder methods. In this version send only logs and calls onload; plugin_header later
      // replaces open and send.
      list.add(new ScriptInfo(
          "httprequest",
          "0.0.0",
          false,
          "\n" +
              "function HTTPRequest() {\n" +
              "  ReadyState = {\n" +
              "    UNSENT : 0,\n" +
              "    OPENED : 1,\n" +
              "    HEADERS_RECEIVED : 2,\n" +
              "    LOADING : 3,\n" +
              "    DONE : 4\n" +
              "  };\n" +
              "\n" +
              "  ResponseType = {\n" +
              "    arraybuffer : 'arraybuffer',\n" +
              "    text : 'text'\n" +
              "  };\n" +
              "\n" +
              "  readyState: ReadyState.UNSET,\n" +
              "\n" +
              "  // event handlers\n" +
              "  // addEventListener?\n" +
              "  this.onloadstart;\n" +
              "  this.onprogress;\n" +
              "  this.onabort;\n" +
              "  this.onerror;\n" +
              "  this.onload;\n" +
              "  this.ontimeout;\n" +
              "  this.onloadend;\n" +
              "\n" +
              "  // Request\n" +
              "  this.method;\n" +
              "  this.url;\n" +
              "  this.timeout;\n" +
              "  this.async;\n" +
              "  this.requestHeaders = [];\n" +
              "\n" +
              "  // response\n" +
              "  this.responseURL;\n" +
              "  this.status;\n" +
              "  this.responseType;\n" +
              "  this.responseHeaders = [];\n" +
              "\n" +
              "  this.response; // array buffer\n" +
              "  this.responseText;\n" +
              "}\n" +
              "\n" +
              "HTTPRequest.prototype = {\n" +
              "// open = function(method, url, async = true, username = null, password = null) {\n" +
              "  open: function(method, url, async, username, password) {\n" +
              "    this.readyState = ReadyState.OPENED;\n" +
              "  },\n" +
              "\n" +
              "  setRequestHeader: function(name, value) {\n" +
              "    var pair = [name, value];\n" +
              "    this.requestHeaders.push(pair);\n" +
              "  },\n" +
              "\n" +
              "  send: function(body) {\n" +
              "    console.log('send ' + body);\n" +
              "    if (typeof this.onload !== 'undefined') {\n" +
              "      this.onload();\n" +
              "    }\n" +
              "  },\n" +
              "\n" +
              "  abort: function() {\n" +
              "  },\n" +
              "\n" +
              "  getResponseHeader: function(name) {\n" +
              "    return '';\n" +
              "  },\n" +
              "\n" +
              "  getAllResponseHeaders: function() {\n" +
              "    return '';\n" +
              "  },\n" +
              "}\n"));

      // Shared runtime for plugin scripts. __mp_global.checkFunction walks a dotted name from the
      // global object and throws a marker string when a part is missing. It also adds the real
      // HTTPRequest open, send and __finish, plus the _mp_* entry points that the bridges call:
      // each parses its JSON arguments, calls the plugin object and, where a value is expected,
      // returns it stringified.
      list.add(new ScriptInfo(
          "plugin_header",
          "0.0.0",
          false,
          "\n" +
              "// returns the global object of the JavaScript engine\n" +
              "function _getGlobal() {\n" +
              "  return (function() {\n" +
              "    return this;\n" +
              "  }).call(null);\n" +
              "}\n" +
              "\n" +
              "// a class that contains global variables for internal use\n" +
              "var __mp_global = new function() {\n" +
              "\n" +
              "  this.showLog = true;\n" +
              "\n" +
              "  this.printLog = function(message) {\n" +
              "    if (this.showLog == true) {\n" +
              "      console.log('JSPlugin: ' + message);\n" +
              "    }\n" +
              "  }\n" +
              "\n" +
              "  this.throwFunctionNotDefinedException = function(functionName) {\n" +
              "    if (functionName === undefined) // function name\n" +
              "      functionName = '??';\n" +
              "\n" +
              "    // the player will handle this string\n" +
              "    throw '__FUNCTION_NOT_DEFINED_EXCEPTION__' + functionName;\n" +
              "  }\n" +
              "\n" +
              "  this.checkFunction = function(functionName) {\n" +
              "    this.printLog('calling ' + functionName);\n" +
              "\n" +
              "    if (functionName === undefined) {\n" +
              "      this.throwFunctionNotDefinedException(functionName);\n" +
              "    }\n" +
              "\n" +
              "    var names = functionName.split('.');\n" +
              "\n" +
              "    var cur;\n" +
              "    for (var index in names) {\n" +
              "      var containingObject;\n" +
              "      if (index == 0) {\n" +
              "        containingObject = _getGlobal();\n" +
              "      } else {\n" +
              "        containingObject = cur;\n" +
              "      }\n" +
              "\n" +
              "      objectName = names[index];\n" +
              "\n" +
              "      cur = containingObject[objectName];\n" +
              "      if (cur === undefined) {\n" +
              "        this.throwFunctionNotDefinedException(functionName);\n" +
              "      }\n" +
              "      if (!(cur && cur.constructor && cur.call && cur.apply)) {\n" +
              "        this.throwFunctionNotDefinedException(functionName);\n" +
              "      }\n" +
              "    }\n" +
              "    return;\n" +
              "  }\n" +
              "}\n" +
              "\n" +
              "///////////////////////////////////////\n" +
              "// HTTPRequest\n" +
              "///////////////////////////////////////\n" +
              "\n" +
              "HTTPRequest.prototype.open = function(method, url, async, username, password) {\n" +
              "  this.readyState = ReadyState.OPENED;\n" +
              "  if (typeof async === 'undefined') {\n" +
              "    this.async = true;\n" +
              "  } else {\n" +
              "    this.async = async;\n" +
              "  }\n" +
              "\n" +
              "  this.method = method || 'GET';\n" +
              "  this.url = url;\n" +
              "\n" +
              "  // this.onreadystatechange();\n" +
              "}\n" +
              "\n" +
              "HTTPRequest.prototype.send = function(data) {\n" +
              "  var self = this;\n" +
              "\n" +
              "  __http_request_send.call(self, data);\n" +
              "}\n" +
              "\n" +
              "\n" +
              "\n" +
              "HTTPRequest.prototype.__finish = function() {\n" +
              "  var self = this;\n" +
              "\n" +
              "  var statusText = self.__statusText;\n" +
              "  var errorCode = self.__errorCode;\n" +
              "  var errorMessage = self.__errorMessage;\n" +
              "  var timedout = self.__timedout;\n" +
              "  var aborted = self.__aborted;\n" +
              "  delete self.__statusText;\n" +
              "  delete self.__errorCode;\n" +
              "  delete self.__timedout;\n" +
              "  delete self.__errorMessage;\n" +
              "  delete self.__aborted;\n" +
              "\n" +
              "  // onabort is not implemented yet\n" +
              "  if (timedout) {\n" +
              "    if (self.ontimeout) {\n" +
              "      self.ontimeout();\n" +
              "    } else {\n" +
              "      console.log('HTTPRequest: ontimeout is not registered');\n" +
              "    }\n" +
              "  } else if (errorCode != 0) {\n" +
              "    // for now, this class don't have any way to notify an error code.\n" +
              "    if (self.onerror !== undefined) {\n" +
              "      self.onerror();\n" +
              "    } else {\n" +
              "      console.log('HTTPRequest: onerror is not registered: ' + errorCode + \", \" + errorMessage);\n" +
              "    }\n" +
              "  } else {\n" +
              "    if (self.onload != undefined) {\n" +
              "      self.onload();\n" +
              "    } else {\n" +
              "      console.log('HTTPRequest: onload is not registered');\n" +
              "    }\n" +
              "  }\n" +
              "}\n" +
              "\n" +
              "HTTPRequest.getResponseHeader = function(header) {\n" +
              "  if (this.readyState < ReadyState.OPENED) {\n" +
              "    throw new Error('INVALID_STATE_ERR');\n" +
              "  } else {\n" +
              "    var returnedHeaders = [];\n" +
              "\n" +
              "    for (var index in this.responseHeaders) {\n" +
              "      returnedHeaders.push(this.responseHeaders[index].name + ': ' + this.responseHeaders[index].value);\n" +
              "    }\n" +
              "\n" +
              "    return returnedHeaders;\n" +
              "  }\n" +
              "}\n" +
              "\n" +
              "\n" +
              "\n" +
              "///////////////////////////////////////\n" +
              "// Network Plugin\n" +
              "///////////////////////////////////////\n" +
              "\n" +
              "\n" +
              "function _mp_networkplugin_onManifestRequest(jsonRequest) {\n" +
              "  __mp_global.checkFunction('NetworkPlugin.onManifestRequest');\n" +
              "\n" +
              "  var req = JSON.parse(jsonRequest);\n" +
              "\n" +
              "  NetworkPlugin.onManifestRequest(req);\n" +
              "\n" +
              "  var jsonRet = JSON.stringify(req);\n" +
              "\n" +
              "  return jsonRet;\n" +
              "}\n" +
              "\n" +
              "\n" +
              "function _mp_networkplugin_onManifestResponse(jsonResponse) {\n" +
              "  __mp_global.checkFunction('NetworkPlugin.onManifestResponse');\n" +
              "\n" +
              "  var resp = JSON.parse(jsonResponse);\n" +
              "\n" +
              "  NetworkPlugin.onManifestResponse(resp);\n" +
              "}\n" +
              "\n" +
              "\n" +
              "function _mp_networkplugin_onFragmentRequest(jsonRequest, mediaType /* string */) {\n" +
              "  __mp_global.checkFunction('NetworkPlugin.onFragmentRequest');\n" +
              "\n" +
              "  var req = JSON.parse(jsonRequest);\n" +
              "\n" +
              "  NetworkPlugin.onFragmentRequest(req, mediaType)\n" +
              "\n" +
              "  var jsonRet = JSON.stringify(req);\n" +
              "\n" +
              "  return jsonRet;\n" +
              "}\n" +
              "\n" +
              "function _mp_networkplugin_onFragmentResponse(jsonResponse, mediaType /* string */) {\n" +
              "  __mp_global.checkFunction('NetworkPlugin.onFragmentResponse');\n" +
              "\n" +
              "  var resp = JSON.parse(jsonResponse);\n" +
              "\n" +
              "  NetworkPlugin.onFragmentResponse(resp, mediaType);\n" +
              "}\n" +
              "\n" +
              "///////////////////////////////////////\n" +
              "// DRM Plugin\n" +
              "///////////////////////////////////////\n" +
              "\n" +
              "function _mp_drmplugin_onKeyRequired(jsonParam) {\n" +
              "  __mp_global.checkFunction('DRMPlugin.onKeyRequired');\n" +
              "\n" +
              "  var contentProtections = JSON.parse(jsonParam);\n" +
              "\n" +
              "  var ret = DRMPlugin.onKeyRequired(contentProtections)\n" +
              "\n" +
              "  var jsonRet = JSON.stringify(ret);\n" +
              "\n" +
              "  return jsonRet;\n" +
              "}\n" +
              "\n" +
              "function _mp_drmplugin_onKeyRequest(sessionId, jsonKeyRequest, jsonContentProtection) {\n" +
              "  __mp_global.checkFunction('DRMPlugin.onKeyRequest');\n" +
              "\n" +
              "  var keyRequest = JSON.parse(jsonKeyRequest);\n" +
              "  var contentProtection = JSON.parse(jsonContentProtection);\n" +
              "\n" +
              "  DRMPlugin.onKeyRequest(sessionId, keyRequest, contentProtection);\n" +
              "};\n" +
              "\n" +
              "function _mp_drmplugin_onKeyResult(sessionId, jsonKeyResult) {\n" +
              "  __mp_global.checkFunction('DRMPlugin.onKeyResult');\n" +
              "  var keyResult = JSON.parse(jsonKeyResult);\n" +
              "  DRMPlugin.onKeyResult(sessionId, keyResult);\n" +
              "}\n" +
              "\n" +
              "///////////////////////////////////////\n" +
              "// Adaptive Streaming Plugin\n" +
              "///////////////////////////////////////\n" +
              "\n" +
              "\n" +
              "function _mp_adaptivestreamingplugin_onConfiguration(jsonConfiguration) {\n" +
              "  __mp_global.checkFunction('AdaptivePlugin.onConfiguration');\n" +
              "\n" +
              "  var conf = JSON.parse(jsonConfiguration);\n" +
              "\n" +
              "  AdaptivePlugin.onConfiguration(conf);\n" +
              "\n" +
              "  var jsonRet = JSON.stringify(conf);\n" +
              "\n" +
              "  return jsonRet;\n" +
              "}\n" +
              "\n" +
              "function _mp_adaptivestreamingplugin_estimateBandwidth(jsonEstimationSamples, totalBytesTransferred) {\n" +
              "  __mp_global.checkFunction('AdaptivePlugin.estimateBandwidth');\n" +
              "  console.log(\"samples: \" + jsonEstimationSamples);\n" +
              "\n" +
              "  var samples = JSON.parse(jsonEstimationSamples);\n" +
              "\n" +
              "  var bw = AdaptivePlugin.estimateBandwidth(samples, totalBytesTransferred);\n" +
              "  return bw;\n" +
              "}\n" +
              "\n" +
              "function _mp_adaptivestreamingplugin_determineNextRepresentation(\n" +
              "    jsonStream, jsonRepresentations, lastRepresentationIndex, estimatedBandwidth, cachedDuration) {\n" +
              "  __mp_global.checkFunction('AdaptivePlugin.determineNextRepresentation');\n" +
              "\n" +
              "  var stream = JSON.parse(jsonStream);\n" +
              "  var representations = JSON.parse(jsonRepresentations);\n" +
              "\n" +
              "  var nextRepresentation = AdaptivePlugin.determineNextRepresentation(\n" +
              "      stream, representations, lastRepresentationIndex, estimatedBandwidth, cachedDuration);\n" +
              "\n" +
              "  return nextRepresentation;\n" +
              "}\n" +
              "\n" +
              "///////////////////////////////////////\n" +
              "// QOE Plugin\n" +
              "///////////////////////////////////////\n" +
              "\n" +
              "function _mp_qoeplugin_onConfiguration(jsonConfig) {\n" +
              "  __mp_global.checkFunction('QOEPlugin.onConfiguration');\n" +
              "  var conf = JSON.parse(jsonConfig);\n" +
              "\n" +
              "  QOEPlugin.onConfiguration(conf);\n" +
              "\n" +
              "  jsonConfig = JSON.stringify(conf);\n" +
              "  console.log('result: ' + jsonConfig);\n" +
              "  return jsonConfig;\n" +
              "}\n" +
              "\n" +
              "function _mp_qoeplugin_onQOEEvent(downloadReportMessage, properties) {\n" +
              "  __mp_global.checkFunction('QOEPlugin.onQOEEvent');\n" +
              "var props = JSON.parse(properties);\n" +
              "\n" +
              "  QOEPlugin.onQOEEvent(downloadReportMessage, props);\n" +
              "}\n"));
      // Routing: the qoe engine gets only the script named "qoe", and the base engine gets
      // "adaptivestreaming", "network" and "drm". Names are compared case-sensitively, so a script
      // with any other name is loaded into neither engine.
      for (ScriptInfo script : scripts) {
        boolean forThisEngine = false;

        if (engine.engineName.equals(qoe)) {
          if (script.name.equals(qoe)) {
            forThisEngine = true;
          }
        } else if (engine.engineName.equals(base)) {
          if (script.name.equals("adaptivestreaming")) {
            forThisEngine = true;
          } else if (script.name.equals("network")) {
            forThisEngine = true;
          } else if(script.name.equals("drm")) {
            forThisEngine = true;
          }
        }

        if (forThisEngine) {
          list.add(script);
        }
      }

      // Appended last so that its typeof checks see the plugin objects defined by the scripts
      // before it.
      list.add(new ScriptInfo(
          "plugin_footer",
          "0.0.0",
          false,
          "\n" +
              "if (typeof DRMPlugin !== 'undefined') {\n" +
              "\n" +
              "  DRMPlugin.setKeyResponse = function(\n" +
              "      sessionId /* number */,\n" +
              "      keyResponse /* KeyResponse */) {\n" +
              "    __mp_global.checkFunction('DRMPlugin.setKeyResponse');\n" +
              "\n" +
              "    var jsonKeyResponse = JSON.stringify(keyResponse);\n" +
              "\n" +
              "    __plugin_callbacks.setKeyResponse(sessionId, jsonKeyResponse);\n" +
              "  }\n" +
              "}\n" +
              "\n" +
              "if (typeof QOEPlugin !== 'undefined') {\n" +
              "  QOEPlugin.provideQOEResponse = function(response) {\n" +
              "    __plugin_callbacks.provideQOEResponse(response);\n" +
              "  }\n" +
              "\n" +
              "  QOEPlugin.requestShowAlert = function(\n" +
              "      alertInfo /* AlertInfo */,\n" +
              "      viewInfo /* ViewInfo */,\n" +
              "      charset /* string */) {\n" +
              "    var alert = JSON.stringify(alertInfo);\n" +
              "    var view = JSON.stringify(viewInfo);\n" +
              "    if (!alert)\n" +
              "      alert = null;\n" +
              "    if (!view)\n" +
              "      view = null;\n" +
              "    if (!charset)\n" +
              "      charset = null;\n" +
              "\n" +
              "    __plugin_callbacks.requestShowAlert (alert, view, charset);\n" +
              "  }\n" +
              "}\n" +
              "\n" +
              "\n"));
      // The handler is bound to the calling thread's looper, so this needs a thread with a looper;
      // from onOpenSession that is the plugin's handler thread. Every engine gets a new
      // JsMethodInvocation and shares the same SharedData and Configuration.
      engine.scriptHandler.openSession(list, this, new Handler(Looper.myLooper()), getSharedData(), getConfiguration(), new JsMethodInvocation());
    }
  }

  @Override
  public boolean onUpdatedScript(String name, String script) throws PluginException {
    List<Pair<String, String>> scripts = new ArrayList<>();
    if (checkPluginByName(name)) {
      scripts.add(new Pair<>(name, script));
      if (name.equals(qoe)) {
        scriptHandler(qoe).updateScriptsAsync(scripts);
      } else {
        scriptHandler(base).updateScriptsAsync(scripts);
      }
      return true;
    }

    return false;
  }

  @Override
  public void openSession() throws PluginException, IllegalStateException {
    synchronized (mutex) {
      this.pluginException = null;
      this.illegalStateException = null;

      final boolean[] done = {false};
      // The session is opened on the handler thread; wait until it is done.
      handler.post(
          new Runnable() {
            @Override
            public void run() {
              try {
                onOpenSession();
              } catch (PluginException e) {
                pluginException = e;
              } catch (IllegalStateException e) {
                illegalStateException = e;
              } finally {
                synchronized (mutex) {
                  done[0] = true;
                  mutex.notify();
                }
              }
            }
          });

      boolean interrupted = false;
      while (!done[0]) {
        try {
          mutex.wait();
        } catch (InterruptedException e) {
          interrupted = true;
        }
      }
      if (interrupted) {
        Thread.currentThread().interrupt();
      }

      if (this.pluginException != null) {
        throw this.pluginException;
      }
      if (this.illegalStateException != null) {
        throw this.illegalStateException;
      }
    }
  }

  @Override
  public void prepare(String mpd, Handler handler, PreparationListener listener, long timeout) {
    MediaLog.d(TAG, "preparation start");
    this.preparationHandler = handler;
    this.preparationListener = listener;

    if (timeout <= 0L) {
      timeout = DEFAULT_PREPARATION_TIMEOUT;
    }

    final long timeoutFinal = timeout;
    this.handler.post(
        new Runnable() {
          @Override
          public void run() {
            JsPlugin.this.updateManager.prepare(mpd);
            JsPlugin.this.handler.postDelayed(preparationTimeoutAction, timeoutFinal);
          }
        });
  }

  @Override
  public void registerQoeManager(QoEManager manager) {
    super.registerQoeManager(manager);
    if (manager != null && authenticationSession != null) {
      manager.setAuthenticationToken(authenticationSession.getToken());
    }
  }

  @Override
  public void renewAuthentication() {
    if(authenticationSession.isAuthNeeded()) {
      authenticationSession.renew();
    }
  }

  @Override
  public void requestPluginScriptUpdate(PluginUpdateInfo updateInfo) {
    updateManager.updateScripts(updateInfo);
  }

  /**
   * Completes preparation only when both flags are set. Example: onAuthSuccess first logs
   * script=false auth=true and stops; the later onPrepared logs both true, applies the configs and
   * notifies the listener. The bridges are created before the notification so that the listener
   * can use them.
   */
  private void maybeAllDone() {
    MediaLog.i(TAG,
        "maybeAllDone: script=" + scriptLoadDone + " auth=" + authenticationDone);
    if (scriptLoadDone && authenticationDone) {
      applyScriptSpecificConfigs(pluginInitMessage);
      notifyPreparationDone();
    }
  }

  /**
   * Notifies the frontend that the plugin preparation is done.
   */
  private void notifyPreparationDone() {
    // Cancels the pending timeout so that it cannot report an error after success.
    this.handler.removeCallbacks(preparationTimeoutAction);
    if ((this.preparationHandler != null) && (this.preparationListener != null)) {
      this.preparationHandler.post(new Runnable() {
        @Override
        public void run() {
          // Checked again inside the posted task, because an earlier post may already have
          // delivered onPrepared and cleared the listener; clearing it makes delivery happen at
          // most once.
          if (JsPlugin.this.preparationListener != null) {
            JsPlugin.this.preparationListener.onPrepared("plugin.init.updated",
                scriptLoadDoneWithPluginUpdate);
            JsPlugin.this.preparationListener = null;
          }
        }
      });
    }
  }

  /**
   * Notifies the frontend that an error occurred while preparing the plugin.
   */
  private void notifyPreparationError(final Exception error) {
    // The error path keeps the listener, so each reported error is delivered, even after a timeout
    // has already been reported.
    this.handler.removeCallbacks(preparationTimeoutAction);
    if ((this.preparationHandler != null) && (this.preparationListener != null)) {
      this.preparationHandler.post(new Runnable() {
        @Override
        public void run() {
          if (JsPlugin.this.preparationListener != null) {
            JsPlugin.this.preparationListener.onPreparationError(error);
          }
        }
      });
    }
  }

  /**
   * Sends network hooks to the base engine. A PluginException from any call is reported and the
   * call is repeated on the Java network plugin, which is captured when the bridge is built.
   */
  public class NetworkPluginBridge implements NetworkPlugin {
    final NativePlugin.NetworkPlugin fallbackPlugin = JsPlugin.this.fallbackPlugin.getNetworkPlugin();

    NetworkPluginBridge() {}

    @Override
    public void deleteCachedScript() {
      JsPlugin.this.scriptStore.remove("network");
    }

    @Override
    public Request onFragmentRequest(Request request, String mediaType) {
      Request requestIn;
      try {
        Gson gson = new Gson();
        String jsonRequest = gson.toJson(request);
        Request requestOut =
            fromJsonWrapper(
                gson,
                scriptHandler(base)
                    .callStringMethod(
                        "_mp_networkplugin_onFragmentRequest", jsonRequest, mediaType),
                Request.class);
        if (requestOut == null) {
          throw new PluginException("response is null");
        }
        requestIn = requestOut;
      } catch (PluginException e) {
        JsPlugin.this.notifyPluginError(e);
        requestIn = this.fallbackPlugin.onFragmentRequest(request, mediaType);
      }
      return requestIn;
    }

    @Override
    public void onFragmentResponse(Response response, String mediaType) {
      try {
        String jsonResponse = new Gson().toJson(response);

        scriptHandler(base)
            .postVoidCall("_mp_networkplugin_onFragmentResponse", jsonResponse, mediaType);
      } catch (PluginException e) {
        JsPlugin.this.notifyPluginError(e);
        this.fallbackPlugin.onFragmentResponse(response, mediaType);
      }
    }

    @Override
    public Request onManifestRequest(Request request) {
      Request requestIn;
      try {
        Gson gson = new Gson();
        String jsonRequest = gson.toJson(request);
        Request requestOut =
            fromJsonWrapper(
                gson,
                scriptHandler(base)
                    .callStringMethod("_mp_networkplugin_onManifestRequest", jsonRequest),
                Request.class);
        if (requestOut == null) {
          throw new PluginException("response is null");
        }
        requestIn = requestOut;
      } catch (PluginException e) {
        JsPlugin.this.notifyPluginError(e);
        requestIn = this.fallbackPlugin.onManifestRequest(request);
      }
      return requestIn;
    }

    @Override
    public void onManifestResponse(Response response) {
      try {
        String jsonResponse = new Gson().toJson(response);

        scriptHandler(base).postVoidCall("_mp_networkplugin_onManifestResponse", jsonResponse);
      } catch (PluginException e) {
        JsPlugin.this.notifyPluginError(e);
        this.fallbackPlugin.onManifestResponse(response);
      }
    }
  }

  /**
   * Sends DRM hooks to the base engine. Key requests leave through onKeyRequest, and the answer
   * comes back when the script calls setKeyResponse, which is routed here through
   * JsMethodInvocation.
   */
  public class DrmPluginBridge implements DRMPlugin {
    private Callback callback = null;
    private final NativePlugin.DRMPlugin fallbackPlugin = JsPlugin.this.fallbackPlugin.getDrmPlugin();

    private DrmPluginBridge() {}

    private String toKeyRequestJson(KeyRequest request) {
      // serializeNulls keeps null fields as explicit JSON nulls, so the script sees null
      // properties instead of missing ones.
      Gson gson = new GsonBuilder().serializeNulls().create();
      return gson.toJson(request);
    }

    @Override
    public void deleteCachedScript() {
      JsPlugin.this.scriptStore.remove("drm");
    }

    @Override
    public void onKeyRequest(
        int sessionId, KeyRequest request, ContentProtection contentProtection) {
      try {
        Gson gson = new Gson();
        String jsonRequest = toKeyRequestJson(request);
        String jsonContentProtection = gson.toJson(contentProtection);

        scriptHandler(base)
            .postVoidCall(
                "_mp_drmplugin_onKeyRequest", sessionId, jsonRequest, jsonContentProtection);
      } catch (PluginException e) {
        JsPlugin.this.notifyPluginError(e);
        this.fallbackPlugin.onKeyRequest(sessionId, request, contentProtection);
      }
    }

    @Override
    public ContentProtection onKeyRequired(
        ContentProtection[] potentialValidContentProtections) {
      try {
        Gson gson = new Gson();
        String jsonInput = gson.toJson(potentialValidContentProtections);

        String jsonResponse = scriptHandler(base).callStringMethod("_mp_drmplugin_onKeyRequired", jsonInput);
        if (jsonResponse != null) {
          return fromJsonWrapper(gson, jsonResponse, ContentProtection.class);
        }
        MediaLog.w(TAG, "onKeyRequired returned null");
        return null;
      } catch (PluginException e) {
        JsPlugin.this.notifyPluginError(e);
        return this.fallbackPlugin.onKeyRequired(potentialValidContentProtections);
      }
    }

    @Override
    public void onKeyResult(int sessionId, KeyResult result) {
      try {
        Gson gson = new Gson();
        String jsonResult = gson.toJson(result);

        scriptHandler(base).postVoidCall("_mp_drmplugin_onKeyResult", sessionId, jsonResult);
      } catch (PluginException e) {
        JsPlugin.this.notifyPluginError(e);
        this.fallbackPlugin.onKeyResult(sessionId, result);
      }
    }

    @Override
    public void setCallback(Callback callback) {
      this.callback = callback;
      this.fallbackPlugin.setCallback(callback);
    }

    @Override
    public void setKeyResponse(int sessionId, KeyResponse keyResponse) {
      int errorCode = keyResponse.errorCode;
      if (errorCode != 0) {
        this.callback.onKeyError(sessionId, errorCode, keyResponse.errorMessage);
      } else {
        this.callback.onKeyResponse(sessionId, keyResponse.message);
      }
    }
  }

  /**
   * Sends adaptive streaming decisions to the base engine and keeps the configuration it was
   * given; failed script calls fall back to the Java adaptive plugin.
   */
  public class AdaptivePluginBridge implements AdaptivePlugin {
    public AdaptiveStreamingConfiguration configuration = new AdaptiveStreamingConfiguration();
    private final AdaptivePlugin fallbackPlugin = JsPlugin.this.fallbackPlugin.getAdaptivePlugin();

    @Override
    public void deleteCachedScript() {
      JsPlugin.this.scriptStore.remove("adaptivestreaming");
    }

    @Override
    public int determineNextRepresentation(
        Stream stream,
        Representation[] representations,
        int lastRepresentationIndex,
        int estimatedBandwidthBps,
        long cachedDurationMillis) {
      int ret;
      Gson gson = new Gson();
      String jsonStream = gson.toJson(stream);
      String jsonRepresentations = gson.toJson(representations);

      try {
        ret =
            scriptHandler(base)
                .callIntMethod(
                    "_mp_adaptivestreamingplugin_determineNextRepresentation",
                    jsonStream,
                    jsonRepresentations,
                    lastRepresentationIndex,
                    estimatedBandwidthBps,
                    cachedDurationMillis);
      } catch (PluginException e) {
        JsPlugin.this.notifyPluginError(e);
            ret =
            this.fallbackPlugin.determineNextRepresentation(
                stream,
                representations,
                lastRepresentationIndex,
                estimatedBandwidthBps,
                cachedDurationMillis);
      }
      return ret;
    }

    @Override
    public int estimateBandwidth(
        BandwidthEstimationSample[] samples, long totalBytesTransferred) {
      int bandwidth;
      try {
        Gson gson = new Gson();
        String jsonSamples = gson.toJson(samples);

        bandwidth =
            scriptHandler(base)
                .callIntMethod(
                    "_mp_adaptivestreamingplugin_estimateBandwidth",
                    jsonSamples,
                    totalBytesTransferred);
      } catch (PluginException e) {
        JsPlugin.this.notifyPluginError(e);
        bandwidth = this.fallbackPlugin.estimateBandwidth(samples, totalBytesTransferred);
      }
      return bandwidth;
    }

    @Override
    public AdaptiveStreamingConfiguration getConfiguration() {
      return configuration;
    }

    @Override
    public AdaptiveStreamingConfiguration onConfiguration(
        AdaptiveStreamingConfiguration adaptiveStreamingConfiguration) {
      AdaptiveStreamingConfiguration conf;
      try {
        Gson gson = new Gson();
        String jsonIn = gson.toJson(adaptiveStreamingConfiguration);

        String jsonOut =
            scriptHandler(base)
                .callStringMethod("_mp_adaptivestreamingplugin_onConfiguration", jsonIn);

        conf = fromJsonWrapper(gson, jsonOut, AdaptiveStreamingConfiguration.class);

      } catch (PluginException e) {
        JsPlugin.this.notifyPluginError(e);
        this.fallbackPlugin.onConfiguration(adaptiveStreamingConfiguration);
        conf = adaptiveStreamingConfiguration;
      }
      return conf;
    }

    @Override
    public void setConfiguration(AdaptiveStreamingConfiguration adaptiveStreamingConfiguration) {
      configuration = adaptiveStreamingConfiguration;
    }
  }

  /**
   * Sends QoE hooks to the dedicated qoe engine instead of base, and parses the script's QoE
   * responses into alerts, interval changes and script update requests.
   */
  public class QoePluginBridge implements QOEPlugin {
    private final NativePlugin.QOEPlugin fallbackPlugin = JsPlugin.this.fallbackPlugin.getQOEPlugin();

    @Override
    public void deleteCachedScript() {
      JsPlugin.this.scriptStore.remove(qoe);
    }

    @Override
    public void onConfiguration(QOEConfig qoeConfig) {
      Gson gson = new Gson();
      String oldJsonConfig = gson.toJson(qoeConfig);
      String jsonConfig;
      try {
        jsonConfig =
            scriptHandler(qoe)
                .callStringMethod("_mp_qoeplugin_onConfiguration", oldJsonConfig);

        QOEConfig scriptConfig = fromJsonWrapper(gson, jsonConfig, QOEConfig.class);
        qoeConfig.interval = scriptConfig.interval;
      } catch (PluginException e) {
        JsPlugin.this.notifyPluginError(e);
        this.fallbackPlugin.onConfiguration(qoeConfig);
      }
    }

    @Override
    public void onQOEEvent(String downloadReportMessage, Map<String, Object> properties) {
      MediaLog.v(
          "Neo.JsPlugin", "QOE Report: " + downloadReportMessage);
      try {
        JSONObject jo = new JSONObject();
        String key;
        for (Iterator<String> keys = properties.keySet().iterator(); keys.hasNext(); ) {
          key = keys.next();
          try {
            jo.put(key, properties.get(key));
          } catch (Exception e) {
          }
        }

        scriptHandler(qoe)
            .postVoidCall("_mp_qoeplugin_onQOEEvent", downloadReportMessage, jo.toString());
      } catch (PluginException e) {
        JsPlugin.this.notifyPluginError(e);
        this.fallbackPlugin.onQOEEvent(downloadReportMessage, properties);
        return;
      }
    }

    @Override
    public void provideQOEResponse(String response) {
      MediaLog.v(
          "Neo.JsPlugin", "QOE response: " + response);
      try {
        JSONObject jo = new JSONObject(response);
        if (!jo.isNull("alert")) {
          JSONObject qoeAlert = (JSONObject) jo.get("alert");
          notifyQoEAlert(qoeAlert.toString());
        }

        if (!jo.isNull("reportInterval")) {
          int reportInterval = jo.optInt("reportInterval", -1);
          MediaLog.i(
              "Neo.JsPlugin",
              "updating reportInterval=" + reportInterval);
          updateQoEEnvironment(reportInterval);
        }

        if (!jo.isNull("plugins")) {
          final JSONArray pluginsJson = jo.getJSONArray("plugins");
          if (pluginsJson.length() > 0) {
            Gson gson = new Gson();
            PluginUpdateInfo.Item[] itemsArray =
                new PluginUpdateInfo.Item[pluginsJson.length()];
            for (int i = 0; i < pluginsJson.length(); i++) {
              String itemString = pluginsJson.getJSONObject(i).toString();
              itemsArray[i] = fromJsonWrapper(gson, itemString, PluginUpdateInfo.Item.class);
            }
            PluginUpdateInfo info = new PluginUpdateInfo(itemsArray);
            notifyScriptUpdateRequest(info);
          }
        } else {
          MediaLog.d(
              "Neo.JsPlugin", "No items in the plugins element");
        }
      } catch (JSONException e) {
        // Malformed response JSON is logged and also reported as a PluginException that wraps the
        // cause.
        MediaLog.e("Neo.JsPlugin", "error in provideQOEResponse", e);
        JsPlugin.this.notifyPluginError(
            new PluginException("json error " + e, e));
      } catch (PluginException e) {
        JsPlugin.this.notifyPluginError(e);
            return;
      }
    }

    @Override
    public void requestShowAlert(
        QOEHighlyCriticalInfo info, QOEViewInfo viewInfo, String requestString) {
      MediaLog.v("Neo.JsPlugin", "QOE highly critical information");
      notifyPreAlert(info, viewInfo, requestString);
    }
  }
}
