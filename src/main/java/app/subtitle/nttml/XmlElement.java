/*
 * Immutable XML element node that serializes itself and its children back to markup. The
 * constructor wraps the given map and list in read-only views without copying them, so any later
 * change through the original references would still show. writeTo emits attributes in map
 * iteration order and recurses into each child. An element with no children is written
 * self-closing, for example <br />.
 */
package app.subtitle.nttml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class XmlElement
  implements XmlWritable
{
  final Map<String, String> attributes;
  final List<XmlWritable> children;
  final String tagName;
  
  public XmlElement(String tagName, HashMap attributes, ArrayList children)
  {
    this.tagName = tagName;
    this.attributes = Collections.unmodifiableMap(attributes);
    this.children = Collections.unmodifiableList(children);
  }
  
  @Override
  public final void writeTo(StringBuilder builder)
  {
    builder.append("<");
    builder.append(tagName);
    if (!attributes.isEmpty())
    {
      for (Map.Entry<String, String> entry : attributes.entrySet()) {
        builder.append(" " + entry.getKey() + "=\"" + entry.getValue() + "\"");
      }
    }
    if (children.isEmpty()) {
      builder.append(" />");
    }
    else
    {
      builder.append(">");
      for (XmlWritable child : children) {
        child.writeTo(builder);
      }
      builder.append("</" + tagName + ">");
    }
  }
}
