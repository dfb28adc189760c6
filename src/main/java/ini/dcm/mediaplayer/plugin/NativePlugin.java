/*
 * Declares how a media player drives a plugin: session open and close, preparation, authentication
 * renewal, listener registration, and getters for four optional sub-plugins (adaptive bitrate, DRM
 * keys, network requests, QoE reporting) that may each return null. The nested classes are the
 * value objects those calls exchange. Configuration holds synchronized string settings, while
 * SharedData hands each stored value out only once. Util converts headers between the map form and
 * the HeaderField list used by Request and Response, and it compares dotted versions. QoE alert
 * styling is read from JSON with Gson, and each part falls back to fixed defaults.
 */
package ini.dcm.mediaplayer.plugin;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import ini.dcm.mediaplayer.ibis.QoEManager;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface NativePlugin {

  /**
   * OK is the zero error code that the success constructors KeyResponse(byte[]) and KeyResult()
   * fill in, so any error code can be checked against it.
   */
  class ErrorCode {
    public static final int OK = 0;
    public static final int FAILED_TO_GET_LICENSE = -2023;
  }

  /**
   * DRM system identifiers as lowercase, hyphenated strings; a String comparison against them is
   * exact and case-sensitive.
   */
  String UUID_PLAYREADY = "9a04f079-9840-4286-ab92-e65be0885f95";
  String UUID_WIDEVINE  = "edef8ba9-79d6-4ace-a3c8-27dcd51d21ed";

  /**
   * Media type names for the three track kinds, kept as plain strings.
   */
  String MEDIA_TYPE_AUDIO = "audio";
  String MEDIA_TYPE_TEXT = "text";
  String MEDIA_TYPE_VIDEO = "video";

  /**
   * Source retention drops this annotation at compile time, so it can mark declarations for
   * readers and tools but reflection cannot see it at run time.
   */
  @Retention(RetentionPolicy.SOURCE)
  @interface PluginName {}

  void closeSession();

  @Nullable
  AdaptivePlugin getAdaptivePlugin();

  Configuration getConfiguration();

  @Nullable
  DRMPlugin getDrmPlugin();

  @Nullable
  NetworkPlugin getNetworkPlugin();

  @Nullable
  QOEPlugin getQOEPlugin();

  SharedData getSharedData();

  void notifyPluginError(PluginException exception);

  void openSession();

  void prepare(String url, Handler eventHandler, PreparationListener listener, long millis);

  void renewAuthentication();

  void requestPluginScriptUpdate(NativePlugin.PluginUpdateInfo requestedItems);

  void setEventHandler(Handler eventHandler);

  void setOnAlertListener(NativePlugin.OnAlertListener callback);

  void setOnErrorListener(NativePlugin.OnErrorListener callback);

  void setOnInfoListener(NativePlugin.OnInfoListener callback);

  void setOnPreAlertListener(NativePlugin.OnPreAlertListener callback);

  void registerQoeManager(QoEManager qoeManager);

  class Util {
    /**
     * A dotted version of up to three numeric components, ordered one component at a time; any
     * component after the third is ignored.
     */
    private static class PluginVersion implements Comparable<PluginVersion> {
      final int major;
      final int minor;
      final int patch;

      /**
       * Parsing stops at the first component that fails and keeps the ones already parsed, leaving
       * the rest at zero. "1.x.3" gives 1.0.0 and "1.2.x" gives 1.2.0. An empty or null string
       * gives 0.0.0, because the first parse or the split throws.
       */
      PluginVersion(String version) {
        int major, minor, patch;

        major = minor = patch = 0;
        try {
          String[] subVersions = version.split("\\.");

          if(0 < subVersions.length)
            major = Integer.parseInt(subVersions[0]);

          if(1 < subVersions.length)
            minor = Integer.parseInt(subVersions[1]);

          try {
            if(2 < subVersions.length)
              patch = Integer.parseInt(subVersions[2]);
          }
          catch(Exception e) {
            // ignore
          }
        }
        catch(Exception e) {
          // ignore
        }

        // The final fields are assigned once, from locals, after the try blocks. Final fields must
        // be definitely assigned exactly once, which assignments inside a try with fallbacks in
        // the catches could not guarantee.
        this.major = major;
        this.minor = minor;
        this.patch = patch;
      }

      /**
       * Returns the difference of the first component that differs, so only the sign carries
       * meaning: 1.2.0 against 1.3.5 gives 2 - 3 = -1, and equal versions give 0.
       */
      @Override
      public int compareTo(@NonNull PluginVersion o) {
        if(major != o.major)
          return major - o.major;
        else
          if(minor != o.minor)
            return minor - o.minor;
        else
          return patch - o.patch;
      }
    }

    /**
     * The arguments are compared in reverse order inside, so the result is positive when r is the
     * higher version, negative when l is, and zero when they are equal. For example,
     * compareVersions("1.2", "1.10") reads "1.10" as minor 10 and returns 10 - 2 = 8.
     */
    public static int compareVersions(String l, String r) {
      return new PluginVersion(r).compareTo(new PluginVersion(l));
    }

    /**
     * Groups the flat header list by exact, case-sensitive name into lists of values, keeping each
     * name's values in input order, so repeated names stay as separate entries. A null collection
     * yields an empty map, and the HashMap gives no order across names.
     */
    public static Map<String, List<String>> convertHeaderFieldsToHttpHeaders(
            Collection<NetworkPlugin.HeaderField> headers) {
      Map<String, List<String>> result = new HashMap<>();
      // headers may be null
      if(headers == null)
        return result;

      for(NetworkPlugin.HeaderField eachHeader : headers) {
        // The list is created on the first occurrence of a name, so later occurrences append to
        // it.
        if(!result.containsKey(eachHeader.name))
          result.put(eachHeader.name, new ArrayList<String>());

        result.get(eachHeader.name).add(eachHeader.value);
      }

      return result;
    }

    /**
     * Flattens the map into one HeaderField per value, so a name with two values yields two fields
     * and a name with an empty list yields none. A null map yields an empty list, and field order
     * follows the map's key iteration.
     */
    public static Collection<NetworkPlugin.HeaderField> convertHttpHeadersToHeaderFields(
            Map<String, List<String>> headers) {
      Collection<NetworkPlugin.HeaderField> result = new ArrayList<>();

      if(headers == null)
        return result;

      for(String eachName : headers.keySet()) {
        for(String eachValue : headers.get(eachName))
          result.add(new NetworkPlugin.HeaderField(eachName, eachValue));
      }

      return result;
    }
  }

  interface AdaptivePlugin {

    /**
     * Has no fields; it is only the typed value passed through getConfiguration, onConfiguration
     * and setConfiguration.
     */
    final class AdaptiveStreamingConfiguration implements Serializable {

    }

    /**
     * One measurement; estimateBandwidth receives an array of these together with a total byte
     * count.
     */
    final class BandwidthEstimationSample implements Serializable {
      public long elapsedTime;
      public long size;
    }

    final class Representation implements Serializable {
      public int bitrate;
    }

    /**
     * A Stream holds streamId -1 and an empty mediaType until a caller assigns other values.
     */
    final class Stream implements Serializable {
      public int streamId = -1;
      public String mediaType = "";
    }

    void deleteCachedScript();

    int determineNextRepresentation(Stream stream, Representation[] candidates, int currentRepresentation,
                                   int estimatedBandwidthBps, long cachedDurationMillis);

    int estimateBandwidth(BandwidthEstimationSample[] samples, long totalBytesTransferred);

    /**
     * Gets AdaptiveStreamingConfiguration object.
     * @return AdaptiveStreamingConfiguration object.
     */
    AdaptiveStreamingConfiguration getConfiguration();

    AdaptiveStreamingConfiguration onConfiguration(AdaptiveStreamingConfiguration config);

    /**
     * Sets AdaptiveStreamingConfiguration object.
     * @param config AdaptiveStreamingConfiguration object.
     */
    void setConfiguration(AdaptiveStreamingConfiguration config);
  }

  interface DRMPlugin {

    interface Callback {
      void onKeyError(int requestId, int errorCode, String errorMessage);

      void onKeyResponse(int requestId, byte[] message);
    }

    /**
     * ContentProtection object.
     */
    final class ContentProtection implements Serializable {

      public final byte[] psshData;

      public final String uuid;

      /** Never null; a null value passed to the constructor becomes an empty string. */
      public String customData;

      /**
       * Creates new ContentProtection object.
       * @param uuid  UUID of the DRM system.
       * @param psshData PSSH data.
       * @param customData Custom data.
       */
      public ContentProtection(String uuid, byte[] psshData, String customData) {
        this.uuid = uuid;
        this.psshData = psshData;
        this.customData = customData;

        if (customData == null)
          this.customData = "";
      }

      @Override
      public String toString() {
        return "ContentProtection(" + uuid + ")";
      }
    }

    void deleteCachedScript();

    void onKeyRequest(int requestId, DRMPlugin.KeyRequest keyRequest, DRMPlugin.ContentProtection cp);

    void onKeyResult(int requestId, DRMPlugin.KeyResult result);

    ContentProtection onKeyRequired(ContentProtection[] candidates);

    void setCallback(DRMPlugin.Callback callback);

    void setKeyResponse(int requestId, DRMPlugin.KeyResponse response);

    /**
     * KeyRequest object.
     */
    final class KeyRequest implements Serializable {

      /** Null when an empty URL was given. */
      public final String requestUrl;

      public final byte[] message;

      /**
       * Creates new KeyRequest object.
       * @param requestUrl URL of the key request. An empty string is stored as null.
       * @param message Key request message.
       */
      public KeyRequest(String requestUrl, byte[] message) {
        // equals is called on requestUrl directly, so the argument must not be null.
        if (requestUrl.equals(""))
          this.requestUrl = null;
        else
          this.requestUrl = requestUrl;

        this.message = message;
      }

    }

    /**
     * KeyResponse object.
     */
    final class KeyResponse implements Serializable {

      /**
       * Stays 0, matching ErrorCode.OK, when built from a message alone. The int-only and
       * int-with-text constructors leave message null, and they set errorMessage to the given text
       * or to null.
       */
      public final int errorCode;

      public final byte[] message;

      public final String errorMessage;

      /**
       * Creates KeyResponse object that responses succeeded result.
       * @param message Response message
       */
      public KeyResponse(byte[] message) {
        this(message, 0, null);
      }

      /**
       * Creates KeyResponse object that responses failed result.
       * @param errorCode Error code.
       */
      public KeyResponse(int errorCode) {
        this(null, errorCode, null);
      }

      /**
       * Creates KeyResponse object that responses failed result with reason.
       * @param errorCode Error code.
       * @param errorMessage Error message.
       */
      public KeyResponse(int errorCode, String errorMessage) {
        this(null, errorCode, errorMessage);
      }

      /**
       * Creates KeyResponse object.
       * @param message Response message
       * @param errorCode Error code.
       * @param errorMessage custom error message.
       */
      public KeyResponse(byte[] message, int errorCode, String errorMessage) {
        this.message = message;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
      }
    }

    /**
     * result is true only through the no-argument constructor (code 0, null message) or an
     * explicit true. The failure constructor pairs false with the given code and message.
     */
    final class KeyResult implements Serializable {
      public final boolean result;

      /** Result error code. */
      public final int errorCode;

      /** Result error message. */
      public final String errorMessage;

      /**
       * Creates new KeyResult object with OK result.
       */
      public KeyResult() {
        this(true, 0, null);
      }

      /**
       * Creates new KeyResult object with failed result.
       */
      public KeyResult(int errorCode, String errorMessage) {
        this(false, errorCode, errorMessage);
      }

      public KeyResult(boolean result, int errorCode, String errorMessage) {
        this.result = result;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
      }
    }
  }

  /**
   * Every accessor locks this instance, so each single call is atomic, but a contains followed by
   * a get is not atomic as a pair.
   */
  class Configuration  {
    private HashMap<String, String> map = new HashMap<>();

    public synchronized boolean contains(String key) {
      return map.containsKey(key);
    }

    /**
     * Returns null both for an absent key and for a key set to null; contains tells the two cases
     * apart.
     */
    public synchronized String get(String key) {
      if(map.containsKey(key))
        return map.get(key);
      else
        return null;
    }

    public synchronized void remove(String key) {
      map.remove(key);
    }

    /**
     * A null value is stored as it is and is later read back as null.
     */
    public synchronized void set(String key, String value) {
      map.put(key, value);
    }

  }

  interface NetworkPlugin {

    final class Request implements Serializable {
      public long connectionTimeoutMs;

      public Collection<HeaderField> headers;

      public long readTimeoutMs;

      public String uri;

      public Request(String uri, Collection<HeaderField> headers, long connectionTimeoutMS, long readTimeoutMs) {
        this.uri = uri;
        // A null collection becomes an empty list (an empty map flattened by Util), so headers is
        // never null after construction. A non-null collection is stored as given, not copied.
        this.headers = headers != null ? headers : Util.convertHttpHeadersToHeaderFields(new HashMap<String, List<String>>());
        this.connectionTimeoutMs = connectionTimeoutMS;
        this.readTimeoutMs = readTimeoutMs;
      }
    }

    final class Response implements Serializable {

      public static class Builder {
        private String edgeIP;

        private Map<String, List<String>> headers;

        private String originalUri;

        private String uri;

        public Builder() {
          // headers starts as an empty map, and setHeaders turns null into a new empty map, so
          // addHeader and build always find a map.
          this.headers = new HashMap<>();
        }

        public Builder addHeader(String name, String value) {
          if(headers == null)
            headers = new HashMap<>();

          // Appends to the name's existing value list, so a repeated name keeps every value. When
          // the map came from setHeaders, the caller's map and lists change in place.
          if(headers.containsKey(name))
            headers.get(name).add(value);
          else {
            List<String> values = new ArrayList<>();
            values.add(value);

            headers.put(name, values);
          }

          return this;
        }

        /**
         * The header map is flattened into new HeaderFields at build time, so headers added after
         * a build do not change a Response already built. An unset uri, originalUri or edgeIP
         * stays null.
         */
        public Response build() {
          return new Response(uri, originalUri, Util.convertHttpHeadersToHeaderFields(headers), edgeIP);
        }

        public Builder setEdgeIP(String edgeIP) {
          this.edgeIP = edgeIP;
          return this;
        }

        public Builder setHeaders(Map<String, List<String>> headers) {
          this.headers = headers;
          if(headers == null)
            this.headers = new HashMap<>();

          return this;
        }

        public Builder setOriginalUri(String originalUri) {
          this.originalUri = originalUri;
          return this;
        }

        public Builder setUri(String uri) {
          this.uri = uri;
          return this;
        }
      }

      public final Collection<HeaderField> headers;
      public final String edgeIP;
      public final String originalUri;
      public final String uri;

      public Response(String uri, String originalUri, Collection<HeaderField> headers, String edgeIP) {
        this.uri = uri;
        this.originalUri = originalUri;
        // As in Request, a null headers argument becomes an empty collection.
        this.headers = headers != null ? headers : Util.convertHttpHeadersToHeaderFields(new HashMap<String, List<String>>());
        this.edgeIP = edgeIP;
      }
    }

    /**
     * A single name and value pair; a header with several values appears as several fields that
     * share one name.
     */
    final class HeaderField implements Serializable {
      public final String name;
      public final String value;

      public HeaderField(String name, String value) {
        this.name = name;
        this.value = value;
      }
    }

    void deleteCachedScript();

    /**
     * Returns a Request, which lets the plugin hand back the given object or a replacement.
     */
    Request onFragmentRequest(Request request, String mediaType);

    /**
     * The default hands this plugin, the response and the media type to NetworkPluginUtilsKt;
     * implementations may override it.
     */
    default void onFragmentResponse(Response response, String mediaType) {
      NetworkPluginUtilsKt.handleFragmentResponse(this, response, mediaType);
    }

    Request onManifestRequest(Request request);

    default void onManifestResponse(Response response) {
      NetworkPluginUtilsKt.handleManifestResponse(this, response);
    }
  }

  interface QOEPlugin {
    void deleteCachedScript();

    void onConfiguration(QOEConfig config);

    void onQOEEvent(String event, Map<String, Object> data);

    void provideQOEResponse(String data);

    void requestShowAlert(NativePlugin.QOEHighlyCriticalInfo criticalInfo, NativePlugin.QOEViewInfo viewInfo,
                          String content);

    /**
     * The no-argument constructor uses DEFAULT_INTERVAL of 10 and isDownloadOnly false. copy
     * builds a new instance from the two fields rather than calling clone.
     */
    class QOEConfig implements Cloneable, Serializable {
      public static final int DEFAULT_INTERVAL = 10;
      public int interval;
      public boolean isDownloadOnly;

      public QOEConfig() {
        this(DEFAULT_INTERVAL, false);
      }

      public QOEConfig(int interval, boolean isDownloadOnly) {
        this.interval = interval;
        this.isDownloadOnly = isDownloadOnly;
      }

      public QOEConfig copy() {
        return new QOEConfig(interval, isDownloadOnly);
      }
    }
  }

  class QOEHighlyCriticalInfo {
    public final String title;
    public final String subtitle;
    public final String message;

    public QOEHighlyCriticalInfo(String title, String subtitle, String message) {
      this.title = title;
      this.subtitle = subtitle;
      this.message = message;
    }
  }

  class QOEViewInfo implements Serializable {

    /**
     * Builds a QOEViewInfo from a JSON object whose titleInfo, subtitleInfo, messageInfo and
     * position members are all optional. An absent section keeps its default, and a present one is
     * read field by field over that same default.
     */
    static class QOEViewInfoDeserializer implements JsonDeserializer<QOEViewInfo> {

      @Override
      public QOEViewInfo deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        // The element must be a JSON object; Gson's getAsJsonObject throws IllegalStateException
        // otherwise.
        JsonObject jsonObject = jsonElement.getAsJsonObject();

        JsonElement titleInfo = jsonObject.get("titleInfo");
        JsonElement subtitleInfo = jsonObject.get("subtitleInfo");
        JsonElement messageInfo = jsonObject.get("messageInfo");
        JsonElement position = jsonObject.get("position");

        QOEViewDetailInfo tvdiTitleInfo, tvdiSubtitleInfo, tvdiMessageInfo;

        tvdiTitleInfo = NativePlugin.QOEViewDetailInfo.DEFAULT_TITLE_VIEW_DETAIL;
        tvdiSubtitleInfo = NativePlugin.QOEViewDetailInfo.DEFAULT_SUBTITLE_VIEW_DETAIL;
        tvdiMessageInfo = NativePlugin.QOEViewDetailInfo.DEFAULT_MESSAGE_VIEW_DETAIL;

        // A separate Gson is built for each section because the detail deserializer captures the
        // default it falls back on, and each section has its own. For example,
        // {"titleInfo":{"fontSize":14}} gives a title of size 14 that keeps the title default's
        // underline true and color "#ffffff".
        if(titleInfo != null) {
          Gson gson = new GsonBuilder().registerTypeAdapter(NativePlugin.QOEViewDetailInfo.class,
                  new NativePlugin.QOEViewDetailInfo.QOEViewDetailInfoDeserializer(tvdiTitleInfo)).create();

          tvdiTitleInfo = gson.fromJson(titleInfo, NativePlugin.QOEViewDetailInfo.class);
        }

        if(subtitleInfo != null) {
          Gson gson = new GsonBuilder().registerTypeAdapter(NativePlugin.QOEViewDetailInfo.class,
                  new NativePlugin.QOEViewDetailInfo.QOEViewDetailInfoDeserializer(tvdiSubtitleInfo)).create();

          tvdiSubtitleInfo = gson.fromJson(subtitleInfo, NativePlugin.QOEViewDetailInfo.class);
        }

        if(messageInfo != null) {
          Gson gson = new GsonBuilder().registerTypeAdapter(NativePlugin.QOEViewDetailInfo.class,
                  new NativePlugin.QOEViewDetailInfo.QOEViewDetailInfoDeserializer(tvdiMessageInfo)).create();

          tvdiMessageInfo = gson.fromJson(messageInfo, NativePlugin.QOEViewDetailInfo.class);
        }

        // A missing or JSON-null position falls back to "CENTER", the same value DEFAULT_VIEW_INFO
        // uses; any other element is read as a string.
        String strPosition = position == null || position.equals(JsonNull.INSTANCE) ? "CENTER" : position.getAsString();

        return new QOEViewInfo(strPosition, tvdiTitleInfo, tvdiSubtitleInfo, tvdiMessageInfo);
      }
    }

    /**
     * Matches what the deserializer returns for an empty JSON object: position "CENTER" and the
     * three default detail styles.
     */
    public static final NativePlugin.QOEViewInfo DEFAULT_VIEW_INFO = new NativePlugin.QOEViewInfo("CENTER",
            NativePlugin.QOEViewDetailInfo.DEFAULT_TITLE_VIEW_DETAIL, NativePlugin.QOEViewDetailInfo.DEFAULT_SUBTITLE_VIEW_DETAIL, NativePlugin.QOEViewDetailInfo.DEFAULT_MESSAGE_VIEW_DETAIL);

    public final String position;
    public final QOEViewDetailInfo titleInfo;
    public final QOEViewDetailInfo subtitleInfo;
    public final QOEViewDetailInfo messageInfo;

    public QOEViewInfo(String position, QOEViewDetailInfo titleInfo, QOEViewDetailInfo subtitleInfo,
                       QOEViewDetailInfo messageInfo) {
      this.position = position;
      this.titleInfo = titleInfo;
      this.subtitleInfo = subtitleInfo;
      this.messageInfo = messageInfo;
    }

  }

  class QOEViewDetailInfo implements Serializable {

    /**
     * The three defaults differ only in underline, which is true for the title alone; all three
     * use size 10, color "#ffffff" and no bold or italic.
     */
    public static final QOEViewDetailInfo DEFAULT_TITLE_VIEW_DETAIL = new QOEViewDetailInfo(false, false, 10, "#ffffff", true);
    public static final QOEViewDetailInfo DEFAULT_SUBTITLE_VIEW_DETAIL = new QOEViewDetailInfo(false, false, 10, "#ffffff", false);
    public static final QOEViewDetailInfo DEFAULT_MESSAGE_VIEW_DETAIL = new QOEViewDetailInfo(false, false, 10, "#ffffff", false);

    /**
     * Reads each of the five style fields when present and copies it from defaultInfo otherwise,
     * so partial JSON such as {"fontColor":"#000000"} changes only the color.
     */
    static class QOEViewDetailInfoDeserializer implements JsonDeserializer<QOEViewDetailInfo> {

      private final QOEViewDetailInfo defaultInfo;

      public QOEViewDetailInfoDeserializer(QOEViewDetailInfo defaultInfo) {
        this.defaultInfo = defaultInfo;
      }

      @Override
      public QOEViewDetailInfo deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        JsonObject jsonObject = jsonElement.getAsJsonObject();

        boolean fontStyleBold = defaultInfo.fontStyleBold;
        boolean fontStyleItalic = defaultInfo.fontStyleItalic;
        int fontSize = defaultInfo.fontSize;
        String fontColor = defaultInfo.fontColor;
        boolean underline = defaultInfo.underline;

        JsonElement boldElement = jsonObject.get("fontStyleBold");
        JsonElement italicElement = jsonObject.get("fontStyleItalic");
        JsonElement fontSizeElement = jsonObject.get("fontSize");
        JsonElement fontColorElement = jsonObject.get("fontColor");
        JsonElement underlineElement = jsonObject.get("underline");

        if(boldElement != null) {
          fontStyleBold = boldElement.getAsBoolean();
        }
        if(italicElement != null) {
          fontStyleItalic = italicElement.getAsBoolean();
        }
        if(fontSizeElement != null) {
          fontSize = fontSizeElement.getAsInt();
        }
        if(fontColorElement != null) {
          fontColor = fontColorElement.getAsString();
        }
        if(underlineElement != null) {
          underline = underlineElement.getAsBoolean();
        }

        return new QOEViewDetailInfo(fontStyleBold, fontStyleItalic, fontSize, fontColor, underline);
      }
    }

    public final boolean fontStyleBold;
    public final boolean fontStyleItalic;
    public final int fontSize;
    public final String fontColor;
    public final boolean underline;

    public QOEViewDetailInfo(boolean fontStyleBold, boolean fontStyleItalic, int fontSize,
                             String fontColor, boolean underline) {
      this.fontStyleBold = fontStyleBold;
      this.fontStyleItalic = fontStyleItalic;
      this.fontSize = fontSize;
      this.fontColor = fontColor;
      this.underline = underline;
    }
  }

  /**
   * items is marked non-null, and the package-private constructors limit creation to this package.
   */
  class PluginUpdateInfo {
    @NonNull
    final Item[] items;

    PluginUpdateInfo(@NonNull Item[] items) {
      this.items = items;
    }

    @Override
    public String toString() {
      // Joins the items as "Item(name, version)" separated by ", ". Two items give "Item(a, 1.0),
      // Item(b, 2.0)", and an empty array gives an empty string.
      String joined = "";

      for(Item each : items) {
        if(!joined.equals(""))
          joined += ", ";

        joined += "Item(" + each.name + ", " + each.version + ")";
      }

      return joined;
    }

    static class Item implements Serializable {
      public final String name;
      public final String version;

      Item(String name, String version) {
        this.name = name;
        this.version = version;
      }
    }
  }

  /**
   * Unlike Configuration, get here is a one-time read that removes the key, so a second get for
   * that key returns null and contains is then false. All methods lock this instance.
   */
  class SharedData {

    private Map<String, String> map = new HashMap<>();

    public synchronized boolean contains(String key) {
      return map.containsKey(key);
    }

    public synchronized String get(String key) {
      String value = map.get(key);

      // Remove key after getter called.
      map.remove(key);
      return value;
    }

    public synchronized void remove(String key) {
      map.remove(key);
    }

    public synchronized void set(String key, String value) {
      map.put(key, value);
    }
  }

  interface PreparationListener {
    /**
     * Callback after plugin preparation is done.
     */
    void onPrepared(String reason, boolean success);

    /**
     * Callback for preparation error.
     */
    void onPreparationError(Exception e);
  }

  interface OnAlertListener {
    void onAlert(String message);
  }

  interface OnErrorListener {
    void onError(PluginException e);
  }

  interface OnInfoListener {
    void onInfo(String message, boolean isOttMessage);
  }

  interface OnPreAlertListener {
    void onPreAlert(QOEHighlyCriticalInfo criticalInfo, QOEViewInfo viewInfo, String labelMessage);
  }

  interface ScriptUpdateRequestListener {
    void onScriptUpdateRequest(PluginUpdateInfo requestedItems);
  }

  void setScriptUpdateRequestListener(ScriptUpdateRequestListener listener);
}
