package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A TTML metadata item (ttm:title, ttm:desc, ttm:copyright, ttm:agent, ttm:name, ttm:actor): its
 * name, its ttm attributes and its text.
 */
class Metadata {

	protected String name;
	protected MetadataElement attributes;
	protected String text;

	private Metadata() {
	}

	/**
	 * Throws on a null name; callers check for null first.
	 */
	public static boolean isMetadata(String name) {
		return name.equals("title") || name.equals("desc") || name.equals("copyright") || name.equals("agent")
				|| name.equals("name") || name.equals("actor");
	}

	/**
	 * Starts on the item's start tag and ends on its end tag; text of nested elements is kept.
	 */
	public static Metadata parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		Metadata metadata = new Metadata();
		metadata.name = parser.getName();
		metadata.attributes = (MetadataElement) TtmlUtil.parseElement(parser, "http://www.w3.org/ns/ttml#metadata");
		StringBuilder text = new StringBuilder();
		int depth = parser.getDepth();
		int eventType = parser.next();
		while (eventType != XmlPullParser.END_DOCUMENT
				&& !(eventType == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			if (eventType == XmlPullParser.TEXT) {
				text.append(parser.getText());
			}
			eventType = parser.next();
		}
		metadata.text = text.toString().trim();
		return metadata;
	}

	@Override
	public String toString() {
		return name + "=" + text;
	}
}
