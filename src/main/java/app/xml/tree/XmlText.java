package app.xml.tree;

public final class XmlText implements XmlContent {
    private final String text;

    public XmlText(String text) {
        this.text = text;
    }

    /**
     * Appended as-is without escaping; it is hidden only through its parent element.
     */
    @Override
    public void appendTo(StringBuilder buffer) {
        buffer.append(text);
    }
}
