/*
 * Reads one division element from a pull parser that sits on its start tag, taking the timed
 * attributes first and then every child event until the matching end tag. Only metadata children
 * are kept; any other child is passed over event by event.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Division extends ContentBlock {
	
	protected Vector<Metadata> metadata;
		
	protected Division(XmlPullParser parser) throws IOException, XmlPullParserException {
		String tag = parser.getName();
		int depth = parser.getDepth();
		readTimedAttributes(parser);

		int eventType = parser.next();
		while(eventType != XmlPullParser.END_DOCUMENT) {
			String name;
			switch(eventType) {
			case XmlPullParser.START_TAG:
				name = parser.getName();
				if(name != null && Metadata.isMetadata(name)) {
					if(metadata == null) {
						metadata = new Vector<Metadata>();
					}
					Metadata metadataBlock = Metadata.parse(parser);
					metadata.add(metadataBlock);
				}
				break;
			case XmlPullParser.END_TAG:
				name = parser.getName();
				// Requiring the same depth as well as the same name keeps a nested element with
				// this tag from ending the division early.
				if (name != null && name.equals(tag) && parser.getDepth() == depth) {
					return;
				}
				break;
			}
			eventType = parser.next();
		}

	}
	
}
