package ini.dcm.mediaplayer.ibis;

import java.nio.charset.StandardCharsets;

/** Renders DRM session ids and init data for the log. */
public final class DrmLogUtils {

    private DrmLogUtils() {}

    /** The calling thread, so interleaved session logs can be told apart. */
    public static String logPrefix() {
        return Thread.currentThread().getName();
    }

    /** True when every byte is printable ASCII. */
    public static boolean isPrintable(byte[] data) {
        for (byte b : data) {
            if (b < 0x20 || b > 0x7e) {
                return false;
            }
        }
        return true;
    }

    public static String toText(byte[] data) {
        return new String(data, StandardCharsets.US_ASCII);
    }

    public static String toHex(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** The first maxBytes bytes in hex, then "..." and the length when there are more. */
    public static String abbreviate(byte[] data, int maxBytes) {
        if (data.length <= maxBytes) {
            return toHex(data);
        }
        byte[] head = new byte[maxBytes];
        System.arraycopy(data, 0, head, 0, maxBytes);
        return toHex(head) + "...(" + data.length + ")";
    }
}
