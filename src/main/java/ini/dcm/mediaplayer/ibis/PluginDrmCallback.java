/*
 * Connects the player's DRM callback interface to a plugin that chooses the protection system and
 * fetches licenses. selectScheme builds one ContentProtection for each scheme the device supports
 * and sorts them by the plugin's priority list. It keeps the chosen entry's custom data, and later
 * key and license requests send that data along. executeKeyRequest and executeLicenseRequest pass
 * the request to the plugin and block on this object's monitor until setKeyResponse or
 * notifyKeyError wakes them. Provisioning goes straight over HTTP with at most two tries, and
 * reportProvisionResult tells the plugin the outcome.
 */
package ini.dcm.mediaplayer.ibis;

import android.annotation.TargetApi;
import android.media.MediaDrm;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import mediaplayer.ibis.drm.MediaDrmCallback;

import ini.dcm.mediaplayer.ibis.plugin.Plugin;
import ini.dcm.mediaplayer.plugin.UserPluginException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * keyResponse, errorCode and errorMessage carry the plugin's answer from its callback into the
 * blocked request thread. customData carries the selection from selectScheme into later requests,
 * so it stays null if no selection has happened yet.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class PluginDrmCallback implements MediaDrmCallback {

  private Plugin plugin;
  private byte[] keyResponse = null;
  private int errorCode = 0;
  private String errorMessage = null;
  private String origin;
  private String customData;
  private int instanceId;
  /**
   * Shared by every instance and raised once per construction, so instanceId numbers callbacks 1,
   * 2, 3… in creation order; the id goes with every onKeyRequest2 and onKeyResult2 call.
   */
  private static int instanceCount = 0;

  public PluginDrmCallback(Plugin plugin, String origin) {
    this.plugin = plugin;
    this.origin = origin;
    instanceId = ++instanceCount;
  }

  // Lets the plugin choose one of the device supported protection systems.
  @Nullable
  @Override
  public UUID selectScheme(UUID[] uuids, DrmInitData.SchemeData[] keys)
      throws InvalidUuidSelectionException, Plugin.Exception {
    // uuids and keys are parallel arrays read at the same index, so keys needs at least
    // uuids.length entries.
    List<Plugin.ContentProtection> systems = new ArrayList<>();
    for (int i = 0; i < uuids.length; i++) {
      UUID uuid = uuids[i];
      DrmInitData.SchemeData key = keys[i];
      if (MediaDrm.isCryptoSchemeSupported(uuid)) {
        String data;
        // Only PlayReady and Widevine can get custom data from the configuration; any other
        // supported scheme is offered with null custom data.
        if (uuid.equals(C.PLAYREADY_UUID)) {
          data = plugin.getConfiguration().getSetting("plugin.drm.playready.license.customData");
        }
        else if (uuid.equals(C.WIDEVINE_UUID)) {
          data = plugin.getConfiguration().getSetting("plugin.drm.widevine.license.customData");
        }
        else {
          data = null;
        }
        systems.add(new Plugin.ContentProtection(uuid.toString(), key.data, data));
      }
      else {
        MediaLog.logDebug("Ibis.Callback", "found unsupported scheme: " + uuid.toString());
      }
    }
    // The plugin is only asked when at least one scheme is supported; otherwise the caller gets
    // null.
    if (systems.isEmpty()) {
      MediaLog.logWarning("Ibis.Callback", "no supported uuid");
      return null;
    }
    // Orders entries by their position in the plugin's priority list, e.g. priorities [Widevine,
    // PlayReady] put a Widevine entry ahead of a PlayReady one.
    Collections.sort(systems, new UuidOrderComparator(plugin));

    Plugin.ContentProtection system = plugin.requireKeys(systems.toArray(new Plugin.ContentProtection[systems.size()]));
    if (system == null) {
      MediaLog.logWarning("Ibis.Callback", "plugin didn't choose a protection system");
      return null;
    }
    // Stored before the UUID is checked, so customData is already replaced even when the method
    // then throws.
    customData = system.customData;

    // A null or malformed UUID in the plugin's choice becomes InvalidUuidSelectionException
    // instead of a null result.
    if (system.uuid != null) {
      try {
        return UUID.fromString(system.uuid);
      }
      catch (IllegalArgumentException e) {
        throw new InvalidUuidSelectionException("invalid UUID " + system.uuid);
      }
    }
    throw new InvalidUuidSelectionException("UUID in the selected ContentProtection is null");
  }

  // Extra properties for the key request.
  @Nullable
  @Override
  public HashMap<String, String> getKeyRequestProperties(UUID uuid) {
    // Only PlayReady gets a header, PRCustomData, and only when selectScheme left non-empty custom
    // data; every other scheme gets an empty map.
    HashMap<String, String> hash = new HashMap<String, String>();
    if (uuid.equals(C.WIDEVINE_UUID)) {
      // nothing to add
    }
    else if (uuid.equals(C.PLAYREADY_UUID)) {
      if (!TextUtils.isEmpty(customData)) {
        hash.put("PRCustomData", customData);
      }
    }
    return hash;
  }

  // Has the plugin fetch the license and blocks until it answers.
  @Override
  public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request,
      byte[] licenseServerUrl)
    throws Plugin.Exception, UserPluginException, InterruptedException {

    // Installed before onKeyRequest2 so that a reply which arrives during that call still reaches
    // this instance; both handlers ignore the request number.
    plugin.setDrmCallback(new Plugin.DrmCallback() {
      @Override public void onKeyError(int request, int code, String message) {
        notifyKeyError(code, message);
      }
      @Override public void onKeyResponse(int request, byte[] response) {
        setKeyResponse(response);
      }
    });

    String uuidUrl = null;
    if (uuid.equals(C.PLAYREADY_UUID)) {
      uuidUrl = plugin.getConfiguration().getSetting("plugin.drm.playready.license.url");
    }
    else if (uuid.equals(C.WIDEVINE_UUID)) {
      uuidUrl = plugin.getConfiguration().getSetting("plugin.drm.widevine.license.url");
    }
    // A configured license URL for the scheme takes priority; schemes without one, and any scheme
    // other than PlayReady or Widevine, use the URL from the request.
    String url = uuidUrl != null ? uuidUrl : request.getLicenseServerUrl();
    Plugin.KeyRequest licenseRequest = new Plugin.KeyRequest(url, request.getData());

    // Clears any earlier failure so that it cannot fail this request.
    setError(0, null);
    plugin.onKeyRequest2(instanceId, licenseRequest,
        new Plugin.ContentProtection(uuid.toString(), licenseServerUrl, customData));
    // The check runs under the lock, so a reply already delivered, even from inside onKeyRequest2,
    // skips the wait; otherwise wait() releases the monitor until setKeyResponse or notifyKeyError
    // calls notifyAll.
    synchronized (PluginDrmCallback.this) {
      if (keyResponse == null && errorCode == 0) {
        PluginDrmCallback.this.wait();
      }
    }
    // A non-zero code always ends in UserPluginException; an empty message is filled in, e.g. code
    // 503 gives "network error 503".
    if (errorCode != 0) {
      if (TextUtils.isEmpty(errorMessage)) {
        errorMessage = "network error " + errorCode;
      }
      throw new UserPluginException(errorCode, errorMessage);
    }
    return keyResponse;
  }

  // Properties for the provisioning of the given scheme.
  @Nullable
  @Override
  public Map<String, Object> getMediaDrmProperties(UUID uuid) {
    // Only Widevine gets a property, the origin given to the constructor; every other scheme gets
    // null.
    if (uuid.equals(C.WIDEVINE_UUID)) {
      Map<String, Object> hash = new HashMap<String, Object>(1);
      hash.put("origin", origin);
      return hash;
    }
    else if (uuid.equals(C.PLAYREADY_UUID)) {
    }
    return null;
  }

  private void setError(int code, String message) {
    errorCode = code;
    errorMessage = message;
  }

  @Override
  public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) {
    String url = request.getDefaultUrl();
    byte[] data = request.getData();
    HashMap<String,List<String>> hash = new HashMap<String,List<String>>();
    Map<String,String> properties = null; // stock ProvisionRequest carries no request properties
    if (properties != null) {
      for (Map.Entry<String,String> e: properties.entrySet()) {
        hash.put(e.getKey(), Collections.singletonList(e.getValue()));
      }
    }
    // For Widevine the request bytes move from the body into the URL as the signedRequest
    // parameter, decoded with the platform default charset, and an empty body is posted.
    if (uuid.equals(C.WIDEVINE_UUID)) {
      data = new byte[0];
      url += "&signedRequest=" + new String(request.getData());
    }
    else if (uuid.equals(C.PLAYREADY_UUID)) {
    }
    LicenseHttpClient client = new LicenseHttpClient();
    Exception err = null;
    int retries = 2;
    LicenseHttpClient.Response response = null;
    // A success or a 4xx status ends the loop at once. Other statuses and IOExceptions are
    // retried, each followed by a one-second pause, including after the last try. An interrupt
    // during the pause ends the loop.
    for (int tries = 0; tries < retries; tries++) {
      try {
        MediaLog.logVerbose("Ibis.Callback", "provisioning #" + (tries + 1) + '/' + retries);
        response = client.post(url, hash, data);
        if (response.isSuccessful()) {
          err = null;
          break;
        }
        // Integer division maps 400–499 to 4, e.g. 404 / 100 = 4, so client errors are never
        // retried.
        if (response.status / 100 == 4) {
          err = null;
          MediaLog.logDebug("Ibis.Callback", "provisioning error: HTTP " + response.status);
          break;
        }
        err = null;
        MediaLog.logDebug("Ibis.Callback", "provisioning error: HTTP " + response.status);
      }
      catch (IOException e) {
        err = e;
        MediaLog.logDebug("Ibis.Callback", "provisioning error: " + e);
      }
      try {
        Thread.sleep(1000);
        MediaLog.logDebug("Ibis.Callback", "retrying request");
      }
      catch (InterruptedException ignore) {
        break;
      }
    }
    // Only the last try decides: an IOException is rethrown as it is, and an HTTP failure becomes
    // an IOException such as "HTTP status code 503".
    if (err != null) {
      throw rethrow(err);
    }
    else if (!response.isSuccessful()) {
      throw rethrow(new IOException("HTTP status code " + response.status));
    }
    return response.body;
  }

  // Like the key request above, but wraps the license in a response; "bypass:" requests are answered directly.
  @NonNull @Override
  public MediaDrmCallback.Response executeLicenseRequest(UUID uuid, ExoMediaDrm.KeyRequest request,
      byte[] licenseServerUrl)
    throws Plugin.Exception, UserPluginException, InterruptedException {

    plugin.setDrmCallback(new Plugin.DrmCallback() {
      @Override public void onKeyError(int request, int code, String message) {
        notifyKeyError(code, message);
      }
      @Override public void onKeyResponse(int request, byte[] response) {
        setKeyResponse(response);
      }
    });

    // A request with no data whose URL starts with "bypass:" is answered at once with status 200
    // and the empty data, without asking the plugin.
    if (request.getData().length == 0 && request.getLicenseServerUrl() != null &&
        request.getLicenseServerUrl().startsWith("bypass:")) {
      return new MediaDrmCallback.Response(request.getLicenseServerUrl(), 200, null, request.getData());
    }

    String uuidUrl = null;
    if (uuid.equals(C.PLAYREADY_UUID)) {
      uuidUrl = plugin.getConfiguration().getSetting("plugin.drm.playready.license.url");
    }
    else if (uuid.equals(C.WIDEVINE_UUID)) {
      uuidUrl = plugin.getConfiguration().getSetting("plugin.drm.widevine.license.url");
    }
    String url = uuidUrl != null ? uuidUrl : request.getLicenseServerUrl();
    Plugin.KeyRequest licenseRequest = new Plugin.KeyRequest(url, request.getData());

    setError(0, null);
    plugin.onKeyRequest2(instanceId, licenseRequest,
        new Plugin.ContentProtection(uuid.toString(), licenseServerUrl, customData));
    synchronized (PluginDrmCallback.this) {
      if (keyResponse == null && errorCode == 0) {
        PluginDrmCallback.this.wait();
      }
    }
    if (errorCode != 0) {
      if (TextUtils.isEmpty(errorMessage)) {
        errorMessage = "network error " + errorCode;
      }
      throw new UserPluginException(errorCode, errorMessage);
    }
    // The response carries the URL actually used, configured or from the request, and always
    // status 200; plugin failures have already been thrown above.
    return new MediaDrmCallback.Response(url, 200, null, keyResponse);
  }

  /**
   * Stores the plugin's license and wakes every thread blocked in a request on this instance.
   */
  public void setKeyResponse(byte[] resp) {
    synchronized (PluginDrmCallback.this) {
      keyResponse = resp;
      PluginDrmCallback.this.notifyAll();
    }
  }

  /**
   * Records the failure before waking the waiters, so a woken request sees the non-zero code.
   */
  public void notifyKeyError(int code, String message) {
    setError(code, message);
    synchronized (PluginDrmCallback.this) {
      PluginDrmCallback.this.notifyAll();
    }
  }

  // Reports the outcome of the provisioning to the plugin.
  @Override
  public void reportProvisionResult(UUID uuid, Throwable err) throws Plugin.Exception {
    // A failure is sent as a KeyResult with the code ExceptionParser derives and the throwable's
    // text; success sends the no-argument KeyResult.
    if (err != null) {
      plugin.onKeyResult2(instanceId,
          new Plugin.KeyResult(ExceptionParser.parse(err).code, err.toString()));
    }
    else {
      plugin.onKeyResult2(instanceId, new Plugin.KeyResult());
    }
  }

  /**
   * Sorts by each UUID's index in the plugin's priority array, taken once at construction.
   */
  private static class UuidOrderComparator implements Comparator<Plugin.ContentProtection> {

    private final List<UUID> uuidOrder;

    UuidOrderComparator(Plugin plugin) {
      UUID[] allowedUuids = plugin.getProtectionSystemPriorities();
      uuidOrder = Arrays.asList(allowedUuids);
    }

    @Override
    public int compare(Plugin.ContentProtection o1, Plugin.ContentProtection o2) {
      // indexOf returns -1 for a UUID that is not in the list, so such entries sort ahead of every
      // listed one.
      return uuidOrder.indexOf(UUID.fromString(o1.uuid)) -
          uuidOrder.indexOf(UUID.fromString(o2.uuid));
    }

  }

  // Throws the given exception unchanged, also when it is checked.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
    // The cast to T is erased, so no check runs and checked exceptions pass unchanged; the
    // RuntimeException return type lets callers write "throw rethrow(e)", which the compiler
    // accepts as ending the method.
    throw (T) e;
  }

  /**
   * The constructor is private, so only this class can create the exception; selectScheme throws
   * it when the plugin's chosen UUID is null or malformed.
   */
  public static class InvalidUuidSelectionException extends Exception {

    private InvalidUuidSelectionException(String message) {
      super(message);
    }

  }

}
