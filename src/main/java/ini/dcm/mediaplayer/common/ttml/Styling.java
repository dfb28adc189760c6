/*
 * Reads the styling section from its start tag, keeping style elements and metadata until the end
 * tag with the styling name. Children of a metadata wrapper are not parsed through the wrapper;
 * each one is matched by Metadata.isMetadata when its own start tag arrives.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Styling extends XML {

	protected Vector<Metadata> metadata;
	protected Vector<Style> styles;		// This vector contains all the style elements
	
	private Styling() {
	}

	// set fields by (recursively) reading out XML
	public static Styling parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		Styling styling = new Styling();
		styling.readElements(parser);
		return styling;
	}

	private void readElements(XmlPullParser parser) throws IOException, XmlPullParserException {
		String styling_tag = parser.getName();
		readXmlAttributes(parser);

		int eventType = parser.next();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name;
			switch (eventType) {
			case XmlPullParser.START_TAG:
				name = parser.getName();
				if(name != null) {
					// A metadata tag only creates the list. Metadata items are stored only after
					// that has happened, so items met before any metadata tag are parsed and then
					// not kept.
					if(name.equals("metadata")) {
						// Metadata children are read as they are encountered
						if(metadata == null) {
							metadata = new Vector<Metadata>();
						}
					} else if(Metadata.isMetadata(name)) {
						Metadata metadataBlock = Metadata.parse(parser);
						if(metadata != null && metadataBlock != null) {
							metadata.add(metadataBlock);
						}
					} else if (name.equals("style")) {
						if(styles == null) {
							styles = new Vector<Style>();
						}
						Style style = Style.parse(parser);
						if(style != null && styles != null) {
							styles.add(style);
						}
					}
				}
				break;
			case XmlPullParser.END_TAG:
				name = parser.getName();
				if (name != null && name.equals(styling_tag)) {
					return;
				}
			}
			eventType = parser.next();
		}
	}
}
