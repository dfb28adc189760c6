package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The TTML body: its timing and styling attributes, metadata items and content blocks in document
 * order.
 */
public class Body extends TimedElement {

	public enum TimeContainer {
		PAR,
		SEQ
	}

	protected MetadataElement metadataElement;
	protected Vector<Metadata> metadata;
	protected Vector<ContentBlock> blocks;

	private Body() {
	}

	public static Body parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		Body body = new Body();
		body.readElements(parser);
		return body;
	}

	/**
	 * Starts on the body start tag and stops at the end tag with the same name.
	 */
	private void readElements(XmlPullParser parser) throws IOException, XmlPullParserException {
		String body_tag = parser.getName();
		readTimedAttributes(parser);
		metadataElement = (MetadataElement) TtmlUtil.parseElement(parser, "http://www.w3.org/ns/ttml#metadata");

		int eventType = parser.next();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name = parser.getName();
			if (eventType == XmlPullParser.START_TAG && name != null) {
				if (Metadata.isMetadata(name)) {
					if (metadata == null) {
						metadata = new Vector<Metadata>();
					}
					metadata.add(Metadata.parse(parser));
				} else if (ContentBlock.isContentBlock(name)) {
					if (blocks == null) {
						blocks = new Vector<ContentBlock>();
					}
					blocks.add(ContentBlock.parseBlock(parser));
				}
			} else if (eventType == XmlPullParser.END_TAG && name != null && name.equals(body_tag)) {
				return;
			}
			eventType = parser.next();
		}
	}
}
