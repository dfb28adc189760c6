/*
 * Watches connectivity and reports a numeric network type to a listener through a handler. start
 * picks a handler, then from Android M registers a ConnectivityManager callback for validated
 * networks, and below M listens for the connectivity broadcast. Both paths feed getNetworkType and
 * then notifyNetworkType, which posts to the listener's handler. The reported values are 0, the
 * values of the subtype map, 4, 5 and 100, as getNetworkType and getActiveNetworkType assign them.
 * stop undoes start and expects start to have run, since it unregisters the receiver and clears
 * the handler that start set.
 */
package ini.dcm.mediaplayer.ibis;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.util.Util;

public class DeviceStatusMonitor {

  public interface NetworkTypeListener {
    void onNetworkTypeChanged(int networkType);
  }

  /**
   * Keys are TelephonyManager subtype codes; the entries inside the SDK check are only added on
   * N_MR1 and later, so on older devices those subtypes fall to 100 in mapNetworkSubtype.
   */
  private static SparseArray<Integer> NETWORK_TYPE_MAP = new SparseArray<Integer>() {
    {
      put(TelephonyManager.NETWORK_TYPE_UNKNOWN, 100);
      put(TelephonyManager.NETWORK_TYPE_GPRS, 1);
      put(TelephonyManager.NETWORK_TYPE_EDGE, 1);
      put(TelephonyManager.NETWORK_TYPE_UMTS, 2);
      put(TelephonyManager.NETWORK_TYPE_CDMA, 1);
      put(TelephonyManager.NETWORK_TYPE_EVDO_0, 2);
      put(TelephonyManager.NETWORK_TYPE_EVDO_A, 2);
      put(TelephonyManager.NETWORK_TYPE_1xRTT, 1);
      put(TelephonyManager.NETWORK_TYPE_HSDPA, 2);
      put(TelephonyManager.NETWORK_TYPE_HSUPA, 2);
      put(TelephonyManager.NETWORK_TYPE_HSPA, 2);
      put(TelephonyManager.NETWORK_TYPE_IDEN, 1);
      put(TelephonyManager.NETWORK_TYPE_EVDO_B, 2);
      put(TelephonyManager.NETWORK_TYPE_LTE, 3);
      put(TelephonyManager.NETWORK_TYPE_EHRPD, 2);
      put(TelephonyManager.NETWORK_TYPE_HSPAP, 2);
      if (Util.SDK_INT >= Build.VERSION_CODES.N_MR1) {
        put(TelephonyManager.NETWORK_TYPE_GSM, 2);
        put(TelephonyManager.NETWORK_TYPE_TD_SCDMA, 2);
        put(TelephonyManager.NETWORK_TYPE_IWLAN, 4);
      }
      // LTE carrier aggregation, not a public constant
      put(19, 3);
    }
  };

  private final Context context;
  /**
   * Registered by start on every API level, with an empty filter from M on, so stop always has a
   * receiver to unregister.
   */
  private BroadcastReceiver receiver;
  /**
   * Null when registration failed or after unregistering; stop checks it before unregistering.
   */
  private ActiveNetworkCallback networkCallback;
  private Handler handler;
  private Handler listenerHandler;
  private NetworkTypeListener listener;

  public DeviceStatusMonitor(Context context) {
    this.context = context;
  }

  public void stop() {
    context.unregisterReceiver(receiver);
    receiver = null;
    if (networkCallback != null) {
      unregisterNetworkCallback();
    }
    // Passing null removes every pending callback and message on this handler, including the
    // caller's own if the handler was passed in to start.
    handler.removeCallbacksAndMessages(null);
  }

  public void setListener(NetworkTypeListener listener, Handler handler) {
    this.listener = listener;
    listenerHandler = handler;
  }

  public void start(@Nullable Handler handler) {
    // A given handler is used as is; otherwise the calling thread's looper is used, falling back
    // to the main looper when the caller has none, e.g. a plain worker thread.
    if (handler != null) {
      this.handler = handler;
    } else {
      Looper looper = Looper.myLooper();
      if (looper != null) {
        this.handler = new Handler(Looper.myLooper());
      } else {
        looper = Looper.getMainLooper();
        this.handler = new Handler(looper);
      }
    }

    IntentFilter filter = new IntentFilter();

    // Network Type
    if (Util.SDK_INT >= Build.VERSION_CODES.M) {
      registerNetworkCallback();
    } else {
      filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    BroadcastReceiver receiver = this.receiver = new NetworkChangeReceiver();
    context.registerReceiver(receiver, filter, null, this.handler);
  }

  /**
   * The listener is called on listenerHandler. Without both a listener and a handler, changes are
   * dropped.
   */
  private void notifyNetworkType(int networkType) {
    if (listenerHandler != null && listener != null) {
      MediaLog.logInfo("DeviceStatusMonitor", "=== networkType= " + networkType);
      listenerHandler.post(() -> listener.onNetworkTypeChanged(networkType));
    }
  }

  private final class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The connectivity broadcast is sticky, so registering delivers the last one at once;
      // skipping it keeps start from reporting the current state.
      if (isInitialStickyBroadcast()) {
        return;
      }

      String action = intent.getAction();
      if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        notifyNetworkType(getNetworkType(context, activeNetwork));
      }
    }
  }

  @RequiresApi(api =  Build.VERSION_CODES.LOLLIPOP)
  private final class ActiveNetworkCallback extends ConnectivityManager.NetworkCallback {

    @Override
    public void onAvailable(Network nw) {
      super.onAvailable(nw);

      // The callback was registered without a handler, so this runs on a system-chosen thread; the
      // listener is reached through notifyNetworkType's post.
      if (handler != null) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (connectivityManager != null) {
          networkInfo = connectivityManager.getNetworkInfo(nw);
        }
        notifyNetworkType(getNetworkType(context, networkInfo));
      }
    }

    @Override
    public void onLost(Network network) {
      super.onLost(network);
      // Loss reports the network that is still active, or 0 when none is.
      ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      Network active = connectivityManager != null ? connectivityManager.getActiveNetwork() : null;
      // For example, when Wi-Fi is lost while mobile data stays active, the mobile type is
      // reported; if the lost network is still the active one, 0 is reported.
      notifyNetworkType(active == null || active.equals(network) ? 0 : getNetworkType(context, connectivityManager.getNetworkInfo(active)));
    }

  } // ActiveNetworkCallback

  private static int getNetworkType(@NonNull Context context, @Nullable NetworkInfo network) {
    // From P the NetworkInfo argument is ignored and the active network's capabilities decide, so
    // onAvailable then reports the active network rather than the one that became available.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
      return getActiveNetworkType(context);

    // Before P a missing NetworkInfo falls back to the active one; no service or no active network
    // gives 100, whereas getActiveNetworkType gives 0 for no network.
    if (network == null) {
      ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connectivityManager == null) {
        return 100;
      }
      network = connectivityManager.getActiveNetworkInfo();
      if (network == null) {
        return 100;
      }
    }

    int type = network.getType();
    if (type == ConnectivityManager.TYPE_WIFI) {
      // A Wi-Fi network that is not connected reports 0, the same as an unknown transport.
      return (network.isConnected()) ? 4 : 0;
    } else if (type == ConnectivityManager.TYPE_MOBILE) {

      // Mobile maps its subtype through the table, e.g. NETWORK_TYPE_LTE gives 3 and an unlisted
      // subtype gives 100.
      return mapNetworkSubtype(network.getSubtype());
    } else if (type == ConnectivityManager.TYPE_ETHERNET) {
      return 5;
    } else {
      return 0;
    }
  }

  private static int mapNetworkSubtype(int networkType) {
    // indexOfKey is checked first because get returns null for a missing key and unboxing that
    // null into int would throw.
    return NETWORK_TYPE_MAP.indexOfKey(networkType) >= 0 ? NETWORK_TYPE_MAP.get(networkType) : 100;
  }

  @TargetApi(Build.VERSION_CODES.M)
  private void registerNetworkCallback() {
    try {
      ConnectivityManager connectivityManager =
          (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connectivityManager == null) {
        MediaLog.logWarning("DeviceStatusMonitor", "Cannot access connectivity service");
        return;
      }

      // Only validated networks are requested, so onAvailable fires once a network has passed
      // validation and onLost when such a network goes away.
      NetworkRequest request =
              new NetworkRequest.Builder()
                      .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                      .build();

      networkCallback = new ActiveNetworkCallback();
      connectivityManager.registerNetworkCallback(request, networkCallback);
    } catch (Exception e) {
      // release reference to avoid any weired state.
      networkCallback = null;
    }
  }

  private void unregisterNetworkCallback() {
    if (Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      ConnectivityManager connectivityManager =
          (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connectivityManager != null) {
        connectivityManager.unregisterNetworkCallback(networkCallback);
      } else {
        MediaLog.logWarning("DeviceStatusMonitor", "Cannot access connectivity service");
      }
    }
    networkCallback = null;
  }

  @TargetApi(Build.VERSION_CODES.P)
  private static int getActiveNetworkType(@NonNull Context context) {
    int networkType = 0;
    try {
      ConnectivityManager connectivityManager = (ConnectivityManager)
              context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connectivityManager == null) {
        return 100;
      }

      Network network = connectivityManager.getActiveNetwork();
      if (network == null) {
        return 0;
      }

      NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
      if (networkCapabilities == null) {
        return 0;
      }

      // Wi-Fi is checked before cellular, so a network with both transports reports 4.
      if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
        networkType = 4;
      } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
        // check the carrier capability
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
          // Without READ_PHONE_STATE the cellular subtype is not read and the type stays 0.
          if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            networkType = mapNetworkSubtype(telephonyManager.getDataNetworkType());
          }
        }
      } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
        networkType = 5;
      }
    } catch (Exception e) {
      // Any exception from the services ends the checks, and the value assigned so far is
      // returned, 0 if none was.
      MediaLog.logInfo("DeviceStatusMonitor", "no permission for the connectivity service");
    }
    return networkType;
  }

}
