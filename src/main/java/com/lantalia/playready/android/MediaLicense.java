/*
 * Snapshot of a PlayReady license's state, built once by reading string properties from a
 * PlayReadyMediaDrm and turning them into typed final fields. The constructor reads validity,
 * status and error text first, then reads expiration, first-play and output-protection details
 * only when the license is reported valid, and fills fixed defaults otherwise. Private static
 * helpers convert each raw string into an int, boolean, String or Date, and fall back to a default
 * when the property is absent or unparsable. Getters expose the result and hide dates whose flag
 * is off, and toString renders a compact diagnostic summary.
 */
package com.lantalia.playready.android;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class MediaLicense {
    /**
     * Static, so it is shared by every instance; formatDate uses it only when the
     * debug.LicenseDate property is "1", and the Z suffix prints the zone offset such as +0000.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
    /**
     * Status codes as stored in status; the constructor maps any reported value outside 0 to 3 to
     * STATUS_NOT_FOUND.
     */
    public static final int STATUS_AVAILABLE = 1;
    public static final int STATUS_EXPIRED = 2;
    public static final int STATUS_NOT_FOUND = 0;
    public static final int STATUS_NOT_YET = 3;
    /**
     * Set from the debug.LicenseDate property; switches formatDate from Date.toString to the fixed
     * pattern.
     */
    private final boolean debugLicenseDate;
    /**
     * Expiration window bounds; null unless hasExpiration is set, and also null when the property
     * was missing or not a number.
     */
    @Nullable
    private final Date expirationBegin;
    @Nullable
    private final Date expirationEnd;
    private final String errorCode;
    private final String errorDescription;
    private final String errorName;
    /**
     * End of the first-play period; it and firstPlaySeconds stay null and 0 unless
     * hasFirstPlayExpiration is set.
     */
    @Nullable
    private final Date firstPlayEndDate;
    private final int firstPlaySeconds;
    private final boolean hasExpiration;
    private final boolean hasFirstPlayExpiration;
    private final boolean hasLeaf;
    /**
     * True only when License.prop.IsValid parses to 1; it decides whether the constructor reads
     * any detail property.
     */
    private final boolean isValid;
    @NonNull
    private final OutputProtectionLevels outputProtection;
    private final boolean persistent;
    private final int status;

    /**
     * Reads every property eagerly and keeps no reference to the instance, so later getters never
     * touch the DRM. Each lookup goes through the helpers below, so absent or malformed numbers
     * become defaults rather than NumberFormatException.
     */
    MediaLicense(PlayReadyMediaDrm instance) {
        // Parsed as an int, so "1" and "01" both count as valid, while "true" or an absent
        // property gives 0 and thus false.
        this.isValid = getIntProperty(instance, "License.prop.IsValid", 0) == 1;
        int intProperty = getIntProperty(instance, "License.prop.Status", 0);
        Log.d("MediaLicense", "status=" + intProperty);
        // Clamp to known codes: a reported 7 becomes 0, STATUS_NOT_FOUND, and an unparsable value
        // already arrives here as 0.
        if (intProperty == 0 || intProperty == 1 || intProperty == 2 || intProperty == 3) {
            this.status = intProperty;
        } else {
            this.status = 0;
        }
        // Error fields default to empty strings and are read for every license, because toString
        // and getErrorMessage print them whether or not it is valid.
        this.errorCode = getStringProperty(instance, "License.prop.ErrorCode", "");
        this.errorName = getStringProperty(instance, "License.prop.ErrorName", "");
        this.errorDescription = getStringProperty(instance, "License.prop.ErrorDescription", "");
        if (this.isValid) {
            // Read but not stored.
            getIntProperty(instance, "License.prop.SourceId", 0);
            getIntProperty(instance, "License.prop.RevocationVersion", 0);
            getIntProperty(instance, "License.prop.SecurityLevel", 0);
            // Defaults to true when absent, matching the persistent value used for invalid
            // licenses.
            this.persistent = getBooleanProperty(instance, "License.prop.IsPersistent", true);
            this.hasLeaf = getBooleanProperty(instance, "License.prop.HasLeaf", false);
            boolean booleanProperty = getBooleanProperty(instance, "License.prop.Expiration", false);
            this.hasExpiration = booleanProperty;
            // Dates are read only when the flag is "1"; a flag of "1" with a missing or
            // non-numeric date still leaves the field null.
            if (booleanProperty) {
                this.expirationBegin = getDateProperty(instance, "License.prop.Expiration.Begin");
                this.expirationEnd = getDateProperty(instance, "License.prop.Expiration.End");
            } else {
                this.expirationBegin = null;
                this.expirationEnd = null;
            }
            boolean booleanProperty2 = getBooleanProperty(instance, "License.prop.FirstPlayExpiration", false);
            this.hasFirstPlayExpiration = booleanProperty2;
            if (booleanProperty2) {
                // Seconds default to 0 when absent or unparsable.
                this.firstPlaySeconds = getIntProperty(instance, "License.prop.FirstPlayExpiration.Seconds", 0);
                this.firstPlayEndDate = getDateProperty(instance, "License.prop.FirstPlayExpiration.ComputedEndDate");
            } else {
                this.firstPlaySeconds = 0;
                this.firstPlayEndDate = null;
            }
            // Arguments follow the constructor order cdv, udv, av, cda, uda; swapping two reads
            // would mislabel the levels printed by toString.
            this.outputProtection = new OutputProtectionLevels(getIntProperty(instance, "License.prop.OPL.CompressedDigitalVideo", 0), getIntProperty(instance, "License.prop.OPL.UncompressedDigitalVideo", 0), getIntProperty(instance, "License.prop.OPL.AnalogVideo", 0), getIntProperty(instance, "License.prop.OPL.CompressedDigitalAudio", 0), getIntProperty(instance, "License.prop.OPL.UncompressedDigitalAudio", 0));
        } else {
            // Invalid license: fixed defaults assign every final field, so getters report no time
            // limits and all-zero protection levels.
            this.persistent = true;
            this.hasLeaf = false;
            this.hasExpiration = false;
            this.expirationBegin = null;
            this.expirationEnd = null;
            this.hasFirstPlayExpiration = false;
            this.firstPlaySeconds = 0;
            this.firstPlayEndDate = null;
            this.outputProtection = new OutputProtectionLevels(0, 0, 0, 0, 0);
        }
        // Read for every license, valid or not; TextUtils.equals accepts a null property and
        // returns false.
        this.debugLicenseDate = TextUtils.equals(instance.getPropertyString("debug.LicenseDate"), "1");
    }

    /**
     * Returns i when the property is absent or Integer.parseInt rejects it: "abc", " 5" and "0x10"
     * all yield i, while "-3" parses to -3.
     */
    private static int getIntProperty(PlayReadyMediaDrm instance, String str, int i) {
        try {
            String propertyString = instance.getPropertyString(str);
            return propertyString == null ? i : Integer.parseInt(propertyString);
        } catch (NumberFormatException unused) {
            return i;
        }
    }

    /**
     * Format is CODE:NAME(DESCRIPTION); code E1, name Bad and description oops give
     * "E1:Bad(oops)", and three empty fields give ":()".
     */
    @NonNull
    public String getErrorMessage() {
        return new StringBuilder().append(this.errorCode).append(":").append(this.errorName).append("(").append(this.errorDescription).append(")").toString();
    }

    /**
     * Null unless hasExpiration; both fields are already null in that case, so the check only
     * makes the rule explicit.
     */
    @Nullable
    public Date getExpirationBeginDate() {
        if (this.hasExpiration) {
            return this.expirationBegin;
        }
        return null;
    }

    /**
     * Prefers the window end, so when both kinds of expiration exist the first-play end date is
     * not returned; with neither, it returns null.
     */
    @Deprecated
    @Nullable
    public Date getExpirationDate() {
        if (this.hasExpiration) {
            return this.expirationEnd;
        }
        if (this.hasFirstPlayExpiration) {
            return this.firstPlayEndDate;
        }
        return null;
    }

    @Nullable
    public Date getExpirationEndDate() {
        if (this.hasExpiration) {
            return this.expirationEnd;
        }
        return null;
    }

    @Nullable
    public Date getFirstPlayExpirationEndDate() {
        if (this.hasFirstPlayExpiration) {
            return this.firstPlayEndDate;
        }
        return null;
    }

    /**
     * 0 whenever there is no first-play expiration, the same value an absent or unparsable seconds
     * property gives.
     */
    public int getFirstPlayExpirationSeconds() {
        if (this.hasFirstPlayExpiration) {
            return this.firstPlaySeconds;
        }
        return 0;
    }

    public int getStatus() {
        return this.status;
    }

    public boolean isPersistent() {
        return this.persistent;
    }

    /**
     * True if either time limit applies, even when its end date could not be read.
     */
    public boolean isTimeBoundLicense() {
        return this.hasExpiration || this.hasFirstPlayExpiration;
    }

    /**
     * Depends only on status, not isValid, so a license is usable exactly when status was reported
     * as 1.
     */
    public boolean isUsable() {
        return this.status == 1;
    }

    /**
     * Invalid licenses print only "License(not valid" plus any error part. Valid ones add status,
     * persistence, the leaf flag, optional exp(...) and fpe(...) groups and the five levels, for
     * example "License(st=available persist has_leaf=false opl(cdv=0 udv=0 av=0 cda=0 uda=0))"
     * with no error part.
     */
    @Override
    public String toString() {
        // The error part is dropped only when errorCode equals this literal; otherwise it reads "
        // er=CODE(NAME)".
        String str2 = this.errorCode.equals("0x00000000") ? "" : new StringBuilder(" er=").append(this.errorCode).append("(").append(this.errorName).append(")").toString();
        if (!this.isValid) {
            return "License(not valid" + str2 + ")";
        }
        return new StringBuilder("License(st=").append(describeStatus(this.status)).append(str2).append(" ")
                .append(this.persistent ? "persist" : "non-persist").append(" has_leaf=").append(this.hasLeaf)
                .append(this.hasExpiration ? new StringBuilder(" exp(bg=").append(formatDate(this.expirationBegin)).append(" ed=").append(formatDate(this.expirationEnd)).append(")").toString() : "")
                .append(this.hasFirstPlayExpiration ? new StringBuilder(" fpe(sec=").append(this.firstPlaySeconds).append(" ed=").append(formatDate(this.firstPlayEndDate)).append(")").toString() : "")
                .append(" opl(cdv=").append(this.outputProtection.compressedDigitalVideo).append(" udv=").append(this.outputProtection.uncompressedDigitalVideo).append(" av=").append(this.outputProtection.analogVideo).append(" cda=")
                .append(this.outputProtection.compressedDigitalAudio).append(" uda=").append(this.outputProtection.uncompressedDigitalAudio).append("))").toString();
    }

    /**
     * Maps 1 to available, 2 to not-available, 3 to not-yet, and anything else, including 0, to
     * not-found.
     */
    private String describeStatus(int i) {
        if (i != 1) {
            return i != 2 ? i != 3 ? "not-found" : "not-yet" : "not-available";
        }
        return "available";
    }

    /**
     * Falls back to str2 only when the property is null; any other value is returned unchanged.
     */
    private static String getStringProperty(PlayReadyMediaDrm instance, String str, String str2) {
        String propertyString = instance.getPropertyString(str);
        return propertyString == null ? str2 : propertyString;
    }

    /**
     * Prints "null" for a missing date so toString can print unset bounds; otherwise the debug
     * flag chooses between the fixed pattern and Date.toString.
     */
    private String formatDate(@Nullable Date date) {
        if (date == null) {
            return "null";
        }
        if (this.debugLicenseDate) {
            return DATE_FORMAT.format(date);
        }
        return date.toString();
    }

    /**
     * Package-private twin of getExpirationBeginDate with the same logic.
     */
    @Nullable
    Date getExpirationStart() {
        if (this.hasExpiration) {
            return this.expirationBegin;
        }
        return null;
    }

    /**
     * The property holds whole seconds, and multiplying by 1000 gives Date's milliseconds, so "90"
     * becomes 90000 ms. Absent or non-numeric values, including decimals like "1.5", give null.
     */
    @Nullable
    private static Date getDateProperty(PlayReadyMediaDrm instance, String str) {
        String propertyString = instance.getPropertyString(str);
        if (propertyString == null) {
            return null;
        }
        try {
            return new Date(Long.parseLong(propertyString) * 1000);
        } catch (NumberFormatException unused) {
            return null;
        }
    }

    /**
     * An absent property gives z; otherwise only exactly "1" is true, so "true" or "01" read as
     * false, unlike flags read through getIntProperty.
     */
    private static boolean getBooleanProperty(PlayReadyMediaDrm instance, String str, boolean z) {
        String propertyString = instance.getPropertyString(str);
        return propertyString == null ? z : propertyString.equals("1");
    }

    /**
     * Immutable holder for the five output protection levels, which toString reads through its
     * package-visible fields.
     */
    private static final class OutputProtectionLevels {
        final int analogVideo;
        final int compressedDigitalAudio;
        final int compressedDigitalVideo;
        final int uncompressedDigitalAudio;
        final int uncompressedDigitalVideo;

        private OutputProtectionLevels(int i, int i2, int i3, int i4, int i5) {
            this.compressedDigitalVideo = i;
            this.uncompressedDigitalVideo = i2;
            this.analogVideo = i3;
            this.compressedDigitalAudio = i4;
            this.uncompressedDigitalAudio = i5;
        }
    }
}
