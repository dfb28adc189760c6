/*
 * Immutable bundle of a kind code, a size, an enabled flag and a color int. The constructor takes
 * kind first and size second.
 */
package app.span;

public final class SpanParams {

    public final float size;
    public final boolean enabled;
    public final int color;
    public final int kind;

    public SpanParams(int kind, float size, boolean enabled, int color) {
        this.kind = kind;
        this.enabled = enabled;
        this.color = color;
        this.size = size;
    }

}
