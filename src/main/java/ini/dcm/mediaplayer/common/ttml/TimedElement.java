package ini.dcm.mediaplayer.common.ttml;

import org.xmlpull.v1.XmlPullParser;

/**
 * Element with timing (begin, end, dur, timeContainer) and inline styling attributes.
 */
abstract class TimedElement extends XML {

	protected TimeExpression begin;
	protected TimeExpression end;
	protected TimeExpression dur;
	protected Body.TimeContainer timeContainer;
	protected StylingElement styling;

	/**
	 * Reads the xml, styling and timing attributes of the current start tag.
	 */
	protected void readTimedAttributes(XmlPullParser parser) {
		readXmlAttributes(parser);
		styling = (StylingElement) TtmlUtil.parseElement(parser, "http://www.w3.org/ns/ttml#styling");
		String value = TtmlUtil.findAttribute(parser, "begin", null);
		if (value != null) {
			begin = TimeExpression.parse(value);
		}
		value = TtmlUtil.findAttribute(parser, "end", null);
		if (value != null) {
			end = TimeExpression.parse(value);
		}
		value = TtmlUtil.findAttribute(parser, "dur", null);
		if (value != null) {
			dur = TimeExpression.parse(value);
		}
		value = TtmlUtil.findAttribute(parser, "timeContainer", null);
		if ("par".equals(value)) {
			timeContainer = Body.TimeContainer.PAR;
		} else if ("seq".equals(value)) {
			timeContainer = Body.TimeContainer.SEQ;
		}
	}
}
