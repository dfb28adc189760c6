/*
 * Builds one paragraph from a pull parser positioned on its start tag. Child metadata, content
 * blocks and span or br inlines go into separate lists, while one flat text string is built
 * alongside them. Each run of direct text becomes a TextRun that records the index of the latest
 * item added to each list, which places the run among its siblings. Parsing stops at the first end
 * tag whose name equals the paragraph's own.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Paragraph extends Block {

	private String text;
	protected Vector<TextRun> textRuns;
	protected Vector<TtmlInline> inlines;			// includes span and br
	
	public Paragraph(XmlPullParser parser) throws IOException, XmlPullParserException {
		blockType = BlockType.P;
		String p_tag = parser.getName();
		readTimedAttributes(parser);
		metadataElement = (MetadataElement)
				TtmlUtil.parseElement(parser,
						"http://www.w3.org/ns/ttml#metadata");
		// Text starts empty so the concatenations below never start from null.
		text = "";
		
		int eventType = parser.next();
		// These indices stay -1 until the first item of that kind is added; for example, text
		// before any span records inline index -1, and text after the first span records 0.
		int metadataBlockIndex = -1;
		int regionBlockIndex = -1;
		int inlineBlockIndex = -1;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name;
			switch (eventType) {
			case XmlPullParser.START_TAG:
				name = parser.getName();
				if(name != null) {
					if(Metadata.isMetadata(name)) {
						if(metadataBlocks == null) {
							metadataBlocks = new Vector<Metadata>();
						}
						Metadata metadataBlock = Metadata.parse(parser);
						if(metadataBlocks != null && metadataBlock != null) {
							metadataBlocks.add(metadataBlock);
							metadataBlockIndex = metadataBlocks.size() - 1;
						}
					} else if(ContentBlock.isContentBlock(name)) {
						if(contentBlocks == null) {
							contentBlocks = new Vector<ContentBlock>();
						}
						ContentBlock contentBlock = ContentBlock.parseBlock(parser);
						if(contentBlocks != null && contentBlock != null) {
							contentBlocks.add(contentBlock);
							regionBlockIndex = contentBlocks.size() - 1;
						}
					} else if (TtmlInline.isInline(name)) {
						if(inlines == null) {
							inlines = new Vector<TtmlInline>();
						}
						TtmlInline inline = TtmlInline.parseInline(parser);
						if(inlines != null && inline != null) {
							inlines.add(inline);
							inlineBlockIndex = inlines.size() - 1;
							// Concatenate the text(s) for the paragraph
							text += inline.getText();
						}
					}
				}
				break;
			case XmlPullParser.TEXT:
				// Just accumulate all text blocks
				if(textRuns == null) {
					textRuns = new Vector<TextRun>();
				}
				TextRun textRun = new TextRun(parser.getText(), metadataBlockIndex, regionBlockIndex, inlineBlockIndex);
				textRuns.add(textRun);
				// Direct text has each whitespace run collapsed to one space here, while inline text
				// is appended as the inline returns it. The TextRun keeps the original text. Example:
				// "Hello <span>big</span> world" gives "Hello big world".
				text += parser.getText().replaceAll("\\s+", " ");
				break;

			case XmlPullParser.END_TAG:
				name = parser.getName();
				if (name != null && name.equals(p_tag)) {
					return;
				}
				break;
			}

			eventType = parser.next();
		}
	}
	
	public String getText() {
		return text;
	}
	
	@Override
	public String toString() {
		String output = "";
		// Begin and end print back to back inside the brackets, with no separator between them.
		if(begin != null || end != null) {
			output += "[";
			if(begin != null)
				output += begin;
			if(end != null)
				output += end;
			output += "] ";
		}
		if(text != null) {
			output += text;
		} else if(inlines != null) {
			output += inlines.toString();
		} else if(textRuns != null) {
			output += textRuns.toString();
		} else
			output = "<empty>";
		return output;
	}

}
