package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The features element of a profile: each feature designator (its text, joined to xml:base) with
 * its value attribute ("required" when absent).
 */
class Features {

	protected final Map<String, String> items = new LinkedHashMap<String, String>();

	protected Features() {
	}

	public static Features parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		Features features = new Features();
		features.readItems(parser, "feature");
		return features;
	}

	/**
	 * Starts on the container's start tag and stops at its end tag.
	 */
	protected void readItems(XmlPullParser parser, String itemTag) throws IOException, XmlPullParserException {
		String tag = parser.getName();
		String base = TtmlUtil.findAttribute(parser, "base", "http://www.w3.org/XML/1998/namespace");
		String value = null;
		int eventType = parser.next();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name = parser.getName();
			if (eventType == XmlPullParser.START_TAG && itemTag.equals(name)) {
				value = TtmlUtil.findAttribute(parser, "value", null);
				String designator = parser.nextText().trim();
				items.put(base != null ? base + designator : designator, value != null ? value : "required");
			} else if (eventType == XmlPullParser.END_TAG && tag.equals(name)) {
				return;
			}
			eventType = parser.next();
		}
	}

	@Override
	public String toString() {
		return items.toString();
	}
}
