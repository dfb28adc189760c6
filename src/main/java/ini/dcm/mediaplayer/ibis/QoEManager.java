/*
 * Collects the quality-of-experience data for one playback session in a QoEData object and sends
 * it as JSON events through the Plugin: a start, periodic updates, an optional license-acquired
 * event and a playback-ended event. The data comes from several places: device and screen details,
 * configuration strings, network and cell state, track lists, and per-chunk transactions reported
 * through QoEUtils. Public request methods only post messages to a private HandlerThread, so
 * scheduling, scoring and sending all run on that one thread. requestEndReporting and
 * requestLicenseAcquired also block the caller for up to 300 ms until that thread has finished the
 * work. The expected order is start() to load the configuration, then reportPlaybackStarted(),
 * then stop(), and finally release().
 */
package ini.dcm.mediaplayer.ibis;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.chunk.Chunk;
import com.google.android.exoplayer2.source.chunk.MediaChunk;
import com.google.android.exoplayer2.util.MimeTypes;

import ini.dcm.mediaplayer.ibis.plugin.Plugin;
import ini.dcm.mediaplayer.ibis.qoe.QoeScore;
import ini.dcm.mediaplayer.ibis.qoe.Types;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * サービス報告用 QoE(Quality of Experience) のレポートを管理します。
 */
public class QoEManager implements DeviceStatusMonitor.NetworkTypeListener {
    /**
     * Internal network categories detected on the device; toTypesNetworkType converts them to the
     * Types.NetworkType values used in reports.
     */
    enum NetworkType {DataNetwork_2G, DataNetwork_3G, DataNetwork_LTE, DataNetwork_5G, WiFi, ethernet, unknown};
    /**
     * Shared session record: the send methods lock on it while building a message, and other
     * threads add transactions and track lists to it.
     */
    final QoEData qoeData;
    /**
     * Starts as a default configuration and is replaced by setPluginConfig; its interval is in
     * seconds and is multiplied by 1000 wherever it schedules a handler message.
     */
    private Plugin.QoeConfig pluginConfig;
    private static final String LOGTAG = "QoEManager";
    /**
     * Message codes understood by QoEHandler; each one is handled on handlerThread.
     */
    private static final int MSG_CHECK_REPORT = 11;
    private static final int MSG_START = 10;
    private static final int MSG_REPORT_END = 12;
    private static final int MSG_LICENSE_ACQUIRED = 13;
    private static final int MSG_UPDATE_INTERVAL = 15;
    /**
     * Time of the next periodic update, on the SystemClock.elapsedRealtime clock in milliseconds;
     * updateInterval subtracts the old interval from it to recover when the last report was due.
     */
    private long nextReportTime;
    /**
     * Bound to handlerThread's looper, so every report is built and sent on that single thread.
     */
    private final Handler handler;
    private final HandlerThread handlerThread;
    /**
     * started and stopped are only changed by startReporting and endReporting, which run on the
     * handler thread; once stopped, nothing is rescheduled.
     */
    private boolean started;
    private boolean stopped;
    /**
     * Created from the start or license-acquired message, fed each update message, and asked for
     * the final scores by the playback-ended event.
     */
    private QoeScore scoreCalculator;
    /**
     * Must be set before the first event; sendEvent refuses to send without it and passes a
     * Plugin.Exception to plugin.onError instead.
     */
    private String authToken;
    private PlayerOptions playerOptions;

    /**
     * not-null.
     */
    @NonNull
    private final Plugin plugin;

    /**
     * Called on callbackHandler's thread by reportError; nothing is posted when callbackHandler is
     * null.
     */
    private final QoEErrorListener errorListener;
    private Handler callbackHandler;

    /**
     * not-null.
     */
    @NonNull
    private final Context context;
    /**
     * Fourteen random digits, never zero, shared by QoEData and by every event built from it.
     */
    private final long sessionId;

    public interface QoEErrorListener {
        void onQoEError(Exception e);
    }

    /**
     * Starts the handler thread and fills the static parts of QoEData: device info, the
     * configuration strings (null when a key is absent) and the LTE cell id. No report is
     * scheduled until requestStart is called.
     */
    public QoEManager(@NonNull Context context, @NonNull Plugin plugin, @NonNull String userAgent, Handler callbackHandler,
                      QoEErrorListener errorListener, PlayerOptions playerOptions) {
        this.context = context;
        pluginConfig = new Plugin.QoeConfig();
        this.plugin = plugin;
        this.callbackHandler = callbackHandler;
        this.errorListener = errorListener;
        this.playerOptions = playerOptions;

        // With allowZero false the value is between 1 and 10^14 - 1.
        this.sessionId = QoEUtils.randomDigits(14, false);
        handlerThread = new HandlerThread("QoEManager");
        handlerThread.start();
        // The handler holds the manager only weakly, so posted messages do not keep the manager
        // alive.
        handler = new QoEHandler(handlerThread.getLooper(), this);
        qoeData = new QoEData(sessionId);

        qoeData.deviceInfo = buildDeviceInfo(context, userAgent);
        Plugin.PluginConfiguration config = plugin.getConfiguration();
        qoeData.userInfo = getConfigString(config, "plugin.qoe.userInfo");
        qoeData.serviceInfo.name = getConfigString(config, "plugin.qoe.app.name");
        qoeData.serviceInfo.value = getConfigString(config, "plugin.qoe.app.version");
        qoeData.qoeCoefficient = getConfigString(config, "plugin.qoe.coefficient");

        qoeData.cellId = QoEUtils.getCellId(context);

        // Provisional value only; setPluginConfig and startReporting both recompute it from the
        // current time.
        nextReportTime = SystemClock.elapsedRealtime() + pluginConfig.interval * 1000;
    }

    /**
     * Runs on the handler thread; the started flag makes a second MSG_START do nothing. The first
     * periodic check is queued one interval after the start event.
     */
    private void startReporting() {
        if (started) return;
        started = true;
        sendStartEvent();
        nextReportTime = SystemClock.elapsedRealtime() + pluginConfig.interval * 1000;
        handler.sendEmptyMessageDelayed(MSG_CHECK_REPORT, pluginConfig.interval * 1000);
    }

    /**
     * Each update queues the next MSG_CHECK_REPORT, so the chain keeps running until endReporting
     * or updateInterval removes the pending message. With a 10 s interval, nextReportTime becomes
     * now + 10000 ms.
     */
    private void sendPeriodicUpdate() {
        sendUpdateEvent();
        nextReportTime = SystemClock.elapsedRealtime() + pluginConfig.interval * 1000;
        handler.sendEmptyMessageDelayed(MSG_CHECK_REPORT, pluginConfig.interval * 1000);
    }

    /**
     * Replaces the score calculator, so later scores are computed from the license-acquired
     * message onward. Any exception is logged and swallowed so that the handler thread keeps
     * running.
     */
    private void sendLicenseAcquiredEvent() {
        try {
            synchronized (qoeData) {
                JSONObject msg = EventBuilder.buildLicenseAcquired(qoeData);
                scoreCalculator = new QoeScore(msg, qoeData.qoeCoefficient);
                MediaLog.logWarning(LOGTAG, "LicenseAcquiredEventLog" + msg.toString());
                sendEvent(msg);
            }
        } catch (Exception e) {
            MediaLog.logWarning(LOGTAG, "failed to generate QOE start message" + e);
        }
    }

    /**
     * Builds the ended event from the accumulated scores; an OutOfMemoryError while scoring drops
     * only this report.
     */
    private void sendPlaybackEndedEvent() {
        try {
            synchronized (qoeData) {
                JSONObject msg = EventBuilder.buildPlaybackEnded(qoeData, scoreCalculator.computeScores());
                sendEvent(msg);
            }
        } catch (Exception e) {
            MediaLog.logWarning(LOGTAG, "failed to generate QOE update message" + e);
        } catch (OutOfMemoryError error) {
            MediaLog.logError(LOGTAG, "OutOfMemory Error happened while calculating Qoe Score, stop sending PlaybackEnded report.");
        }
    }

    /**
     * Creates the score calculator from the start message, which later updates extend.
     */
    private void sendStartEvent() {
        try {
            synchronized (qoeData) {
                JSONObject msg = EventBuilder.buildStart(qoeData);
                scoreCalculator = new QoeScore(msg, qoeData.qoeCoefficient);
                sendEvent(msg);
            }
        } catch (Exception e) {
            MediaLog.logWarning(LOGTAG, "failed to generate QOE start message" + e);
        }
    }

    /**
     * The message is passed to the score calculator before it is sent, so the final scores include
     * every update.
     */
    private void sendUpdateEvent() {
        try {
            synchronized (qoeData) {
                JSONObject msg = EventBuilder.buildUpdate(qoeData);
                scoreCalculator.update(msg);
                sendEvent(msg);
            }
        } catch (Exception e) {
            MediaLog.logWarning(LOGTAG, "failed to generate QOE update message" + e);
        }  catch (OutOfMemoryError error) {
            MediaLog.logError(LOGTAG, "OutOfMemory Error happened while calculating Qoe Score, stop sending PlaybackUpdated report.");
        }
    }

    /**
     * QoE 用のユーティリティ
     */
    public static class QoEUtils {
        /**
         * One generator shared by every call to randomDigits.
         */
        private static Random random = new Random();
        /**
         * Built on first use by toNetworkType and kept for the life of the process.
         */
        private static SparseArray<NetworkType> networkTypes = null;

        /**
         * Computes the power by repeated multiplication; for example power(10, 14) =
         * 100000000000000. Exponents up to 18 fit in a long.
         */
        private static long power(int base, int exponent) {
            long ans = 1;
            for (int i = 0; i < exponent; i++) {
                ans *= base;
            }
            return ans;
        }

        /**
         * Returns the default both when the key is missing and when its value cannot be read as a
         * number.
         */
        private static long getLongOrDefault(JSONObject json, String key, int defaultValue) {
            try {
                return json.getLong(key);
            } catch (JSONException ex) {
                return defaultValue;
            }
        }

        public static long currentTimeMillis() {
            return System.currentTimeMillis();
        }

        /**
         * Checks the active network's transports in a fixed order: Wi-Fi, then ethernet, then
         * cellular. The cellular generation is read only when READ_PHONE_STATE is granted;
         * otherwise, or on any exception, the result stays unknown.
         */
        @TargetApi(28)
        static NetworkType getNetworkTypeApi28(Context context) {
            NetworkType networkType = NetworkType.unknown;
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) {
                    throw new Exception("fails to get ConnectivityManager");
                }
                Network nw = cm.getActiveNetwork();
                if (nw != null) {
                    NetworkCapabilities nwc = cm.getNetworkCapabilities(nw);
                    if (nwc != null) {
                        if (nwc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            networkType = NetworkType.WiFi;
                        } else if (nwc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                            networkType = NetworkType.ethernet;
                        } else if (nwc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                            if (tm != null) {
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                                        == PackageManager.PERMISSION_GRANTED) {
                                    networkType = toNetworkType(tm.getDataNetworkType());
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // No permission for the service
                MediaLog.logInfo(LOGTAG, "no permission for the connectivity service");
            }
            return networkType;
        }

        /**
         * Below API 28 the legacy NetworkInfo is used: a mobile connection is classified by its
         * subtype, and Wi-Fi counts only while it is connected.
         */
        static NetworkType getNetworkType(Context context) {
            if (Build.VERSION.SDK_INT >= 28) {
                return getNetworkTypeApi28(context);
            }
            NetworkType networkType = NetworkType.unknown;
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) {
                    throw new Exception("failed to get ConnectivityManager");
                }
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo != null) {
                    int type = networkInfo.getType();
                    int subtype = networkInfo.getSubtype();
                    if (type == ConnectivityManager.TYPE_MOBILE) {
                        networkType = toNetworkType(subtype);
                    } else if (type == ConnectivityManager.TYPE_ETHERNET) {
                        networkType = NetworkType.ethernet;
                    } else if (type == ConnectivityManager.TYPE_WIFI) {
                        if (networkInfo.isConnected()) {
                            networkType = NetworkType.WiFi;
                        }
                    }
                    MediaLog.logInfo(LOGTAG, "networkType=" + networkType + " type=" + type);
                }
            } catch (Exception e) {
                // No permission for the service
                MediaLog.logInfo(LOGTAG, "no permission for the connectivity service");
            }
            return networkType;
        }

        /**
         * The default track type is reported as video; metadata and unrecognised track types are
         * reported as unknown.
         */
        static Types.MediaType toMediaType(int trackType) {
            switch (trackType) {
                case C.TRACK_TYPE_DEFAULT:
                    return Types.MediaType.video;
                case C.TRACK_TYPE_AUDIO:
                    return Types.MediaType.audio;
                case C.TRACK_TYPE_VIDEO:
                    return Types.MediaType.video;
                case C.TRACK_TYPE_TEXT:
                    return Types.MediaType.text;
                case C.TRACK_TYPE_METADATA:
                    return Types.MediaType.unknown;
                default:
                    return Types.MediaType.unknown;
            }
        }

        /**
         * Takes the absolute value of a random long and keeps the remainder modulo 10^n. For
         * example, with n = 14, 123456789012345678 gives 56789012345678. The result can have fewer
         * than n digits when its leading digits are zero, and a zero is redrawn unless allowZero
         * is set.
         */
        static long randomDigits(int numberOfDigits, boolean allowZero) {
            // 10^19 does not fit in a long, so only 1 to 18 digits are accepted.
            if (numberOfDigits > 18 || numberOfDigits <= 0) {
                throw new IllegalArgumentException("numberOfDigits " + numberOfDigits + " is too large for the value");
            }

            long value;
            do {
                long x = Math.abs(random.nextLong());
                value = x % power(10, numberOfDigits);
            } while (value == 0 && !allowZero);
            return value;
        }

        /**
         * Returns the user agent string. The suffix is the first seven characters of the given ID.
         */
        public static String getUserAgent(@NonNull String id) {
            // The ID needs at least eight characters to get a suffix; for example, "0123456789"
            // gives the suffix "0123456".
            String suffix = id.length() > 7 ? id.substring(0, 7) : "undefined"; // report "undefined" if the ID is too short.
            return "NeoPlayerForAndroid (" + suffix + ")";
        }

        /**
         * Each enum constant has its own case; the trailing return only satisfies the compiler.
         */
        static Types.NetworkType toTypesNetworkType(NetworkType type) {
            switch (type) {
                case DataNetwork_2G: return Types.NetworkType._2G;
                case DataNetwork_3G: return Types.NetworkType._3G;
                case DataNetwork_LTE: return Types.NetworkType.LTE;
                case WiFi: return Types.NetworkType.WiFi;
                case ethernet: return Types.NetworkType.ethernet;
                case DataNetwork_5G: return Types.NetworkType._5G;
                case unknown: return Types.NetworkType.unknown;
            }
            return Types.NetworkType.unknown;
        }

        /**
         * Splits the operator code after its third character into MCC and MNC. Parsing each part
         * as an int and converting it back drops leading zeros, so "310026" gives MCC "310" and
         * MNC "26". An empty operator code, or no TelephonyManager, returns the state unchanged.
         */
        private static QoEData.NetworkState addOperatorInfo(Context context, QoEData.NetworkState originalNetworkState) {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                return originalNetworkState;
            }

            String operatorName = telephonyManager.getNetworkOperatorName();
            String mccMnc = telephonyManager.getNetworkOperator();
            if (!TextUtils.isEmpty(mccMnc)) {
                int mcc = Integer.parseInt(mccMnc.substring(0, 3));
                int mnc = Integer.parseInt(mccMnc.substring(3));
                return new QoEData.ConnectionInfo(originalNetworkState.type, operatorName, Integer.toString(mcc), Integer.toString(mnc));
            }
            return originalNetworkState;
        }

        /**
         *  LTE のセル ID を返します。取得できない場合は「-1」を返します。
         */
        public static int getCellId(Context context) {
            return getCellIdOrDefault(context, -1);
        }

        /**
         * Returns the cell id of the first registered LTE cell in the list. The default is
         * returned when there is no TelephonyManager, no registered LTE cell, or a
         * SecurityException.
         */
        @TargetApi(17)
        static int getCellIdOrDefault(Context context, int defaultValue) {
            TelephonyManager telephonyManager = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                return defaultValue;
            }

            try {
                List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
                if (cellInfos != null) {
                    for (CellInfo thisCellInfo : cellInfos) {
                        if (thisCellInfo instanceof CellInfoLte) {
                            CellInfoLte lte = (CellInfoLte) thisCellInfo;
                            if (lte.isRegistered()) {
                                defaultValue = lte.getCellIdentity().getCi();
                                break;
                            }
                        }
                    }
                }
            } catch (SecurityException e) {
                // No permission for the Telephony service
                MediaLog.logInfo(LOGTAG, "no permission for the Telephony service");
            }
            return defaultValue;
        }

        /**
         * Seconds since the epoch, narrowed to int.
         */
        public static int currentTimeSeconds() {
            return (int) (System.currentTimeMillis() / 1000);
        }

        /**
         * Maps a TelephonyManager network type value to a {@link NetworkType}.
         */
        @TargetApi(13)
        private static NetworkType toNetworkType(int subtype) {
            // Codes missing from the table, including those added only on newer SDK levels when
            // the device is older, fall through to unknown.
            if (networkTypes == null) {
                networkTypes = new SparseArray<>();
                networkTypes.put(0, NetworkType.unknown);
                networkTypes.put(1, NetworkType.DataNetwork_2G);
                networkTypes.put(2, NetworkType.DataNetwork_2G);
                networkTypes.put(3, NetworkType.DataNetwork_3G);
                networkTypes.put(4, NetworkType.DataNetwork_2G);
                networkTypes.put(5, NetworkType.DataNetwork_3G);
                networkTypes.put(6, NetworkType.DataNetwork_3G);
                networkTypes.put(7, NetworkType.DataNetwork_2G);
                networkTypes.put(8, NetworkType.DataNetwork_3G);
                networkTypes.put(9, NetworkType.DataNetwork_3G);
                networkTypes.put(10, NetworkType.DataNetwork_3G);
                networkTypes.put(11, NetworkType.DataNetwork_2G);
                networkTypes.put(12, NetworkType.DataNetwork_3G);
                networkTypes.put(13, NetworkType.DataNetwork_LTE);
                networkTypes.put(14, NetworkType.DataNetwork_3G);
                networkTypes.put(15, NetworkType.DataNetwork_3G);
                if (Build.VERSION.SDK_INT >= 25) {
                    networkTypes.put(16, NetworkType.DataNetwork_2G);
                    networkTypes.put(17, NetworkType.DataNetwork_3G);
                    networkTypes.put(18, NetworkType.WiFi);
                }
                networkTypes.put(19, NetworkType.DataNetwork_LTE);
                if (Build.VERSION.SDK_INT >= 29) {
                    networkTypes.put(20, NetworkType.DataNetwork_5G);
                }
            }
            if (networkTypes.indexOfKey(subtype) >= 0) {
                return networkTypes.get(subtype);
            }
            return NetworkType.unknown;
        }

        /**
         * The status code is 0 when the load had no exception, and otherwise comes from
         * ExceptionParser.
         */
        public static void reportSample(QoEManager mgr,
                                 Chunk chunk,
                                 int mediaType,
                                 int trackSelectionReason,
                                 int trackSelectionTrackType,
                                 Exception exception,
                                 long startTime,
                                 Format format) {
            int statusCode = 0;
            if (exception != null) {
                ExceptionParser.ParseResult params = ExceptionParser.parse(exception);
                statusCode = params.code;
            }
            reportSampleWithCode(mgr, chunk, mediaType, trackSelectionReason, trackSelectionTrackType, statusCode, startTime, format);
        }

        /**
         * Builds one PeriodInfo per track group and replaces the track list in QoEData. A track
         * whose bitrate is -1 is stored with a null bitrate. An empty group gets stream id -1 and
         * a null language and format id. Each group id must be a decimal integer string, because
         * Integer.parseInt throws otherwise.
         */
        public static void populateTracks(QoEManager mgr, TrackGroupArray trackGroups) {
            QoEData.PeriodInfo[] periodInfos = new QoEData.PeriodInfo[trackGroups.length];

            for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                TrackGroup trackGroup = trackGroups.get(groupIndex);
                QoEData.TrackInfo[] trackInfos = new QoEData.TrackInfo[trackGroup.length];

                for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {

                    Format format = trackGroup.getFormat(trackIndex);

                    trackInfos[trackIndex] = new QoEData.TrackInfo(trackIndex, format.bitrate == -1 ? null : format.bitrate, format);
                }

                Format format = null;
                if (trackGroup.length > 0) {
                    format = trackGroup.getFormat(0);
                }

                int streamId = -1;
                String language = null;
                if (format != null) {
                    // The stream id is the track type derived from the first format's sample MIME
                    // type.
                    streamId = MimeTypes.getTrackType(format.sampleMimeType);
                    language = format.language;
                }

                String formatId = getFormatId(format);

                QoEData.PeriodInfo periodInfo =
                        new QoEData.PeriodInfo(Integer.parseInt(trackGroup.id), formatId, streamId, language, trackInfos);
                periodInfos[groupIndex] = periodInfo;
            }
            QoEData.TrackList trackList = new QoEData.TrackList(periodInfos);
            mgr.getQoEData().setTrackList(trackList);
        }

        /**
         * Does nothing without a manager, and only media chunks (MediaChunk) are recorded; other
         * chunks are ignored.
         */
        public static void reportSampleWithCode(QoEManager mgr, Chunk chunk, int mediaType, int trackSelectionReason, int triggerType, int statusCode, long startTime, Format format) {
            if (mgr == null) {
                return;
            }

            // startTime must be a wall-clock time in milliseconds (as from currentTimeMillis),
            // because it is subtracted from currentTimeMillis.
            long responseTime = currentTimeMillis() - startTime;

            if (chunk instanceof MediaChunk) {
                MediaChunk mediaChunk = (MediaChunk) chunk;
                String formatId = getFormatId(format);
                // Unlike populateTracks, an unknown bitrate of -1 is reported as 0 here rather
                // than null.
                int bitrate = format.bitrate == -1 ? 0 : format.bitrate;
                String uri = mediaChunk.dataSpec.uri.toString();
                long chunkIndex = mediaChunk.chunkIndex;
                // Chunk times are converted from microseconds to milliseconds; a chunk from
                // 2000000 µs to 6000000 µs gives start 2000 and length 4000.
                long start = mediaChunk.startTimeUs / 1000;
                long length = (mediaChunk.endTimeUs - mediaChunk.startTimeUs) / 1000;
                // bytesLoaded is a long but is narrowed to int for the transaction.
                long byteLength = mediaChunk.bytesLoaded();
                QoEData qdata = mgr.getQoEData();
                QoEData.TransactionInfo info =
                        new QoEData.TransactionInfo(format, formatId, mediaType, trackSelectionReason, triggerType, bitrate, chunkIndex, uri,
                                start, length, (int) byteLength, responseTime, statusCode, startTime);
                qdata.addTransaction(info);
            }
        }
        
        @Nullable
        private static String getFormatId(@Nullable Format format) {
            if (format == null) {
                return null;
            }
            return format.id;
        }
    }

    /**
     * The message is sent while holding this monitor, and wait releases it, so the handler's
     * notify cannot run before the caller is waiting. If ending takes longer than 300 ms, the
     * caller continues anyway.
     */
    public void requestEndReporting() {
        synchronized (this) {
            handler.sendEmptyMessage(MSG_REPORT_END);
            try {
                this.wait(300);
            } catch (InterruptedException ex) {
                // nothing to do
            }
        }
    }

    /**
     * Uses the same send-then-wait handshake as requestEndReporting, so the caller blocks for at
     * most 300 ms.
     */
    public void requestLicenseAcquired() {
        synchronized (this) {
            handler.sendEmptyMessage(MSG_LICENSE_ACQUIRED);
            try {
                this.wait(300);
            } catch (InterruptedException ex) {
                // nothing to do
            }
        }
    }

    /**
     * Does not block; a repeated call is ignored by startReporting.
     */
    public void requestStart() {
        handler.sendEmptyMessage(MSG_START);
    }

    /**
     * Keeps the time the last report was due (nextReportTime minus the old interval) and adds the
     * new interval to it. For example, with an old interval of 30 s, last report at 100 s, next at
     * 130 s, and a new interval of 10 s: at now = 120 the candidate 110 has passed, so 130 is
     * kept; at now = 105 the next report is at 110, a 5 s delay.
     */
    private synchronized void updateInterval(int newInterval) {
        MediaLog.logDebug(LOGTAG, "updating QOE report interval="+pluginConfig.interval + "->" + newInterval);
        long prevInterval = pluginConfig.interval * 1000;
        pluginConfig.interval = newInterval;
        long newIntervalMs = newInterval * 1000;
        long prev = this.nextReportTime - prevInterval;
        long now = SystemClock.elapsedRealtime();
        long nextReportTime = prev + newIntervalMs;
        if (prevInterval >= newIntervalMs) {
            if (now >= nextReportTime) {
                nextReportTime = this.nextReportTime;
            }
        }
        MediaLog.logDebug(LOGTAG, String.format(Locale.US, "QoE interval update: interval=%d->%d, prev=%d now=%d, next=%d",
                prevInterval, pluginConfig.interval *1000, prev/1000,now/1000,nextReportTime/1000));

        // The pending check is removed before the started test, so before start or after stop no
        // periodic message remains and nextReportTime is left unchanged.
        handler.removeMessages(MSG_CHECK_REPORT);
        if (!started || stopped) return;

        this.nextReportTime = nextReportTime;
        long delay = nextReportTime - now;
        handler.sendEmptyMessageDelayed(MSG_CHECK_REPORT, delay);
    }

    /**
     * Removing all messages first guarantees that no periodic update follows the ended event. If
     * reporting never started, a start event is sent first so the score calculator exists and the
     * ended event follows a start. A second call does nothing.
     */
    private void endReporting() {
        if (stopped) return;
        stopped = true;
        handler.removeCallbacksAndMessages(null);
        if (!started) {
            sendStartEvent();
        }
        sendUpdateEvent();
        sendPlaybackEndedEvent();
    }

    private void onLicenseAcquired() {
        sendLicenseAcquiredEvent();
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Runs every manager operation on the handler thread; once the manager has been
     * garbage-collected, incoming messages are dropped.
     */
    private static class QoEHandler extends Handler {
        WeakReference<QoEManager> managerRef;

        QoEHandler(Looper looper, QoEManager mgr) {
            super(looper);
            managerRef = new WeakReference<>(mgr);
        }

        @Override
        public void handleMessage(Message msg) {
            QoEManager mgr = managerRef.get();
            if (mgr == null) {
                return;
            }

            MediaLog.logDebug(LOGTAG, "QOE message : type=" + msg.what + " arg1=" + msg.arg1);

            switch (msg.what) {
                case MSG_START: {
                    // Send the start report.
                    mgr.startReporting();
                    break;
                }
                case MSG_REPORT_END: {
                    mgr.endReporting();
                    // Wakes the caller blocked in requestEndReporting; the same applies below for
                    // requestLicenseAcquired.
                    synchronized (mgr) {
                        mgr.notify();
                    }
                    break;
                }
                case MSG_LICENSE_ACQUIRED: {
                    mgr.onLicenseAcquired();
                    synchronized (mgr) {
                        mgr.notify();
                    }
                    break;
                }
                case MSG_CHECK_REPORT: {
                    mgr.sendPeriodicUpdate();
                    break;
                }
                case MSG_UPDATE_INTERVAL: {
                    // arg1 carries the interval in seconds, already forced to a positive value by
                    // requestIntervalUpdate.
                    mgr.updateInterval(msg.arg1);
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Nullable
    private static String getConfigString(Plugin.PluginConfiguration config, String key) {
        return config.hasSetting(key)? config.getSetting(key): null;
    }

    /**
     * Zero or negative intervals are replaced with 10 seconds before being handed to the handler
     * thread.
     */
    public void requestIntervalUpdate(int qoeReportIntervalSeconds) {
        synchronized (this) {
            if (qoeReportIntervalSeconds <= 0) {
                qoeReportIntervalSeconds = 10;
            }
            handler.sendMessage(handler.obtainMessage(MSG_UPDATE_INTERVAL, qoeReportIntervalSeconds, 0));
        }
    }

    /**
     * Writes straight into qoeData without posting to the handler, and returns this so calls can
     * be chained.
     */
    public QoEManager setAppInfo(@Nullable String name, @Nullable String version) {
        QoEData.ContentInfo ci = qoeData.applicationInfo;
        ci.name = name;
        ci.value = version;
        return this;
    }

    /**
     * Hands the plugin a copy taken under the monitor, so changes the plugin makes do not alter
     * the live configuration until setPluginConfig installs them.
     */
    private Plugin.QoeConfig copyPluginConfig() {
        synchronized (this) {
            return pluginConfig.copy();
        }
    }

    /**
     * Restarts the report clock from now but does not move any MSG_CHECK_REPORT already queued.
     */
    public void setPluginConfig(Plugin.QoeConfig pluginConfig) {
        synchronized (this) {
            this.pluginConfig = pluginConfig;
            nextReportTime = SystemClock.elapsedRealtime() + pluginConfig.interval * 1000;
        }
    }

    public void setAuthenticationToken(String token) {
        this.authToken = token;
    }

    /**
     * The sessionId property is added only when the event carries a readable sessionId. A
     * Plugin.Exception, including a missing token, goes to plugin.onError; any other exception
     * reaches the calling send method, which logs it.
     */
    private void sendEvent(JSONObject event) {
        try {
            String tagStr = event.toString();
            Map<String, Object> props = new HashMap<>();
            long sessionId = QoEUtils.getLongOrDefault(event, "sessionId", -1);
            if (sessionId != -1) {
                props.put("sessionId", sessionId);
            }

            String authToken = this.authToken;
            if (authToken == null) {
                throw new Plugin.Exception("authentication token missing");
            }
            props.put("authenticationToken", authToken);
            logProperties(props);
            plugin.onQoeEvent(tagStr, props);
        } catch (Plugin.Exception ex) {
            plugin.onError(ex);
        }
    }

    /**
     * Logs the error and delivers it to the listener on callbackHandler's thread.
     */
    private void reportError(Exception error) {
        synchronized (this) {
            if (callbackHandler != null) {
                MediaLog.logErrorWithThrowable(LOGTAG, "ERROR: ", error);
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        errorListener.onQoEError(error);
                    }
                });
            }
        }
    }

    public QoEData getQoEData() {
        return qoeData;
    }

    /** The SDK build, as the player names it: its user agent for QoE is built from the commit id. */
    static final class BuildInfo {
        /**
         * Uses the first space-separated word as the ID; for example, "abcdef0123 release" gives
         * the suffix "abcdef0".
         */
        static String parse(String buildInfo) {
            return QoEUtils.getUserAgent(buildInfo.split(" ")[0]);
        }
    }

    /** Opens the session's reporting: configuration through the plugin and the network state. */
    public void start() {
        initializeSession();
    }

    /** Sends the start report (once per session). */
    public void reportPlaybackStarted() {
        requestStart();
    }

    /** Ends the session's reporting with a last update and the ended report. */
    public void stop() {
        // Blocks for at most 300 ms while the final update and ended events are sent.
        requestEndReporting();
    }

    public void setContentInfo(@Nullable String title, @Nullable String id) {
        qoeData.setTitle(title);
        qoeData.putProperty("contentId", id);
    }

    /**
     * Builds "[key=value]" entries joined by commas; an authentication token longer than five
     * characters is logged as its first five characters followed by "...".
     */
    private static void logProperties(Map<String, Object> props) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : props.entrySet()) {
            Object value = entry.getValue();
            if (entry.getKey().equals("authenticationToken") && value instanceof String) {
                String s = (String) value;
                if (s.length() > 5) {
                    value = s.substring(0, 5) + "...";
                }
            }
            if (sb.length() != 0) {
                sb.append(",");
            }
            sb.append("[" + entry.getKey() + "=" + value + "]");
        }
        MediaLog.logDebug(LOGTAG, "properties: " + sb.toString());
    }

    /**
     * The device type is "MOBILE" unless the UI mode is television or, on API 31 and later, a
     * display reports a connection-to-sink type other than 0 or 1. The screen size comes from the
     * current window bounds.
     */
    @TargetApi(30)
    private static QoEData.SessionInfo buildDeviceInfoApi30(Context context, @NonNull String userAgent){
        String version = Build.VERSION.RELEASE;
        String model = Build.PRODUCT;
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        String deviceType = "MOBILE";

        if(uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            deviceType = "TV";
        }

        context.getResources().getConfiguration();

        DisplayManager displayManager = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = displayManager.getDisplays();

        for(Display display :displays) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if(display.getDeviceProductInfo() != null && display.getDeviceProductInfo().getConnectionToSinkType() != 1  && display.getDeviceProductInfo().getConnectionToSinkType() != 0) {
                    deviceType = "TV";
                    break;
                }
            }
        }

        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = 0, screenHeight = 0;

        if(windowManager != null) {
            WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();
            screenWidth = windowMetrics.getBounds().width();
            screenHeight = windowMetrics.getBounds().height();
            // The longer side is reported first.
            boolean screenOrientation = screenWidth < screenHeight;
            if (screenOrientation) {
                int temp =  screenWidth;
                screenWidth = screenHeight;
                screenHeight = temp;
            }
        }

        return  new QoEData.SessionInfo(
                "Android",
                version,
                userAgent,
                model,
                deviceId,
                deviceType,
                screenWidth,
                screenHeight);
    }

    /**
     * From API 30 the window-metrics path is used; otherwise the default display's metrics give
     * the screen size, with the longer side first.
     */
    private static QoEData.SessionInfo buildDeviceInfo(Context context, @NonNull String userAgent) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            return buildDeviceInfoApi30(context, userAgent);
        }

        String version = Build.VERSION.RELEASE;
        String model = Build.PRODUCT;
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        String deviceType = "MOBILE";

        if(uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            deviceType = "TV";
        }

        context.getResources().getConfiguration();

        DisplayManager displayManager = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = displayManager.getDisplays();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            for(Display display :displays) {
                if(display.getDeviceProductInfo() != null && display.getDeviceProductInfo().getConnectionToSinkType() != 1 && display.getDeviceProductInfo().getConnectionToSinkType() != 0) {
                    deviceType = "TV";
                    break;
                }
            }
        }else if (displays.length > 1) {
            // On these API levels, listing more than one display is enough to report the device as
            // a TV.
            deviceType = "TV";
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = 0, screenHeight = 0;

        if(windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;

            // The longer side is reported first.
            boolean screenOrientation = screenWidth < screenHeight;
            if (screenOrientation) {
                int temp =  screenWidth;
                screenWidth = screenHeight;
                screenHeight = temp;
            }
        }

        return  new QoEData.SessionInfo(
                "Android",
                version,
                userAgent,
                model,
                deviceId,
                deviceType,
                screenWidth,
                screenHeight);
    }

    /**
     * If the plugin rejects the configuration, the unprocessed copy is installed and the error
     * goes to both the plugin and the listener. Network info is set to null when the type is
     * unknown; otherwise operator details are added when telephony provides them.
     */
    public void initializeSession() {
        Plugin.QoeConfig pluginConfig = copyPluginConfig();
        try {
            pluginConfig = plugin.processQoeConfiguration(pluginConfig);
        } catch (Plugin.Exception ex) {
            plugin.onError(ex);
            reportError(ex);
        }
        // Installing the configuration also restarts nextReportTime from now.
        setPluginConfig(pluginConfig);
        QoEData.NetworkState network = null;
        NetworkType type = QoEUtils.getNetworkType(context);
        if (type != NetworkType.unknown) {
            QoEData.NetworkState net = new QoEData.NetworkState(type);
            network = QoEUtils.addOperatorInfo(context, net);
        }
        getQoEData().setNetworkInfo(network);
    }

    /**
     * Drops pending messages and stops the thread; requests posted afterwards are not processed,
     * so the blocking requests then return only after their 300 ms timeout.
     */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        handlerThread.quit();
    }

    @Override
    public void onNetworkTypeChanged(int newState) {
        // 0 means disconnected; 1 to 5 are 2G, 3G, LTE, Wi-Fi and ethernet; anything else is unknown.
        NetworkType type = NetworkType.unknown;
        switch (newState) {
        case 0:
            // Disconnection is recorded with an unknown type and returns early, so the connected
            // state below is not written.
            qoeData.setNetworkState(false, type);
            return;
        case 1:
            type = NetworkType.DataNetwork_2G;
            break;
        case 2:
            type = NetworkType.DataNetwork_3G;
            break;
        case 3:
            type = NetworkType.DataNetwork_LTE;
            break;
        case 4:
            type = NetworkType.WiFi;
            break;
        case 5:
            type = NetworkType.ethernet;
            break;
        default:
            break;
        }
        qoeData.setNetworkState(true, type);
    }

}
