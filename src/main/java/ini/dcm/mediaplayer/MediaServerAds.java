/*
 * Drives server-side ad insertion for an IbisPlayer. It opens an ad session over HTTP, gives the
 * returned manifest to the player, and turns playback of ad periods into ad events, quartile
 * beacons and listener callbacks. Work starts when a MESSAGE_PREPARE message reaches EventHandler
 * on its own HandlerThread; when PAL settings are present, that first loads a NonceManager once
 * and then re-posts itself to send the session request. MediaServerAdsPlayerListener re-fetches
 * the tracking JSON on each non-empty timeline change and merges its ads into adEvents; on each
 * change of playing period it ends the previous ad and matches the new one by period id. A
 * ProgressRunnable then fires STARTED and quartile events from the player position, while pause
 * and resume messages toggle the paused state.
 */
package ini.dcm.mediaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.ads.interactivemedia.pal.ConsentSettings;
import com.google.ads.interactivemedia.pal.NonceLoader;
import com.google.ads.interactivemedia.pal.NonceLoaderException;
import com.google.ads.interactivemedia.pal.NonceManager;
import com.google.ads.interactivemedia.pal.NonceRequest;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import ini.dcm.mediaplayer.ibis.IbisPlayer;
import ini.dcm.mediaplayer.ibis.QoEManager;

import net.selberex.MediaServerAdsHttpUtil;
import net.selberex.MediaServerAdsHttpUtil.HttpResponse;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from Builder because the constructor is private. A player must be attached
 * with attachIbisPlayer before a MESSAGE_PREPARE message is handled; otherwise preparation reports
 * UNKNOWN_ERROR and stops.
 */
public class MediaServerAds {

    // AdError codes
    public static final int PAL_UNKNOWN_ERROR = 100;
    /**
     * Codes in the 100s and 200s are the values that EventHandler.onFailure can pass through,
     * because it reads the last three digits of a nonce loader message. The 1000s codes are raised
     * by this class's own HTTP and parsing steps.
     */
    public static final int PAL_EMPTY_NONCE = 101;
    public static final int PAL_INVALID_CONTEXT = 102;
    public static final int PAL_INVALID_NONCE_REQUEST = 103;
    public static final int PAL_NONCE_TOO_LONG = 104;
    public static final int PAL_PUBLIC_KEY_FAILED_TO_LOAD = 202;
    public static final int PAL_FAILED_TO_LOAD_KEYSET = 203;
    public static final int PAL_ENCRYPTION_FAILED = 204;
    public static final int FAILED_TO_REQUEST_SESSION_INITIALIZATION = 1005;
    public static final int FAILED_TO_REQUEST_AD_TRACKING = 1006;
    public static final int FAILED_TO_REQUEST_BEACON = 1007;
    public static final int UNKNOWN_SESSION_INITIALIZATION_RESPONSE = 1010;
    public static final int UNKNOWN_AD_TRACKING_RESPONSE = 1011;
    public static final int INVALID_ARGUMENTS = 1101;

    /**
     * Reported for exceptions that none of the more specific catch blocks handle, such as a
     * NumberFormatException from a duration field or a failed beacon request.
     */
    public static final int UNKNOWN_ERROR = 900;
    private final static String TAG = "MediaServerAds";
    /**
     * Values of Message.what that EventHandler.handleMessage dispatches on; any other value is
     * only logged.
     */
    private static final int MESSAGE_PREPARE = 0;
    private static final int MESSAGE_ONOM_EVENT = 1;
    private Context context;
    private String sessionInitializationUri;
    private HashMap<String, String> requestParameters;
    /**
     * -1 means no timeout was set. requestSessionInitialization replaces it with 2000 on first
     * use; release sets it to 0.
     */
    private long timeoutMs;
    /**
     * Progress state of the current ad: null until STARTED fires, then the last quartile reached,
     * and COMPLETED after a period change. onPlayingPeriodChanged resets it to null for each new
     * ad.
     */
    private Event lastEvent;
    /**
     * Ads known from tracking responses. parseAvails replaces the whole list with the latest
     * response's valid ads, and a period is matched against this list.
     */
    private java.util.List<MediaTailorAdEvent> adEvents;
    private long trackingTimeoutMs;
    private OnAdEventListener onAdEventListener;
    private OnAdErrorListener onAdErrorListener;
    private OnAdTrackingListener onAdTrackingListener;
    private EventHandler eventHandler;
    private ProgressRunnable progressRunnable;
    private String trackingUrl;
    private MediaServerAdsPlayerListener mediaServerAdsPlayerListener;
    private boolean beaconTransmissionEnabled;
    private HashMap<String, String> beaconTransmissionRequestHeaders;
    /**
     * True between a period change that matches an ad in adEvents and the next period change.
     * getCurrentTime and getDuration return -1 while it is false.
     */
    private boolean adActive;
    /**
     * Set only by pause and resume messages through handleOMEvent. It is not cleared when an ad
     * ends, only by release.
     */
    private boolean paused;
    private MediaTailorAdEvent currentAdEvent;
    /** Where the current ad's period starts in the window, in milliseconds (a period holds microseconds). */
    private long adPositionInWindowMs;
    private IbisPlayer ibisPlayer;
    private HandlerThread handlerThread;
    /**
     * Checked by ProgressRunnable, so that a tick still queued after release does nothing.
     */
    private boolean released;
    private PALSettings palSettings;
    private NonceLoader nonceLoader;
    private NonceManager nonceManager;
    private QoEManager qoeManager;

    private MediaServerAds(Context context, String sessionInitializationUri,
                           HashMap<String, String> requestParameters, long timeoutMs,
                           long trackingTimeoutMs, OnAdEventListener onAdEventListener,
                           OnAdErrorListener onAdErrorListener, OnAdTrackingListener onAdTrackingListener,
                           boolean enableBeaconTransmission, PALSettings palSettings,
                           HashMap<String, String> beaconTransmissionRequestHeaders) {
        this.context = context;
        this.sessionInitializationUri = sessionInitializationUri;
        this.requestParameters = requestParameters;
        this.timeoutMs = timeoutMs;
        this.onAdEventListener = onAdEventListener;
        this.onAdErrorListener = onAdErrorListener;
        this.onAdTrackingListener = onAdTrackingListener;
        mediaServerAdsPlayerListener = new MediaServerAdsPlayerListener();
        // The thread must be started before getLooper, which waits until the looper exists. All
        // handler messages and progress ticks then run on this thread.
        handlerThread = new HandlerThread("MediaServerAdsRequestHandler");
        handlerThread.start();
        eventHandler = new EventHandler(this, handlerThread.getLooper());
        progressRunnable = new ProgressRunnable(this);
        adEvents = new ArrayList<>();

        this.trackingTimeoutMs = trackingTimeoutMs;

        this.palSettings = palSettings;
        this.beaconTransmissionEnabled = enableBeaconTransmission;
        this.beaconTransmissionRequestHeaders = beaconTransmissionRequestHeaders;

        // Without PAL settings no loader exists, so MESSAGE_PREPARE goes straight to session
        // initialization and the request body carries no nonce. Consent settings are built with
        // the builder's defaults.
        if (palSettings != null) {
            this.nonceLoader = new NonceLoader(context, ConsentSettings.builder().build());
        }
    }

    /**
     * 広告実効中のコンテンツの現在の実行時間数を取得します。
     *
     * @return 現在の再生時間 (ミリ秒)。広告が再生されていない場合は、-1
     */
    public double getCurrentTime() {
        // The player position is relative to the window, so subtracting the ad period's start
        // gives time into the ad. For example, position 67500 with the ad period at 60000 gives
        // 7500.
        return adActive && ibisPlayer != null ? ibisPlayer.getCurrentPosition() - adPositionInWindowMs : -1;
    }

    /**
     * 広告の合計実行時間を返します。
     *
     * @return ミリ秒単位の広告の実行時間。広告が再生されていない場合は、-1
     */
    public double getDuration() {
        // duration is in seconds, so a 30-second ad gives 30000. This value is also what the QoE
        // data receives as the ad length.
        return adActive && currentAdEvent != null ? currentAdEvent.duration * 1000D : -1;
    }

    /**
     * 現在、広告が実効している場合はtrue
     *
     * @return 広告が実行されている場合はtrue
     */
    public boolean isAdActive() {
        return adActive;
    }

    /**
     * 広告が現在実行中（停止中ないもの）の場合はtrue
     *
     * @return 広告が実行中の場合はtrue
     */
    public boolean isAdPlaying() {
        return adActive && !paused;
    }

    /**
     * Removing the callback first keeps at most one tick pending. Each tick reschedules itself
     * about 100 ms later for as long as updateAdProgress returns true.
     */
    private void scheduleProgressUpdate() {
        if (eventHandler != null) {
            eventHandler.removeCallbacks(progressRunnable);
            eventHandler.postDelayed(progressRunnable, 100);
        }
    }

    /**
     * Synchronous, so it runs on the handler thread. It returns the manifest URL, or null after
     * reporting an error. On success it also caches trackingUrl for later tracking requests and
     * fires SESSION_INITIALIZED.
     */
    private String requestSessionInitialization() {
        boolean first = true;
        // The body has the form {"adsParams": {...}}. Each parameter key and value is JSON-quoted,
        // and first decides whether a comma separator is needed.
        StringBuilder requestBody = new StringBuilder("{\"adsParams\": {");
        if (requestParameters != null) {
            for (Map.Entry<String, String> entry : requestParameters.entrySet()) {
                if (first) {
                    first = false;
                } else {
                    requestBody.append(",");
                }
                requestBody.append(JSONObject.quote(String.valueOf(entry.getKey()))).append(":")
                        .append(JSONObject.quote(String.valueOf(entry.getValue())));
            }
        }
        // A nonce is added only after a NonceManager was loaded successfully. For example,
        // parameters {"a":"1"} plus a nonce give {"adsParams": {"a":"1","paln":"<nonce>"}}.
        if (nonceManager != null) {
            if (!first) {
                requestBody.append(",");
            }
            requestBody.append("\"paln\":\"").append(nonceManager.getNonce()).append("\"");
        }
        requestBody.append("}}");

        if (sessionInitializationUri != null && !sessionInitializationUri.isEmpty()) {
            // -1 is the Builder default, meaning no timeout was set. The default of 2000 is
            // written back into the field, so later calls reuse it.
            if (timeoutMs == -1) {
                timeoutMs = 2000;
            }

            String url = null;

            try {
                // リクエスト
                HttpResponse response = MediaServerAdsHttpUtil.doHttpRequest((int) timeoutMs,
                        null, requestBody.toString().getBytes(), sessionInitializationUri);

                if (response.isSuccessful()) {
                    String responseJson = new String(response.body);
                    if (responseJson.isEmpty()) {
                        notifyAdError(UNKNOWN_SESSION_INITIALIZATION_RESPONSE,
                                "Response from session initialization server was empty.", null);
                        return null;
                    }

                    String sessionSegment = "/v1/session/";
                    int sessionSegmentIndex = sessionInitializationUri.indexOf(sessionSegment);
                    String host = sessionInitializationUri.substring(0, sessionSegmentIndex);

                    // まずmanifest urlを取得
                    JSONObject jsonRoot = new JSONObject(responseJson);
                    // getString throws JSONException when the key is missing, which is also
                    // reported as a parse error. An empty string is checked separately.
                    String manifestPath = jsonRoot.getString("manifestUrl");
                    if (manifestPath.isEmpty()) {
                        notifyAdError(UNKNOWN_SESSION_INITIALIZATION_RESPONSE,
                                "Failed to get manifest url.", null);
                        return null;
                    }
                    // The response's paths are relative, so they are joined to the host taken from
                    // the session URI.
                    url = host + manifestPath;

                    // 次にトラッキング用にurlを取得（キャッシュ）
                    String trackingPath = jsonRoot.getString("trackingUrl");
                    if (trackingPath.isEmpty()) {
                        notifyAdError(UNKNOWN_SESSION_INITIALIZATION_RESPONSE,
                                "Failed to get tracking url.", null);
                        return null;
                    }
                    trackingUrl = host + trackingPath;

                    notifyAdEvent(Event.SESSION_INITIALIZED);

                } else {
                    notifyAdError(FAILED_TO_REQUEST_SESSION_INITIALIZATION,
                            "Failed to connect to session initialization server. responseCode: "
                                    + response.responseCode, null);
                }
            } catch (IOException e) {
                notifyAdError(FAILED_TO_REQUEST_SESSION_INITIALIZATION,
                        "An error occurred while connecting to the session initialization server.", e);
            } catch (JSONException | IndexOutOfBoundsException e) {
                notifyAdError(UNKNOWN_SESSION_INITIALIZATION_RESPONSE,
                        "Failed to parse response from session initialization server.", e);
            } catch (Exception e) {
                notifyAdError(UNKNOWN_ERROR, "An unknown error occurred while accessing " +
                        "the session initialization server.", e);
            }

            return url;
        } else {
            notifyAdError(FAILED_TO_REQUEST_SESSION_INITIALIZATION,
                    "The session initialization uri is null or empty.", null);

            return null;
        }
    }

    /**
     * Synchronous. It is called from onTimelineChanged, so it runs on whichever thread delivers
     * player callbacks. Without a trackingUrl from a successful session initialization it only
     * logs a warning and returns.
     */
    private void requestAdTracking() {
        if (trackingUrl == null || trackingUrl.isEmpty()) {
            MediaLog.w(TAG, "tracking uri is null or empty.");
            return;
        }

        // -1 means no timeout was set; this mirrors the session timeout default of 2000 ms.
        if (trackingTimeoutMs == -1) {
            trackingTimeoutMs = 2000;
        }

        try {
            // Sent with no headers and no body, unlike the session request.
            HttpResponse response = MediaServerAdsHttpUtil.doHttpRequest((int) trackingTimeoutMs, null, null, trackingUrl);
            if (response.isSuccessful()) {
                String responseJson = new String(response.body);
                if (responseJson.isEmpty()) {
                    notifyAdError(UNKNOWN_AD_TRACKING_RESPONSE,
                            "Response from ad tracking server was empty.", null);
                    return;
                }
                parseAvails(responseJson);
            } else {
                notifyAdError(UNKNOWN_AD_TRACKING_RESPONSE,
                        "Failed to connect to ad tracking server. responseCode: " + response.responseCode,
                        null);
            }
        } catch (IOException e) {
            notifyAdError(FAILED_TO_REQUEST_AD_TRACKING, "An error occurred while connecting to " +
                    "the ad tracking server.", e);
        } catch (JSONException | IndexOutOfBoundsException e) {
            notifyAdError(UNKNOWN_AD_TRACKING_RESPONSE,
                    "An error occurred while parsing the ad tracking response.", e);
        } catch (Exception e) {
            notifyAdError(UNKNOWN_ERROR, "An unknown error occurred while " +
                    "accessing the ad tracking server.", e);
        }
    }

    /**
     * Quits the handler thread and clears every reference, including the listeners, so no
     * callbacks reach the app after this. eventHandler itself is kept; released is what stops a
     * pending progress tick.
     */
    void release() {
        if (handlerThread != null) {
            handlerThread.quit();
        }
        handlerThread = null;
        currentAdEvent = null;
        sessionInitializationUri = null;
        requestParameters = null;
        beaconTransmissionRequestHeaders = null;
        timeoutMs = 0;
        trackingTimeoutMs = 0;
        onAdEventListener = null;
        onAdErrorListener = null;
        onAdTrackingListener = null;
        ibisPlayer = null;
        trackingUrl = null;
        adEvents = null;
        context = null;
        nonceManager = null;
        nonceLoader = null;
        palSettings = null;
        adActive = false;
        paused = false;
        released = true;
    }

    Handler getEventHandler() {
        return eventHandler;
    }

    /**
     * Must run before MESSAGE_PREPARE is handled, because the handler reads its own copy of the
     * player. It also registers the listener that drives tracking fetches and ad periods.
     */
    void attachIbisPlayer(IbisPlayer ibisPlayer) {
        this.ibisPlayer = ibisPlayer;
        eventHandler.setIbisPlayer(ibisPlayer);
        ibisPlayer.setPlayerListener(mediaServerAdsPlayerListener);
    }

    Context getContext() {
        return context;
    }

    /**
     * Any missing key throws JSONException, which aborts the whole parse; requestAdTracking
     * catches it. Ads whose adId is empty or whose duration is negative are skipped with an error.
     * Newly seen ads are reported per avail, and adEvents finally holds exactly this response's
     * valid ads.
     */
    private void parseAvails(String content) throws JSONException {
        JSONObject jsonRoot = new JSONObject(content);
        JSONArray jsonAvails = jsonRoot.getJSONArray("avails");

        ArrayList<MediaTailorAdEvent> validAdEvents = new ArrayList<>();
        for (int i = 0; i < jsonAvails.length(); i++) {
            ArrayList<MediaTailorAdEvent> adEventList = new ArrayList<>();

            JSONObject jsonAvail = jsonAvails.getJSONObject(i);
            JSONArray jsonAds = jsonAvail.getJSONArray("ads");
            String availId = jsonAvail.getString("availId");

            for (int j = 0; j < jsonAds.length(); j++) {
                JSONObject jsonAd = jsonAds.getJSONObject(j);
                String adId = jsonAd.getString("adId");
                String adParameters = jsonAd.getString("adParameters");
                String adSystem = jsonAd.getString("adSystem");
                String adTitle = jsonAd.getString("adTitle");
                String creativeId = jsonAd.getString("creativeId");
                String vastAdId = jsonAd.getString("vastAdId");
                // Durations and start times are parsed from strings in seconds. A value that does
                // not parse throws NumberFormatException, which ends up as UNKNOWN_ERROR.
                double durationInSeconds = Double.parseDouble(jsonAd.getString("durationInSeconds"));
                double startTimeInSeconds = Double.parseDouble(jsonAd.getString("startTimeInSeconds"));
                JSONArray jsonExtensions = jsonAd.getJSONArray("extensions");
                ArrayList<HashMap<String, String>> extensions = new ArrayList<>();

                for (int k = 0; k < jsonExtensions.length(); k++) {
                    JSONObject jsonChild = jsonExtensions.getJSONObject(k);
                    HashMap<String, String> map = new HashMap<>();
                    Iterator<String> itr = jsonChild.keys();
                    while (itr.hasNext()) {
                        String key = itr.next();
                        String val = jsonChild.getString(key);
                        map.put(key, val);
                    }
                    extensions.add(map);
                }

                JSONArray jsonTrackingEvents = jsonAd.getJSONArray("trackingEvents");
                ArrayList<MediaTailorAdEvent.TrackingEvent> trackingEvents =
                        new ArrayList<>();
                for (int k = 0; k < jsonTrackingEvents.length(); k++) {
                    JSONObject jsonTrackingEvent = jsonTrackingEvents.getJSONObject(k);
                    JSONArray jsonBeaconUrls = jsonTrackingEvent.getJSONArray("beaconUrls");
                    ArrayList<String> beaconUrls = new ArrayList<>();
                    for (int l = 0; l < jsonBeaconUrls.length(); l++) {
                        String beaconUrl = jsonBeaconUrls.getString(l);
                        beaconUrls.add(beaconUrl);
                    }
                    String eventType = jsonTrackingEvent.getString("eventType");
                    trackingEvents.add(new MediaTailorAdEvent.TrackingEvent(beaconUrls, eventType));
                }

                // This check runs only after every field was read, so it catches empty or negative
                // values, not absent keys.
                if (adId.isEmpty() || durationInSeconds < 0) {
                    notifyAdError(UNKNOWN_AD_TRACKING_RESPONSE,
                            "Ad tracking response is missing required attributes", null);
                    continue;
                }

                MediaTailorAdEvent adEvent = new MediaTailorAdEvent(adId, adParameters, adSystem,
                        adTitle, creativeId, extensions, vastAdId, durationInSeconds,
                        startTimeInSeconds, trackingEvents);
                adEventList.add(adEvent);

                validAdEvents.add(adEvent);
            }

            // An ad counts as known when an entry in adEvents has the same adId and the same
            // startTime. When adEvents is empty, the whole avail is taken as new without that
            // comparison.
            ArrayList<MediaTailorAdEvent> newAdEvents = new ArrayList<>();
            if (adEvents.isEmpty() && !adEventList.isEmpty()) {
                adEvents.addAll(adEventList);
                newAdEvents.addAll(adEventList);
            } else {
                for (MediaTailorAdEvent adEvent : adEventList) {
                    boolean known = false;
                    for (MediaTailorAdEvent oldEvent : adEvents) {
                        if (oldEvent.adId.equals(adEvent.adId) &&
                                oldEvent.startTime == adEvent.startTime) {
                            known = true;
                            break;
                        }
                    }
                    if (!known) {
                        adEvents.add(adEvent);
                        newAdEvents.add(adEvent);
                    }
                }
            }

            // The listener gets one call per avail, with only the ads not seen before, and no call
            // when nothing is new.
            if (onAdTrackingListener != null && !newAdEvents.isEmpty()) {
                MediaLog.i(TAG, "AdTracking (" + availId + ", " + newAdEvents + ")");
                onAdTrackingListener.onAdTracking(availId,
                        newAdEvents.toArray(new MediaTailorAdEvent[newAdEvents.size()]));
            }
        }
        // Replacing the list drops ads that no longer appear in the tracking response. The appends
        // made above serve only the comparisons for the later avails of this same parse.
        adEvents = new ArrayList<>(validAdEvents);
    }

    /**
     * Returns whether polling should continue. true keeps ticks coming through ProgressRunnable;
     * false stops them, so COMPLETED must come later from a period change. Each quartile fires its
     * event and beacon once and moves lastEvent one step forward.
     */
    private boolean updateAdProgress(MediaTailorAdEvent adEvent) {
        // Turns the time into the ad in milliseconds into a fraction of the ad's duration in
        // seconds; 15000 ms into a 30 s ad gives 0.5.
        double progress = (ibisPlayer.getCurrentPosition() - adPositionInWindowMs) / 1000D / adEvent.duration;
        // Before the ad has really started (progress at or below zero), keep polling without
        // firing anything.
        if (progress < 0.000001) {
            return true;
        }
        if (lastEvent == Event.COMPLETED) {
            return false;
        }
        // Third quartile is the last progress event, so polling stops here, 0.75 into the ad.
        if (lastEvent == Event.MIDPOINT && (progress - 0.75) > 0.000001) {
            notifyAdEvent(Event.THIRD_QUARTILE);
            sendBeacons(adEvent, BeaconEvent.THIRDQUARTILE);
            lastEvent = Event.THIRD_QUARTILE;
            return false;
        }
        if (lastEvent == Event.FIRST_QUARTILE && (progress - 0.5) > 0.000001) {
            notifyAdEvent(Event.MIDPOINT);
            sendBeacons(adEvent, BeaconEvent.MIDPOINT);
            lastEvent = Event.MIDPOINT;
            return true;
        }
        // Example: a 30 s ad at period start 60000 ms. At position 67500, progress is exactly 0.25
        // and does not exceed it by the margin; at 67600 progress is about 0.2533 and
        // FIRST_QUARTILE fires.
        if (lastEvent == Event.STARTED && (progress - 0.25) > 0.000001) {
            notifyAdEvent(Event.FIRST_QUARTILE);
            sendBeacons(adEvent, BeaconEvent.FIRSTQUARTILE);
            lastEvent = Event.FIRST_QUARTILE;
            return true;
        }
        // When the first tick already lies past a quartile, STARTED fires but lastEvent jumps
        // ahead. For example, at progress 0.6 it becomes MIDPOINT, so FIRST_QUARTILE and MIDPOINT
        // are never fired for that ad and the next event is THIRD_QUARTILE.
        if (lastEvent == null && progress >= 0.000001) {
            notifyAdEvent(Event.STARTED);
            sendBeacons(adEvent, BeaconEvent.START);
            if ((progress - 0.75) > 0.000001) {
                lastEvent = Event.THIRD_QUARTILE;
            } else if ((progress - 0.5) > 0.000001) {
                lastEvent = Event.MIDPOINT;
            } else if ((progress - 0.25) > 0.000001) {
                lastEvent = Event.FIRST_QUARTILE;
            } else {
                lastEvent = Event.STARTED;
            }
            if (qoeManager != null) {
                // getDuration returns milliseconds here, because adActive is true while an ad is
                // being polled.
                qoeManager.getQoEData().addAdStarted(adEvent.adId, (int) getDuration());
            }
        }
        return true;
    }

    /**
     * Logs every error, even with no listener set. QoE data records it only after MESSAGE_PREPARE
     * has taken the QoE manager from the player.
     */
    private void notifyAdError(int code, String message, Throwable e) {
        MediaLog.e(TAG, "AdError (" + code + "," + message + ")", e);

        if (onAdErrorListener != null) {
            MediaLog.logApiCall(String.format(Locale.US, "onAdError(%s, %s)", code, message));

            onAdErrorListener.onAdError(code, message);
        }

        if (qoeManager != null) {
            qoeManager.getQoEData().notifyAdError(code);
        }
    }

    private void notifyAdEvent(Event event) {
        MediaLog.i(TAG, "AdEvent (" + event + ")");

        if (onAdEventListener != null) {
            MediaLog.logApiCall(String.format(Locale.US, "onAdEvent(%s)", event));

            onAdEventListener.onAdEvent(event);
        }
    }

    /**
     * Beacons are sent one URL after another on the calling thread, so a slow server delays the
     * next progress tick. A failed URL is reported and the remaining URLs are still tried.
     */
    private void sendBeacons(MediaTailorAdEvent adEvent, BeaconEvent beaconEvent) {
        if (!beaconTransmissionEnabled) {
            MediaLog.w(TAG, "Don't send beacons.");
            return;
        }

        ArrayList<String> beaconUrls = new ArrayList<>();
        for (int i = 0; adEvent.trackingEvents.size() > i; i++) {
            MediaTailorAdEvent.TrackingEvent trackingEvent = adEvent.trackingEvents.get(i);
            // The tracking event type is upper-cased and compared with the enum name, so
            // "firstQuartile" matches FIRSTQUARTILE. Only the first matching tracking event is
            // used; with no match, beaconUrls stays empty and nothing is sent.
            if (beaconEvent.toString().equals(trackingEvent.eventType.toUpperCase(Locale.ROOT))) {
                beaconUrls = trackingEvent.beaconUrls;
                break;
            }
        }

        for (String url : beaconUrls) {
            try {
                MediaLog.d(TAG, "Try beacon transmission. " +
                        "BeaconEvent: " + beaconEvent + ", uri: " + url);

                HttpResponse response = MediaServerAdsHttpUtil.doHttpRequest(-1,
                        beaconTransmissionRequestHeaders, null, url);
                if (response.isSuccessful()) {
                    MediaLog.i(TAG, "Beacon transmission successful. BeaconEvent: " + beaconEvent);
                } else {
                    notifyAdError(FAILED_TO_REQUEST_BEACON, "Failed to send beacon. " +
                            "responseCode: " + response.responseCode, null);
                }
            } catch (IOException e) {
                notifyAdError(FAILED_TO_REQUEST_BEACON,
                        "An error occurred while sending beacon.", e);
            } catch (Exception e) {
                notifyAdError(UNKNOWN_ERROR, "An unknown error occurred while " +
                        "accessing the ad tracking server.", e);
            }
        }
    }

    /**
     * Only PAUSE and RESUME change state; any other type is ignored.
     */
    void handleOMEvent(OMEvent event) {
        switch (event.getType()) {
            case OMEvent.Type.PAUSE: {
                paused = true;
                notifyAdEvent(Event.PAUSED);
                break;
            }
            case OMEvent.Type.RESUME: {
                paused = false;
                notifyAdEvent(Event.RESUMED);
                break;
            }
            default:
                // nop
        }
    }

    /**
     * SESSION_INITIALIZED comes from requestSessionInitialization, PAUSED and RESUMED from
     * handleOMEvent, COMPLETED from a period change, and the rest from updateAdProgress.
     */
    public enum Event {
        /**
         * 広告の再生終了ときに発生
         */
        COMPLETED,
        /**
         * 広告の最初の1/4が経時したときに発生します。
         */
        FIRST_QUARTILE,
        /**
         * このイベントは、セッションの初期化が完了した時点で発生します。
         */
        SESSION_INITIALIZED,
        /**
         * 広告の中間地点を再生されたときに発生します。
         */
        MIDPOINT,
        /**
         * このイベントは、広告の一時停止を示すために使用されます。
         */
        PAUSED,
        /**
         * このイベントは、広告の再生が再開されたときに発生します。
         */
        RESUMED,
        /**
         * 広告の再生開始を報告する。
         */
        STARTED,
        /**
         * 広告の4分の3が再生されたときに発生します。
         */
        THIRD_QUARTILE,
    }

    private class MediaServerAdsPlayerListener implements Player.Listener {
        /**
         * Id of the period last passed to onPlayingPeriodChanged. It starts null, so the first
         * non-empty timeline always counts as a change.
         */
        private Object playingPeriodId;

        /**
         * The playing period changes when playback moves to another period of the timeline (one
         * period per ad), and when the prepared timeline replaces the placeholder. Its first period
         * keeps the placeholder's uid and comes with no discontinuity, so periods are told apart by
         * their ids.
         */
        @Override
        public void onEvents(Player player, Player.Events events) {
            if (!player.getCurrentTimeline().isEmpty()) {
                // Passing true asks the timeline to fill in the period's id, which both the change
                // check and the ad lookup need.
                Timeline.Period period = player.getCurrentTimeline().getPeriod(player.getCurrentPeriodIndex(), new Timeline.Period(), true);
                if (!Objects.equals(period.id, playingPeriodId)) {
                    playingPeriodId = period.id;
                    onPlayingPeriodChanged(period);
                }
            }
        }

        /**
         * Ends any running ad first, then looks for an ad whose adId matches the new period. A
         * period with no matching ad leaves adActive false and starts no polling.
         */
        public void onPlayingPeriodChanged(Timeline.Period period) {
            if (period == null) {
                return;
            }

            // The completion fires whenever the period changes while an ad is current, whatever
            // the progress. getDuration is read before adActive becomes false, since it returns -1
            // afterwards.
            if (currentAdEvent != null) {
                notifyAdEvent(Event.COMPLETED);
                sendBeacons(currentAdEvent, BeaconEvent.COMPLETE);
                lastEvent = Event.COMPLETED;
                if (qoeManager != null) {
                    qoeManager.getQoEData().addAdCompleted(currentAdEvent.adId, (int) getDuration());
                }
                currentAdEvent = null;
                adActive = false;
            }

            for (MediaTailorAdEvent event : adEvents) {
                // A period belongs to an ad when the string form of its id equals the ad's adId;
                // the first match in adEvents wins.
                if (period.id != null && period.id.toString().equals(event.adId)) {
                    adActive = true;
                    currentAdEvent = event;
                    adPositionInWindowMs = period.getPositionInWindowMs();
                    break;
                }
            }

            // The ad must be set on the runnable before scheduling, because run reads it without a
            // null check. Resetting lastEvent lets the new ad fire STARTED again.
            if (adActive && currentAdEvent != null) {
                progressRunnable.setMediaTailorAdEvent(currentAdEvent);
                lastEvent = null;
                scheduleProgressUpdate();
            }
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            // Each non-empty timeline change re-fetches the tracking JSON and merges any new ads
            // into adEvents.
            if (timeline != null && !timeline.isEmpty()) {
                requestAdTracking();
            }
        }
    }

    /**
     * The names are compared with upper-cased tracking event types in sendBeacons, so they must
     * keep exactly this spelling.
     */
    private enum BeaconEvent {
        START,
        COMPLETE,
        FIRSTQUARTILE,
        MIDPOINT,
        THIRDQUARTILE,
    }

    public interface OnAdEventListener {
        void onAdEvent(@NonNull Event event);
    }

    public interface OnAdErrorListener {
        /**
         * 広告を再生するエラーが発生したときに呼び出される
         *
         * @param errorCode エラーコードを表すint
         * @param message   エラー メッセージ文字列
         */
        void onAdError(int errorCode, String message);
    }

    /**
     * availId and the array come from one avail of a tracking response, and the array holds only
     * ads not reported before.
     */
    public interface OnAdTrackingListener {
        void onAdTracking(String availId, @NonNull MediaTailorAdEvent[] adEvents);
    }

    /**
     * Values not set keep the defaults below: timeouts -1, beacons enabled, no PAL settings, no
     * headers.
     */
    public static class Builder {
        private final Context mContext;
        private final String mSessionInitializationUri;
        private HashMap<String, String> mRequestParameters;
        /**
         * -1 stands for no timeout set; the request methods turn it into 2000 ms.
         */
        private long mTimeoutMs = -1;
        private long mTrackingTimeoutMs = -1;
        private OnAdEventListener mOnAdEventListener;
        private OnAdErrorListener mOnAdErrorListener;
        private OnAdTrackingListener mOnAdTrackingListener;
        private boolean mEnableBeaconTransmission = true;
        private PALSettings mPALSettings;
        private HashMap<String, String> mBeaconTransmissionRequestHeaders;

        public Builder(Context context, String sessionInitializationUri) {
            mContext = context;
            mSessionInitializationUri = sessionInitializationUri;
        }

        public MediaServerAds build() {
            return new MediaServerAds(mContext, mSessionInitializationUri, mRequestParameters,
                    mTimeoutMs, mTrackingTimeoutMs, mOnAdEventListener, mOnAdErrorListener,
                    mOnAdTrackingListener, mEnableBeaconTransmission, mPALSettings,
                    mBeaconTransmissionRequestHeaders);
        }

        /**
         * Trackingイベントを実行しないように、本SDKを設定する。
         *
         * @return この Builder
         */
        public Builder disableBeaconTransmission() {
            mEnableBeaconTransmission = false;
            return this;
        }

        /**
         * 広告関連のエラーの OnError リスナーを設定します。 エラーが発生した場合は、この
         * リスナーを呼び出して、エラーの説明を提供します。
         *
         * @param listener 通知の受信に呼び出されるリスナー
         * @return Builder、呼び出しを連鎖設定することができます。
         */
        public Builder setAdErrorListener(OnAdErrorListener listener) {
            mOnAdErrorListener = listener;
            return this;
        }

            /*
             * 広告関連のイベントの OnAdEvent リスナーを設定します。
             * @param listener 通知の受信に呼び出されるリスナー
             * @return Builder は、呼び出しを連鎖設定することができます。
             */

        public Builder setAdEventListener(OnAdEventListener listener) {
            mOnAdEventListener = listener;
            return this;
        }

        /**
         * 広告関連のイベントの OnAdTracking リスナーを設定します。
         *
         * @param listener 通知の受信に呼び出されるリスナー
         * @return Builder、呼び出しを連鎖設定することができます。
         */
        public Builder setAdTrackingListener(OnAdTrackingListener listener) {
            mOnAdTrackingListener = listener;
            return this;
        }

        public Builder setBeaconTransmissionRequestHeaders(HashMap<String, String> headers) {
            mBeaconTransmissionRequestHeaders = headers;
            return this;
        }

        public Builder setPALSettings(PALSettings PALSettings) {
            mPALSettings = PALSettings;
            return this;
        }

        /**
         * セッション初期化リクエストのパラメータを設定します。
         */
        public Builder setSessionInitializationRequestParameters(HashMap<String, String> parameters) {
            mRequestParameters = parameters;
            return this;
        }

        /**
         * セッション初期化リクエストのタイムアウトをミリ秒単位で設定します。
         * timeout が指定されていない場合は、既定値の 2000 ミリ秒が使用されます。
         *
         * @param timeoutMs リクエストはタイムアウトする前にミリ秒単位でコネクションのタイムアウト
         * @return Builder、呼び出しを連鎖設定することができます。
         */
        public Builder setSessionInitializationTimeoutMs(@IntRange(from = 1L) int timeoutMs) {
            mTimeoutMs = timeoutMs;
            return this;
        }

        public Builder setTrackingTimeoutMs(@IntRange(from = 1L) long trackingTimeoutMs) {
            mTrackingTimeoutMs = trackingTimeoutMs;
            return this;
        }
    }

    /**
     * MediaTailorAdEvent 広告 の実効中のコンテンツのイベントを表します。
     */
    public static class MediaTailorAdEvent {
        public final String adId;
        public final String adParameters;
        public final String adSystem;
        public final String adTitle;
        public final String creativeId;
        public final ArrayList<HashMap<String, String>> extensions;
        public final String vastAdId;
        /**
         * Both duration and startTime are in seconds. startTime together with adId identifies an
         * ad when tracking responses are merged.
         */
        public final double duration;
        public final double startTime;
        public final ArrayList<TrackingEvent> trackingEvents;

        MediaTailorAdEvent(String adId, String adParameters, String adSystem, String adTitle,
                           String creativeId, ArrayList<HashMap<String, String>> extensions,
                           String vastAdId, double duration, double startTime,
                           ArrayList<TrackingEvent> trackingEvents) {
            this.adId = adId;
            this.adParameters = adParameters;
            this.adSystem = adSystem;
            this.adTitle = adTitle;
            this.creativeId = creativeId;
            this.extensions = extensions;
            this.vastAdId = vastAdId;
            this.duration = duration;
            this.startTime = startTime;
            this.trackingEvents = trackingEvents;
        }

        /**
         * eventType is matched without regard to case against the BeaconEvent names.
         */
        public static class TrackingEvent {
            public final ArrayList<String> beaconUrls;
            public final String eventType;

            public TrackingEvent(ArrayList<String> beaconUrls, String eventType) {
                this.beaconUrls = beaconUrls;
                this.eventType = eventType;
            }
        }
    }

    /**
     * Holds both the MediaServerAds and the ad only weakly. If either has been collected, or the
     * instance was released, the tick only logs a warning and does not reschedule.
     */
    private static class ProgressRunnable implements Runnable {
        private final WeakReference<MediaServerAds> mMediaServerAds;
        private WeakReference<MediaTailorAdEvent> mMediaTailorAdEvent;

        ProgressRunnable(MediaServerAds mediaServerAds) {
            mMediaServerAds = new WeakReference<>(mediaServerAds);
        }

        @Override
        public void run() {
            MediaServerAds mediaServerAds = mMediaServerAds.get();
            // setMediaTailorAdEvent must have been called before the first run, otherwise
            // mMediaTailorAdEvent is still null here.
            MediaTailorAdEvent mediaTailorAdEvent = mMediaTailorAdEvent.get();
            if (mediaServerAds != null && mediaTailorAdEvent != null && !mediaServerAds.released) {
                boolean updateProgress = mediaServerAds.updateAdProgress(mediaTailorAdEvent);
                if (updateProgress) {
                    mediaServerAds.scheduleProgressUpdate();
                }
            } else {
                MediaLog.w(TAG, "MediaServerAds was released or nothing adEvent.");
            }
        }

        void setMediaTailorAdEvent(MediaTailorAdEvent adEvent) {
            mMediaTailorAdEvent = new WeakReference<>(adEvent);
        }
    }

    /**
     * Every field is nullable, and generateNonceRequest copies only the non-null ones into the
     * NonceRequest, so an unset field keeps the library's own default.
     */
    public static class PALSettings {
        private Boolean mContinuousPlayback;
        private String mDescriptionUrl;
        private Boolean mIconsSupported;
        private Integer mNonceLengthLimit;
        private String mPlayerType;
        private String mPlayerVersion;
        private String mPpid;
        private String mSessionId;
        private Set<Integer> mSupportedApiFrameworks;
        private Integer mVideoPlayerHeight;
        private Integer mVideoPlayerWidth;
        private Boolean mWillAdAutoPlay;
        private Boolean mWillAdPlayMuted;

        /**
         * 連続再生が行われている場合 (複数の動画が、同じ広告の合図の下で一緒に再生される場合) は true に設定します。
         */
        public void setContinuousPlayback(Boolean continuousPlayback) {
            mContinuousPlayback = continuousPlayback;
        }

        /**
         * ビデオの説明 URL を設定します。
         */
        public void setDescriptionUrl(String descriptionUrl) {
            mDescriptionUrl = descriptionUrl;
        }

        public void setIconsSupported(Boolean iconsSupported) {
            mIconsSupported = iconsSupported;
        }

        public void setNonceLengthLimit(Integer nonceLengthLimit) {
            mNonceLengthLimit = nonceLengthLimit;
        }

        public void setPlayerType(String playerType) {
            mPlayerType = playerType;
        }

        public void setPlayerVersion(String playerVersion) {
            mPlayerVersion = playerVersion;
        }

        public void setPpid(String ppid) {
            mPpid = ppid;
        }

        public void setSessionId(String sessionId) {
            mSessionId = sessionId;
        }

        public void setSupportedApiFrameworks(Set<Integer> supportedApiFrameworks) {
            mSupportedApiFrameworks = supportedApiFrameworks;
        }

        public void setVideoPlayerHeight(Integer videoPlayerHeight) {
            mVideoPlayerHeight = videoPlayerHeight;
        }

        public void setVideoPlayerWidth(Integer videoPlayerWidth) {
            mVideoPlayerWidth = videoPlayerWidth;
        }

        public void setWillAdAutoPlay(Boolean willAdAutoPlay) {
            mWillAdAutoPlay = willAdAutoPlay;
        }

        public void setWillAdPlayMuted(Boolean willAdPlayMuted) {
            mWillAdPlayMuted = willAdPlayMuted;
        }
    }

    /**
     * Runs on the thread started in the constructor. It also receives the nonce loader callbacks,
     * which post MESSAGE_PREPARE back so that session setup continues on this thread.
     */
    private class EventHandler extends Handler implements OnSuccessListener<NonceManager>, OnFailureListener {
        private final MediaServerAds mMediaServerAds;
        /**
         * Set by either callback, so the nonce load is attempted at most once per handler, and the
         * re-posted MESSAGE_PREPARE takes the session branch.
         */
        private boolean mLoadedNonceManager;
        private int mSessionInitializationTimestamp;
        private IbisPlayer mIbisPlayer;

        public EventHandler(MediaServerAds mediaServerAds, Looper looper) {
            super(looper);
            mMediaServerAds = mediaServerAds;
        }

        /*
         * リクエストパラメータ生成
         */
        private NonceRequest generateNonceRequest() {
            // Needs palSettings to be non-null; handleMessage calls it only after checking that.
            NonceRequest.Builder builder = NonceRequest.builder();
            if (palSettings.mContinuousPlayback != null) {
                builder.continuousPlayback(palSettings.mContinuousPlayback);
            }
            if (palSettings.mDescriptionUrl != null) {
                builder.descriptionURL(palSettings.mDescriptionUrl);
            }
            if (palSettings.mIconsSupported != null) {
                builder.iconsSupported(palSettings.mIconsSupported);
            }
            if (palSettings.mNonceLengthLimit != null) {
                builder.nonceLengthLimit(palSettings.mNonceLengthLimit);
            }
            if (palSettings.mPlayerType != null) {
                builder.playerType(palSettings.mPlayerType);
            }
            if (palSettings.mPlayerVersion != null) {
                builder.playerVersion(palSettings.mPlayerVersion);
            }
            if (palSettings.mPpid != null) {
                builder.ppid(palSettings.mPpid);
            }
            if (palSettings.mSessionId != null) {
                builder.sessionId(palSettings.mSessionId);
            }
            if (palSettings.mSupportedApiFrameworks != null) {
                builder.supportedApiFrameworks(palSettings.mSupportedApiFrameworks);
            }
            if (palSettings.mVideoPlayerHeight != null) {
                builder.videoPlayerHeight(palSettings.mVideoPlayerHeight);
            }
            if (palSettings.mVideoPlayerWidth != null) {
                builder.videoPlayerWidth(palSettings.mVideoPlayerWidth);
            }
            if (palSettings.mWillAdAutoPlay != null) {
                builder.willAdAutoPlay(palSettings.mWillAdAutoPlay);
            }
            if (palSettings.mWillAdPlayMuted != null) {
                builder.willAdPlayMuted(palSettings.mWillAdPlayMuted);
            }
            return builder.build();
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MESSAGE_ONOM_EVENT: {
                    int type;
                    // arg1: 0 = 一時停止, 1 = 再開
                    switch (msg.arg1) {
                        // These values are mapped onto OMEvent.Type, which uses 1 and 2 rather
                        // than 0 and 1.
                        case 0: {
                            type = OMEvent.Type.PAUSE;
                            break;
                        }
                        case 1: {
                            type = OMEvent.Type.RESUME;
                            break;
                        }
                        default: {
                            notifyAdError(INVALID_ARGUMENTS,
                                    "Unknown OMEvent type. " + msg.arg1, null);
                            return;
                        }
                    }
                    // Pause and resume are ignored while no ad is active, so paused changes only
                    // during an ad.
                    if (mMediaServerAds != null && isAdActive()) {
                        mMediaServerAds.handleOMEvent(new OMEvent(type));
                    }
                    break;
                }
                case MESSAGE_PREPARE: {
                    try {
                        // First pass with PAL settings: the load is asynchronous and this message
                        // ends here. The session request happens when onSuccess or onFailure posts
                        // MESSAGE_PREPARE again.
                        if (palSettings != null && nonceLoader != null && !mLoadedNonceManager) {
                            NonceRequest request = generateNonceRequest();
                            nonceLoader.loadNonceManager(request)
                                    .addOnSuccessListener(this::onSuccess)
                                    .addOnFailureListener(this::onFailure);
                        } else {
                            mSessionInitializationTimestamp = (int) (QoEManager.QoEUtils.currentTimeMillis() / 1000);
                            if (mMediaServerAds != null && mIbisPlayer != null) {
                                // Taken from the player here, so QoE reporting in notifyAdError
                                // and updateAdProgress applies only from this point on.
                                qoeManager = mIbisPlayer.getQoEManager();
                                String url = mMediaServerAds.requestSessionInitialization();
                                // The url is null when session initialization failed. The player
                                // is prepared and its seek parameters updated only when
                                // setSourceUri returns true.
                                if (mIbisPlayer.setSourceUri(url)) {
                                    mIbisPlayer.prepare(-1, true);
                                    mIbisPlayer.updateSeekParameters();
                                }
                            } else {
                                notifyAdError(UNKNOWN_ERROR, "MediaServerAds or Player is null.",
                                        null);
                            }
                        }
                    } catch (Exception e) {
                        MediaLog.e(TAG, "An error occurred during session " +
                                "initialization processing.", e);
                    }
                    break;
                }
                default:
                    MediaLog.w(TAG, "Unknown message type. " + msg.what);
                    break;
            }
        }

        /**
         * Always marks the load as done and re-posts MESSAGE_PREPARE, so the session request still
         * goes out, just without a nonce. A loader message ending in "104" is reported with code
         * 104. A message with no parsable last three digits falls to the catch as UNKNOWN_ERROR,
         * and a null message reports nothing.
         */
        @Override
        public void onFailure(@NonNull Exception e) {
            mLoadedNonceManager = true;
            try {
                if (e instanceof NonceLoaderException) {
                    String message = e.getMessage();
                    if (message != null) {
                        int errorCode = Integer.parseInt(message.substring(message.length() - 3));
                        notifyAdError(errorCode, message, e);
                    }
                } else {
                    notifyAdError(UNKNOWN_ERROR, "Failed to generate NonceManager.", e);
                }
            } catch (Exception ex) {
                notifyAdError(UNKNOWN_ERROR, "Failed to generate NonceManager.", e);
            } finally {
                eventHandler.obtainMessage(MESSAGE_PREPARE, 0, 0, null).sendToTarget();
            }
        }

        public void setIbisPlayer(IbisPlayer ibisPlayer) {
            mIbisPlayer = ibisPlayer;
        }

        /**
         * The manager is stored on the outer instance, where requestSessionInitialization reads
         * its nonce. The message re-posted next takes the session branch.
         */
        @Override
        public void onSuccess(NonceManager nonceManager) {
            mLoadedNonceManager = true;
            MediaServerAds.this.nonceManager = nonceManager;
            eventHandler.obtainMessage(MESSAGE_PREPARE, 0, 0, null).sendToTarget();
        }
    }

    static class OMEvent {
        private final int mType;

        OMEvent(int type) {
            mType = type;
        }

        int getType() {
            return mType;
        }

        /**
         * Kept separate from the arg1 values of pause and resume messages, which EventHandler maps
         * onto these.
         */
        static class Type {
            static final int PAUSE = 1;
            static final int RESUME = 2;
        }
    }

    public static class IllegalContentUriException extends IllegalArgumentException {

        public IllegalContentUriException(@Nullable String message) {
            super(message);
        }
    }
}
