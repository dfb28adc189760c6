/*
 * Wraps one style element. parse reads only the attributes of the tag the parser sits on, keeping
 * the unnamespaced style attribute as name and the styling-namespace attributes as one
 * StylingElement.
 */
package ini.dcm.mediaplayer.common.ttml;

import org.xmlpull.v1.XmlPullParser;

class Style extends XML {
	
	protected StylingElement styleAttributes;
	protected String name;			// value of the style attribute
	
	private Style() {
	}

	// set fields by reading out XML attributes
	public static Style parse(XmlPullParser parser) {
		Style style = new Style();
		style.readAttributes(parser);
		return style;
	}


	public void readAttributes(XmlPullParser parser) {
		readXmlAttributes(parser);
		name = TtmlUtil.findAttribute(parser, "style", null);
		styleAttributes = (StylingElement)
				TtmlUtil.parseElement(parser,
						"http://www.w3.org/ns/ttml#styling");
	}
}
