/*
 * Parses an XMP string into a ContainerDirectory that lists the parts of a motion photo, or
 * returns null. parse walks the pull-parser events inside x:xmpmeta. An rdf:Description must carry
 * a motion-photo flag equal to 1 and may give a presentation timestamp; in the micro-video form it
 * also gives an offset that yields a fixed two-item list. A Container or GContainer Directory
 * element hands the parser to parseDirectory, which reads one item per Item element. Whichever of
 * these sets items last decides the result, and attribute picks the first present name out of
 * several alternatives.
 */
package app.bratavio;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.XmlPullParserUtil;
import com.google.common.collect.ImmutableList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.StringReader;

/** Reads the motion-photo directory from the XMP packet of a JPEG. */
final class PlayReadyEventHandler {

    /**
     * Alternative names for the same flag, tried in this order by attribute; the first one present
     * is used even if a later one holds a different value.
     */
    private static final String[] FLAG_ATTRIBUTES = {
            "Camera:MotionPhoto", "GCamera:MotionPhoto", "Camera:MicroVideo", "GCamera:MicroVideo"};
    private static final String[] TIMESTAMP_ATTRIBUTES = {
            "Camera:MotionPhotoPresentationTimestampUs", "GCamera:MotionPhotoPresentationTimestampUs",
            "Camera:MicroVideoPresentationTimestampUs", "GCamera:MicroVideoPresentationTimestampUs"};
    private static final String[] OFFSET_ATTRIBUTES = {"Camera:MicroVideoOffset", "GCamera:MicroVideoOffset"};

    private PlayReadyEventHandler() {}

    /** Returns the directory, or null when the XMP is malformed or describes no motion photo. */
    @Nullable
    public static ContainerDirectory parse(String xmp) {
        try {
            XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            xpp.setInput(new StringReader(xmp));
            xpp.next();
            // The first event after the start of the document must open x:xmpmeta; any other root
            // element yields null.
            if (!XmlPullParserUtil.isStartTag(xpp, "x:xmpmeta")) {
                return null;
            }
            // Stays C.TIME_UNSET when no timestamp attribute is present or its value is -1.
            long timestampUs = C.TIME_UNSET;
            ImmutableList<ContainerDirectory.ContainerItem> items = ImmutableList.of();
            // Reads until the x:xmpmeta end tag; elements other than the three matched below are
            // passed over, whatever their depth.
            do {
                xpp.next();
                if (XmlPullParserUtil.isStartTag(xpp, "rdf:Description")) {
                    String flag = attribute(xpp, FLAG_ATTRIBUTES);
                    // A Description with no flag attribute, or with a value other than 1, rejects
                    // the whole packet even if a directory was already read; a value that is not a
                    // number reaches the NumberFormatException catch and also gives null.
                    if (flag == null || Integer.parseInt(flag) != 1) {
                        return null;
                    }
                    String timestamp = attribute(xpp, TIMESTAMP_ATTRIBUTES);
                    if (timestamp != null && Long.parseLong(timestamp) != -1) {
                        timestampUs = Long.parseLong(timestamp);
                    }
                    String offset = attribute(xpp, OFFSET_ATTRIBUTES);
                    if (offset != null) {
                        // A micro video is the primary image followed by the video of that length.
                        items = ImmutableList.of(
                                new ContainerDirectory.ContainerItem(0, 0, "image/jpeg"),
                                new ContainerDirectory.ContainerItem(Long.parseLong(offset), 0, "video/mp4"));
                    }
                } else if (XmlPullParserUtil.isStartTag(xpp, "Container:Directory")) {
                    // A directory replaces any items set before, including the micro-video pair;
                    // an empty result from parseDirectory leaves items empty unless a later
                    // element sets them.
                    items = parseDirectory(xpp, "Container", "Item");
                } else if (XmlPullParserUtil.isStartTag(xpp, "GContainer:Directory")) {
                    items = parseDirectory(xpp, "GContainer", "GContainerItem");
                }
            } while (!XmlPullParserUtil.isEndTag(xpp, "x:xmpmeta"));
            // No items means no motion photo, so null; otherwise the timestamp, possibly still
            // TIME_UNSET, goes with them.
            return items.isEmpty() ? null : new ContainerDirectory(timestampUs, items);
        } catch (XmlPullParserException | IOException | NumberFormatException e) {
            return null;
        }
    }

    /** Each item gives its length (the dataOffset) and its padding (the length). */
    private static ImmutableList<ContainerDirectory.ContainerItem> parseDirectory(
            XmlPullParser xpp, String containerNamespace, String itemNamespace)
            throws XmlPullParserException, IOException {
        // Item elements carry the container prefix while their attributes carry the item prefix,
        // e.g. GContainerItem:Mime on a GContainer:Item element; reading stops at the matching
        // Directory end tag.
        ImmutableList.Builder<ContainerDirectory.ContainerItem> items = ImmutableList.builder();
        do {
            xpp.next();
            if (XmlPullParserUtil.isStartTag(xpp, containerNamespace + ":Item")) {
                String mime = XmlPullParserUtil.getAttributeValue(xpp, itemNamespace + ":Mime");
                String semantic = XmlPullParserUtil.getAttributeValue(xpp, itemNamespace + ":Semantic");
                String length = XmlPullParserUtil.getAttributeValue(xpp, itemNamespace + ":Length");
                String padding = XmlPullParserUtil.getAttributeValue(xpp, itemNamespace + ":Padding");
                // An item missing Mime or Semantic discards the whole directory, including items
                // already read; a missing Length or Padding defaults to 0.
                if (mime == null || semantic == null) {
                    return ImmutableList.of();
                }
                items.add(new ContainerDirectory.ContainerItem(
                        length != null ? Long.parseLong(length) : 0, padding != null ? Long.parseLong(padding) : 0, mime));
            }
        } while (!XmlPullParserUtil.isEndTag(xpp, containerNamespace + ":Directory"));
        return items.build();
    }

    /**
     * Returns the value of the first listed name present on the current start tag, or null when
     * none of them is.
     */
    @Nullable
    private static String attribute(XmlPullParser xpp, String[] names) {
        for (String name : names) {
            String value = XmlPullParserUtil.getAttributeValue(xpp, name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
