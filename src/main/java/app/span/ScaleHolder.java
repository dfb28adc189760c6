/*
 * Immutable holder for a single float scale value, fixed at construction.
 */
package app.span;

public final class ScaleHolder {

    public final float scale;

    public ScaleHolder(float scale) {
        this.scale = scale;
    }

}
