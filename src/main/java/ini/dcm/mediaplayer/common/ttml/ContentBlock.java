package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A block-level element of a TTML body or region: div or p.
 */
abstract class ContentBlock extends TimedElement {

	/**
	 * Throws on a null name; callers check for null first.
	 */
	public static boolean isContentBlock(String name) {
		return name.equals("div") || name.equals("p");
	}

	/**
	 * Reads the block the parser stands on; returns null for any name other than div or p.
	 */
	public static ContentBlock parseBlock(XmlPullParser parser) throws IOException, XmlPullParserException {
		String name = parser.getName();
		if ("div".equals(name)) {
			return new Division(parser);
		} else if ("p".equals(name)) {
			return new Paragraph(parser);
		}
		return null;
	}
}
