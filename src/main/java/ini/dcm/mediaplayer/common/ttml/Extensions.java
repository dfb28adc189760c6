package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The extensions element of a profile, read like its features element.
 */
class Extensions extends Features {

	private Extensions() {
	}

	public static Extensions parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		Extensions extensions = new Extensions();
		extensions.readItems(parser, "extension");
		return extensions;
	}
}
