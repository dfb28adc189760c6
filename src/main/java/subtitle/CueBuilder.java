package subtitle;

import com.google.android.exoplayer2.text.Cue;

/**
 * A text cue of the player under the names ini.dcm.mediaplayer.Cue.createCue reads: size is the
 * text height, x/y the position/line fractions, width the box size, alignment and xAlignment the
 * line and position anchors. The player's decoders give no per-cue style settings.
 */
public final class CueBuilder {

    public final CharSequence text;
    public final CueStyleSettings styleSettings;
    public final float size;
    public final float x;
    public final float y;
    public final float width;
    public final int alignment;
    public final int xAlignment;

    public CueBuilder(Cue cue) {
        text = cue.text;
        styleSettings = null;
        size = cue.textSizeType == Cue.TEXT_SIZE_TYPE_FRACTIONAL ? cue.textSize : Cue.DIMEN_UNSET;
        x = cue.position;
        y = cue.lineType == Cue.LINE_TYPE_FRACTION ? cue.line : Cue.DIMEN_UNSET;
        width = cue.size;
        alignment = cue.lineAnchor == Cue.TYPE_UNSET ? Cue.ANCHOR_TYPE_START : cue.lineAnchor;
        xAlignment = cue.positionAnchor == Cue.TYPE_UNSET ? Cue.ANCHOR_TYPE_START : cue.positionAnchor;
    }

    /**
     * Region and style values of a cue, in display pixels of displayWidth x displayHeight.
     */
    public static final class CueStyleSettings {
        public int alignment;
        public float x;
        public float y;
        public float width;
        public float height;
        public float displayWidth;
        public float displayHeight;
        public float textSize;
        public float lineHeight;
        public Integer backgroundColor;
        public Integer borderType;
        public float borderThickness;
        public Integer borderColor;
        public float paddingBefore;
        public float paddingAfter;
        public float paddingStart;
        public float paddingEnd;
        public int zIndex;
        public float opacity;
    }
}
