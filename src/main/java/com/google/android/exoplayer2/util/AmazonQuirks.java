/*
 * Classifies the running device once, when the class loads, from Build.MODEL, Build.MANUFACTURER
 * and the firmware build number. Callers read these results as constant static flags to decide
 * which device-specific workarounds apply.
 */
package com.google.android.exoplayer2.util;

import android.os.Build;
import android.util.Log;

public final class AmazonQuirks {

    private static final String TAG = "a";

    private static final String deviceModel;
    private static final String manufacturer;
    private static final boolean amazonDevice;
    private static final boolean kindleFireDevice;
    private static final boolean aftbDevice;
    private static final boolean aftmDevice;
    private static final boolean aftsDevice;
    private static final long firmwareBuild;

    static {
        deviceModel = Build.MODEL;
        manufacturer = Build.MANUFACTURER;
        // Every model flag below is ANDed with this result, so it must be computed first; a
        // matching model string from another manufacturer yields false.
        amazonDevice = manufacturer.equalsIgnoreCase("Amazon");
        aftbDevice = amazonDevice && deviceModel.equalsIgnoreCase("AFTB");
        aftmDevice = amazonDevice && deviceModel.equalsIgnoreCase("AFTM");
        aftsDevice = amazonDevice && deviceModel.equalsIgnoreCase("AFTS");
        kindleFireDevice = amazonDevice && deviceModel.startsWith("KF");
        firmwareBuild = readFireOsBuild();
    }


    /**
     * Parses the third underscore-separated field of Build.VERSION.INCREMENTAL, so "x_y_42" gives
     * 42. With fewer than three fields, or a non-numeric one, it returns Long.MAX_VALUE, which
     * makes the threshold test in needsOldFireOsWorkaround fail.
     */
    private static long readFireOsBuild() {
        try {
            String buildString = Build.VERSION.INCREMENTAL;

            String[] firmwareParts = buildString.split("_");
            if (firmwareParts.length > 2) {
                return Long.valueOf(firmwareParts[2]);
            }
        } catch (Exception e) {
            Log.d(TAG, "Not an Amazon device or cannot read the version (" + e + ")");
        }
        return Long.MAX_VALUE;
    }

    public static boolean isAmazonDevice() {
        return amazonDevice;
    }

    public static boolean isFireTvDevice() {
        return aftbDevice || aftmDevice;
    }

    public static boolean isAftsDevice() {
        return aftsDevice;
    }

    public static boolean isAftmDevice() {
        return aftmDevice;
    }

    public static boolean isAnyAmazonTvDevice() {
        return isFireTvDevice() || isAftsDevice();
    }

    /**
     * Requires both the AFTS model and a decoder name with the given prefix; on that model a null
     * name throws.
     */
    public static boolean isMtkMp3DecoderBroken(String name) {
        if (!AmazonQuirks.isAmazonDevice()) {
            return false;
        }

        return isAftsDevice() && name.startsWith("OMX.MTK.AUDIO.DECODER.MP3");
    }

    /**
     * True only on the AFTS model when the parsed build number is at or below the fixed threshold;
     * an unreadable build counts as newer.
     */
    public static boolean needsOldFireOsWorkaround(String mimeType) {
        return AmazonQuirks.isAftsDevice() && firmwareBuild <= 550078110;
    }
}
