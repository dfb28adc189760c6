package app.genre;

/**
 * Paragraph style of a subtitle cue: background fill, border (type -1 is none) and highlight;
 * a new style has none of them.
 */
public final class CueStyle {

    private boolean hasFill;
    private int fillColor;
    private int borderType = -1;
    private float borderThickness;
    private boolean hasHighlight;
    private int strokeColor;

    public boolean hasFill() {
        return hasFill;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getBorderType() {
        return borderType;
    }

    public float getBorderThickness() {
        return borderThickness;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public boolean hasHighlight() {
        return hasHighlight;
    }

}
