/*
 * Base for inline content inside paragraphs and spans. isInline tells callers which tag names
 * belong here, parseInline builds the matching Span or LineBreak, and each subclass reports its
 * plain text through getText.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

abstract class TtmlInline extends TimedElement {
	
	protected MetadataElement metadata;

	protected TtmlInline(XmlPullParser parser) {
		metadata = (MetadataElement)
				TtmlUtil.parseElement(parser,
						"http://www.w3.org/ns/ttml#metadata");
	}

	public static boolean isInline(String block_type) {
		// A null name throws NullPointerException here, so callers check for null first.
		return block_type.equals("span") || block_type.equals("br");
	}
	
	public static TtmlInline parseInline(XmlPullParser parser) throws IOException,
	XmlPullParserException {
		String name = parser.getName();
		if(name != null) {
			if (name.equals("span")) {
				return new Span(parser);
			} else if(name.equals("br")) {
				return new LineBreak(parser);
			}
		}
		// Returns null for any other name; the callers shown skip null results.
		return null;
	}
	
	/** Return Content Inline plain text
	 * 
	 * @return the plain text of this inline content
	 */
	public abstract String getText();
}
