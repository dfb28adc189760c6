/*
 * Holds a parsed cuepoint element plus its start time: the parsed milliseconds with the caller's
 * offset already added.
 */
package app.subtitle.nttml;

import java.util.ArrayList;
import java.util.HashMap;

final class CuePoint
  extends XmlElement
{
  public final long time;
  
  public CuePoint(HashMap attributes, long time, String tagName, ArrayList children)
  {
    super(tagName, attributes, children);
    this.time = time;
  }
}
