/*
 * Paragraph-level span marker. Each instance creates its own CueStyle.
 */
package app.span;

import android.text.style.ParagraphStyle;

import app.genre.CueStyle;

public final class ParagraphSpan implements ParagraphStyle {

    public final CueStyle spanState = new CueStyle();

}
