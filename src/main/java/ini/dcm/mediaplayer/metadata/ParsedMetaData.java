/*
 * Holds metadata for one session or track as a table with short string keys. The static factories
 * fill it from ExoPlayer Format values, and it also takes ID3 text frames and DRM scheme data;
 * MetaData's typed getters read it back. putPssh picks the first supported DRM scheme in a
 * format's init data, records its data and a fixed 16-byte scheme id, and gathers distinct Base64
 * copies that storePsshList publishes as a String array. Getters cast stored objects directly, so
 * each key must be read with the getter that matches the type it was stored with.
 */
package ini.dcm.mediaplayer.metadata;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.ApicFrame;
import com.google.android.exoplayer2.metadata.id3.CommentFrame;
import com.google.android.exoplayer2.metadata.id3.GeobFrame;
import com.google.android.exoplayer2.metadata.id3.PrivFrame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.metadata.id3.UrlLinkFrame;

import ini.dcm.mediaplayer.AppConfig;
import mediaplayer.ibis.drm.IbisMediaDrmFactory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.UUID;

public class ParsedMetaData implements MetaData {

    /**
     * Hashtable rejects null values, which is why setValue drops nulls; the direct puts below
     * store only non-null values.
     */
    private final Hashtable<String, Object> values;
    /**
     * Distinct Base64 PSSH strings in the order first seen; readers see them only after
     * storePsshList copies them into values.
     */
    private final ArrayList<String> psshList;
    private final IbisMediaDrmFactory drmFactory;

    public ParsedMetaData(IbisMediaDrmFactory mediaDrmFactory) {
        drmFactory = mediaDrmFactory;

        values = new Hashtable<>();
        psshList = new ArrayList<>();
    }

    public void setValue(String key, Object value) {
        if (value != null)
            values.put(key, value);
    }

    public void storePsshList() {
        // An empty list leaves psshList absent rather than storing an empty array; a later call
        // replaces the array with a copy of the grown list.
        if (psshList.size() > 0) {
            String pssh[] = new String[psshList.size()];
            for (int i = 0; i < pssh.length; i++) {
                pssh[i] = psshList.get(i);
            }
            values.put("psshList", pssh);
        }
    }

    @Override
    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    @Override
    public byte[] getByteBuffer(String mimeCodec, String id) {
        return null;
    }

    @Override
    public float getFloat(String key) {
        if (values.containsKey(key)) {
            // Unboxing cast, so the value must be a Float, such as frmR. A missing key gives
            // Float.MIN_VALUE, which is the smallest positive float, not a negative one.
            return (float) values.get(key);
        }
        return Float.MIN_VALUE;
    }

    @Override
    public int getInteger(String key) {
        if (values.containsKey(key)) {
            // widt, heig, #chn and num_tracks are stored as Integer; a missing key gives
            // Integer.MIN_VALUE.
            return (int) values.get(key);
        }
        return Integer.MIN_VALUE;
    }

    @Override
    public long getLong(String key) {
        if (values.containsKey(key)) {
            // Both factories store dura as a Long, so it reads here; Long.MIN_VALUE marks a
            // missing key.
            return (long) values.get(key);
        }
        return Long.MIN_VALUE;
    }

    @Override
    public String getString(String key, String language) {
        return null;
    }

    @Override
    public String[] getStringArray(String key) {
        // The key must hold an Object array, as psshList does; copying into a new String array
        // means callers cannot change the stored one.
        Object objects[] = ((Object[]) values.get(key));
        String[] copy = new String[objects.length];
        System.arraycopy(objects, 0, copy, 0, objects.length);
        return copy;
    }

    private byte[] hexToBytes(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        // Two hex digits make one byte, high digit first: "7F" gives 0x7F, and a 32-digit string
        // gives 16 bytes.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }

    @Override
    public byte[] getByteBuffer(String key) {
        return (byte[]) values.get(key);
    }

    @Override
    public String getString(String key) {
        Object value = values.get(key);
        if (value == null)
            return null;
        return value.toString();
    }


    public void addMetadataFrames(Format format) {

        if (format.metadata == null)
            return;

        // Later frames of the same kind overwrite earlier values, and on an object from
        // createTrackMetaData a TRCK frame would replace the cdtr taken from the format id.
        for (int i = 0; i < format.metadata.length(); i++) {
            Metadata.Entry entry = format.metadata.get(i);
            if (entry == null) continue;

            // only comment and text information frames are inspected
            if (entry instanceof ApicFrame) {

            } else if (entry instanceof GeobFrame) {

            } else if (entry instanceof CommentFrame) {
                checkCommentFrame((CommentFrame) entry);
            } else if (entry instanceof UrlLinkFrame) {

            } else if (entry instanceof PrivFrame) {

            } else if (entry instanceof TextInformationFrame) {
                putTextFrame((TextInformationFrame) entry);
            }

        }
    }

    public static ParsedMetaData createSessionMetaData(boolean live, long duration, int numTracks, IbisMediaDrmFactory mediaDrmFactory) {

        ParsedMetaData metaData = new ParsedMetaData(mediaDrmFactory);

        // Live sessions are marked as neither seekable nor pausable and get no duration; on-demand
        // ones store dura only when it is zero or more.
        if (live) {
            metaData.setValue("seek_available", false);
            metaData.setValue("pause_available", false);
        } else {
            metaData.setValue("seek_available", true);
            metaData.setValue("pause_available", true);

            if (duration >= 0)
                metaData.setValue("dura", duration);
        }

        metaData.setValue("num_tracks", numTracks);

        return metaData;
    }

    private final static String PLAYREADY = "playready";
    private final static String WIDEVINE = "widevine";

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private UUID[] getSupportedDrmSchemes() {
        // Gives putPssh its preference order. With no configured list, PLAYREADY_UUID comes before
        // WIDEVINE_UUID. Otherwise the config names set the order: they are trimmed and matched
        // case-sensitively, and unknown names are skipped. For example " widevine , playready"
        // yields WIDEVINE_UUID then PLAYREADY_UUID when both are supported. The result may be
        // empty but is never null.
        ArrayList<UUID> schemes = new ArrayList<>(2);
        String fromConfig = AppConfig.getInstance().get("player.supportedMediaDrmScheme");
        if (TextUtils.isEmpty(fromConfig)) {
            if (drmFactory.isUuidSupported(C.PLAYREADY_UUID)) {
                schemes.add(C.PLAYREADY_UUID);
            }
            if (drmFactory.isUuidSupported(C.WIDEVINE_UUID)) {
                schemes.add(C.WIDEVINE_UUID);
            }
        } else {
            String[] configuredNames = fromConfig.split(",");
            for (String configuredName : configuredNames) {
                String name = configuredName.trim();
                if (name.equals(PLAYREADY)
                        && drmFactory.isUuidSupported(C.PLAYREADY_UUID)) {
                    schemes.add(C.PLAYREADY_UUID);
                    continue;
                }
                if (name.equals(WIDEVINE)
                        && drmFactory.isUuidSupported(C.WIDEVINE_UUID)) {
                    schemes.add(C.WIDEVINE_UUID);
                }
            }
        }
        return schemes.toArray(new UUID[schemes.size()]);
    }

    public void putPssh(Format presentation) {

        // Nothing changes when the format has no init data or no supported scheme matches. A later
        // call replaces pssh and uudm, while psshList keeps accumulating.
        if (presentation == null || presentation.drmInitData == null)
            return;

        UUID[] schemes = getSupportedDrmSchemes();
        if (schemes == null)
            return;

        DrmInitData.SchemeData schemeData = null;
        UUID uuid = null;
        // Scheme preference drives the outer loop, so a format that carries both schemes yields
        // the preferred one, not the first in its own list.
        for (UUID scheme : schemes) {
            for (int i = 0; i < presentation.drmInitData.schemeDataCount; i++) {
                DrmInitData.SchemeData candidate = presentation.drmInitData.get(i);
                if (candidate.matches(scheme)) {
                    schemeData = candidate;
                    break;
                }
            }
            if (schemeData != null) {
                uuid = scheme;
                break;
            }
        }

        if (uuid == null || schemeData == null)
            return;

        if (uuid.equals(C.PLAYREADY_UUID)) {
            // setValue skips null data and leaves any earlier pssh in place, while uudm is always
            // replaced with the 16 bytes fixed for this scheme.
            setValue("pssh", schemeData.data);
            values.put("uudm", hexToBytes("9A04F07998404286AB92E65BE0885F95"));

            if (schemeData.data != null) {
                String psshBase64 = Base64.encodeToString(schemeData.data, Base64.DEFAULT);

                // Matching is on the Base64 text, so identical data from several formats is listed
                // once.
                if (!psshList.contains(psshBase64))
                    psshList.add(psshBase64);
            }

        } else if (uuid.equals(C.WIDEVINE_UUID)) {
            setValue("pssh", schemeData.data);
            values.put("uudm", hexToBytes("EDEF8BA979D64ACEA3C827DCD51D21ED"));

            if (schemeData.data != null) {
                String psshBase64 = Base64.encodeToString(schemeData.data, Base64.DEFAULT);

                if (!psshList.contains(psshBase64))
                    psshList.add(psshBase64);
            }

        }
    }

    private void checkCommentFrame(CommentFrame entry) {
        if (entry.id.toUpperCase().equals("COMM")) {
        }
    }

    private void putTextFrame(TextInformationFrame entry) {
        if (entry == null || entry.id == null || entry.value == null)
            return;
        String id = entry.id.toUpperCase();
        String value = entry.value;
        if (id.equals("TRCK")) {
            values.put("cdtr", value);
        } else if (id.equals("TPOS")) {
            values.put("dnum", value);
        } else if (id.equals("TCMP")) {
            values.put("cpil", value);
        } else if (id.equals("TCON")) {
            values.put("genr", value);
        } else if (id.equals("TALB")) {
            values.put("albu", value);
        } else if (id.equals("TPE2")) {
            values.put("aart", value);
        } else if (id.equals("TPE1")) {
            values.put("arti", value);
        } else if (id.equals("TCOM")) {
            // The first TCOM becomes the composer and any later one is stored as writer,
            // overwriting an earlier @WRT value.
            String composer = (String) values.get("comp");
            if (composer == null || composer.isEmpty())
                values.put("comp", value);
            else
                values.put("writ", value);
        } else if (id.equals("TIT2")) {
            values.put("titl", value);
        } else if (id.equals("TDRC")) {
            values.put("year", value);
        } else if (id.equals("@WRT")) {
            values.put("writ", value);
        } else if (id.equals("AUTH")) {
            values.put("auth", value);
        }
    }

    public static MetaData createTrackMetaData(Format format, long durationUs, boolean isAudio, IbisMediaDrmFactory mediaDrmFactory) {

        // Stores id, mime, size, rotation and channel count only when they are present or
        // positive, and skips width and height for audio. frmR, lang and dura are always stored,
        // with 0f for a missing or non-positive rate and "und" for an unknown language.
        ParsedMetaData metaData = new ParsedMetaData(mediaDrmFactory);

        if (format.id != null) {
            metaData.setValue("cdtr", format.id);
        }
        if (format.sampleMimeType != null) {
            metaData.setValue("mime", format.sampleMimeType);
        }
        if (!isAudio) {
            if (format.width > 0) {
                metaData.setValue("widt", format.width);
            }
            if (format.height > 0) {
                metaData.setValue("heig", format.height);
            }
        }
        if (format.frameRate > 0)
            metaData.setValue("frmR", format.frameRate);
        else
            metaData.setValue("frmR", 0f);

        if (format.rotationDegrees > 0)
            metaData.setValue("rotation-degrees", format.rotationDegrees);

        if (format.channelCount > 0) {
            metaData.setValue("#chn", format.channelCount);
        }

        if (format.language != null) {
            metaData.setValue("lang", format.language);
        } else {
            metaData.setValue("lang", "und");
        }

        // The format carries no duration of its own, so the track's durationUs is stored.
        metaData.setValue("dura", durationUs);

        return metaData;
    }
}
