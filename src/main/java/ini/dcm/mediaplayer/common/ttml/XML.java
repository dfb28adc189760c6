package ini.dcm.mediaplayer.common.ttml;

import org.xmlpull.v1.XmlPullParser;

/**
 * Base of every TTML node: the attributes of the xml namespace (xml:id, xml:lang, xml:space).
 */
abstract class XML {

	protected String id;
	protected String lang;
	protected Space space;

	/**
	 * Reads the xml-namespace attributes of the current start tag; an unknown xml:space value
	 * leaves the inherited one.
	 */
	protected void readXmlAttributes(XmlPullParser parser) {
		id = TtmlUtil.findAttribute(parser, "id", "http://www.w3.org/XML/1998/namespace");
		lang = TtmlUtil.findAttribute(parser, "lang", "http://www.w3.org/XML/1998/namespace");
		String value = TtmlUtil.findAttribute(parser, "space", "http://www.w3.org/XML/1998/namespace");
		if ("preserve".equals(value)) {
			space = Space.PRESERVE;
		} else if ("default".equals(value)) {
			space = Space.DEFAULT;
		}
	}
}
