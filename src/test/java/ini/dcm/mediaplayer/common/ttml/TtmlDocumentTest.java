/*
 * Parses one TTML document with a namespace-aware pull parser and checks what TtmlDocument builds:
 * the root extent, head metadata, styles and regions, and body blocks with their timing. The input
 * also holds a line break, nested spans, frame and duration times, a metadata-only div and a begin
 * value that cannot be parsed. The assertions therefore fix how each of these comes out.
 */
package ini.dcm.mediaplayer.common.ttml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TtmlDocumentTest {

    @Test
    public void readsHeadAndTimedParagraphs() throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // Namespace awareness keeps tts: and ttm: names apart from the default TTML namespace;
        // attributes are then found under local names such as color and origin.
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader("<tt xmlns=\"http://www.w3.org/ns/ttml\""
                + " xmlns:tts=\"http://www.w3.org/ns/ttml#styling\" xmlns:ttm=\"http://www.w3.org/ns/ttml#metadata\""
                + " tts:extent=\"960px 540px\"><head><metadata><ttm:title>T</ttm:title></metadata>"
                + "<styling><style xml:id=\"s1\" tts:color=\"white\"/></styling>"
                + "<layout><region xml:id=\"r1\" begin=\"1s\" tts:origin=\"0% 80%\"/></layout></head>"
                + "<body timeContainer=\"seq\"><p begin=\"00:00:01.500\" end=\"90f\">Hello<br/>"
                + "<span tts:color=\"red\">wor<span>ld</span></span></p>"
                + "<div><ttm:desc>d</ttm:desc></div><p dur=\"2.5s\" begin=\"bad\">x</p></body></tt>"));
        // nextTag moves onto the tt start tag, the position parse starts from.
        parser.nextTag();
        TtmlDocument document = TtmlDocument.parse(parser);

        assertEquals("960px 540px", document.extent);
        TtmlHead head = document.getHead();
        assertEquals("T", head.metadata.get(0).text);
        assertEquals("s1", head.styling.styles.get(0).id);
        assertEquals("white", head.styling.styles.get(0).styleAttributes.attributes.get("color"));
        Region region = head.layout.regions.get(0);
        // A time prints as its source text with its value in milliseconds: 1s is 1000 ms.
        assertEquals("1s(1000ms)", region.begin.toString());
        assertEquals("0% 80%", region.styling.attributes.get("origin"));

        Body body = document.getBody();
        assertEquals(Body.TimeContainer.SEQ, body.timeContainer);
        assertEquals(3, body.blocks.size());
        // A paragraph prints begin and end and then its text. 00:00:01.500 is 1500 ms, and 90f is
        // 3000 ms, which is 90 frames at 30 per second. br becomes a newline, and the nested
        // spans' text joins into "world".
        assertEquals("[00:00:01.500(1500ms)90f(3000ms)] Hello\nworld", body.blocks.get(0).toString());
        // The div holds only metadata and no paragraph, yet it counts as one of the three blocks.
        assertEquals("d", ((Division) body.blocks.get(1)).metadata.get(0).text);
        Paragraph last = (Paragraph) body.blocks.get(2);
        // The begin of "bad" is left null instead of failing the parse, while dur is still read:
        // 2.5s is 2500 ms.
        assertNull(last.begin);
        assertEquals("2.5s(2500ms)", last.dur.toString());
    }
}
