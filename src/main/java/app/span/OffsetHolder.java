/*
 * Immutable holder for a single float offset, fixed at construction.
 */
package app.span;

public final class OffsetHolder {

    public final float offset;

    public OffsetHolder(float offset) {
        this.offset = offset;
    }

}
