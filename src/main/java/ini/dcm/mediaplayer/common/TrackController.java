package ini.dcm.mediaplayer.common;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

/**
 * The player's view of the track groups each renderer was mapped, and the application's track
 * choice within a group (a selection override of the track selector).
 */
public final class TrackController {
    private final DefaultTrackSelector trackSelector;

    /** The selection factory is the selector's own; overrides go through the selector. */
    public TrackController(DefaultTrackSelector trackSelector, ExoTrackSelection.Factory trackSelectionFactory) {
        this.trackSelector = trackSelector;
    }

    @Nullable
    private TrackGroupArray getTrackGroups(int rendererIndex) {
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        if (info == null || rendererIndex >= info.getRendererCount()) {
            return null;
        }
        return info.getTrackGroups(rendererIndex);
    }

    /** 0 before the tracks are known. */
    public int getTrackGroupCount(int rendererIndex) {
        TrackGroupArray groups = getTrackGroups(rendererIndex);
        return groups != null ? groups.length : 0;
    }

    /**
     * The formats of the group; it is available when the renderer can play at least one of them.
     */
    public TrackGroupInfo getTrackGroup(int rendererIndex, int groupIndex) {
        TrackGroupArray groups = getTrackGroups(rendererIndex);
        if (groups == null || groupIndex >= groups.length) {
            return new TrackGroupInfo(new Format[0], false);
        }
        TrackGroup group = groups.get(groupIndex);
        Format[] formats = new Format[group.length];
        boolean available = false;
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        for (int i = 0; i < group.length; i++) {
            formats[i] = group.getFormat(i);
            available |= info.getTrackSupport(rendererIndex, groupIndex, i) == C.FORMAT_HANDLED;
        }
        return new TrackGroupInfo(formats, available);
    }

    /**
     * clear deselects: the renderer plays none of its groups until tracks are chosen again. With no
     * tracks the renderer's choice is dropped, so the selector chooses again; else the given tracks
     * of the group are chosen (adaptive lets it switch among them, else only the first plays).
     */
    public void applySelection(boolean clear, int rendererIndex, int groupIndex, @Nullable int[] tracks, boolean adaptive) {
        TrackGroupArray groups = getTrackGroups(rendererIndex);
        if (groups == null) {
            return;
        }
        DefaultTrackSelector.Parameters.Builder builder = trackSelector.buildUponParameters();
        if (clear) {
            builder.setSelectionOverride(rendererIndex, groups, null);
        } else if (tracks == null || tracks.length == 0) {
            builder.clearSelectionOverrides(rendererIndex);
        } else {
            int[] chosen = adaptive ? tracks : new int[] {tracks[0]};
            builder.setSelectionOverride(rendererIndex, groups,
                    new DefaultTrackSelector.SelectionOverride(groupIndex, chosen));
        }
        trackSelector.setParameters(builder);
    }

    public static final class TrackGroupInfo {
        public final Format[] formats;
        public final boolean available;

        public TrackGroupInfo(Format[] formats, boolean available) {
            this.formats = formats;
            this.available = available;
        }
    }
}
