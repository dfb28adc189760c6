/*
 * Turns a MediaDrm exception into one of the same kind whose message has a text report of the
 * instance's metrics appended. The one exception to "same kind" is MediaDrmStateException, which
 * becomes an IllegalStateException. convertException calls buildMetricsReport, which walks the
 * bundle's keys and formats each by the fixed key list that holds it. Counters print as single
 * longs, error lists as long arrays, and session start and end times as nested bundles of session
 * id to timestamp, rendered by formatTimestamp. Any key outside the three lists makes the report
 * also append the whole bundle's toString. The report is written to the debug log too, and any
 * failure while building it returns the input exception unchanged.
 */
package mediaplayer.ibis.drm;

import android.annotation.SuppressLint;
import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.MediaDrmException;
import android.media.MediaDrmResetException;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.os.PersistableBundle;

import androidx.annotation.RequiresApi;

import ini.dcm.mediaplayer.ibis.MediaLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

@RequiresApi(api = 18)
public class DrmMetricsUtil {
    /**
     * Keys whose values are nested bundles mapping a session id to a millisecond timestamp.
     */
    @RequiresApi(28)
    private static final List<String> SESSION_TIME_KEYS = Arrays.asList(
            "drm.mediadrm.session_start_times_ms",
            "drm.mediadrm.session_end_times_ms"
    );
    /**
     * Keys whose values are long arrays, printed one element per line inside brackets.
     */
    @RequiresApi(28)
    private static final List<String> ERROR_LIST_KEYS = Arrays.asList(
            "drm.mediadrm.open_session.error.list",
            "drm.mediadrm.close_session.error.list",
            "drm.mediadrm.get_key_request.error.list",
            "drm.mediadrm.provide_key_response.error.list",
            "drm.mediadrm.get_provision_request.error.list",
            "drm.mediadrm.provide_provision_response.error.list",
            "drm.mediadrm.get_device_unique_id.error.list"
    );
    /**
     * Keys read with getLong and printed as one "key: value" line; the average_time_micros entries
     * are handled the same way as the counts.
     */
    @RequiresApi(28)
    private static final List<String> COUNT_KEYS = Arrays.asList(
            "drm.mediadrm.open_session.ok.count",
            "drm.mediadrm.open_session.error.count",
            "drm.mediadrm.close_session.ok.count",
            "drm.mediadrm.close_session.error.count",
            "drm.mediadrm.get_key_request.ok.count",
            "drm.mediadrm.get_key_request.error.count",
            "drm.mediadrm.get_key_request.ok.average_time_micros",
            "drm.mediadrm.provide_key_response.ok.count",
            "drm.mediadrm.provide_key_response.error.count",
            "drm.mediadrm.provide_key_response.ok.average_time_micros",
            "drm.mediadrm.get_provision_request.ok.count",
            "drm.mediadrm.get_provision_request.error.count",
            "drm.mediadrm.provide_provision_response.ok.count",
            "drm.mediadrm.provide_provision_response.error.count",
            "drm.mediadrm.get_device_unique_id.ok.count",
            "drm.mediadrm.get_device_unique_id.error.count",
            "drm.mediadrm.key_status.EXPIRED.count",
            "drm.mediadrm.key_status.INTERNAL_ERROR.count",
            "drm.mediadrm.key_status_change.OUTPUT_NOT_ALLOWED.count",
            "drm.mediadrm.key_status_change.PENDING.count",
            "drm.mediadrm.key_status_change.USABLE.count",
            "drm.mediadrm.event.PROVISION_REQUIRED.count",
            "drm.mediadrm.event.KEY_NEEDED.count",
            "drm.mediadrm.event.KEY_EXPIRED.count",
            "drm.mediadrm.event.VENDOR_DEFINED.count",
            "drm.mediadrm.event.SESSION_RECLAIMED.count"
    );

    /**
     * 尝试将传入的异常转换为另一个尽可能具有描述性的异常，以便在发现发生故障时了解故障的根本原因
     *
     * @param metrics {@link MediaDrm#getMetrics()} 返回的指标数据
     * @param e       在执行 {@link MediaDrm} 操作期间拦截的异常
     * @return 转换后的异常；不满足转换条件或转换失败时返回输入的异常
     */
    @RequiresApi(28)
    public static Exception convertException(PersistableBundle metrics, Exception e) {
        // Anything thrown while building the report or the replacement is swallowed, and the input
        // exception is returned at the end.
        try {
            // Empty when metrics or e is null, in which case the replacement carries only the
            // original message.
            String build = buildMetricsReport(metrics, e);
            // SessionException exists only from API 29, hence the guard. The rebuilt exception
            // keeps the original error code.
            if (Build.VERSION.SDK_INT >= 29 &&
                    e instanceof MediaDrm.SessionException) {
                Exception newException = new MediaDrm.SessionException(
                        ((MediaDrm.SessionException) e).getErrorCode(), e.getMessage() + build);
                // Copying the stack trace keeps the replacement pointing at where the original was
                // thrown rather than at this method.
                newException.setStackTrace(e.getStackTrace());
                return newException;
            } else if (e instanceof MediaDrm.MediaDrmStateException) {
                // The target type differs here, so the original class name is written into the
                // message, and the report notes the conversion.
                Exception newException = new IllegalStateException(e.getMessage() + e.getClass().getName() + build);
                newException.setStackTrace(e.getStackTrace());
                return newException;
            } else if (e instanceof MediaDrmResetException) {
                Exception newException = new MediaDrmResetException(e.getMessage() + build);
                newException.setStackTrace(e.getStackTrace());
                return newException;
            } else if (e instanceof NotProvisionedException) {
                Exception newException = new NotProvisionedException(e.getMessage() + build);
                newException.setStackTrace(e.getStackTrace());
                return newException;
            } else if (e instanceof DeniedByServerException) {
                Exception newException = new DeniedByServerException(e.getMessage() + build);
                newException.setStackTrace(e.getStackTrace());
                return newException;
            } else if (e instanceof ResourceBusyException) {
                Exception newException = new ResourceBusyException(e.getMessage() + build);
                newException.setStackTrace(e.getStackTrace());
                return newException;
            } else if (e instanceof UnsupportedSchemeException) {
                Exception newException = new UnsupportedSchemeException(e.getMessage() + build);
                newException.setStackTrace(e.getStackTrace());
                return newException;
            } else if (e instanceof MediaDrmException) {
                // Kept after the specific branches: NotProvisionedException,
                // DeniedByServerException, ResourceBusyException and UnsupportedSchemeException
                // are MediaDrmException subclasses, so testing this first would hide their types.
                Exception newException = new MediaDrmException(e.getMessage() + build);
                newException.setStackTrace(e.getStackTrace());
                return newException;
            }
        } catch (Exception ignored) {
        }
        // Reached when e matches none of the types above, when e is null, or when conversion
        // threw.
        return e;
    }

    @RequiresApi(28)
    private static String buildMetricsReport(PersistableBundle metrics, Exception e) {
        if (null == metrics || null == e) {
            return "";
        }
        StringBuilder report = new StringBuilder();
        Set<String> keys = metrics.keySet();

        report.append("\n==MediaDrm instance metrics data: Start==\n");
        report.append(
                e instanceof MediaDrm.MediaDrmStateException
                        ? "MediaDrmStateException is converted to IllegalStateException.\n"
                        : ""
        );
        report.append("<MediaDrmMetrics.Constants>\n");
        // Set when any key falls outside the three lists; triggers the full bundle dump after the
        // loop.
        boolean hasNoPlain = false;
        for (String key : keys) {
            if (COUNT_KEYS.contains(key)) {
                report.append(key).append(": ").append(metrics.getLong(key)).append("\n");
            } else if (ERROR_LIST_KEYS.contains(key)) {
                report.append(key).append(": [\n");
                // With an empty array nothing is appended, giving "key: [\n]\n".
                for (long error : metrics.getLongArray(key)) {
                    report.append("  ").append(error).append(",\n");
                }
                // Removes the comma after the last element: length-2 is the ',' before the final
                // '\n', so "  5,\n" becomes "  5\n". An empty array has no comma to remove.
                if (report.charAt(report.length() - 2) == ',') {
                    report.deleteCharAt(report.length() - 2);
                }
                report.append("]\n");
            } else if (SESSION_TIME_KEYS.contains(key)) {
                report.append(key).append(": [\n");
                // If this key holds no bundle, keySet on null throws, and convertException's catch
                // returns the original exception.
                PersistableBundle times = metrics.getPersistableBundle(key);
                Set<String> timesKeys = times.keySet();
                for (String timesKey : timesKeys) {
                    report.append("  session id: ").append(timesKey).append(",\n");
                    report.append("  value: ").append(
                            formatTimestamp(times.getLong(timesKey))
                    ).append("\n");
                }
                // Replaces the final newline with "\n]\n", so the bracket sits on its own line;
                // with no sessions the result is "key: [\n]\n".
                report.deleteCharAt(report.length() - 1).append("\n]\n");
            } else {
                hasNoPlain = true;
            }
        }
        if (hasNoPlain) {
            // The whole bundle is dumped because at least one key had no known format.
            report.append("<All Metrics Value>\n");
            traverseBundle(metrics);
            report.append(metrics.toString());
        }
        report.append("\n==MediaDrm instance metrics data: End==");
        MediaLog.logDebug("MetricsUtil", report.toString());
        return report.toString();
    }

    @SuppressLint("SimpleDateFormat")
    @RequiresApi(28)
    private static String formatTimestamp(long timestamp) {
        // Example: timestamp 0 formats as "1970/01/01 09:00:00.000 GMT +09:00".
        DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
        // A fixed offset, so output does not depend on the device's time zone setting.
        format.setTimeZone(TimeZone.getTimeZone("GMT+09:00"));
        Date date = new Date(timestamp);
        return format.format(date) + " GMT +09:00";
    }

    @RequiresApi(api = 21)
    private static void traverseBundle(PersistableBundle metrics) {
        // Recurses into every value that is itself a PersistableBundle; any exception while
        // reading a key is ignored and the walk goes on.
        Set<String> keys = metrics.keySet();
        for (String key : keys) {
            try {
                PersistableBundle childBundle = metrics.getPersistableBundle(key);
                if (childBundle != null) {
                    traverseBundle(childBundle);
                }
            } catch (Exception ignored) {
            }
        }
    }
}
