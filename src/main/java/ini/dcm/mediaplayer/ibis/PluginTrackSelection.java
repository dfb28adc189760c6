/*
 * Wraps a fallback ExoTrackSelection and lets the plugin override its choice. Each
 * updateSelectedTrack call first updates the fallback and then asks the plugin. A valid answer is
 * stored in pluginIndex and wins in getSelectedIndex, getSelectionReason and getSelectionData,
 * while an invalid one clears pluginIndex, so all three read from the fallback. Enable, disable,
 * speed and exclusion calls are forwarded so the fallback stays in step, and Factory builds the
 * fallback selections first and wraps only the multi-track ones.
 */
package ini.dcm.mediaplayer.ibis;

import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.chunk.MediaChunk;
import com.google.android.exoplayer2.source.chunk.MediaChunkIterator;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.BaseTrackSelection;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.util.Util;

import ini.dcm.mediaplayer.ibis.plugin.Plugin;

import java.util.List;

/**
 * An adaptive track selection whose representation the plugin chooses: each update hands the
 * plugin's adaptive-streaming hook the stream, the representations' bitrates (highest first), the
 * current index, the bandwidth estimate and the buffered duration in ms. When the plugin makes no
 * valid choice (-1, an excluded or unknown index, or an error), the fallback selection decides.
 */
public class PluginTrackSelection extends BaseTrackSelection {
    private static final String TAG = "Ibis.PluginTrackSelection";

    private final Plugin plugin;
    private final BandwidthMeter bandwidthMeter;
    private final ExoTrackSelection fallback;
    /**
     * Index of the plugin's last valid choice, or C.INDEX_UNSET while the fallback decides.
     */
    private int pluginIndex = C.INDEX_UNSET;
    /**
     * Reason reported while the plugin decides. It stays INITIAL until the plugin moves from one
     * index to another, and is never set back after that.
     */
    private int reason = C.SELECTION_REASON_INITIAL;

    public PluginTrackSelection(TrackGroup group, int[] tracks, int type, Plugin plugin, BandwidthMeter bandwidthMeter,
                                ExoTrackSelection fallback) {
        super(group, tracks, type);
        this.plugin = plugin;
        this.bandwidthMeter = bandwidthMeter;
        this.fallback = fallback;
    }

    @Override
    public void enable() {
        super.enable();
        // The fallback is enabled after this selection and disabled before it, so it is active
        // exactly while the wrapper is.
        fallback.enable();
    }

    @Override
    public void disable() {
        fallback.disable();
        super.disable();
    }

    @Override
    public void onPlaybackSpeed(float playbackSpeed) {
        fallback.onPlaybackSpeed(playbackSpeed);
    }

    @Override
    public void updateSelectedTrack(long playbackPositionUs, long bufferedDurationUs, long availableDurationUs,
                                    List<? extends MediaChunk> queue, MediaChunkIterator[] mediaChunkIterators) {
        // Updated first so the fallback's index is current if the plugin gives no valid choice.
        fallback.updateSelectedTrack(playbackPositionUs, bufferedDurationUs, availableDurationUs, queue, mediaChunkIterators);
        Plugin.Stream stream = new Plugin.Stream();
        // The group's track type serves as the stream id: audio and video get different ids, but
        // two video groups share one.
        stream.streamId = group.type;
        // Any type other than video or audio is labelled text.
        stream.mediaType = group.type == C.TRACK_TYPE_VIDEO ? "video" : group.type == C.TRACK_TYPE_AUDIO ? "audio" : "text";
        Plugin.Representation[] representations = new Plugin.Representation[length];
        for (int i = 0; i < length; i++) {
            representations[i] = new Plugin.Representation();
            representations[i].bitrate = getFormat(i).bitrate;
        }
        int choice = C.INDEX_UNSET;
        try {
            // The current index passed in is getSelectedIndex(): the plugin's previous choice, or
            // the fallback's just-updated one when there is none. The bitrate estimate is capped
            // at Integer.MAX_VALUE before the int cast so it cannot wrap negative, and the
            // buffered duration goes in as ms.
            choice = plugin.determineNextRepresentation(stream, representations, getSelectedIndex(),
                    (int) Math.min(Integer.MAX_VALUE, bandwidthMeter.getBitrateEstimate()), Util.usToMs(bufferedDurationUs));
        } catch (Plugin.Exception e) {
            MediaLog.logWarning(TAG, "plugin made no choice: " + e);
        }
        // An out-of-range or currently excluded index, including the -1 left after an exception,
        // hands the decision back to the fallback; with 3 tracks, choice 3 is rejected.
        if (choice < 0 || choice >= length || isTrackExcluded(choice, SystemClock.elapsedRealtime())) {
            pluginIndex = C.INDEX_UNSET;
            return;
        }
        // A first choice after a fallback period keeps the previous reason; only a switch between
        // two plugin choices counts as adaptive.
        if (pluginIndex != C.INDEX_UNSET && choice != pluginIndex) {
            reason = C.SELECTION_REASON_ADAPTIVE;
        }
        pluginIndex = choice;
    }

    @Override
    public boolean excludeTrack(int index, long exclusionDurationMs) {
        // Excluding in both keeps the fallback from picking the track and this class from
        // accepting it; the return value comes from this selection only.
        fallback.excludeTrack(index, exclusionDurationMs);
        return super.excludeTrack(index, exclusionDurationMs);
    }

    @Override
    public int getSelectedIndex() {
        return pluginIndex != C.INDEX_UNSET ? pluginIndex : fallback.getSelectedIndex();
    }

    @Override
    public int getSelectionReason() {
        return pluginIndex != C.INDEX_UNSET ? reason : fallback.getSelectionReason();
    }

    @Nullable
    @Override
    public Object getSelectionData() {
        // Plugin choices carry no selection data.
        return pluginIndex != C.INDEX_UNSET ? null : fallback.getSelectionData();
    }

    /**
     * Makes plugin selections for the adaptive definitions (more than one track); the other
     * definitions, and each plugin selection's fallback, come from the fallback factory.
     */
    public static class Factory implements ExoTrackSelection.Factory {
        private final BandwidthMeter bandwidthMeter;
        private final Plugin plugin;
        /**
         * ExoPlayer's AdaptiveTrackSelection unless replaced; setFallbackFactory only affects
         * later createTrackSelections calls.
         */
        private ExoTrackSelection.Factory fallbackFactory = new AdaptiveTrackSelection.Factory();

        public Factory(BandwidthMeter bandwidthMeter, Plugin plugin) {
            this.bandwidthMeter = bandwidthMeter;
            this.plugin = plugin;
        }

        public void setFallbackFactory(ExoTrackSelection.Factory fallbackFactory) {
            this.fallbackFactory = fallbackFactory;
        }

        @Override
        public ExoTrackSelection[] createTrackSelections(ExoTrackSelection.Definition[] definitions, BandwidthMeter meter,
                                                         MediaSource.MediaPeriodId mediaPeriodId, Timeline timeline) {
            // The fallback array lines up with definitions by index, so each wrapper replaces, and
            // wraps, the selection in its own slot.
            ExoTrackSelection[] selections = fallbackFactory.createTrackSelections(definitions, meter, mediaPeriodId, timeline);
            for (int i = 0; i < definitions.length; i++) {
                ExoTrackSelection.Definition definition = definitions[i];
                // Null slots and single-track definitions keep the fallback selection unwrapped,
                // since the plugin has nothing to choose between there.
                if (selections[i] != null && definition != null && definition.tracks.length > 1) {
                    selections[i] = new PluginTrackSelection(definition.group, definition.tracks, definition.type, plugin,
                            bandwidthMeter, selections[i]);
                }
            }
            return selections;
        }
    }
}
