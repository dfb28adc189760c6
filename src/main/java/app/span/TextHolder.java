/*
 * Immutable holder for one CharSequence, storing the reference it is given.
 */
package app.span;

public final class TextHolder {

    public final CharSequence text;

    public TextHolder(CharSequence text) {
        this.text = text;
    }

}
