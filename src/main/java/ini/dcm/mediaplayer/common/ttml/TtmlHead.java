/*
 * Reads the head element from its start tag, dispatching metadata, profile, styling and layout
 * children to their parsers. It returns at the end tag that has the head's name. Profiles
 * accumulate in a list, while a later styling or layout child replaces an earlier one.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// Head
class TtmlHead extends XML {

	/* member variables */
	protected Vector<Metadata> metadata;
	protected Vector<TtmlProfile> profiles;
	protected Styling styling;
	protected TtmlLayout layout;
	
	private TtmlHead() {
	}

	// set fields by (recursively) reading out XML
	public static TtmlHead parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		TtmlHead head = new TtmlHead();
		head.readElements(parser);
		return head;
	}

	private void readElements(XmlPullParser parser) throws IOException, XmlPullParserException {
		String head_tag = parser.getName();
		readXmlAttributes(parser);

		int eventType = parser.next();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name;
			switch (eventType) {
			case XmlPullParser.START_TAG:
				name = parser.getName();
				if(name != null) {
					// Here the metadata tag both creates the list and is itself parsed and stored,
					// whereas in Styling and TtmlLayout the wrapper only opens the list.
					if(name.equals("metadata")) {
						// Read metadata block from xml feed
						if(metadata == null) {
							metadata = new Vector<Metadata>();
						}
						Metadata metadataBlock = Metadata.parse(parser);
						if(metadata != null && metadataBlock != null) {
							metadata.add(metadataBlock);
						}
					} else if(Metadata.isMetadata(name)) {
						// Metadata element outside of a metadata block
						Metadata metadataBlock = Metadata.parse(parser);
						// Stray metadata items are kept only when an earlier metadata tag has
						// already created the list; otherwise they are parsed and not kept.
						if(metadata != null && metadataBlock != null) {
							metadata.add(metadataBlock);
						}
					} else if (name.equals("profile")) {
						if(profiles == null) {
							profiles = new Vector<TtmlProfile>();
						}
						TtmlProfile profile = TtmlProfile.parse(parser);
						if(profile != null && profiles != null) {
							profiles.add(profile);
						}
					} else if (name.equals("styling")) {
						styling = Styling.parse(parser);
					} else if (name.equals("layout")) {
						layout = TtmlLayout.parse(parser);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				name = parser.getName();
				if (name != null && name.equals(head_tag)) {
					return;
				}
				break;
			}
			eventType = parser.next();
		}
	}
}
