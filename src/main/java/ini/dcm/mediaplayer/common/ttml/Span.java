/*
 * Reads a span inline from its start tag, gathering nested metadata, content blocks and inlines
 * into lists created on first use. Its plain text is built in document order from direct text
 * events and from the text of nested inlines. For example, "a <span>b</span> c" gives "a b c".
 * Parsing returns at the first end tag that carries the span's own name.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Span extends TtmlInline {
	
	protected Vector<Metadata> metadataBlocks;
	protected Vector<ContentBlock> blocks;
	protected Vector<TtmlInline> inlines;
	
	/**
	 * Stays empty until the constructor reaches an end tag.
	 */
	private String text="";
	
	/* Constructs a Span object */
	protected Span(XmlPullParser parser) throws IOException, XmlPullParserException {
		super(parser);
		String tag = parser.getName();
		readTimedAttributes(parser);
		metadata = (MetadataElement)
		TtmlUtil.parseElement(parser,
				"http://www.w3.org/ns/ttml#metadata");
		
		// Accumulate the text of this span and its nested inlines
		StringBuilder text_builder = new StringBuilder();
		int eventType = parser.next();
		while(eventType != XmlPullParser.END_DOCUMENT) {
			String name;
			switch(eventType) {
			case XmlPullParser.START_TAG:
				name = parser.getName();
				if(name != null) {
					if(Metadata.isMetadata(name)) {
						if(metadataBlocks == null) {
							metadataBlocks = new Vector<Metadata>();
						}
						Metadata metadataBlock = Metadata.parse(parser);
						if(metadataBlock != null) {
							metadataBlocks.add(metadataBlock);
						}
					} else if(ContentBlock.isContentBlock(name)) {
						if(blocks == null) {
							blocks = new Vector<ContentBlock>();
						}
						ContentBlock contentBlock = ContentBlock.parseBlock(parser);
						if(contentBlock != null) {
							blocks.add(contentBlock);
						}
					} else if(TtmlInline.isInline(name)) {
						if(inlines == null) {
							inlines = new Vector<TtmlInline>();
						}
						TtmlInline inline = TtmlInline.parseInline(parser);
						if(inline != null) {
							inlines.add(inline);
							text_builder.append(inline.getText());
						}
					}
				}
				break;
			case XmlPullParser.TEXT:
				// Just accumulate all text blocks
				text_builder.append(parser.getText());
				break;

			case XmlPullParser.END_TAG:
				// The text is refreshed at every end tag, not only the span's own, so it is
				// already complete when the matching end tag causes the return.
				text = text_builder.toString();
				name = parser.getName();
				if (name != null && name.equals(tag)) {
					return;
				}
				break;
			}

			eventType = parser.next();
		}

	}

	@Override
	public String getText() {
		return text;
	}
}
