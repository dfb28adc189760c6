package ini.dcm.mediaplayer.common.ttml;

import org.xmlpull.v1.XmlPullParser;

/**
 * The br inline: a line break. It reads only its start tag; the caller's loop passes over its end
 * tag.
 */
class LineBreak extends TtmlInline {

	protected LineBreak(XmlPullParser parser) {
		super(parser);
		readTimedAttributes(parser);
	}

	@Override
	public String getText() {
		return "\n";
	}
}
