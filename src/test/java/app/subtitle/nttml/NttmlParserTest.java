/*
 * Registers NttmlParser's factory with MediaLogRegistry once, then loads NTTML documents through
 * Subtitle and checks detection, cue start times, cue text and which documents count as invalid.
 */
package app.subtitle.nttml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ini.dcm.mediaplayer.common.MediaLogRegistry;
import ini.dcm.mediaplayer.common.Subtitle;
import ini.dcm.mediaplayer.common.TimedTextCue;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NttmlParserTest {

    @BeforeClass
    public static void register() {
        // the player registers the NTTML parser once per process
        MediaLogRegistry.register(new NttmlParser.ParserFactory());
    }

    /**
     * The text goes in as UTF-8 bytes with default Subtitle options.
     */
    private static Subtitle load(String xml) {
        return new Subtitle(xml.getBytes(StandardCharsets.UTF_8), new Subtitle.Options());
    }

    @Test
    public void detectedAndEachCueShownFromItsTimeUntilTheNext() {
        Subtitle subtitle = load("<cuepoints lang=\"ja\">"
                + "<cuepoint time=\"1:02:03.45\"><text><![CDATA[a<b]]></text></cuepoint>"
                + "<cuepoint time=\"2:00:00\"><clear/></cuepoint>"
                + "<other time=\"1\"/></cuepoints>");
        assertTrue(subtitle.isValid());
        assertEquals("NTTML", subtitle.getType());
        // 1:02:03.45 is 3600000 + 120000 + 3450 = 3723450 ms, so one millisecond earlier there is
        // no cue yet.
        assertNull(subtitle.getCue(0, 3723449));
        TimedTextCue cue = subtitle.getCue(0, 3723450);
        assertEquals(3723450, cue.getStartTime());
        // An end time of -1 means the cue has no end of its own; it is replaced when the next
        // cuepoint begins.
        assertEquals(-1, cue.getEndTime());
        // The cue text is the cuepoints root with its attributes and only this cuepoint, the CDATA
        // kept as written; the element that is not a cuepoint does not appear.
        assertEquals("<cuepoints lang=\"ja\">\n<cuepoint time=\"1:02:03.45\"><text><![CDATA[a<b]]></text></cuepoint>"
                + "\n</cuepoints>", cue.getText());
        // 2:00:00 is 7200000 ms, so at 7300000 the current cue is the clearing one.
        assertEquals(7200000, subtitle.getCue(0, 7300000).getStartTime());
    }

    @Test
    public void badTimeStartsAtZeroAndBrokenDocumentIsNotValid() {
        Subtitle subtitle = load("<cuepoints><cuepoint time=\"x\">t</cuepoint></cuepoints>");
        // A time that cannot be parsed gives a start of 0.
        assertEquals(0, subtitle.getCue(0, 0).getStartTime());
        // A mismatched end tag and a root that is not cuepoints both make the subtitle invalid.
        assertFalse(load("<cuepoints><cuepoint time=\"1\"></x></cuepoints>").isValid());
        assertFalse(load("<tt/>").isValid());
    }

    @Test
    public void plainTextKeepsItsEscapes() {
        TimedTextCue cue = load("<cuepoints><cuepoint time=\"1\"><text>a &amp; b &lt; c</text></cuepoint></cuepoints>")
                .getCue(0, 1000);
        // Entities inside text stay escaped in the cue text; the assertion message shows the
        // actual text on failure.
        assertTrue(cue.getText(), cue.getText().contains("<text>a &amp; b &lt; c</text>"));
    }
}
