package app.subtitle.nttml;

final class XmlText
  implements XmlWritable
{
  private final boolean cdata;
  private final String text;
  
  public XmlText(String text, boolean cdata)
  {
    this.text = text;
    this.cdata = cdata;
  }
  
  @Override
  public final void writeTo(StringBuilder builder)
  {
    // CDATA text is rewrapped in section markers; plain text gets its ampersands and less-than
    // signs escaped again.
    if (cdata) {
      builder.append("<![CDATA[" + text + "]]>");
    } else {
      builder.append(text.replace("&", "&amp;").replace("<", "&lt;"));
    }
  }
}
