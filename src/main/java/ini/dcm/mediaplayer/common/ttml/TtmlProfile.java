/*
 * Reads a profile element. The use attribute is taken from the start tag, and then metadata,
 * features and extensions children are each parsed into lists created on first use, until the end
 * tag with the profile's name.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Unlike the other head parts it does not extend XML, and no base XML attributes are read for it.
 */
class TtmlProfile {
	
	protected String use;
	protected Vector<Metadata> metadata;
	protected Vector<Features> features;
	protected Vector<Extensions> extensions;
	
	private TtmlProfile() {
	}

	// set fields by (recursively) reading out XML
	public static TtmlProfile parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		TtmlProfile profile = new TtmlProfile();
		profile.readElements(parser);
		return profile;
	}

	private void readElements(XmlPullParser parser) throws IOException, XmlPullParserException {
		String profile_tag = parser.getName();
		// This is read before next(), since attributes are only available while the parser sits on
		// the start tag.
		use = TtmlUtil.findAttribute(parser, "use", null);
		
		int eventType = parser.next();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name;
			switch (eventType) {
			case XmlPullParser.START_TAG:
				name = parser.getName();
				if(name != null) {
					if(Metadata.isMetadata(name)) {
						if(metadata == null) {
							metadata = new Vector<Metadata>();
						}
						Metadata metadataBlock = Metadata.parse(parser);
						metadata.add(metadataBlock);
					} else if (name.equals("features")) {
						if(features == null) {
							features = new Vector<Features>();
						}
						Features f = Features.parse(parser);
						if(f != null && features != null) {
							features.add(f);
						}
					} else if (name.equals("extensions")) {
						if(extensions == null) {
							extensions = new Vector<Extensions>();
						}
						Extensions e = Extensions.parse(parser);
						if(e != null && extensions != null) {
							extensions.add(e);
						}
					}
				}
				break;
			// Other end tags, such as those of unrecognised children, are passed over.
			case XmlPullParser.END_TAG:
				name = parser.getName();
				if (name != null && name.equals(profile_tag)) {
					return;
				}
				break;
			}
			eventType = parser.next();
		}
	}
}
