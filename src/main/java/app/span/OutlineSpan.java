package app.span;

/**
 * Immutable text outline marker: kind 1 is a drawn outline of the given thickness and blur, in the
 * given color when hasColor is set (else the text color).
 */
public final class OutlineSpan {

    public final int kind;
    public final boolean hasColor;
    public final int color;
    public final float thickness;
    public final float blur;

    public OutlineSpan(int kind, boolean hasColor, int color, float thickness, float blur) {
        this.kind = kind;
        this.hasColor = hasColor;
        this.color = color;
        this.thickness = thickness;
        this.blur = blur;
    }

}
