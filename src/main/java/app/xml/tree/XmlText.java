package app.xml.tree;

public final class XmlText implements XmlContent {
    private final String text;

    public XmlText(String text) {
        this.text = text;
    }

    /**
     * Appended with its ampersands and less-than signs escaped; it is hidden only through its
     * parent element.
     */
    @Override
    public void appendTo(StringBuilder buffer) {
        buffer.append(text.replace("&", "&amp;").replace("<", "&lt;"));
    }
}
