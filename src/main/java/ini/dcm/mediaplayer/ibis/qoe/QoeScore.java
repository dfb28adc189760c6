/*
 * Estimates quality-of-experience scores from player event JSON. The constructor reads a
 * playback-started record and a coefficient set, either validated custom JSON or the built-in
 * defaults. Each update call turns one playback-updated record into per-second audio and video
 * scores, combines them into a MOS history and appends buffering events to a stall log kept across
 * calls. computeScores turns history and stall log into O35, a weighted mean of the history, and
 * O46, which is O35 scaled toward 1 by stall penalties. Coefficients are chosen per video fragment
 * and copied into instance fields that every formula reads. Until update adds a history entry,
 * both scores are 0.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import ini.dcm.mediaplayer.ibis.MediaLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class QoeScore {
    /**
     * Built-in coefficient sets, one per device type and codec, named like MOBILE_H265.
     * selectCoefficients finds one by matching the upper-cased deviceType plus "_" plus the codec
     * against name. The string is parsed afresh wherever it is needed, so each use gets its own
     * JsonObject.
     */
    private static String DEFAULT_COEFFICIENTS_JSON = "{\n" +
            "    \"ignoreMultipleChunks\": true,\n" +
            "    \"coefficients\": [\n" +
            "        {\n" +
            "            \"name\": \"TV_H265\",\n" +
            "            \"a1\": 4.964967,\n" +
            "            \"a2\": 16.4606,\n" +
            "            \"a3\": 2.08184,\n" +
            "            \"av1\": 0.62,\n" +
            "            \"av2\": 0,\n" +
            "            \"av3\": 0.613691,\n" +
            "            \"av4\": 0.068487,\n" +
            "            \"t1\": 0.006666,\n" +
            "            \"t2\": 4.04E-05,\n" +
            "            \"t3\": 0.156498,\n" +
            "            \"t4\": 0.14318,\n" +
            "            \"t5\": 0.023864,\n" +
            "            \"v1\": 0.858438541,\n" +
            "            \"v2\": 354819.2048,\n" +
            "            \"v3\": 0.131578123,\n" +
            "            \"v4\": 7.42198E-05,\n" +
            "            \"v5\": 0.996968341,\n" +
            "            \"v6\": 392.8641586,\n" +
            "            \"v7\": 0.943014378,\n" +
            "            \"s1\": 11.3559,\n" +
            "            \"s2\": 6.140927,\n" +
            "            \"s3\": 3.93261\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"TV_H264\",\n" +
            "            \"a1\": 4.724164805,\n" +
            "            \"a2\": 61.37608151,\n" +
            "            \"a3\": 30.47440287,\n" +
            "            \"av1\": 0.620118656,\n" +
            "            \"av2\": 0,\n" +
            "            \"av3\": 0.613691245,\n" +
            "            \"av4\": 0.068487109,\n" +
            "            \"t1\": 0.0066662,\n" +
            "            \"t2\": 4.04E-05,\n" +
            "            \"t3\": 0.1564978,\n" +
            "            \"t4\": 0.143179745,\n" +
            "            \"t5\": 0.023864156,\n" +
            "            \"v1\": 1.812315483,\n" +
            "            \"v2\": 76116.65202,\n" +
            "            \"v3\": 0.11336997,\n" +
            "            \"v4\": 0.000153714,\n" +
            "            \"v5\": 0.996968341,\n" +
            "            \"v6\": 536.4631641,\n" +
            "            \"v7\": 0.146881062,\n" +
            "            \"s1\": 11.35587219,\n" +
            "            \"s2\": 6.140927145,\n" +
            "            \"s3\": 3.932604945\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"MOBILE_H265\",\n" +
            "            \"a1\": 4.964967208,\n" +
            "            \"a2\": 16.46062,\n" +
            "            \"a3\": 2.08184,\n" +
            "            \"av1\": 0,\n" +
            "            \"av2\": 0.116041212,\n" +
            "            \"av3\": 0.524354397,\n" +
            "            \"av4\": 0.092393128,\n" +
            "            \"t1\": 0.012981774,\n" +
            "            \"t2\": 4.54E-07,\n" +
            "            \"t3\": 0.100044202,\n" +
            "            \"t4\": 0.175197735,\n" +
            "            \"t5\": 0.022511979,\n" +
            "            \"v1\": 0.986848842,\n" +
            "            \"v2\": 115397.7115,\n" +
            "            \"v3\": 0.128419476,\n" +
            "            \"v4\": 5.79233E-05,\n" +
            "            \"v5\": 0.99697,\n" +
            "            \"v6\": 229.8988474,\n" +
            "            \"v7\": 1.490889043,\n" +
            "            \"s1\": 7.834389753,\n" +
            "            \"s2\": 2.33146759,\n" +
            "            \"s3\": 2.319135341\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"MOBILE_H264\",\n" +
            "            \"a1\": 4.964967208,\n" +
            "            \"a2\": 16.46062,\n" +
            "            \"a3\": 2.08184,\n" +
            "            \"av1\": 1.757568216,\n" +
            "            \"av2\": 0.00910769,\n" +
            "            \"av3\": 0.002708346,\n" +
            "            \"av4\": 0.133572238,\n" +
            "            \"t1\": 0.013031751,\n" +
            "            \"t2\": 2.18E-06,\n" +
            "            \"t3\": 0.10372705,\n" +
            "            \"t4\": 0.147889458,\n" +
            "            \"t5\": 0.024168639,\n" +
            "            \"v1\": 1.812315483,\n" +
            "            \"v2\": 76116.65202,\n" +
            "            \"v3\": 0.11336997,\n" +
            "            \"v4\": 0.000153714,\n" +
            "            \"v5\": 0.996968341,\n" +
            "            \"v6\": 536.4631641,\n" +
            "            \"v7\": 0.146881062,\n" +
            "            \"s1\": 9.963211795,\n" +
            "            \"s2\": 19.12417144,\n" +
            "            \"s3\": 7.850157023\n" +
            "        }\n" +
            "    ]\n" +
            "}";

    /**
     * Each instance holds its own values, written by applyCoefficients. The initial values stay
     * in use until a coefficient set is applied.
     */
    private Double coeffA1 = 4.964967208;
    /**
     * a1 to a3 define the per-second audio score; like every coefficient field below, the starting
     * value matches the MOBILE_H264 default set.
     */
    private Double coeffA2 = 16.46062;
    private Double coeffA3 = 2.08184;

    /**
     * av1 to av4 combine each second's audio and video scores into one MOS value.
     */
    private Double coeffAv1 = 1.757568216;
    private Double coeffAv2 = 0.00910769;
    private Double coeffAv3 = 0.002708346;
    private Double coeffAv4 = 0.133572238;

    /**
     * t1 to t5 set the per-second weights of the O35 mean.
     */
    private Double coeffT1 = 0.013031751;
    private Double coeffT2 = 0.00000218;
    private Double coeffT3 = 0.10372705;
    private Double coeffT4 = 0.147889458;
    private Double coeffT5 = 0.024168639;

    /**
     * s1 to s3 scale the stall count, stall duration and stall gap penalties in O46.
     */
    private Double coeffS1 = 9.963211795;
    private Double coeffS2 = 19.12417144;
    private Double coeffS3 = 7.850157023;

    /**
     * v1 to v7 define the per-second video score from pixel count, frame rate and bitrate.
     */
    private Double coeffV1 = 1.812315483;
    private Double coeffV2 = 76116.65202;
    private Double coeffV3 = 0.11336997;
    private Double coeffV4 = 0.000153714;
    private Double coeffV5 = 0.996968341;
    private Double coeffV6 = 536.4631641;
    private Double coeffV7 = 0.146881062;

    /**
     * Codec and resolution of the first fragment coefficients were looked up for; set once and
     * compared on each later lookup.
     */
    private String codecName;
    private String resolutionName;
    /**
     * Last set returned by selectCoefficients, handed back again while the cache conditions hold.
     */
    private JsonObject currentCoefficient;
    /**
     * Keys that every entry of a custom coefficients array must carry as numbers; codec and
     * resolution are not among them.
     */
    private String[] coefficientKeys = new String[]{"a1", "a2", "a3", "v1", "v2", "v3", "v4", "v5", "v6", "v7", "av1", "av2", "av3", "av4", "t1", "t2", "t3", "t4", "t5", "s1", "s2", "s3"};

    /**
     * After computeScores, holds the mean gap between separate stall events; it is reset at each
     * call.
     */
    private Double timeGapSum;

    /**
     * Returns the custom JSON only when ignoreMultipleChunks is a boolean and every entry of a
     * non-empty coefficients array has all keys in coefficientKeys as numbers. Any other case logs
     * an error, sets invalidCoefficients and returns the built-in defaults. The first parse sits
     * outside the try, so its exceptions reach the caller.
     */
    private JsonObject parseCoefficients(String customizedCoefficient) {
        // No custom text means defaults without the INVALID mark.
        if (customizedCoefficient == null) {
            customCoefficients = false;
            invalidCoefficients = false;
            return new JsonParser().parse(DEFAULT_COEFFICIENTS_JSON).getAsJsonObject();
        }
        JsonObject jsonObject = new JsonParser().parse(customizedCoefficient).getAsJsonObject();

        try {
            // Check ignoreMultipleChunks
            JsonElement ignore = jsonObject.get("ignoreMultipleChunks");
            if (ignore == null || !ignore.getAsJsonPrimitive().isBoolean()) {
                MediaLog.logError("ini.dcm.mediaplayer.ibis.qoe.QoeScore", "Parameter [ignore_multiple_chunks] in the customized Coefficient is wrong.");
                invalidCoefficients = true;
                customCoefficients = false;
                return new JsonParser().parse(DEFAULT_COEFFICIENTS_JSON).getAsJsonObject();
            }

            // Stored before the coefficient checks, so a later rejection still keeps this custom
            // value; with the defaults the field stays true from its initializer, as the default
            // JSON's own flag is never read.
            ignoreMultipleChunks = ignore.getAsBoolean();

            // Check Coefficients
            JsonArray coefficients = jsonObject.getAsJsonArray("coefficients");

            if (coefficients == null || coefficients.size() == 0) {
                MediaLog.logError("ini.dcm.mediaplayer.ibis.qoe.QoeScore", "Customized Coefficient is wrong.");
                invalidCoefficients = true;
                customCoefficients = false;
                return new JsonParser().parse(DEFAULT_COEFFICIENTS_JSON).getAsJsonObject();
            }

            // The first missing or non-numeric key in any entry rejects the whole custom JSON.
            for (JsonElement coefficient : coefficients) {
                for (String key : coefficientKeys) {
                    JsonElement currentCoefficient = coefficient.getAsJsonObject().get(key);
                    if (currentCoefficient == null || !currentCoefficient.getAsJsonPrimitive().isNumber()) {
                        MediaLog.logError("ini.dcm.mediaplayer.ibis.qoe.QoeScore", "Parameter " + key + " in the customized Coefficient is wrong.");
                        invalidCoefficients = true;
                        customCoefficients = false;
                        return new JsonParser().parse(DEFAULT_COEFFICIENTS_JSON).getAsJsonObject();
                    }
                }
            }
        } catch (JsonParseException e) {
            MediaLog.logError("ini.dcm.mediaplayer.ibis.qoe.QoeScore", "the format of customized coefficient is wrong.");
            e.printStackTrace();
            invalidCoefficients = true;
            customCoefficients = false;

            return new JsonParser().parse(DEFAULT_COEFFICIENTS_JSON).getAsJsonObject();
        }

        customCoefficients = true;
        return jsonObject;
    }

    /**
     * Parallel lists of stall events: index 0 is the startup delay, then one entry per buffering
     * event. They are only appended to, so they cover the whole session.
     */
    private ArrayList<Long> chunkDurations = new ArrayList<>();
    private ArrayList<Integer> chunkTimes = new ArrayList<>();
    /**
     * Learned on the first successful update; 0 until then.
     */
    private long audioTrackId = 0;
    private long videoTrackId = 0;

    /**
     * Last computed scores; o35Score keeps its previous value when the weighted sums in
     * computeScores are zero.
     */
    private Double o35Score = 0.0;
    private Double o46Score = 0.0;

    private ArrayList<Double> sourceBitrates = new ArrayList<>();
    private ArrayList<Double> sourceSizes = new ArrayList<>();

    /**
     * True while a validated custom set is in use; selectCoefficients clears it when no custom
     * entry fits a fragment.
     */
    private boolean customCoefficients = false;

    /**
     * Set when custom JSON was rejected or a lookup fell back to defaults; adds INVALID to the
     * label.
     */
    private boolean invalidCoefficients = false;
    /**
     * Set once a later fragment's codec, or with custom sets its resolution, differs from the
     * first; it disables the lookup cache for the rest of the session.
     */
    private boolean mixedCodecs = false;

    /**
     * Replaced in the constructor; used as given in labels and upper-cased for lookups.
     */
    private String deviceType = "MOBILE";
    private boolean ignoreMultipleChunks = true;

    private Gson gson = new Gson();

    private PlaybackStarted playbackStarted;
    /**
     * One MOS value per scored second, oldest first.
     */
    private List<Double> mosHistory;
    /**
     * Validated custom JSON or parsed defaults; selectCoefficients only uses its coefficients
     * array while customCoefficients is set.
     */
    private JsonObject activeCoefficients;
    private int totalDuration;
    private int stallCount;

    /**
     * True until the first update finds the start record's tracks.
     */
    private boolean firstUpdate;

    /**
     * Field initializers have already run when parseCoefficients is called, so it can overwrite
     * ignoreMultipleChunks and the coefficient flags. Gson maps the playback-started JSON onto
     * PlaybackStarted, and deviceType then comes from its device info.
     */
    public QoeScore(JSONObject jsonObject, String customizedCoefficient) {
        playbackStarted = gson.fromJson(jsonObject.toString(), PlaybackStarted.class);
        mosHistory = new ArrayList<>();
        activeCoefficients = parseCoefficients(customizedCoefficient);
        deviceType = playbackStarted.getDeviceInfo().getDeviceType();

        totalDuration = 0;
        stallCount = 0;
        timeGapSum = 0.0;

        firstUpdate = true;
    }

    /**
     * A null set leaves the current values unchanged.
     */
    private void applyCoefficients(JsonObject coefficient) {
        if (coefficient != null) {
            coeffA1 = DoubleFieldReader.Companion.getDouble(coefficient, "a1");
            coeffA2 = DoubleFieldReader.Companion.getDouble(coefficient, "a2");
            coeffA3 = DoubleFieldReader.Companion.getDouble(coefficient, "a3");

            coeffAv1 = DoubleFieldReader.Companion.getDouble(coefficient, "av1");
            coeffAv2 = DoubleFieldReader.Companion.getDouble(coefficient, "av2");
            coeffAv3 = DoubleFieldReader.Companion.getDouble(coefficient, "av3");
            coeffAv4 = DoubleFieldReader.Companion.getDouble(coefficient, "av4");

            coeffT1 = DoubleFieldReader.Companion.getDouble(coefficient, "t1");
            coeffT2 = DoubleFieldReader.Companion.getDouble(coefficient, "t2");
            coeffT3 = DoubleFieldReader.Companion.getDouble(coefficient, "t3");
            coeffT4 = DoubleFieldReader.Companion.getDouble(coefficient, "t4");
            coeffT5 = DoubleFieldReader.Companion.getDouble(coefficient, "t5");

            coeffS1 = DoubleFieldReader.Companion.getDouble(coefficient, "s1");
            coeffS2 = DoubleFieldReader.Companion.getDouble(coefficient, "s2");
            coeffS3 = DoubleFieldReader.Companion.getDouble(coefficient, "s3");

            coeffV1 = DoubleFieldReader.Companion.getDouble(coefficient, "v1");
            coeffV2 = DoubleFieldReader.Companion.getDouble(coefficient, "v2");
            coeffV3 = DoubleFieldReader.Companion.getDouble(coefficient, "v3");
            coeffV4 = DoubleFieldReader.Companion.getDouble(coefficient, "v4");
            coeffV5 = DoubleFieldReader.Companion.getDouble(coefficient, "v5");
            coeffV6 = DoubleFieldReader.Companion.getDouble(coefficient, "v6");
            coeffV7 = DoubleFieldReader.Companion.getDouble(coefficient, "v7");
        }
    }

    /**
     * Picks the coefficients for a fragment's codec and, with custom sets, its resolution. The
     * cached set is returned while these match the first codec and resolution seen and the
     * session is not mixed.
     */
    private JsonObject selectCoefficients(Fragment fragment) {
        String codec = fragment.codec;
        String resolution = fragment.width + "x" + fragment.height;

        // A codec starting with hvc or hev counts as H265, one starting with avc as H264. With
        // default sets every other codec also becomes H264, while with custom sets it keeps its
        // raw string, e.g. vp09, and is matched as such.
        if (codec.startsWith("hvc") || codec.startsWith("hev") || codec.startsWith("hevc")) {
            codec = "H265";
        } else if (codec.startsWith("avc") || !customCoefficients) {
            codec = "H264";
        }

        // Cache hits: custom sets need both codec and resolution equal to the first ones seen,
        // default sets only the codec. Once mixedCodecs is set, no call hits the cache.
        if (customCoefficients && !mixedCodecs && codec.equals(codecName) && resolution.equals(resolutionName))
            return currentCoefficient;

        if (!customCoefficients && !mixedCodecs && codec.equals(codecName))
            return currentCoefficient;

        // A miss after the first lookup marks the session mixed. Example with defaults: an hvc1
        // fragment then an avc1 fragment; the first call stores H265 and picks MOBILE_H265, the
        // second sees H264, sets mixedCodecs and picks MOBILE_H264.
        if (codecName != null) mixedCodecs = true;
        else codecName = codec;

        if (resolutionName != null) {
            if (customCoefficients) mixedCodecs = true;
        } else resolutionName = resolution;

        JsonArray coefficientsArray = activeCoefficients.getAsJsonArray("coefficients");

        // When the coefficient is in customized format.
        if (customCoefficients) {
            ArrayList<JsonObject> selectedObjectArray = new ArrayList<>();
            for (JsonElement ele : coefficientsArray) {
                // Scanning stops at the first entry without a codec key, so later entries are
                // never considered; the entry's codec is upper-cased before comparing.
                if (ele.getAsJsonObject().get("codec") == null) break;
                else if (codec.equals(ele.getAsJsonObject().get("codec").getAsString().toUpperCase(Locale.ROOT))) {
                    selectedObjectArray.add(ele.getAsJsonObject());
                }
            }

            // A single codec match is used whatever its resolution.
            if (selectedObjectArray.size() == 1) {
                currentCoefficient = selectedObjectArray.get(0);
                return selectedObjectArray.get(0);
            } else {
                // With zero or several matches, the resolution key must equal the fragment's WxH
                // string, e.g. 1280x720. The scan stops at the first match that lacks a resolution
                // key.
                for (JsonObject selectedObject : selectedObjectArray) {
                    if (selectedObject.getAsJsonObject().get("resolution") == null)
                        break;
                    else if (selectedObject.get("resolution").getAsString().equals(resolution)) {
                        currentCoefficient = selectedObject;
                        return selectedObject;
                    }
                }

                // No custom entry fits, so the default set for this device and codec is used. The
                // flags flip, so later calls and the label treat the session as INVALID defaults.
                String coefficientName = deviceType.toUpperCase(Locale.ROOT) + "_" + codec;
                JsonObject defaultObject = new JsonParser().parse(DEFAULT_COEFFICIENTS_JSON).getAsJsonObject();
                JsonArray defaultCoefficients = defaultObject.getAsJsonArray("coefficients");
                invalidCoefficients = true;
                customCoefficients = false;

                for (JsonElement ele : defaultCoefficients) {
                    if (coefficientName.equals(ele.getAsJsonObject().get("name").getAsString())) {
                        currentCoefficient = ele.getAsJsonObject();
                        return currentCoefficient;
                    }
                }

                // Reached when no default set has this name, e.g. a raw custom codec string.
                // currentCoefficient keeps its old value, and applyCoefficients then leaves the
                // fields as they were.
                return null;
            }
        } else {
            String coefficientName = deviceType.toUpperCase(Locale.ROOT) + "_" + codec;
            JsonObject defaultJsonObject = new JsonParser().parse(DEFAULT_COEFFICIENTS_JSON).getAsJsonObject();
            JsonArray defaultCoefficients = defaultJsonObject.getAsJsonArray("coefficients");

            for (JsonElement ele : defaultCoefficients) {
                if (coefficientName.equals(ele.getAsJsonObject().get("name").getAsString())) {
                    currentCoefficient = ele.getAsJsonObject();
                    return currentCoefficient;
                }
            }

            // Only a device type other than TV or MOBILE, ignoring case, gets here, since in this
            // branch codec is always H264 or H265.
            return null;
        }
    }

    /**
     * Recomputes the stall statistics from the whole stall log and both scores from the whole
     * history on each call. Returns coefficientUsed, O35 and O46; a failed put is logged and the
     * partly filled object returned.
     */
    public JSONObject computeScores() {
        // Aggregation of stalling events
        this.stallCount = 0;
        this.totalDuration = 0;
        this.timeGapSum = 0.0;
        // Each event counts as a stall unless it comes at most 1 after the previous one; then it
        // merges, adding its duration but no count or gap. Example: times 0, 10, 11, 30 with
        // durations 500, 200, 100, 300 give stallCount 3, totalDuration 1100 and gaps 10 + 19 =
        // 29.
        for (int i = 0; i < chunkDurations.size(); i++) {
            stallCount++;
            this.totalDuration += chunkDurations.get(i);
            if (chunkDurations.size() > 1 && i > 0) {
                this.timeGapSum += (double) (chunkTimes.get(i) - chunkTimes.get(i - 1));
                if (chunkTimes.get(i) - chunkTimes.get(i - 1) <= 1) {
                    this.stallCount--;
                    this.timeGapSum -= (chunkTimes.get(i) - chunkTimes.get(i - 1));
                }
            }
        }

        // Turns the gap sum into a mean over the stallCount - 1 gaps, 29 / 2 = 14.5 in the
        // example. With one stall the sum stays as is, which is 0 because every gap was merged.
        if (this.stallCount > 1) {
            this.timeGapSum /= ((double) this.stallCount - 1);
        }

        // QoE computation
        int size = mosHistory.size();
        // Weighted mean of the history: each weight t1 + t2·exp((i+1)/size/t3) grows toward the
        // newest entry and is scaled by t4 - t5·MOS. A single entry of 4 gives O35 = 4, since both
        // sums share the same factor.
        Double p1 = 0.0, p2 = 0.0;
        for (int i = 0; i < size; i++) {
            Double weight = coeffT1 + coeffT2 * Math.exp (((double) i+1) / ((double) size) / coeffT3);
            p1 += (coeffT4 - coeffT5 * mosHistory.get(i)) * weight * mosHistory.get(i);
            p2 += (coeffT4 - coeffT5 * mosHistory.get(i)) * weight;
        }

        // If either sum is exactly 0, o35Score keeps its value from the previous call.
        if (p1 != 0 && p2 != 0)
            o35Score = p1 / p2;

        String labelCodec = codecName;
        if (size > 0) {
            // Each factor is exp of a negative term, so it falls as the stall count, stall time
            // per history second (duration divided by 1000) or mean gap per history second rises.
            // Example: one stall with s1 = 9.963 gives p3 ≈ 0.904.
            Double p3 = Math.exp(- ((double) stallCount) / coeffS1);
            Double p4 = Math.exp(- ((double) totalDuration / 1000) / ((double) size) / coeffS2);
            Double p5 = Math.exp(- ((double) timeGapSum) / ((double) size) / coeffS3);

            // Scales O35's distance from 1: with all three factors at 0.9, an O35 of 4 becomes 1 +
            // 3·0.729 ≈ 3.19.
            o46Score = 1 + (o35Score - 1) * p3 * p4 * p5;
        } else {
            // An empty history reports 0 for both scores and H264 as the codec.
            labelCodec = "H264";
            o35Score = 0.0;
            o46Score = 0.0;
        }

        JSONObject json = new JSONObject();
        try {
            String selectedCoefficient;
            // Label examples: CUSTOM, MOBILE_H265, INVALID TV_H264 after a fallback, and MOBILE
            // MIXED once the codec changed.
            if (customCoefficients) selectedCoefficient = "CUSTOM";
            else {
                // Compose the display name of the coefficients.
                selectedCoefficient = (invalidCoefficients ? "" + "INVALID " : "") + deviceType;
                if (mixedCodecs) selectedCoefficient += " MIXED";
                else selectedCoefficient += "_" + labelCodec;
            }
            json.put("coefficientUsed", selectedCoefficient);
            json.put("O35", o35Score);
            json.put("O46", o46Score);
        } catch (JSONException e) {
            MediaLog.logError("QoeScore json Object error: ", e.toString());
        }
        return json;
    }

    /**
     * Consumes one playback-updated JSON: buffering events go into the session stall log, and
     * fragments are split by track into audio and video lists. Each second those fragments cover
     * is scored, and paired seconds are appended to the history. Returns true when scores were
     * produced; every false return leaves the history unchanged. The fragment lists are built
     * fresh on each call, so pairing and duplicate removal act only within one update.
     */
    public boolean update(JSONObject json) {
        ArrayList<Long> audioFragmentIndex = new ArrayList<>();
        ArrayList<Long> audioFragmentStartTime = new ArrayList<>();
        ArrayList<Integer> audioFragmentBitrate = new ArrayList<>();
        ArrayList<Long> audioFragmentDuration = new ArrayList<>();

        ArrayList<Long> videoFragmentIndex = new ArrayList<>();
        ArrayList<Long> videoFragmentStartTime = new ArrayList<>();
        ArrayList<Integer> videoFragmentBitrate = new ArrayList<>();
        ArrayList<Long> videoFragmentDuration = new ArrayList<>();
        ArrayList<Integer> videoFragmentPixelCount = new ArrayList<>();
        ArrayList<Integer> videoFragmentSopf = new ArrayList<>();


        ArrayList<Double> audioFragmentScoreA = new ArrayList<>();
        ArrayList<Double> videoFragmentScoreV = new ArrayList<>();

        ArrayList<Fragment> fragmentArray = new ArrayList<>();

        if (playbackStarted == null)
            return false;

        PlaybackUpdated playbackUpdated = gson.fromJson(json.toString(), PlaybackUpdated.class);

        // Setup repeats until it succeeds: with no tracks in the start record, false is returned
        // and the next call tries again. The last listed audio track and the last listed video
        // track win.
        if (firstUpdate) {
            if (playbackStarted.getTracks() == null)
                return false;

            for (Track t: playbackStarted.getTracks()) {
                if ("audio".equals(t.type)) audioTrackId = t.id;
                else if ("video".equals(t.type)) videoTrackId = t.id;
            }

            // The startup delay enters the stall log as its first event, timed at the start
            // timestamp.
            if (Long.valueOf(playbackStarted.getStartupTime()) != null) {
                chunkTimes.add(playbackStarted.getTimestamp());
                chunkDurations.add(playbackStarted.getStartupTime());
            }

            firstUpdate = false;
        }

        // Buffering events are logged before any fragment check, so they stay in the stall log
        // even when this call later returns false.
        for (BufferingInfo bufferingInfo : playbackUpdated.getBufferings()) {
            chunkTimes.add(bufferingInfo.currentTime);
            chunkDurations.add(bufferingInfo.duration);
        }

        for (Fragment f : playbackUpdated.getFragments()) {
            if (audioTrackId == f.trackId) {
                // A fragment that starts no later than the last kept one pops every kept fragment
                // starting at or after it. Example: starts 0, 4000, 8000, then 4000 again leave 0
                // and the new 4000.
                if (ignoreMultipleChunks) {
                    while (audioFragmentStartTime.size() > 0 && audioFragmentStartTime.get(audioFragmentStartTime.size() - 1) >= f.startTime) {
                        audioFragmentIndex.remove(audioFragmentIndex.size() - 1);
                        audioFragmentStartTime.remove(audioFragmentStartTime.size() - 1);
                        audioFragmentBitrate.remove(audioFragmentBitrate.size() - 1);
                        audioFragmentDuration.remove(audioFragmentDuration.size() - 1);
                    }
                }

                audioFragmentIndex.add(f.index);
                audioFragmentStartTime.add(f.startTime);
                audioFragmentBitrate.add(f.bitrate);
                audioFragmentDuration.add(f.duration);
            } else if (videoTrackId == f.trackId) {
                // fragmentArray is popped along with the other video lists, so index i names the
                // same fragment in all of them.
                if (ignoreMultipleChunks) {
                    while (videoFragmentStartTime.size() > 0 && videoFragmentStartTime.get(videoFragmentStartTime.size() - 1) >= f.startTime) {
                        videoFragmentIndex.remove(videoFragmentIndex.size() - 1);
                        videoFragmentStartTime.remove(videoFragmentStartTime.size() - 1);
                        videoFragmentBitrate.remove(videoFragmentBitrate.size() - 1);
                        videoFragmentDuration.remove(videoFragmentDuration.size() - 1);
                        videoFragmentPixelCount.remove(videoFragmentPixelCount.size() - 1);
                        videoFragmentSopf.remove(videoFragmentSopf.size() - 1);
                        fragmentArray.remove(fragmentArray.size() - 1);
                    }
                }

                videoFragmentIndex.add(f.index);
                videoFragmentStartTime.add(f.startTime);
                videoFragmentBitrate.add(f.bitrate);
                videoFragmentDuration.add(f.duration);
                fragmentArray.add(f);
                // A negative height is scored as 1920x1080, i.e. 2073600 pixels, and the frame
                // rate is always taken as 30.
                if (f.height >= 0)
                    videoFragmentPixelCount.add(f.height * f.width);
                else
                    videoFragmentPixelCount.add(1920*1080);
                videoFragmentSopf.add(30);
            } else {
                // A fragment on neither known track ends the whole update with false.
                System.out.println("xxx" + f.bitrate + "," + f.startTime + "," + f.duration + ";");
                return false;
            }
        }

        // Both tracks need at least one fragment, which also guarantees that fragmentArray.get(0)
        // below exists.
        if (audioFragmentStartTime.size() == 0 || videoFragmentStartTime.size() == 0)
            return false;

        // Audio is scored with the set chosen for the first video fragment of this update.
        applyCoefficients(selectCoefficients(fragmentArray.get(0)));

        // One entry per whole second, from start/1000 up to (start + duration + 1)/1000 truncated.
        // A fragment at 0 with duration 4000 gives seconds 0 to 3; one at 4000 with duration 3999
        // still reaches 8, giving seconds 4 to 7.
        for (int i = 0; i < audioFragmentStartTime.size(); i++) {
            int l = (int) (audioFragmentStartTime.get(i) / 1000);
            int r = (int) ((double) (audioFragmentStartTime.get(i) + audioFragmentDuration.get(i) + 1.00000000001) / 1000);

            while (l < r) {
                // Rises from 1 toward a1 as bitrate/1000 grows; at bitrate/1000 = a2 the power
                // term is 1 and the score is (a1 + 1)/2, about 2.98 with a1 = 4.965.
                audioFragmentScoreA.add(coeffA1 + (1 - coeffA1)/ (1 + Math.pow((double) audioFragmentBitrate.get(i) / 1000.0 / coeffA2, coeffA3)));
                l++;
            }
        }

        for (int i = 0; i < videoFragmentStartTime.size(); i++) {
            // Video seconds start at (start + 1)/1000 with integer division, so a start of 999
            // begins at second 1, while audio uses start/1000.
            int l = (int) ((videoFragmentStartTime.get(i) + 1) / 1000);
            int r = (int) ((double) (videoFragmentStartTime.get(i) + videoFragmentDuration.get(i) + 1.00000000001) / 1000);

            while (l < r) {
                // Coefficients are chosen again for each second here, and the MOS step below uses
                // the set chosen last.
                Fragment fragment = findFragmentAt(fragmentArray, l);
                if (fragment != null) {
                    JsonObject coefficient = selectCoefficients(fragment);
                    applyCoefficients(coefficient);
                }
                // Coefficients follow the fragment covering second l, but pixel count, frame rate
                // and bitrate come from fragment i of this loop.
                Double pixelCount = (double) videoFragmentPixelCount.get(i);
                Double framesPerSecond = (double) videoFragmentSopf.get(i);
                // Upper bound of the video score for this resolution and frame rate
                double maxScore = 1 + pixelCount * (4 * (1 - Math.exp(framesPerSecond * -coeffV3))) / (pixelCount + coeffV2);
                // R is the bitrate/1000 at which the score lies halfway between 1 and maxScore.
                // With the starting coefficients, 2073600 pixels and 30 fps, maxScore ≈ 4.73 and R
                // ≈ 712.
                Double R = coeffV6 * Math.log10(1 + coeffV7 * framesPerSecond) + pixelCount * coeffV4;
                R = R / (1 - Math.exp(pixelCount * -coeffV5));
                videoFragmentScoreV.add(maxScore + (1 - maxScore) / (1 + Math.pow((double) videoFragmentBitrate.get(i) / 1000.0 / R, coeffV1)));
                l++;
            }
        }

        // Audio and video seconds are paired by position from the start of this update; seconds
        // beyond the shorter list are dropped.
        int minSize = audioFragmentScoreA.size() > videoFragmentScoreV.size() ? videoFragmentScoreV.size() : audioFragmentScoreA.size();

        for (int i = 0; i < minSize; i++) {
            // Seconds with a non-positive audio or video score add nothing.
            if (audioFragmentScoreA.get(i) > 0 && videoFragmentScoreV.get(i) > 0) {
                Double newMosScore = coeffAv1 + coeffAv2 * audioFragmentScoreA.get(i) + coeffAv3 * videoFragmentScoreV.get(i) + coeffAv4 * audioFragmentScoreA.get(i) * videoFragmentScoreV.get(i);
                // The history keeps at most 36000 entries; beyond that the oldest is dropped for
                // each new one.
                if (mosHistory.size() < 36000)
                    mosHistory.add(newMosScore);
                else {
                    mosHistory.remove(0);
                    mosHistory.add(newMosScore);
                }
            }

        }
        return true;
    }

    /**
     * Returns the first fragment whose whole-second span, start/1000 to (start + duration)/1000,
     * includes time. Both ends count, so a boundary second goes to the fragment listed earlier.
     * Null means no covering fragment, and the caller then leaves the coefficients as they were.
     */
    private Fragment findFragmentAt(List<Fragment> videoFragments, int time) {
        for (Fragment f : videoFragments) {
            if (f.startTime / 1000 <= time && time <= (f.startTime + f.duration) / 1000) {
                return f;
            }
        }
        return null;
    }
}
