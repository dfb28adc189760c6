package msdk41;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;

/**
 * The modified ExoPlayer's track selection: ExoTrackSelection plus restoreSelection, which starts a
 * replacing selection at the format and reason of the one it replaces.
 */
public interface OcspClient extends ExoTrackSelection {

    void restoreSelection(Format format, int reason);
}
