/*
 * Holds one element of a timed XML tree, with its attributes and child nodes, and renders the tree
 * as it stands at a given playback time. render first walks the tree and sets each element's
 * visible flag from its own start and end times. It then serializes only the visible elements into
 * a string and returns it as the text of a single ExoPlayer Cue. getTimestamps gathers, in
 * ascending order without duplicates, the times set on "p" elements and their descendants. The
 * visible flag is written by updateVisibility and read by appendTo, so the update must come before
 * serialization.
 */
package app.xml.tree;

import app.logging.Logger;
import app.tracking.ScreenTracker;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.text.Cue;

import ini.dcm.mediaplayer.MediaLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Element of a timed XML tree; start and end times equal to C.TIME_UNSET mean unset.
 */
final class XmlElement implements XmlContent {
    /**
     * Holds elements and text nodes, serialized in insertion order.
     */
    private final ArrayList children;
    /**
     * Created on the first addAttribute. Keys are qualified names, so repeating a name replaces
     * the earlier value. HashMap order decides the output order.
     */
    private HashMap attributes;
    /**
     * Starts true and changes only in updateVisibility. A hidden element omits its whole subtree.
     */
    private boolean visible;
    public final String prefix;
    public final String tagName;
    long startTime = C.TIME_UNSET;
    long endTime = C.TIME_UNSET;

    public XmlElement(String tagName, String prefix) {
        this.tagName = tagName;
        this.prefix = prefix;
        children = new ArrayList();
        visible = true;
    }

    /**
     * The prefix part is "tt:" for prefix "tt" and empty for a null or empty prefix.
     * ScreenTracker.join combines it with tagName.
     */
    public static String qualifiedName(String tagName, String prefix) {
        return ScreenTracker.join(
                new StringBuilder(),
                prefix != null && !prefix.isEmpty() ? prefix.concat(":") : "",
                tagName
        );
    }

    // Collects the start and end times of "p" elements and everything nested inside them
    private void collectTimes(TreeSet out, boolean inheritedP) {
        // Once a "p" is reached, isP stays true for all its descendants. Elements above any "p"
        // add nothing.
        boolean isP = inheritedP || "p".equals(tagName);

        if (isP) {
            if (startTime != C.TIME_UNSET) {
                out.add(Long.valueOf(startTime));
            }
            if (endTime != C.TIME_UNSET) {
                out.add(Long.valueOf(endTime));
            }
        }

        for (Object childObj : children) {
            if (childObj instanceof XmlElement) {
                ((XmlElement) childObj).collectTimes(out, isP);
            }
        }
    }

    private void updateVisibility(long timeMillis) {
        // With one bound, start alone shows the element from start onward, and end alone shows it
        // before end. With neither set, the flag keeps its previous value.
        if (startTime == C.TIME_UNSET || endTime == C.TIME_UNSET) {

            boolean hasStart = startTime != C.TIME_UNSET;
            if (hasStart) {
                this.visible = startTime <= timeMillis;
            } else {
                boolean hasEnd = endTime != C.TIME_UNSET;
                if (hasEnd) {
                    this.visible = timeMillis < endTime;
                }
            }
        } else {
            MediaLog.d("Node", "set visible(" + Logger.formatTime(timeMillis) + " (" + Logger.formatTime(startTime) + " ~ " + Logger.formatTime(endTime));
            boolean isInRange = false;
            // The interval is half-open. With start 1000 and end 2000, time 1999 is visible and
            // 2000 is hidden.
            if (startTime <= timeMillis && timeMillis < endTime) {
                isInRange = true;
            }
            this.visible = isInRange;
        }

        // Children are updated even when this element is hidden, although appendTo will then skip
        // them.
        for (Object childObj : children) {
            if (childObj instanceof XmlElement) {
                ((XmlElement) childObj).updateVisibility(timeMillis);
            }
        }
    }

    @Override
    public final void appendTo(StringBuilder sb) {
        if (!visible) {
            return;
        }
        String qualifiedName = qualifiedName(tagName, prefix);
        sb.append("<").append(qualifiedName);
        if (attributes != null && !attributes.isEmpty()) {
            for (Object attrObj : attributes.values()) {
                Attribute attr = (Attribute) attrObj;
                sb.append(" " + attr.name + "=\"" + attr.value + "\"");
            }
        }

        // Emptiness is judged by the child list, not by visibility, so an element whose children
        // are all hidden still renders as an open and close pair.
        if (children.isEmpty()) {
            sb.append(" />");
            return;
        }
        sb.append(">");
        for (Object childObj : children) {
            ((XmlContent) childObj).appendTo(sb);
        }
        sb.append("</" + qualifiedName + ">");
    }

    public final ArrayList render(long timeMillis) {
        ArrayList result = new ArrayList();

        // Must run before appendTo, which reads the flags set here. The flags then persist until
        // the next render.
        updateVisibility(timeMillis);

        StringBuilder sb = new StringBuilder();
        appendTo(sb);
        String xml = sb.toString();

        Cue.Builder builder = new Cue.Builder();
        builder.setText(xml);

        // Always a single cue holding the whole tree. If the root is hidden, its text is an empty
        // string.
        result.add(builder.build());
        return result;
    }

    public final void addChild(XmlContent child) {
        children.add(child);
    }

    public final void addAttribute(String name, String prefix, String value) {
        if (attributes == null) {
            attributes = new HashMap();
        }
        Attribute attr = new Attribute(name, prefix, value);
        attributes.put(attr.name, attr);
    }

    public final long[] getTimestamps() {
        TreeSet times = new TreeSet();
        // TreeSet sorts and removes duplicates. A "p" spanning 0 to 2000 with a span from 1000 to
        // 2000 gives [0, 1000, 2000].
        collectTimes(times, false);

        long[] result = new long[times.size()];
        int i = 0;
        Iterator it = times.iterator();
        while (it.hasNext()) {
            result[i] = ((Long) it.next()).longValue();
            i++;
        }
        return result;
    }

    private static final class Attribute {
        final String value;
        final String name;

        /**
         * The prefix is used only to build the qualified name and is not stored.
         */
        public Attribute(String name, String prefix, String value) {
            this.value = value;
            this.name = qualifiedName(name, prefix);
        }
    }
}
