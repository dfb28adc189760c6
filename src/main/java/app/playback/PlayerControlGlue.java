/*
 * Connects a leanback playback controls row to a media session and to the overlay fragment's
 * player. The base class supplies the play/pause, rewind and fast forward buttons, and this class
 * adds title, chain, settings, speed and picture-in-picture buttons to the secondary row. All
 * clicks go through handleAction, which calls the transport controls or fragment methods. Holding
 * a seek key, or DPAD_CENTER on a seek button, starts SeekHandler, which moves a preview position
 * every 16 ms; releasing the key seeks the fragment there. A runnable on the main thread refreshes
 * the position and buffer and reschedules itself with a delay from computeSeekIncrement.
 */
package app.playback;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.PlaybackSupportFragmentGlueHost;
import androidx.leanback.media.PlaybackControlGlue;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackControlsRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SparseArrayObjectAdapter;
import androidx.preference.PreferenceManager;

import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.player.PlayerPresenter;
import com.ixvano.android.danimestb.ui.fragments.PlaybackOverlayFragment;

import java.lang.ref.WeakReference;
import java.util.Objects;

import app.ui.support.PreferenceReader;

import presenters.ActionPresenterSelector;

/**
 * Playback controls glue that adds title, chain viewing, settings, speed and
 * picture-in-picture actions to the secondary actions and handles seeking with the
 * fast forward and rewind keys.
 */
public final class PlayerControlGlue extends PlaybackControlGlue {
    /**
     * A single fast forward/rewind speed step handed to the base class.
     */
    private static final int[] SEEK_SPEEDS = {2};
    private final MyActionTitle titleAction;
    private final MyActionMultiChainAction chainAction;
    private final MyActionSettings settingsAction;
    private final MyActionSpeed speedAction;
    private final PipAction pipAction;
    private final PlaybackOverlayFragment overlayFragment;
    /**
     * Runs the progress runnable on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SeekHandler seekHandler;
    /**
     * Created once in updateProgress and reused, so removeCallbacks in enableProgressUpdating and
     * cancelProgressUpdates target the same instance.
     */
    private Runnable progressRunnable;
    /**
     * Replaced in onMetadataChanged; hasValidMedia depends on it being non-null.
     */
    private MediaDescription mediaDescription;
    /**
     * Set only if the fragment already has an activity at construction.
     */
    private MediaController.TransportControls transportControls;
    /**
     * These three are looked up from the primary actions in onCreateControlsRowAndPresenter.
     */
    private PlaybackControlsRow.PlayPauseAction playPauseAction;
    private PlaybackControlsRow.FastForwardAction fastForwardAction;
    private PlaybackControlsRow.RewindAction rewindAction;
    /**
     * The item that last got focus in the controls row; onKey uses it to decide what DPAD_CENTER
     * acts on.
     */
    private Action selectedAction;
    /**
     * 1 after a play, next or previous, 0 after pause; play ignores a request for the id already
     * held.
     */
    private int speedId;
    private boolean playing;

    /**
     * This PlayerControlGlue manages the interaction with the playback controls.
     */
    public PlayerControlGlue(FragmentActivity context, PlaybackOverlayFragment playbackOverlayFragment, MediaDescription description) {
        super(context, SEEK_SPEEDS);

        this.overlayFragment = playbackOverlayFragment;
        this.mediaDescription = description;
        if (playbackOverlayFragment.getActivity() != null) {
            this.transportControls = playbackOverlayFragment.getActivity().getMediaController().getTransportControls();
        }
        this.playing = true;
        this.speedId = 1;

        this.titleAction = new MyActionTitle(context);

        this.chainAction = new MyActionMultiChainAction(context);
        // Index 1 means chain viewing is on; the stored preference defaults to on.
        this.chainAction.setIndex(PreferenceReader.getBooleanPref(MyApplication.getInstance().getApplicationContext(), "chain_viewing", true) ? 1 : 0);

        this.settingsAction = new MyActionSettings(context);

        this.speedAction = new MyActionSpeed(context);
        if (playbackOverlayFragment.player != null) {
            // Mirrors the player's speed index so the speed icon matches the actual speed; 0
            // without a player.
            this.speedAction.setIndex(playbackOverlayFragment.player.getSpeedIndex());
        } else {
            this.speedAction.setIndex(0);
        }

        this.pipAction = new PipAction(context);

        this.seekHandler = new SeekHandler(this);

        // Attaching makes the base class call onCreateControlsRowAndPresenter, which adds the
        // action fields to the row, so every action must be built before this call.
        this.onAttachedToHost(new PlaybackSupportFragmentGlueHost(playbackOverlayFragment));
    }

    /**
     * Handles actions taken by the user.
     *
     * @param action Action that corresponds to the button pressed.
     */
    private void handleAction(Action action) {
        Objects.toString(action);

        // No action does anything until the fragment reports the player ready.
        if (!overlayFragment.isPlayerReady()) {
            Objects.toString(action);

            return;
        }

        // Multi-action handling.
        if (action != fastForwardAction && action != rewindAction) {
            if (action instanceof PlaybackControlsRow.MultiAction) {
                PlaybackControlsRow.MultiAction multiAction = (PlaybackControlsRow.MultiAction) action;
                multiAction.nextIndex();

                int i = getPrimaryActions().indexOf(multiAction);
                if (i >= 0) {
                    getPrimaryActions().notifyArrayItemRangeChanged(i, 1);
                } else {
                    i = ((ArrayObjectAdapter) getControlsRow().getSecondaryActionsAdapter()).indexOf(multiAction);
                    if (i >= 0) {
                        ((ArrayObjectAdapter) getControlsRow().getSecondaryActionsAdapter()).notifyArrayItemRangeChanged(i, 1);
                    }
                }
            }
        }

        // 再生設定
        if (action == fastForwardAction) {
            overlayFragment.logScreenEvent("click_fastforward");
            this.transportControls.fastForward();

        } else if (action == rewindAction) {
            overlayFragment.logScreenEvent("click_rewind");
            this.transportControls.rewind();

        } else if (action == titleAction) {
            overlayFragment.logScreenEvent("click_title");
            overlayFragment.sendWatchHistory();

        } else if (action == chainAction) {
            FragmentActivity activity = overlayFragment.getActivity();
            // The index was already advanced above, so it reflects the new setting; commit writes
            // it synchronously.
            boolean chain = chainAction.getIndex() == 1;
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("chain_viewing", chain).commit();

        } else if (action == settingsAction) {
            overlayFragment.logScreenEvent("click_player_setting_open");
            overlayFragment.showSettings();

        } else if (action == pipAction) {
            overlayFragment.logScreenEvent("click_pip");
            overlayFragment.enterPip();

        } else if (action == speedAction) {
            if (overlayFragment.player != null) {
                overlayFragment.player.cycleSpeed();
            }
            // Reads the index back from the player after cycling so the icon follows the real
            // speed, overriding the advance made above.
            speedAction.setIndex(overlayFragment.player != null ? overlayFragment.player.getSpeedIndex() : 0);
            overlayFragment.logPlaySpeed();

        } else {
            // Play/pause and any other action not matched here go to the base class.
            super.onActionClicked(action);
        }
    }

    private SparseArrayObjectAdapter getPrimaryActions() {
        return (SparseArrayObjectAdapter) this.getControlsRow().getPrimaryActionsAdapter();
    }

    /**
     * Returns the delay in ms before the next progress refresh: 16 while seeking, to match
     * SeekHandler's frame. Otherwise it is the time to the next whole second, capped by the ms per
     * pixel of the view, then scaled by 100 over the player speed. Example: position 12300 gives
     * 700; duration 600000 on a width of 1200 gives 500; at speed 200 the delay is 100*500/200 =
     * 250.
     */
    private int computeSeekIncrement(int currentPosition) {
        if (this.seekHandler.isSeeking()) {
            return 16;
        }
        int fastForwardRewindStepWithSpeed = (1000 - (currentPosition % 1000)) * 1;
        View view = this.overlayFragment.getView();
        int duration = (int) this.getControlsRow().getDuration();
        if (view != null && duration > 0 && view.getWidth() != 0) {
            return (100 * Math.min(fastForwardRewindStepWithSpeed, (duration / view.getWidth())) / (this.overlayFragment.player != null ? this.overlayFragment.player.getSpeed() : 100));
        }

        return (fastForwardRewindStepWithSpeed * 100 / (this.overlayFragment.player != null ? this.overlayFragment.player.getSpeed() : 100));
    }

    @Override
    public void enableProgressUpdating(boolean enabled) {
        // While seeking, SeekHandler drives the updates, so the request is ignored.
        if (this.seekHandler.isSeeking()) {
            return;
        }

        // Removing first keeps at most one run pending from this method.
        this.handler.removeCallbacks(this.progressRunnable);

        // Also posts while the player is paused, even when disabled.
        if (enabled || (this.overlayFragment.player != null && this.overlayFragment.player.isPaused())) {
            this.handler.post(this.progressRunnable);
        }
    }

    public void startPlayback() {
        // Acts only while the button is at index 0; it is moved to 1 before the base class handles
        // it, so a repeated call does nothing.
        if (this.playPauseAction.getIndex() == 0) {
            this.playPauseAction.setIndex(1);
            super.onActionClicked(this.playPauseAction);
        }
    }

    @Override
    public int getCurrentPosition() {
        int pos = 0;
        // While seeking, the preview position is reported instead of the player's, so the bar
        // follows the preview.
        if (this.seekHandler.isSeeking()) {
            return seekHandler.getPosition();
        }

        // A non-negative pending seek target takes precedence over the reported position; without
        // a player the result is 0.
        if (overlayFragment.player != null && overlayFragment.player.getPendingSeek() >= 0) {
            pos = (int) overlayFragment.player.getPendingSeek();
        } else {
            if (overlayFragment.player != null) {
                pos = (int) overlayFragment.player.getPosition();
            }
        }

        return pos;
    }

    @Override
    public int getCurrentSpeedId() {
        return this.speedId;
    }

    @Override
    public int getMediaDuration() {
        // -1 without a player; onKey and SeekHandler treat a negative duration as no media to seek
        // in.
        return (int) ((this.overlayFragment.player != null) ? this.overlayFragment.player.getDuration() : -1);
    }

    @Override
    public CharSequence getMediaSubtitle() {
        return this.mediaDescription.getSubtitle();
    }

    @Override
    public CharSequence getMediaTitle() {
        return this.mediaDescription.getTitle();
    }

    @Override
    public long getSupportedActions() {
        return 496L;
    }

    public int getPlayPauseIndex() {
        return this.playPauseAction.getIndex();
    }

    @Override
    public Drawable getMediaArt() {
        return null;
    }

    @Override
    public boolean hasValidMedia() {
        return this.mediaDescription != null;
    }

    @Override
    public boolean isMediaPlaying() {
        return this.playing;
    }

    public boolean isSeeking() {
        return this.seekHandler.isSeeking();
    }

    public void stopSeek() {
        this.seekHandler.cancelSeek();
    }

    /**
     * handleAction advances this two-state action before the base class sees it, so showPlay hands
     * it over at index 1 and showPause at index 0; nothing happens if the player is not ready.
     */
    public void showPlay() {
        this.playPauseAction.setIndex(0);
        handleAction(this.playPauseAction);
    }

    public void showPause() {
        this.playPauseAction.setIndex(1);
        handleAction(this.playPauseAction);
    }

    @Override
    public void next() {
        this.overlayFragment.logScreenEvent("click_next");

        // Resets to playing at normal speed before skipping, so a later play(1) is ignored as a
        // repeat.
        this.speedId = 1;
        this.playing = true;
        this.transportControls.skipToNext();
    }

    public void cancelProgressUpdates() {
        this.handler.removeCallbacks(this.progressRunnable);
    }

    /**
     * Implements the primary action click callback.
     */
    @Override
    public void onActionClicked(Action action) {
        handleAction(action);
    }

    /**
     * Creates the controls row and its presenter and adds the custom actions to the
     * secondary actions adapter.
     */
    @Override
    protected void onCreateControlsRowAndPresenter() {
        PlaybackControlsRow controlsRow;
        // The row and its presenter are created only if none exist yet, but a new secondary
        // adapter replaces the old one on every call.
        if (this.getControlsRow() == null) {
            controlsRow = new PlaybackControlsRow(this);
            this.setControlsRow(controlsRow);
        }
        if (this.getPlaybackRowPresenter() == null) {
            this.setPlaybackRowPresenter(new PlaybackControlsRowPresenter(new DescriptionPresenter()) {

                @Override
                protected void onBindRowViewHolder(RowPresenter.ViewHolder rowViewHolder, Object item) {
                    super.onBindRowViewHolder(rowViewHolder, item);
                    // Routes key events from the row to this glue's onKey.
                    rowViewHolder.setOnKeyListener(PlayerControlGlue.this);
                    rowViewHolder.setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
                        @Override
                        public void onItemSelected(Presenter.ViewHolder holder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                            // Assumes every item in the row is an Action.
                            PlayerControlGlue.this.selectedAction = (Action) item;
                        }
                    });
                }

                @Override
                protected void onUnbindRowViewHolder(RowPresenter.ViewHolder rowViewHolder) {
                    super.onUnbindRowViewHolder(rowViewHolder);
                    // Clears the key listener so an unbound view no longer calls back into this
                    // glue.
                    rowViewHolder.setOnKeyListener(null);
                }
            });
        }

        // add secondary buttons
        ArrayObjectAdapter arrayObjectAdapter = new ArrayObjectAdapter(new ActionPresenterSelector());
        controlsRow = this.getControlsRow();
        controlsRow.setSecondaryActionsAdapter(arrayObjectAdapter);

        // grab global actions
        this.fastForwardAction = (PlaybackControlsRow.FastForwardAction) this.getPrimaryActions().lookup(128);
        this.rewindAction = (PlaybackControlsRow.RewindAction) this.getPrimaryActions().lookup(32);
        this.playPauseAction = (PlaybackControlsRow.PlayPauseAction) this.getPrimaryActions().lookup(64);

        // add custom actions
        arrayObjectAdapter.add(this.titleAction);
        arrayObjectAdapter.add(this.chainAction);
        arrayObjectAdapter.add(this.settingsAction);
        // The speed button is left out on these two device models.
        if (!Build.MODEL.equals("AFTMM") && !Build.MODEL.equals("AFTKA")) {
            arrayObjectAdapter.add(this.speedAction);
        }

        boolean isSkipPip = false;
        // Models listed in this array resource also get no picture-in-picture button.
        for (String skipPipModel : this.overlayFragment.getResources().getStringArray(2130903041)) {
            if (Objects.equals(skipPipModel, Build.MODEL)) {
                isSkipPip = true;
                break;
            }
        }

        // Picture-in-picture is offered only from API 24 up to and including API 29.
        if (!isSkipPip && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            arrayObjectAdapter.add(this.pipAction);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        KeyEvent.keyCodeToString(keyCode);

        boolean handled = false;

        // Starts from the focused action; the media seek keys override it whatever has focus.
        Action action = this.selectedAction;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                action = fastForwardAction;
                handled = true;
            }
            case KeyEvent.KEYCODE_MEDIA_REWIND -> {
                action = rewindAction;
                handled = true;
            }
        }
        // Without a seek key only DPAD_CENTER drives the selected seek action
        int seekKeyCode = handled ? keyCode : KeyEvent.KEYCODE_DPAD_CENTER;

        boolean seeking = seekHandler.isSeeking();
        // Only the matching key on a seek action drives SeekHandler; any other key cancels a seek
        // in progress.
        if (keyCode == seekKeyCode && (action == rewindAction || action == fastForwardAction)) {
            // On the first press, an active seek is stopped; otherwise a seek is scheduled, which
            // starts only if the key is still held after 500 ms.
            if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (seeking) {
                    seekHandler.cancelSeek();
                } else {
                    if (action == rewindAction) {
                        seekHandler.seekBackward();
                    } else {
                        seekHandler.seekForward();
                    }
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                overlayFragment.setControlsOverlayAutoHideEnabled(true);
                // The position is read before cancelSeek, which sets it to 0. seeking was captured
                // before this press, so a short press, which never started the animation, falls
                // through instead of seeking.
                int position = seekHandler.getPosition();
                seekHandler.cancelSeek();
                overlayFragment.setControlsOverlayAutoHideEnabled(true);

                if (seeking) {
                    overlayFragment.seekToPosition(position);
                    return true;
                }
            }
        } else {
            seekHandler.cancelSeek();
        }

        // Media seek keys are consumed only on release, where they run the normal fast forward or
        // rewind; the press itself returns false.
        if (handled) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                handleAction(action);
                return true;
            }
            return false;
        }

        // With no player, the duration is -1, so play/pause keys are swallowed instead of reaching
        // the base class.
        if (getMediaDuration() < 0) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                        KeyEvent.KEYCODE_MEDIA_PLAY,
                        KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                    return true;
                }
            }
        }

        return super.onKey(v, keyCode, event);
    }

    @Override
    public void onMetadataChanged() {
        // Update media metadata
        MediaMetadata metadata = null;
        if (overlayFragment.getActivity() != null) {
            metadata = overlayFragment.getActivity().getMediaController().getMetadata();
        }

        if (metadata != null) {
            // The description and the row's duration are updated before the base class refreshes
            // the display.
            mediaDescription = metadata.getDescription();
            long duration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
            getControlsRow().setDuration(duration);
        }

        super.onMetadataChanged();
    }

    @Override
    public void pause() {
        overlayFragment.logScreenEvent("click_play");
        // Setting speedId to 0 lets a following play(1) pass the repeat check in play.
        this.speedId = 0;
        this.playing = false;
        this.transportControls.pause();
    }

    @Override
    public void play(int speedId) {
        // A request for the id already held is ignored, so pressing play while playing sends
        // nothing.
        if (this.speedId == speedId) {
            return;
        }

        overlayFragment.logScreenEvent("click_play");
        this.speedId = speedId;
        this.playing = true;
        this.transportControls.play();
    }

    @Override
    public void previous() {
        overlayFragment.logScreenEvent("click_previous");

        // After more than 3 seconds in, previous restarts the current item; only earlier does it
        // skip back.
        if (getCurrentPosition() > 3000) {
            this.transportControls.seekTo(0);

        } else {
            this.speedId = 1;
            this.playing = true;
            this.transportControls.skipToPrevious();
        }
    }

    @Override
    public final void updateProgress() {
        if (progressRunnable == null) {
            progressRunnable = new Runnable() {
                @Override
                public void run() {
                    // Without a player the runnable stops rescheduling itself until it is posted
                    // again.
                    if (overlayFragment.player != null) {
                        int currentPosition = getCurrentPosition();
                        getControlsRow().setCurrentPosition(currentPosition);

                        long bufferedPosition = 0L;
                        if (overlayFragment.player != null) {
                            bufferedPosition = overlayFragment.player.getBufferedDuration();
                        }
                        getControlsRow().setBufferedPosition(bufferedPosition);
                        handler.postDelayed(progressRunnable, computeSeekIncrement(currentPosition));
                    }
                }
            };
        }
        // Each call posts one more run, in addition to any already pending.
        handler.postDelayed(progressRunnable, computeSeekIncrement(getCurrentPosition()));
    }

    /**
     * Moves a seek position forward or backward while a seek key is held.
     */
    public static final class SeekHandler extends Handler {
        public static final int msgInit = 1;
        public static final int msgAnimate = 2;
        public static final float animSeekTimeTable = 16f;

        /**
         * The glue is held only weakly; handleMessage does nothing once it is gone.
         */
        private final WeakReference<PlayerControlGlue> activityRef;

        /**
         * Seek direction, +1 or -1, while seeking and 0 when idle; isSeeking reads it.
         */
        private int speed;
        private int duration;
        private int position;
        /**
         * The uptime at which the init message was delivered; each animate frame measures elapsed
         * time from it.
         */
        private long startTime;

        SeekHandler(PlayerControlGlue activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }

        private void scheduleSeek(int direction) {
            PlayerControlGlue glue = activityRef.get();
            duration = glue.getMediaDuration();
            // A negative duration, meaning no player, means there is no seek.
            if (duration < 0) {
                return;
            }
            position = 0;

            // Keep the controls visible while seeking
            glue.overlayFragment.setControlsOverlayAutoHideEnabled(false);

            // The direction travels in arg1 and is applied only when the delayed init runs, so
            // releasing within 500 ms cancels it first.
            Message message = obtainMessage(msgInit, direction, 0);
            int holdDelay = 500;
            sendMessageDelayed(message, holdDelay);
        }

        public void cancelSeek() {
            // Drops both pending message kinds and zeroes speed, so isSeeking turns false at once.
            removeMessages(msgInit);
            removeMessages(msgAnimate);
            position = 0;
            speed = 0;
        }

        public Integer getPosition() {
            return position;
        }

        public boolean isSeeking() {
            return speed != 0;
        }

        public void seekForward() {
            scheduleSeek(1);
        }

        public void seekBackward() {
            scheduleSeek(-1);
        }

        @Override
        public void handleMessage(@NonNull Message message) {
            PlayerControlGlue glue = activityRef.get();

            if (glue == null) {
                return;
            }

            switch (message.what) {
                case msgInit -> {
                    // The preview starts at the current playback position; speed is set before
                    // updateProgress, so its delay comes out as the 16 ms seeking step.
                    position = glue.getCurrentPosition();
                    speed = message.arg1;
                    startTime = message.getWhen();
                    glue.enableProgressUpdating(true);
                    glue.updateProgress();
                    sendEmptyMessage(msgAnimate);
                }
                case msgAnimate -> {
                    float elapsed = message.getWhen() - startTime;
                    // The step per frame grows with hold time: at 160 ms elapsed it is
                    // 160*(1.6+2)/16 = 36 ms; at 1000 ms it is 1000*12/16 = 750 ms. The sign comes
                    // from speed.
                    float delta = elapsed * 1000f / 1000f * (speed * (elapsed / 100f + 2f)) / animSeekTimeTable;
                    position = (int) (position + delta);
                    // The preview is clamped to the range from 0 to the duration.
                    position = Math.min(position, duration);
                    position = Math.max(position, 0);
                    sendEmptyMessageDelayed(msgAnimate, (long) animSeekTimeTable);
                }
            }
        }
    }

    /**
     * handleAction matches this button, and every other custom button, by instance rather than by
     * id.
     */
    private final class PipAction extends Action {
        PipAction(FragmentActivity context) {
            super(2131362067L);
            setIcon(ContextCompat.getDrawable(context, 2131230876));
            setLabel1(context.getString(2131689528));
        }
    }

    /**
     * Two states: index 1 is chain viewing on and 0 is off, as written by handleAction and set by
     * the constructor.
     */
    private final class MyActionMultiChainAction extends PlaybackControlsRow.MultiAction {
        MyActionMultiChainAction(FragmentActivity context) {
            super(2131362073);
            setDrawables(new Drawable[]{
                    ContextCompat.getDrawable(context, 2131230841),
                    ContextCompat.getDrawable(context, 2131230842)
            });
            setLabel1(context.getString(2131689516));
        }
    }

    /**
     * One drawable per entry of a typed array resource; the index follows the player's speed
     * index. The array is recycled once its drawables are taken.
     */
    private final class MyActionSpeed extends PlaybackControlsRow.MultiAction {
        MyActionSpeed(FragmentActivity context) {
            super(2131362073);
            TypedArray icons = overlayFragment.getResources().obtainTypedArray(2130903040);
            Drawable[] drawables = new Drawable[icons.length()];
            for (int i = 0; i < drawables.length; i++) {
                drawables[i] = icons.getDrawable(i);
            }
            setDrawables(drawables);
            setLabel1(context.getString(2131689522));
            icons.recycle();
        }
    }

    /**
     * Clicking opens the fragment's settings after logging the event.
     */
    private final class MyActionSettings extends Action {
        MyActionSettings(FragmentActivity context) {
            super(2131362074L);
            setIcon(ContextCompat.getDrawable(context, 2131230849));
            setLabel1(context.getString(2131689532));
        }
    }

    /**
     * Clicking logs the event and asks the fragment to send the watch history.
     */
    private final class MyActionTitle extends Action {
        MyActionTitle(FragmentActivity context) {
            super(2131362074L);
            setIcon(ContextCompat.getDrawable(context, 2131230854));
            setLabel1(context.getString(2131689520));
        }
    }
}
