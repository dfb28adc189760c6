package mediaplayer.ibis.drm;

import android.content.Context;
import android.media.DeniedByServerException;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;

import ini.dcm.mediaplayer.ibis.MediaLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@RequiresApi(api = 18)
public class DrmUtil {
    /**
     * Strips only leading whitespace from a header value; trailing whitespace is kept, so "Accept:
     * text " yields "text ".
     */
    private static final Pattern LEADING_WHITESPACE = Pattern.compile("^\\s+");

    /**
     * Put header to list if it doesn't exist
     * @param headers the map of headers
     * @param k keyname
     * @param v value
     */
    public static void putHeaderIfAbsent(Map<String, List<String>> headers, String k, String v) {
        // An existing key is left as it is, even when its list is empty, and v is dropped.
        if(!headers.containsKey(k)) {
            List<String> values = new ArrayList<>();
            values.add(v);
            headers.put(k,values);
        }
    }

    /**
     * Parse headers string to map
     * @param headers the map of headers
     * @param headersString headers in string format
     */
    public static void parseHeaders(Map<String, List<String>> headers, String headersString) {
        // Reads one "Name: value" per line and stops at the first empty line or at the end of the
        // string.
        BufferedReader reader = new BufferedReader(new StringReader(headersString));
        String header = null;
        try {
            while ((header = reader.readLine()) != null && header.length() != 0) {
                // Splits on the first colon only, so "Host: a:80" gives name "Host" and value
                // "a:80". The name is not trimmed.
                int colon = header.indexOf(":");
                if (colon >= 0) {
                    String headerName = header.substring(0, colon);
                    String headerValue = header.substring(colon + 1, header.length());
                    addHeaderValue(headers,headerName,
                            LEADING_WHITESPACE.matcher(headerValue).replaceAll(""));
                } else {
                    // The throw is caught below, so headers parsed before the bad line stay in the
                    // map and all later lines are ignored.
                    throw new IOException("Header string is not valid: [" + header + "]");
                }
            }
        } catch (Exception e) {
            // an invalid header line silently ends the parsing
        }
    }

    /**
     * Needs at least 16 bytes, else null. Reads big-endian, so bytes 0 to 7 form the most
     * significant half; bytes past 16 are ignored.
     */
    private static UUID readUuid(@NonNull byte[] data) {
        if (data.length < 16) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        long mostSigBits = buffer.getLong();
        long leastSigBits = buffer.getLong();
        return new UUID(mostSigBits, leastSigBits);
    }

    /**
     * Add header value to the list of the key, creating the list if it doesn't exist
     * @param headers the map of headers
     * @param k keyname
     * @param v value
     */
    public static void addHeaderValue(Map<String, List<String>> headers, String k, String v) {
        // A repeated key appends in call order; nothing is deduplicated.
        if(headers.containsKey(k)){
            List<String> values = headers.get(k);
            values.add(v);
        }else{
            List<String> values = new ArrayList<>();
            values.add(v);
            headers.put(k,values);
        }
    }

    /**
     * This functions resolves the key id from initData
     * Note: PlayReady and Widevine supported only
     * @param uuid the uuid of the DRM scheme
     * @param initData in byte array
     * @return keyId for supported uuids and for others it will return null
     */
    @Nullable
    public static UUID getKeyId(@NonNull UUID uuid, @Nullable byte[] initData) {
        // PsshAtomUtil returns null when initData is null, is not a parseable PSSH box, or is for
        // another scheme UUID.
        byte[] psshData = PsshAtomUtil.parseSchemeSpecificData(initData, uuid);
        if (psshData == null) {
            return null;
        }

        // Both parsers catch their own errors, so unparsable data usually yields a null keyId
        // rather than reaching this catch.
        try {
            if (uuid.equals(C.WIDEVINE_UUID)) {
                return new WidevineInitData(psshData).keyId;
            } else if (uuid.equals(C.PLAYREADY_UUID))  {
                return new PlayReadyInitData(psshData).keyId;
            }
        }catch (Exception e) {
            MediaLog.logInfo("DrmUtil", "not a valid license");
        }

        return null;
    }

    public static void unprovisionDevice(Context applicationContext, IbisMediaDrmFactory mediaDrmFactory, String origin) throws DeniedByServerException {
        ExoMediaDrm mediaDrm = mediaDrmFactory.createMediaDrm(applicationContext, C.WIDEVINE_UUID);
        mediaDrm.setPropertyString("origin", origin);

        // The payload bytes use the platform default charset.
        byte responseData[] = "unprovision".getBytes();
        try {
            mediaDrm.provideProvisionResponse(responseData);
        } catch (DeniedByServerException e) {
            // From API 28 the exception is converted with the session's metrics via
            // DrmMetricsUtil. The cast requires convertException to return a
            // DeniedByServerException.
            if (Build.VERSION.SDK_INT >= 28) {
                throw (DeniedByServerException) DrmMetricsUtil.convertException(mediaDrm.getMetrics(), e);
            } else {
                throw e;
            }
        } finally {
            mediaDrm.release();
        }
    }

    /**
     * Parses the Widevine initialization data, which is in protobuf format.
     */
    public static class WidevineInitData {

        /**
         * Each field stays null when its field number (2 key id, 3 data, 4 content id) is absent,
         * or when a UUID field is shorter than 16 bytes.
         */
        UUID keyId;
        byte data[];
        UUID contentId;

        WidevineInitData(@NonNull byte[] initData) {
            int pos = 0;
            try {
                while (pos < initData.length) {
                    // The tag is one byte, enough for field numbers 1 to 15. For example, 0x12 is
                    // field 2, wire type 2.
                    int tag = initData[pos++];
                    int type = getWireType(tag);
                    int fieldNumber = getFieldNumber(tag);

                    // Only length-delimited fields are read and varints are skipped. A fixed-width
                    // or invalid wire type ends the scan, and later fields stay unset.
                    if (type == -1 || type == 1) {
                        break;
                    } else if (type == 0) {
                        while ((initData[pos++] & 0x80) != 0) {
                            // skip varint bytes
                        }
                    } else if (type == 2) {
                        // The length is a single byte, 0 to 255. If it runs past the array,
                        // arraycopy throws and the fields read so far are kept.
                        int length = initData[pos++] & 0xFF;
                        byte value[] = new byte[length];
                        System.arraycopy(initData, pos, value, 0, length);
                        pos += length;

                        if (fieldNumber == 2) {
                            keyId = DrmUtil.readUuid(value);
                        } else if (fieldNumber == 3) {
                            data = value;
                        } else if (fieldNumber == 4) {
                            contentId = DrmUtil.readUuid(value);
                        }
                    } else if (type == 3) {
                        //skip
                    } else if (type == 4) {
                        //skip
                    } else if (type == 5) {
                        break;
                    }
                }
            } catch (Exception e) {
                MediaLog.logDebug("DrmUtil", "error while parsing Widevine initialization data: " + e);
            }
        }

        private static int getFieldNumber(int tag) {
            // The unsigned shift drops the three wire-type bits.
            return tag >>> 3;
        }

        /**
         * Gets the wire type (first 3 bits) of a protobuf tag.
         *
         * @param tag The tag.
         * @return The wire type.
         */
        private static int getWireType(int tag) {
            // Values 6 and 7 map to -1.
            int mask = 0x7;
            switch (tag & mask) {
                case 0:
                    return 0; // varint
                case 1:
                    return 1; // 64 bit
                case 2:
                    return 2; // length delimited
                case 3:
                    return 3; // group start (deprecated)
                case 4:
                    return 4; // group end (deprecated)
                case 5:
                    return 5; // 32 bit
                default:
                    return -1; // invalid or unused.
            }
        }
    }

    /**
     * Parses the PlayReady Object of the initialization data.
     */
    public static class PlayReadyInitData {

        UUID keyId;

        PlayReadyInitData(@NonNull byte[] initData) {
            try {
                // Header fields (total of 6 bytes):
                // wLength (32 bits): total length, little endian
                // wRecords (16 bits): 16-bit records count, little endian
                //
                // RECORDS fields (for each record)
                // wType (16 bits): 16-bit record type. 1 => WRMHEADER
                // wLength (16 bits): 16-bit record data length (little endian)
                // the rest: record data
                int pos = 0;
                // This only advances past the header; records are walked by count, not by this
                // length.
                int totalLength = readLittleEndianInt(initData, pos);
                pos += 4;

                // Values are read as signed shorts, so a count of 0x8000 or more is negative and
                // no record is read.
                int count = readLittleEndianShort(initData, pos);
                pos += 2;

                for (int i = 0; i < count; i++) {

                    int type = readLittleEndianShort(initData, pos);
                    pos += 2;

                    int length = readLittleEndianShort(initData, pos);
                    pos += 2;

                    // A record length of 0x8000 or more is negative here and throws, and reading
                    // past the array also throws; both end in the catch below.
                    byte data[] = new byte[length];
                    System.arraycopy(initData, pos, data, 0, length);
                    pos += length;

                    // Parse the header
                    if (type == 1) {
                        // Records of type 0x0001 contain a PlayReady Header Object, a UTF-16LE encoded XML.
                        // We parse it and extract the KeyId from its KID element.
                        parseKeyIdFromXml(data);
                    }
                }
            } catch (Exception e) {
                MediaLog.logDebug("DrmUtil", "error while parsing PlayReady initialization data: " + e);
            }
        }

        private static int readLittleEndianShort(byte[] data, int pos) {
            // wrap(data, pos, 2) starts reading at pos, so bytes 01 00 give 1.
            ByteBuffer buffer = ByteBuffer.wrap(data, pos, 2).order(ByteOrder.LITTLE_ENDIAN);
            return buffer.getShort();
        }

        private static int readLittleEndianInt(byte[] data, int pos) {
            ByteBuffer buffer = ByteBuffer.wrap(data, pos, 4).order(ByteOrder.LITTLE_ENDIAN);
            return buffer.getInt();
        }

        void parseKeyIdFromXml(byte data[]) {
            String textElementName = null;

            ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
            try {
                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = parserFactory.newPullParser();
                // PlayReady Header Objects are UTF-16LE XML.
                parser.setInput(inputStream, "UTF-16LE");

                int event = parser.next();

                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        // Tracks the innermost open element. An end tag clears it, so only text
                        // directly inside KID is taken.
                        textElementName = parser.getName();
                    } else if (event == XmlPullParser.END_TAG) {
                        textElementName = null;
                    } else if (event == XmlPullParser.TEXT) {
                        if (TextUtils.equals(textElementName, "KID")) {
                            // Bad Base64 throws IllegalArgumentException, which is not caught here
                            // and ends in the constructor's catch. If there are several KID
                            // elements, the last one with 16 or more bytes wins.
                            byte[] keyIdBuffer = Base64.decode(parser.getText(), Base64.NO_WRAP);

                            // The KID bytes are in little-endian GUID order; the first three
                            // fields have to be swapped to get the byte order of a UUID.
                            if(keyIdBuffer.length >= 16) {
                                // Example: bytes 33 22 11 00 55 44 77 66 become 00 11 22 33 44 55
                                // 66 77. Bytes 8 to 15 are unchanged.
                                swapBytes(keyIdBuffer, 0, 3);
                                swapBytes(keyIdBuffer, 1, 2);
                                swapBytes(keyIdBuffer, 4, 5);
                                swapBytes(keyIdBuffer, 6, 7);

                                keyId = DrmUtil.readUuid(keyIdBuffer);
                            }
                        }
                    }

                    event = parser.next();
                }
            } catch (XmlPullParserException | IOException e) {
                MediaLog.logDebug("DrmUtil", "error while parsing PlayReady initialization data: " + e);
            }
        }

        private static void swapBytes(byte[] array, int pos1, int pos2) {
            byte swap = array[pos1];
            array[pos1] = array[pos2];
            array[pos2] = swap;
        }
    }
}
