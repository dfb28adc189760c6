/*
 * Converts a parsed subtitle cue into a Cue with final fields for a renderer. createCue takes a
 * CueBuilder, passes its text through applySpans to swap the parser's span types for the nested
 * span types declared here, then fills position, size and style in one of two ways: copied from
 * the builder's style settings, or computed from the builder's own position values scaled to a
 * 960x540 display. BorderSpan, FontSizeSpan, RubyTextSpan and TextOutlineSpan only hold values for
 * a renderer to read, while ParagraphStyleSpan draws line backgrounds itself during text layout.
 * Getters fill in defaults for absent colors and border type, and copyWithText reuses every layout
 * and style value with new text.
 */
package ini.dcm.mediaplayer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.LineBackgroundSpan;

import androidx.annotation.Nullable;

import app.span.OffsetHolder;
import app.span.ParagraphSpan;
import app.span.SpanParams;
import app.span.TextHolder;
import app.span.OutlineSpan;

import subtitle.CueBuilder;

public final class Cue {
    /**
     * Alignment codes stored in alignment; createCue maps source value 1 to ALIGN_CENTER, 2 to
     * ALIGN_OPPOSITE and anything else to ALIGN_NORMAL, and toString prints any other stored value
     * as undef_N.
     */
    public static final int ALIGN_NORMAL = 1;
    public static final int ALIGN_CENTER = 2;
    public static final int ALIGN_OPPOSITE = 3;
    /**
     * Negative keyword thicknesses, apart from the border style codes BORDER_SOLID to
     * BORDER_DASHED below, of which fromInnerBorderType returns only 1, 3 and 4.
     */
    public static final float BORDER_MEDIUM = -2.0F;
    public static final float BORDER_THICK = -3.0F;
    public static final float BORDER_THIN = -1.0F;
    public static final int BORDER_SOLID = 1;
    public static final int BORDER_DOUBLE = 2;
    public static final int BORDER_DOTTED = 3;
    public static final int BORDER_DASHED = 4;
    /**
     * Marks an unset dimension. createCue and toString test it with exact equality, and the
     * builder path skips scaling whenever a value equals it, so the sentinel is stored intact
     * rather than as a scaled number.
     */
    public static final float DIMEN_UNSET = -Float.MAX_VALUE;

    private final CharSequence text;
    private final float x;
    private final float y;
    private final float width;
    private final float height;
    private final float displayWidth;
    private final float displayHeight;
    private final int alignment;
    private final float textSize;
    private final float lineHeight;
    /**
     * Null means no background: getBackgroundColor then returns 0 and hasBackgroundColor returns
     * false.
     */
    @Nullable
    private final Integer backgroundColor;
    /**
     * Null means no border; it also gates borderColor, whose getters report no color while this is
     * null, even if a color was given.
     */
    @Nullable
    private final Integer borderType;
    private final float borderThickness;
    @Nullable
    private final Integer borderColor;
    private final float paddingBefore;
    private final float paddingAfter;
    private final float paddingStart;
    private final float paddingEnd;
    private final int zIndex;
    /**
     * The settings path turns NaN or negative input into 1.0; the builder path always stores 1.0.
     */
    private final float opacity;

    /**
     * Builds a Cue from one of two sources: when builder.styleSettings is present its values are
     * copied almost as they are, otherwise the builder's own position and size fields are scaled
     * to a 960x540 display. Both paths store text already rewritten by applySpans.
     */
    static Cue createCue(CueBuilder builder) {
        float x;
        float y;
        float width;
        float height;
        float displayW;
        float displayH;
        float textSize;
        float lineHeight;
        Integer bgColor;
        Integer borderType;
        float borderThickness;
        Integer borderColor;
        float paddingBefore;
        float paddingAfter;
        float paddingStart;
        float paddingEnd;
        int zIndex;
        float opacity;
        int alignment;

        // Span conversion runs before the branch, so both return paths carry the converted span
        // types.
        CharSequence text = applySpans(builder.text);
        CueBuilder.CueStyleSettings settings = builder.styleSettings;
        if (settings != null) {
            // Settings alignment 1 and 2 become center and opposite; 0, negatives and any other
            // value fall to ALIGN_NORMAL.
            switch (settings.alignment) {
                case 1:
                    alignment = ALIGN_CENTER;
                    break;
                case 2:
                    alignment = ALIGN_OPPOSITE;
                    break;
                default:
                    alignment = ALIGN_NORMAL;
                    break;
            }
            // Geometry and style are copied unchanged, including DIMEN_UNSET and null markers, and
            // the display size comes from the settings rather than being fixed.
            x = settings.x;
            y = settings.y;
            width = settings.width;
            height = settings.height;
            displayW = settings.displayWidth;
            displayH = settings.displayHeight;
            textSize = settings.textSize;
            lineHeight = settings.lineHeight;
            if (lineHeight == DIMEN_UNSET) {
                lineHeight = DIMEN_UNSET;
            }
            bgColor = settings.backgroundColor ;
            borderType = settings.borderType;
            borderThickness = settings.borderThickness;
            borderColor = settings.borderColor;
            paddingBefore = settings.paddingBefore ;
            paddingAfter = settings.paddingAfter ;
            paddingStart = settings.paddingStart ;
            paddingEnd = settings.paddingEnd ;
            zIndex = settings.zIndex ;
            opacity = settings.opacity;
            // NaN fails every comparison, so it needs its own test; values above 1 are not clamped
            // and pass through.
            if (Float.isNaN(opacity) || opacity < 0) {
                opacity = 1.0f;
            }
            return new Cue(
                    text, x, y, width, height, displayW, displayH,
                    alignment, textSize, lineHeight, bgColor, borderType,
                    borderThickness, borderColor, paddingBefore,
                    paddingAfter, paddingStart, paddingEnd, zIndex, opacity);
        } else {
            // Builder values are multiplied by 540 vertically and 960 horizontally, matching the
            // display size passed to the constructor below.
            float size = builder.size;
            float cueY = builder.y;
            // Moves y back before scaling: alignment 1 subtracts half of size, 2 subtracts all of
            // it. Example: y 0.9, size 0.1, alignment 2 gives (0.9 - 0.1) * 540 = 432, with height
            // 0.1 * 540 = 54.
            if (cueY != DIMEN_UNSET) {
                switch (builder.alignment) {
                    case 1:
                        cueY -= size / 2;
                        break;
                    case 2:
                        cueY -= size;
                        break;
                }
                cueY *= 540;
            }
            // Size scales to both the box height and the text size, so in this path textSize
            // equals the cue height.
            float cueHeight = size == DIMEN_UNSET ? DIMEN_UNSET : size * 540;
            width = builder.width;
            x = builder.x;
            // Unlike y, x is moved forward: xAlignment 1 adds half the width, 2 adds the full
            // width. Example: x 0.1, width 0.5, xAlignment 1 gives (0.1 + 0.25) * 960 = 336, and
            // the stored width is 0.5 * 960 = 480.
            if (x != DIMEN_UNSET) {
                switch (builder.xAlignment) {
                    case 1:
                        x += width / 2;
                        break;
                    case 2:
                        x += width;
                        break;
                }
                x *= 960;
            }
            float cueWidth = width == DIMEN_UNSET ? DIMEN_UNSET : width * 960;
            textSize = size == DIMEN_UNSET ? DIMEN_UNSET : size * 540;
            // builder.alignment, the same value that shifted y above, is mapped like the settings
            // alignment.
            int cueAlignment = builder.alignment == 1 ? ALIGN_CENTER : builder.alignment == 2 ? ALIGN_OPPOSITE : ALIGN_NORMAL;
            // The builder path has no line height, background, border or padding; z-index is 0 and
            // opacity 1.0.
            return new Cue(
                    text, x, cueY, cueWidth, cueHeight,
                    960.0f, 540.0f, cueAlignment, textSize,
                    DIMEN_UNSET, null, null,
                    0.0f, null, 0.0f, 0.0f, 0.0f,
                    0.0f, 0, 1.0f);
        }
    }

    /**
     * Returns a copy of Spanned text in which the parser's span types are replaced by this class's
     * span types at the same start, end and flags; the caller's text is left as it was. Text
     * without spans is returned as the same object.
     */
    private static CharSequence applySpans(CharSequence charSequence) {
        if (charSequence instanceof Spanned) {
            SpannableStringBuilder styledText = new SpannableStringBuilder(charSequence);
            int length = charSequence.length();
            // Ruby spans are converted in a pass of their own. The later pass takes its array
            // afterwards, so it sees the new RubyTextSpan objects, matches none of its branches
            // and leaves them in place.
            Object[] rubySpans = styledText.getSpans(0, length, TextHolder.class);
            for (Object rubySpan : rubySpans) {
                // Start, end and flags are read from the old span while the arguments are
                // evaluated, before removeSpan discards it.
                styledText.setSpan(
                        new RubyTextSpan(((TextHolder) rubySpan).text),
                        styledText.getSpanStart(rubySpan),
                        styledText.getSpanEnd(rubySpan),
                        styledText.getSpanFlags(rubySpan));
                styledText.removeSpan(rubySpan);
            }
            // The array is a snapshot, so spans added during this loop are not visited again;
            // spans of any type not handled below stay in the text unchanged.
            Object[] spans = styledText.getSpans(0, charSequence.length(), Object.class);
            for (Object span : spans) {
                if (span instanceof OffsetHolder) {
                    float offset = ((OffsetHolder) span).offset;
                    styledText.setSpan(new FontSizeSpan(offset), styledText.getSpanStart(span), styledText.getSpanEnd(span), styledText.getSpanFlags(span));
                    styledText.removeSpan(span);
                } else if (span instanceof SpanParams) {
                    // The border kind is mapped to style code 1, 3 or 4, and the enabled flag
                    // becomes the span's hasColor value.
                    int type = BorderSpan.fromInnerBorderType(((SpanParams) span).kind);
                    boolean useTextColor = ((SpanParams) span).enabled;
                    int color = ((SpanParams) span).color;
                    float size = ((SpanParams) span).size;
                    styledText.setSpan(new BorderSpan(type, size, useTextColor, color), styledText.getSpanStart(span), styledText.getSpanEnd(span), styledText.getSpanFlags(span));
                    styledText.removeSpan(span);
                } else if (span instanceof OutlineSpan) {
                    TextOutlineSpan outlineSpan;
                    // Only kind 1 carries thickness, blur and color; every other kind becomes the
                    // no-argument outline that toString reports as none.
                    if (((OutlineSpan) span).kind == 1) {
                        boolean hasColor = ((OutlineSpan) span).hasColor;
                        int color = ((OutlineSpan) span).color;
                        float thickness = ((OutlineSpan) span).thickness;
                        float blur = ((OutlineSpan) span).blur;
                        outlineSpan = new TextOutlineSpan(thickness, blur, hasColor, color);
                    } else {
                        outlineSpan = new TextOutlineSpan();
                    }
                    styledText.setSpan(outlineSpan, styledText.getSpanStart(span), styledText.getSpanEnd(span), styledText.getSpanFlags(span));
                    styledText.removeSpan(span);
                } else if (span instanceof ParagraphSpan) {
                    // As a LineBackgroundSpan, the new span gets drawBackground calls from the
                    // text layout for each line it covers.
                    ParagraphStyleSpan paragraphSpan = new ParagraphStyleSpan((ParagraphSpan) span);
                    styledText.setSpan(paragraphSpan, styledText.getSpanStart(span), styledText.getSpanEnd(span), styledText.getSpanFlags(span));
                    styledText.removeSpan(span);
                }
            }
            return styledText;
        }
        return charSequence;
    }

    private Cue(CharSequence text, float x, float y, float width, float height, float displayWidth, float displayHeight, int alignment, float textSize, float lineHeight, @Nullable Integer backgroundColor, @Nullable Integer borderType, float borderThickness, @Nullable Integer borderColor, float paddingBefore, float paddingAfter, float paddingStart, float paddingEnd, int zIndex, float opacity) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.alignment = alignment;
        this.textSize = textSize;
        this.lineHeight = lineHeight;
        this.backgroundColor = backgroundColor;
        this.borderType = borderType;
        this.borderThickness = borderThickness;
        this.borderColor = borderColor;
        this.paddingBefore = paddingBefore;
        this.paddingAfter = paddingAfter;
        this.paddingStart = paddingStart;
        this.paddingEnd = paddingEnd;
        this.zIndex = zIndex;
        this.opacity = opacity;
    }

    /**
     * Keeps every position, size and style value of cue and swaps only the text, which is stored
     * as given and not passed through applySpans.
     */
    public static Cue copyWithText(Cue cue, CharSequence charSequence) {
        return new Cue(charSequence, cue.x, cue.y, cue.width, cue.height, cue.displayWidth, cue.displayHeight, cue.alignment, cue.textSize, cue.lineHeight, cue.backgroundColor, cue.borderType, cue.borderThickness, cue.borderColor, cue.paddingBefore, cue.paddingAfter, cue.paddingStart, cue.paddingEnd, cue.zIndex, cue.opacity);
    }

    public int getAlignment() {
        return this.alignment;
    }

    /**
     * Returns 0 when no background is set; hasBackgroundColor tells that case apart from a set
     * color whose value is 0.
     */
    public int getBackgroundColor() {
        return this.backgroundColor != null ? this.backgroundColor : 0;
    }

    /**
     * A color counts only when a border type is also present, matching hasBorderColor; otherwise
     * this returns 0.
     */
    public int getBorderColor() {
        return (this.borderType == null || this.borderColor == null) ? 0 : this.borderColor;
    }

    public float getBorderThickness() {
        return this.borderThickness;
    }

    /**
     * Defaults to BORDER_SOLID when no border is set; hasBorder tells the two cases apart.
     */
    public int getBorderType() {
        return this.borderType != null ? this.borderType : BORDER_SOLID;
    }

    public float getDisplayHeight() {
        return this.displayHeight;
    }

    public float getDisplayWidth() {
        return this.displayWidth;
    }

    public float getHeight() {
        return this.height;
    }

    public float getLineHeight() {
        return this.lineHeight;
    }

    public float getOpacity() {
        return this.opacity;
    }

    public float getPaddingAfter() {
        return this.paddingAfter;
    }

    public float getPaddingBefore() {
        return this.paddingBefore;
    }

    public float getPaddingEnd() {
        return this.paddingEnd;
    }

    public float getPaddingStart() {
        return this.paddingStart;
    }

    public CharSequence getText() {
        return this.text;
    }

    public float getTextSize() {
        return this.textSize;
    }

    public float getWidth() {
        return this.width;
    }

    public float getX() {
        return this.x;
    }

    public float getY() {
        return this.y;
    }

    public int getZIndex() {
        return this.zIndex;
    }

    public boolean hasBackgroundColor() {
        return this.backgroundColor != null;
    }

    public boolean hasBorder() {
        return this.borderType != null;
    }

    public boolean hasBorderColor() {
        return (this.borderType == null || this.borderColor == null) ? false : true;
    }

    /**
     * Prints DIMEN_UNSET coordinates and sizes as unset and leaves out the background and border
     * parts when they are absent; the label text= is followed by textSize, and the cue text comes
     * last in brackets.
     */
    @Override
    public String toString() {
        StringBuilder toString = new StringBuilder().append("Cue(x=");
        Object shownX = this.x;
        if (this.x == DIMEN_UNSET) {
            shownX = "unset";
        }
        StringBuilder sb = toString.append(shownX).append(", y=");
        Object shownY = this.y;
        if (this.y == DIMEN_UNSET) {
            shownY = "unset";
        }
        StringBuilder sb2 = sb.append(shownY).append(") (w=");
        Object shownWidth = this.width;
        if (this.width == DIMEN_UNSET) {
            shownWidth = "unset";
        }
        StringBuilder sb3 = sb2.append(shownWidth).append(" h=");
        Object shownHeight = this.height;
        if (this.height == DIMEN_UNSET) {
            shownHeight = "unset";
        }
        return sb3.append(shownHeight).append(") disp(w=").append(this.displayWidth).append(" h=").append(this.displayHeight).append(")").append(this.backgroundColor != null ? " bg=" + Integer.toHexString(this.backgroundColor) : "").append(this.borderType != null ? " bd (ty=" + this.borderType + " th=" + this.borderThickness + (this.borderColor != null ? " col=" + Integer.toHexString(this.borderColor) : " col=none") + ")" : "").append(" align=").append(this.alignment == ALIGN_NORMAL ? "normal" : this.alignment == Cue.ALIGN_CENTER ? "center" : this.alignment == Cue.ALIGN_OPPOSITE ? "opposite" : "undef_" + this.alignment).append(" padding(b=").append(this.paddingBefore).append(" a=").append(this.paddingAfter).append(" s=").append(this.paddingStart).append(" e=").append(this.paddingEnd).append(")").append(" z=").append(this.zIndex).append(" opacity=").append(this.opacity).append(" lineHeight=").append(this.lineHeight).append(" text=").append(this.textSize).append(" [").append(this.text).append("]").toString();
    }

    /**
     * Inline border values for a run of text; when hasColor is false the run's text color is used,
     * as toString reports.
     */
    public static class BorderSpan {
        private final int color;
        private final boolean hasColor;
        private final float thickness;
        private final int type;

        /**
         * Maps a parser border kind to a style code: -1, 1, 2 and any unknown value give 1 (the
         * same number as BORDER_SOLID and ALIGN_NORMAL), 3 gives BORDER_DOTTED and 4 gives
         * BORDER_DASHED.
         */
        static int fromInnerBorderType(int value) {
            switch (value) {
                case -1:
                case ALIGN_NORMAL:
                case BORDER_DOUBLE:
                    return ALIGN_NORMAL;
                case BORDER_DOTTED:
                    return BORDER_DOTTED;
                case BORDER_DASHED:
                    return BORDER_DASHED;
                default:
                    return ALIGN_NORMAL;
            }
        }

        BorderSpan(int type, float thickness, boolean hasColor, int color) {
            this.type = type;
            this.thickness = thickness;
            this.hasColor = hasColor;
            this.color = color;
        }

        public int getColor() {
            return this.color;
        }

        public float getThickness() {
            return this.thickness;
        }

        public int getType() {
            return this.type;
        }

        public boolean hasColor() {
            return this.hasColor;
        }

        @Override
        public String toString() {
            return "BorderSpan(type=" + this.type + " thickness=" + this.thickness + " color=" + (this.hasColor ? "0x" + Integer.toHexString(this.color) : "use-text-color");
        }
    }

    /**
     * Holds the OffsetHolder offset as the font size for its run.
     */
    public static class FontSizeSpan {
        private final float fontSize;

        FontSizeSpan(float fontSize) {
            this.fontSize = fontSize;
        }

        public float getFontSize() {
            return this.fontSize;
        }

        @Override
        public String toString() {
            return "FontSizeSpan(size=" + this.fontSize + ")";
        }
    }

    /**
     * Draws a box behind each line of a paragraph. Its fields come from the parser span's state,
     * and hasStroke is set only when that state's border type is not -1.
     */
    static class ParagraphStyleSpan implements LineBackgroundSpan {
        final boolean hasFill;
        int fillColor;
        boolean hasStroke;
        int borderType;
        float borderThickness;
        boolean hasHighlight;
        int strokeColor;

        ParagraphStyleSpan(ParagraphSpan paragraphSpan) {
            // A -1 border type is replaced by 1 before mapping, so borderType is always 1, 3 or 4,
            // even when hasStroke is false.
            this(paragraphSpan.spanState
                    .hasFill(), paragraphSpan.spanState.getFillColor(), paragraphSpan.spanState.getBorderType() != -1, BorderSpan.fromInnerBorderType(paragraphSpan.spanState.getBorderType() != -1 ? paragraphSpan.spanState.getBorderType() : 1), paragraphSpan.spanState.getBorderThickness(), paragraphSpan.spanState
                    .hasHighlight(), paragraphSpan.spanState.getStrokeColor());
        }

        ParagraphStyleSpan(boolean hasFill, int fillColor, boolean hasStroke, int borderType, float borderThickness, boolean hasHighlight, int strokeColor) {
            this.hasFill = hasFill;
            this.fillColor = fillColor;
            this.hasStroke = hasStroke;
            this.borderType = borderType;
            this.borderThickness = borderThickness;
            this.hasHighlight = hasHighlight;
            this.strokeColor = strokeColor;
        }

        @Override
        public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom, CharSequence lineText, int start, int end, int lineNumber) {
            Rect rect = new Rect(left, top, right, bottom);
            Paint backgroundPaint = new Paint(paint);

            if (this.hasStroke) {
                backgroundPaint.setColor(this.strokeColor);
                backgroundPaint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(rect, backgroundPaint);
            }
            if (this.hasFill) {
                backgroundPaint.setColor(this.fillColor);
                backgroundPaint.setStyle(Paint.Style.FILL);
                canvas.drawRect(rect, backgroundPaint);
            }
        }

        @Override
        public String toString() {
            return "ParagraphStyleSpan(bg=" + ((Object) (this.hasFill ? Integer.toHexString(this.fillColor) : "none")) + ")";
        }
    }

    /**
     * Carries the ruby annotation text from a TextHolder span over the base text that span
     * covered.
     */
    public static class RubyTextSpan {
        private final CharSequence rubyText;

        RubyTextSpan(CharSequence rubyText) {
            this.rubyText = rubyText;
        }

        public CharSequence getRubyText() {
            return this.rubyText;
        }

        @Override
        public String toString() {
            return "RubyTextSpan(" + ((Object) this.rubyText) + ")";
        }
    }

    public static class TextOutlineSpan {
        private final float thickness;
        private final float blur;
        private final boolean hasColor;
        private final int color;

        TextOutlineSpan() {
            // Sentinel thickness for the no-outline case; toString compares against it exactly to
            // print none.
            this.thickness = -1e-45F;
            this.blur = 0;
            this.hasColor = false;
            this.color = 0;
        }

        TextOutlineSpan(float thickness, float blur, boolean hasColor, int color) {
            this.thickness = thickness;
            this.blur = blur;
            this.hasColor = hasColor;
            this.color = color;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder().append("TextOutlineSpan(");
            return sb.append(this.thickness == -1e-45F ? "none" : "thickness=" + this.thickness + ",blur=" + this.blur + "," + (this.hasColor ? "color=" + Integer.toHexString(this.color) : "no-color")).append(")").toString();
        }
    }
}
