package ini.dcm.mediaplayer.common.ttml;

import org.xmlpull.v1.XmlPullParser;

class TtmlUtil {
    /**
     * Helper function to find proper attribute from a tag (current parse position).
     *
     * @param parser Parser object.
     * @param name   Name of specific attribute.
     * @param ns     Namespace URL of the attribute.
     * @return The value of specific attribute; or null if not found.
     */
    static String findAttribute(XmlPullParser parser, String name, String ns) {
        for (int i = 0, len = parser.getAttributeCount(); i < len; ++i) {
            String attrName = parser.getAttributeName(i);
            String attrNS = parser.getAttributeNamespace(i);
            if (name == null) {
                if (ns == null) {
                    break;
                } else if (attrNS != null && attrNS.equals(ns)) {
                    return parser.getAttributeValue(i);
                }
            } else if (attrName != null && attrName.equals(name)) {
                if (ns == null || attrNS == null) {
                    return parser.getAttributeValue(i);
                } else if (attrNS.equals(ns)) {
                    return parser.getAttributeValue(i);
                }
            }
        }
        return null;
    }

    /**
     * Helper function to parse specific element from TTML document.
     *
     * @param parser Parser object.
     * @param ns     Namespace URL of the element.
     * @return The element with its attributes of that namespace; or null if there are none.
     */
    static BaseElement parseElement(XmlPullParser parser, String ns) {
        BaseElement elem = null;
        if (ns == null) {
            return null;
        }
        if (ns.equals("http://www.w3.org/ns/ttml")) {
            elem = new Namespace();
        }
        if (ns.equals("http://www.w3.org/ns/ttml#metadata")) {
            elem = new MetadataElement();
        } else if (ns.equals("http://www.w3.org/ns/ttml#styling")) {
            elem = new StylingElement();
        }

        if (elem == null) {
            return null;
        }
        // Scan attributes
        for (int idx = 0, attrcnt = parser.getAttributeCount(); idx < attrcnt; ++idx) {
            String attrName = parser.getAttributeName(idx);
            String attrNS = parser.getAttributeNamespace(idx);
            if (attrNS.equals(ns)) {
                elem.setAttribute(attrName, parser.getAttributeValue(idx));
            }
        }
        return elem.getAttributeCount() == 0 ? null : elem;
    }
}
