/*
 * Serialises a QoE session into JSON events for the plugin; every builder starts from event(),
 * which sets the type, session id and a timestamp in seconds. buildLicenseAcquired reuses
 * buildStart and overwrites its type, so it carries every start field plus a drm object.
 * buildUpdate calls data.reset() once its arrays are built, while buildStart and
 * buildPlaybackEnded leave the data as it is.
 */
package ini.dcm.mediaplayer.ibis;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the QoE events that QoEManager sends through the plugin from a session's QoEData:
 * playback started, updated (the stalls and fragments since the last update), license acquired
 * and playback ended. Tracks and fragments are keyed by track type, so QoeScore can pair them.
 */
class EventBuilder {

    static JSONObject buildStart(QoEData data) throws JSONException {
        JSONObject event = event("PlaybackStarted", data);
        QoEData.SessionInfo device = data.deviceInfo;
        // Without device info the deviceInfo key is left out entirely.
        if (device != null) {
            // QoEManager.buildDeviceInfo fills these in order: OS name, OS version, user agent,
            // model, device id, device type, screen width and height.
            event.put("deviceInfo", new JSONObject()
                    .put("os", device.osName)
                    .put("osVersion", device.osVersion)
                    .put("userAgent", device.userAgent)
                    .put("model", device.model)
                    .put("deviceId", device.deviceId)
                    .put("deviceType", device.deviceType)
                    .put("screenWidth", device.screenWidth)
                    .put("screenHeight", device.screenHeight));
        }
        event.put("application", new JSONObject().put("name", data.applicationInfo.name).put("version", data.applicationInfo.value));
        event.put("service", new JSONObject().put("name", data.serviceInfo.name).put("version", data.serviceInfo.value));
        // org.json's put drops the key when the value is null, so a missing userInfo or title is
        // absent from the output rather than written as null.
        event.put("userInfo", data.userInfo);
        event.put("title", data.title);
        event.put("properties", new JSONObject(data.properties));
        // The tracks array is always written, and is empty when there is no track list.
        JSONArray tracks = new JSONArray();
        if (data.trackList != null) {
            for (QoEData.PeriodInfo group : data.trackList.tracks) {
                // QoEManager.populateTracks passes the group's track type as its third value.
                tracks.put(new JSONObject()
                        .put("type", QoEManager.QoEUtils.toMediaType(group.trackType).name())
                        .put("id", group.trackType)
                        .put("language", group.language));
            }
        }
        event.put("tracks", tracks);
        // An unknown startup delay is reported as 0.
        event.put("startupTime", data.startupDelay != null ? data.startupDelay : 0L);
        // The networkType key is omitted when no network info was collected.
        if (data.networkInfo != null) {
            event.put("networkType", QoEManager.QoEUtils.toTypesNetworkType(data.networkInfo.type).name());
        }
        return event;
    }

    static JSONObject buildUpdate(QoEData data) throws JSONException {
        JSONObject event = event("PlaybackUpdated", data);
        JSONArray bufferings = new JSONArray();
        for (QoEData.StallEvent stall : data.stallEvents) {
            // Each stall becomes its position and length, in whatever units QoEData stores them.
            bufferings.put(new JSONObject().put("currentTime", stall.timestamp).put("duration", stall.duration));
        }
        JSONArray fragments = new JSONArray();
        for (QoEData.TransactionInfo transaction : data.transactions) {
            JSONObject fragment = new JSONObject()
                    .put("trackId", transaction.type)
                    .put("index", transaction.index)
                    .put("startTime", transaction.timeOffset)
                    .put("duration", transaction.duration)
                    .put("bitrate", transaction.bitrate)
                    .put("size", transaction.size)
                    .put("url", transaction.url)
                    .put("status", transaction.error);
            // The codec, width and height keys appear only for fragments whose format is known.
            if (transaction.format != null) {
                fragment.put("codec", transaction.format.codecs)
                        .put("width", transaction.format.width)
                        .put("height", transaction.format.height);
            }
            fragments.put(fragment);
        }
        event.put("bufferings", bufferings);
        event.put("fragments", fragments);
        event.put("switchCount", data.switchCount);
        event.put("abrMode", data.abrMode);
        // Runs after every field has been copied into the event, so the event keeps the values
        // from before the reset.
        data.reset();
        return event;
    }

    static JSONObject buildLicenseAcquired(QoEData data) throws JSONException {
        JSONObject event = buildStart(data);
        // Replaces the PlaybackStarted type that buildStart wrote.
        event.put("type", "LicenseAcquired");
        event.put("drm", new JSONObject()
                .put("uuid", data.drmUuid != null ? data.drmUuid.toString() : null)
                .put("system", data.drmSystemName)
                .put("secure", data.drmSecure));
        return event;
    }

    static JSONObject buildPlaybackEnded(QoEData data, JSONObject scores) throws JSONException {
        JSONObject event = event("PlaybackEnded", data);
        event.put("scores", scores);
        event.put("failed", data.failed);
        // The error code and HTTP status are added only for a failed session.
        if (data.failed) {
            event.put("errorCode", data.errorCode);
            event.put("httpStatus", data.httpStatus);
        }
        return event;
    }

    private static JSONObject event(String type, QoEData data) throws JSONException {
        // QoEManager hands its session id to QoEData's constructor.
        return new JSONObject()
                .put("type", type)
                .put("sessionId", data.sessionId)
                .put("timestamp", QoEManager.QoEUtils.currentTimeSeconds());
    }
}
