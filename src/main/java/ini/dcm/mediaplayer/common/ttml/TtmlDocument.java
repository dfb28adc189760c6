/*
 * Entry point for a parsed TTML tree. parse expects the parser to sit on the root start tag. It
 * reads the root's base attributes, extent and namespace, then hands head and body children to
 * their own parsers and stops at the root's end tag.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TtmlDocument extends XML {
	
	protected String extent;
	protected Namespace namespace;

	// Document tree
	private TtmlHead head;
	private Body body;
	
	private TtmlDocument() {
		// Space is set before readXmlAttributes runs on the root element.
		space = Space.DEFAULT;
	}
	
	/* accessors */
	public Body getBody() {
		return body;
	}
	
	public TtmlHead getHead() {
		return head;
	}
	
	// set fields by (recursively) reading out XML
	public static TtmlDocument parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		TtmlDocument document = new TtmlDocument();
		document.readElements(parser);
		return document;
	}

	private void readElements(XmlPullParser parser) throws IOException, XmlPullParserException {
		String tt_tag = parser.getName();
		
		// base attributes
		readXmlAttributes(parser);
		
		extent = TtmlUtil.findAttribute(parser, "extent", "http://www.w3.org/ns/ttml#styling");
		namespace = (Namespace)	TtmlUtil.parseElement(parser, "http://www.w3.org/ns/ttml");
		
		int eventType = parser.next();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name;
			switch (eventType) {
			case XmlPullParser.START_TAG:
				name = parser.getName();
				if(name != null) {
					// A second head or body element replaces the first one; nothing is merged.
					if(name.equals("head")) {
						head = TtmlHead.parse(parser);
					} else if (name.equals("body")) {
						body = Body.parse(parser);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				name = parser.getName();
				if (name != null && name.equals(tt_tag)) {
					return;
				}
				break;
			}

			eventType = parser.next();
		}
	}
}
