/*
 * Reads the layout element from its start tag, parsing each region child through Region.parse into
 * a list and collecting metadata. It returns at the end tag named like the layout.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class TtmlLayout extends XML {

	// corresponds to layout element in feed
	
	protected Vector<Metadata> metadata;
	protected Vector<Region> regions;
	
	private TtmlLayout() {
	}

	// set fields by (recursively) reading out XML
	public static TtmlLayout parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		TtmlLayout layout = new TtmlLayout();
		layout.readElements(parser);
		return layout;
	}

	private void readElements(XmlPullParser parser) throws IOException, XmlPullParserException {
		String layout_tag = parser.getName();
		readXmlAttributes(parser);

		int eventType = parser.next();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name;
			switch (eventType) {
			case XmlPullParser.START_TAG:
				name = parser.getName();
				if(name != null) {
					// The metadata tag itself only opens the list. Later items recognised by
					// Metadata.isMetadata are stored, while any met before this tag are parsed and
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
					} else if (name.equals("region")) {
						if(regions == null) {
							regions = new Vector<Region>();
						}
						// Region.parse returns with the parser on the region's end tag, so the
						// next call moves past it.
						Region region = Region.parse(parser);
						if(region != null && regions != null) {
							regions.add(region);
						}
					}
				}
				break;
			case XmlPullParser.END_TAG:
				name = parser.getName();
				if (name != null && name.equals(layout_tag)) {
					return;
				}
				break;
			}

			eventType = parser.next();
		}
	}
}
