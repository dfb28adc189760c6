/*
 * Reads a layout region. parse creates an empty instance and hands the parser, which must sit on
 * the region start tag, to readChildren. readChildren first takes the start tag's attributes
 * through readAttributes. It then walks the child events, collecting metadata, content blocks and
 * style children into lists created on first use. It returns at the first end tag that carries the
 * region's own name.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Region extends TimedElement {
	
	protected Vector<Metadata> metadata;
	protected Vector<ContentBlock> blocks;
	protected Vector<Style> styles;
	protected String role;
	/**
	 * Raw value of the style attribute, kept as a string and not resolved to a Style object here.
	 */
	protected String styleRef;
	
	private Region() {
	}

	public static Region parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		Region r = new Region();
		r.readChildren(parser);
		return r;
	}

	public void readChildren(XmlPullParser parser) throws IOException, XmlPullParserException {
		String region_tag = parser.getName();
		// Attributes have to be read before parser.next() moves off the start tag, because the
		// pull parser only exposes the attributes of the current start tag.
		readAttributes(parser);
		
		int eventType = parser.next();
		while(eventType != XmlPullParser.END_DOCUMENT) {
			String name;
			switch(eventType) {
			case XmlPullParser.START_TAG:
				name = parser.getName();
				if(name != null) {
					if(Metadata.isMetadata(name)) {
						if(metadata == null) {
							metadata = new Vector<Metadata>();
						}
						Metadata metadataBlock = Metadata.parse(parser);
						metadata.add(metadataBlock);
					} else if(ContentBlock.isContentBlock(name)) {
						if(blocks == null) {
							blocks = new Vector<ContentBlock>();
						}
						ContentBlock contentBlock = ContentBlock.parseBlock(parser);
						blocks.add(contentBlock);
					} else if(name.equals("style")) {
						if(styles == null) {
							styles = new Vector<Style>();
						}
						Style style = Style.parse(parser);
						if(styles != null && style != null) {
							styles.add(style);
						}
					}
				}
				break;
			case XmlPullParser.END_TAG:
				name = parser.getName();
				if (name != null && name.equals(region_tag)) {
					return;
				}
				break;
			}
			eventType = parser.next();
		}

	}
	
	public void readAttributes(XmlPullParser parser) {
		readXmlAttributes(parser);
		// TtmlUtil gathers the styling-namespace attributes into one StylingElement; the loop
		// below then picks out the timing, style, role and timeContainer attributes by name.
		styling = (StylingElement)
				TtmlUtil.parseElement(parser,
						"http://www.w3.org/ns/ttml#styling");
		
		int attributeCount = parser.getAttributeCount();
		for (int a = 0; a < attributeCount; a++) {
			String attrName = parser.getAttributeName(a);
			if (attrName != null) {
				if (attrName.equals("begin")) {
					begin = TimeExpression.parse(parser.getAttributeValue(a));
				} else if (attrName.equals("dur")) {
					dur = TimeExpression.parse(parser
							.getAttributeValue(a));
				} else if (attrName.equals("end")) {
					end = TimeExpression.parse(parser
							.getAttributeValue(a));
				} else if (attrName.equals("style")) {
					styleRef = parser.getAttributeValue(a);
				} else if (attrName.equals("role")) {
					role = parser.getAttributeValue(a);
				} else if (attrName.equals("timeContainer")) {
					String timeContainerValue = parser
							.getAttributeValue(a);
					// Only par and seq change timeContainer; any other value, or a null one,
					// leaves the field as it was.
					if (timeContainerValue != null) {
						if (timeContainerValue.equals("par")) {
							timeContainer = Body.TimeContainer.PAR;
						} else if (timeContainerValue
								.equals("seq")) {
							timeContainer = Body.TimeContainer.SEQ;
						}
					}
				}
			}
		}
	}
}
