/*
 * Parses cuepoints XML into a single subtitle track. The constructor walks the stream once with a
 * pull parser. It keeps the root element's attributes and turns each second-level cuepoint element
 * into a CuePoint tree, using the recursive parseElement, with its time taken from parseTime plus
 * the offset. getSubtitles then serializes each cue back to markup, wrapped in its own copy of the
 * root tag, so every cue's text is a standalone document. ParserFactory plugs this into the
 * registry: probe looks for the root tag, and parse runs the constructor and then getSubtitles.
 */
package app.subtitle.nttml;

import ini.dcm.mediaplayer.common.MediaLogRegistry;
import ini.dcm.mediaplayer.common.Subtitle;
import ini.dcm.mediaplayer.common.SubtitleTrack;
import ini.dcm.mediaplayer.common.TimedTextCue;
import ini.dcm.mediaplayer.MediaLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class NttmlParser
{
  // [[hours:]minutes:]seconds[.fraction]
  private static final Pattern TIME_PATTERN = Pattern.compile("^(((([0-9]+):)?([0-9]+):)?([0-9]+))(\\.([0-9]+)?)?$");
  /**
   * Read-only root attributes; stays null when no depth-1 cuepoints tag was seen.
   */
  private Map<String, String> headAttributes;
  /**
   * Cues in document order; stays null if parsing threw before the loop finished, because the
   * partial list is then dropped.
   */
  private List<CuePoint> cuePoints;
  
  public NttmlParser(InputStream stream, int timeOffset)
  {
    try
    {
      XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
      // A null encoding lets the pull parser detect the encoding from the stream itself.
      parser.setInput(stream, null);
      int eventType = parser.getEventType();
      ArrayList<CuePoint> list = new ArrayList<CuePoint>();
      for (; eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next())
      {
        if (eventType == XmlPullParser.START_TAG)
        {
          int depth = parser.getDepth();
          String name = parser.getName();
          if ((depth == 1) && (name.equals("cuepoints")))
          {
            int attributeCount = parser.getAttributeCount();
            HashMap<String, String> attributes = new HashMap<String, String>(attributeCount);
            for (int index = 0; index < attributeCount; index++) {
              attributes.put(parser.getAttributeName(index), parser.getAttributeValue(index));
            }
            headAttributes = Collections.unmodifiableMap(attributes);
          }
          else if ((depth == 2) && (name.equals("cuepoint")))
          {
            // parseElement consumes the cuepoint through its end tag, so next() resumes after it
            // and nested tags never reach this loop. The cast holds because parseElement returns a
            // CuePoint for every cuepoint tag. A depth-2 cuepoint is taken whatever the root's
            // name is.
            list.add((CuePoint)parseElement(parser, timeOffset));
          }
        }
      }
      cuePoints = Collections.unmodifiableList(list);
    }
    catch (Exception e)
    {
      // Errors are only logged, so the object keeps whichever fields were set before the failure,
      // and getSubtitles copes with either field being null.
      MediaLog.e("NttmlParser", "error in parsing NTTML: " + e, e);
    }
  }
  
  /**
   * Converts a clock value to milliseconds. Two parts are read as minutes:seconds and one part as
   * seconds alone. For example, 1:02:03.45 gives 3600000 + 120000 + 3000 + 450 = 3723450.
   */
  private static long parseTime(String time)
  {
    if (time == null) {
      throw new NullPointerException("time is null");
    }
    Matcher matcher = TIME_PATTERN.matcher(time);
    if (!matcher.matches())
    {
      MediaLog.d("NttmlParser", "NTTML: time=" + time + " not matches");
      throw new IllegalArgumentException("time " + time + " not compatible.");
    }
    if (matcher.groupCount() < 8) {
      throw new IllegalArgumentException();
    }
    String hours = matcher.group(4);
    String minutes = matcher.group(5);
    String seconds = matcher.group(6);
    // Group 7 includes the leading dot (group 8 holds the digits only), hence the strip below; a
    // bare trailing dot leaves an empty fraction that adds nothing.
    String fraction = matcher.group(7);
    long millis = 0L;
    if (hours != null) {
      millis = 0L + Integer.parseInt(hours) * 3600000;
    }
    if (minutes != null) {
      millis += Integer.parseInt(minutes) * 60000;
    }
    if (seconds != null) {
      millis += Integer.parseInt(seconds) * 1000;
    }
    if (fraction != null)
    {
      char first = fraction.charAt(0);
      int scale = 1;
      if (first == '.') {
        fraction = fraction.substring(1);
      }
      int length = fraction.length();
      if (length > 0)
      {
        // only milliseconds are kept
        if (length >= 4) {
          fraction = fraction.substring(0, 3);
        }
        // The scale is chosen from the untruncated length, so .5 adds 500 and .05 adds 50, while
        // three or more digits count as-is: .12345 is cut to 123 and adds 123.
        if (length == 1) {
          scale = 100;
        } else if (length == 2) {
          scale = 10;
        }
        millis += Integer.parseInt(fraction) * scale;
      }
    }
    MediaLog.d("NttmlParser", "NTTML: time(MS)=" + millis);
    return millis;
  }
  
  /**
   * Builds an element tree from the current START_TAG, recursing for nested tags, and returns with
   * the parser on that element's end tag. Only elements named cuepoint become CuePoint, with the
   * offset added to their parsed time; time 00:00:05 with offset 1000 gives 6000.
   */
  private static XmlElement parseElement(XmlPullParser parser, int timeOffset)
    throws IOException, XmlPullParserException
  {
    if (parser.getEventType() != XmlPullParser.START_TAG) {
      throw new IllegalArgumentException("current event type " + parser.getEventType());
    }
    String name = parser.getName();
    int attributeCount = parser.getAttributeCount();
    HashMap<String, String> attributes = new HashMap<String, String>(attributeCount);
    // A cuepoint with no time attribute starts at 0, so its time ends up as the offset alone.
    long time = 0L;
    for (int index = 0; index < attributeCount; index++)
    {
      String attributeName = parser.getAttributeName(index);
      String attributeValue = parser.getAttributeValue(index);
      attributes.put(attributeName, attributeValue);
      if ((name.equals("cuepoint")) && (attributeName.equals("time")))
      {
        time = 0L;
        try
        {
          time = parseTime(attributeValue);
        }
        catch (Exception e) {
          // an unparsable time leaves the cue at 0
        }
      }
    }
    ArrayList<XmlWritable> children = new ArrayList<XmlWritable>();
    // Stops at the matching end tag, or at end of document for truncated input. Only elements,
    // text (entity references included) and CDATA are kept; other token types are dropped.
    for (int token = parser.nextToken(); token != XmlPullParser.END_TAG && token != XmlPullParser.END_DOCUMENT; token = parser.nextToken())
    {
      XmlWritable child;
      if (token == XmlPullParser.START_TAG) {
        // The recursive call consumes its own end tag, so the END_TAG that stops this loop belongs
        // to this element.
        child = parseElement(parser, timeOffset);
      } else if (token == XmlPullParser.CDSECT) {
        child = new XmlText(parser.getText(), true);
      } else if (token == XmlPullParser.TEXT || token == XmlPullParser.ENTITY_REF) {
        child = new XmlText(parser.getText(), false);
      } else {
        child = null;
      }
      if (child != null) {
        children.add(child);
      }
    }
    if (name.equals("cuepoint")) {
      return new CuePoint(attributes, time + timeOffset, name, children);
    }
    return new XmlElement(name, attributes, children);
  }
  
  /**
   * Returns a one-element list holding a track named default. Each cue's text is the root tag with
   * its saved attributes, a newline, the serialized cuepoint, a newline and the closing tag. With
   * root attribute lang="en", a cue reads <cuepoints lang="en"> then <cuepoint ...>...</cuepoint>
   * then </cuepoints>.
   */
  public final ArrayList getSubtitles()
  {
    ArrayList<SubtitleTrack> tracks = new ArrayList<SubtitleTrack>(1);
    SubtitleTrack track = new SubtitleTrack("default");
    StringBuilder headBuilder = new StringBuilder("<cuepoints");
    if (headAttributes != null)
    {
      for (Map.Entry<String, String> entry : headAttributes.entrySet()) {
        headBuilder.append(" " + entry.getKey() + "=\"" + entry.getValue() + "\"");
      }
    }
    String head = headBuilder.append(">\n").toString();
    ArrayList<TimedTextCue> cues = new ArrayList<TimedTextCue>(cuePoints != null ? cuePoints.size() : 0);
    if (cuePoints != null)
    {
      for (CuePoint cuePoint : cuePoints)
      {
        StringBuilder cueBuilder = new StringBuilder(head);
        StringBuilder body = new StringBuilder();
        cuePoint.writeTo(body);
        String xml = cueBuilder.append(body.toString()).append("\n</cuepoints>").toString();
        // The start time is narrowed from long to int, and -1 is passed as the second argument for
        // every cue.
        int time = (int)cuePoint.time;
        cues.add(new TimedTextCue(time, -1, xml));
      }
      // Cues are set only when parsing produced a list; after a failed parse, the track is still
      // returned with no cues set.
      track.setCues(cues);
    }
    tracks.add(track);
    return tracks;
  }
  
  /**
   * Registry entry point for this format: probe scores content, and parse builds the tracks.
   */
  public static final class ParserFactory
    implements MediaLogRegistry.SubtitleParserFactory
  {
    @Override
    public final Subtitle.Format getFormat()
    {
      return Subtitle.Format.NTTML;
    }
    
    @Override
    public final float probe(String content)
    {
      try
      {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(content));
        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
          // Only the root element sits at depth 1, so this matches exactly when the root is named
          // cuepoints. Otherwise the whole input is scanned before 0 is returned.
          if ((eventType == XmlPullParser.START_TAG) && (parser.getDepth() == 1) && (parser.getName().equals("cuepoints"))) {
            return 1.0F;
          }
        }
      }
      catch (Throwable e) {
        // not NTTML
      }
      return 0.0F;
    }
    
    @Override
    public final List<SubtitleTrack> parse(InputStream stream, int timeOffset)
    {
      // Creates a new parser on each call; parse errors are logged inside the constructor, so a
      // track list is still returned.
      return new NttmlParser(stream, timeOffset).getSubtitles();
    }
  }
}
