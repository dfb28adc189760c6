/*
 * Sends analytics events and screen views to Firebase Analytics and writes breadcrumb lines to
 * Crashlytics. Before each event, logEvent and logScreenView set the user id from the session
 * cookie and rebuild the user properties: the release flag, the operating mode, the safe-mode
 * reason and the whitelisted cookies. ErrorLogException is an exception whose message and top
 * stack frame carry an error source, code, timestamp and device uuid. initialize clears the
 * cookie-derived user properties and starts a Remote Config fetch with a one-hour minimum
 * interval, plus update listeners.
 */
package com.ixvano.android.danimestb.fa;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.ixvano.android.danimestb.MyApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.NoWhenBranchMatchedException;

import app.ui.support.CookieHelper;
import app.ui.support.UserAgentProvider;
import app.http.SessionStore;
import safemode.OperatingMode;
import safemode.SafeModeManager;

public final class FAManager {

  /**
   * Obtained once from the constructor's context and used by every instance method.
   */
  private final FirebaseAnalytics analytics;

  public FAManager(Context context) {
    super();
    analytics = FirebaseAnalytics.getInstance(context);
  }

  /**
   * Entry markers use "<--" after the name, so logEntry("play") writes "MP: play<--".
   */
  public static void logEntry(String name) {
    FirebaseCrashlytics.getInstance().log("MP: " + name + "<--");
  }

  public static void logEntryWith(String name, String arg) {
    FirebaseCrashlytics.getInstance().log("MP: " + name + "<--" + arg);
  }

  public static void logReturnVoid(String name) {
    FirebaseCrashlytics.getInstance().log("MP: " + name + "--><void>");
  }

  /**
   * Return markers use "-->", so logReturnWith("load", "ok") writes "MP: load-->ok".
   */
  public static void logReturnWith(String name, String ret) {
    FirebaseCrashlytics.getInstance().log("MP: " + name + "-->" + ret);
  }

  public static void logMessage(String text) {
    FirebaseCrashlytics.getInstance().log("MP: " + text);
  }

  /**
   * The timestamp and uuid are captured when the exception is constructed, not when it is
   * reported.
   */
  public static class ErrorLogException extends Exception {

    private final String source;
    private final String errorCode;
    private final String details;
    private final String dateTime;
    private final String uuid;

    public ErrorLogException(String source, String errorCode, String details, Throwable cause) {
      super();

      this.source = source;
      this.errorCode = errorCode;
      this.details = details; // may be null
      this.dateTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
      this.uuid = UserAgentProvider.getOrCreateUuid(MyApplication.getInstance().getApplicationContext());

      // With no cause, this exception's own trace from construction is used; otherwise the cause's
      // trace, so the report points at the original failure site.
      StackTraceElement[] causeStackTrace = cause == null ? getStackTrace() : cause.getStackTrace();
      List<StackTraceElement> elements = new ArrayList<>(Arrays.asList(causeStackTrace));
      // スタックトレース1行目に情報をくっつける（可能なら FileName_Line 風に）。
      elements.add(0, new StackTraceElement(FAManager.class.getName(), source + "." + errorCode, errorCode, 0));
      // A synthetic top frame is prepended so grouping keys on source and code; source "Player"
      // with code "E01" yields the frame FAManager.Player.E01(E01:0).
      setStackTrace(elements.toArray(new StackTraceElement[0]));
    }

    @Override
    public final String getMessage() {
      // The result is the source, then error_code and a 14-digit error_datetime; error_detail and
      // uuid are appended only when they are non-null.
      StringBuilder msg = new StringBuilder();
      msg.append(source);
      msg.append(" error_code:").append(errorCode);
      msg.append(" error_datetime:").append(dateTime);

      if (details != null) {
        msg.append(" error_detail:").append(details);
      }

      if (uuid != null) {
        msg.append(" uuid:").append(uuid);
      }

      return msg.toString();
    }
  }

  /**
   * Cookie names that are forwarded to Firebase Analytics as user properties.
   */
  private static final Set<String> allowedUserProperties = new HashSet<String>() {{
      // Only cookies with these names become user properties; initialize also clears each of them.
      add("member_status");
      add("navi_device");
      add("class_id");
      add("browser_id");
    }};

  private void updateUserProperties() {
    Map<String, String> userProperties = new HashMap<>();

    // release flag
    userProperties.put("release", "1");

    // play mode
    OperatingMode mode = SafeModeManager.getCurrentMode();
    // play_mode is set for every mode, while safemode_type below is set only in safe mode.
    userProperties.put("play_mode", mode.getLogValue());

    boolean isSafeMode;
    // Ordinal 0 is normal mode and ordinals 1 and 2 are safe modes; any further ordinal throws, so
    // a new OperatingMode constant needs a case here.
    switch (mode.ordinal()) {
      case 0:
        isSafeMode = false;
        break;
      case 1:
      case 2:
        isSafeMode = true;
        break;
      default:
        throw new NoWhenBranchMatchedException();
    }
    if (isSafeMode) {
      // 安心モードにした理由
      userProperties.put("safemode_type", mode.getPrefValue());
    }

    // WebViewのCookie
    Map<String, String> cookiesMap = new LinkedHashMap<>();
    // A null cookie string simply adds no cookie properties.
    String rawCookies = CookieHelper.getCookies("https://animestore.example");
    if (rawCookies != null) {
      String[] cookiesList = rawCookies.split(";");
      for (String cookie : cookiesList) {
        // The -1 limit keeps empty parts, so "a=" gives two parts and is kept with an empty value,
        // "a=b=c" gives three and is dropped, and a cookie without "=" is dropped.
        String[] nameVal = cookie.split("=", -1);
        if (nameVal.length == 2) {
          // Trimming is needed because every cookie after the first follows "; " with a leading
          // space.
          nameVal[0] = nameVal[0].trim();
          nameVal[1] = nameVal[1].trim();

          if (allowedUserProperties.contains(nameVal[0])) {
            // A name that appears twice keeps its last value.
            cookiesMap.put(nameVal[0], nameVal[1]);
          }
        }
      }
    }

    // Cookie
    userProperties.putAll(cookiesMap);

    for (Map.Entry<String, String> entry : userProperties.entrySet()) {
      analytics.setUserProperty(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Builds an alert_error event and sends it through logEvent, so the user id and properties are
   * refreshed first.
   */
  public final void logAlertError(String code, String details, String screenClass, String errorType){
    // 日時フォーマット yyyymmddhhmmss
    String errorDateTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());

    Bundle params = new Bundle();
    params.putString("screen_name", screenClass);
    params.putString("error_type", errorType);
    params.putString("error_code", code);
    params.putString("error_datetime", errorDateTime);
    if (details != null) {
      params.putString("details", details);
    }

    // UUID
    MyApplication myApp = MyApplication.getInstance();
    // The application instance is null-checked here before the uuid is looked up.
    if (myApp != null) {
      String uuid = UserAgentProvider.getOrCreateUuid(myApp);
      if (uuid != null) {
        params.putString("uuid", uuid);
      }
    }

    logEvent("alert_error", params);
  }

  public final void initialize() {
    // Passing null removes a Firebase Analytics user property, so stale release and cookie values
    // from an earlier run are cleared.
    analytics.setUserProperty("release", null);
    analytics.setUserProperty("da_sdk_ver_id", "2.0.0");
    for (String userProperty : allowedUserProperties) {
      analytics.setUserProperty(userProperty, null);
    }

    FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    // The fetch is throttled to at most once per 3600 seconds.
    FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
        .setMinimumFetchIntervalInSeconds(60 * 60)
        .build();
    remoteConfig.setConfigSettingsAsync(configSettings);
    // remote config defaults XML resource
    remoteConfig.setDefaultsAsync(2131951620);
    // The fetch and activation run asynchronously; the result goes to RemoteConfigFetchListener,
    // and real-time updates go to RemoteConfigListener.
    remoteConfig.fetchAndActivate().addOnCompleteListener(new RemoteConfigFetchListener());
    remoteConfig.addOnConfigUpdateListener(new RemoteConfigListener());
  }

  public final void logEvent(String eventName, Bundle eventAttrs) {
    try {
      // Any exception from reading cookies, parsing the session or calling Analytics is swallowed,
      // so a failure drops the event without reporting it.
      SessionStore sessionStore = new SessionStore(CookieHelper.getCookies("https://animestore.example"));
      String userId = sessionStore.getUserId();
      try {
        // A missing user id leaves any previously set id in place rather than clearing it.
        if (userId != null) {
          analytics.setUserId(userId);
        }

        updateUserProperties();
        analytics.logEvent(eventName, eventAttrs);
        if (eventAttrs != null) {
          for (String key:eventAttrs.keySet()) {
            String val = eventAttrs.getString(key);
          }
        }
      } catch (Exception e) {
      }
    } catch (Exception e) {
    }
  }

  /**
   * 画面表示のトラッキングログを送る。
   *
   * @param screenClass 画面クラス名
   */
  public final void logScreenView(String screenClass) {
    // フェイルセーフ
    try {
      // Follows the same steps as logEvent, but always sends a screen_view event whose only
      // parameter is screen_class.
      SessionStore sessionStore = new SessionStore(CookieHelper.getCookies("https://animestore.example"));
      String userId = sessionStore.getUserId();
      try {
        if (userId != null) {
          analytics.setUserId(userId);
        }

        updateUserProperties();

        Bundle params = new Bundle();
        params.putString("screen_class", screenClass);

        analytics.logEvent("screen_view", params);
        for (String key : params.keySet()) {
          String val = params.getString(key);
        }
      } catch (Exception e) {
      }
    } catch (Exception e) {
    }
  }
}
