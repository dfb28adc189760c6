/*
 * Drives a leanback TV playback screen. It builds a MediaSession with an episode queue from the
 * launching intent, shows a controls row plus an optional episode row, and feeds the player a
 * stream fetched through VideoFileRequest, plus a custom-data string outside safe mode, before
 * preparePlayer configures it. Session transport callbacks and episode-row clicks go through
 * SessionCallback and ItemClickListener, which move currentIndex and request streams by episode
 * id. Player state events drive the progress indicator, session metadata, analytics and
 * end-of-episode chain playback, and onPlayerError retries some failures by refetching or
 * re-preparing the stream before it shows a dialog. A nested guided-step panel edits quality and
 * seek step levels; these are stored as preferences and can trigger a stream reload when the panel
 * closes. onAttach must create the session before loadFromIntent runs from onViewCreated, because
 * the queue and all state updates go through it.
 */
package com.ixvano.android.danimestb.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.app.PlaybackSupportFragment;
import androidx.leanback.transition.FadeAndShortSlide;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import util.AccountActions;
import app.util.ArrayHelper;
import kotlin.Unit;
import request.CustomDataLauncherKt;
import app.model.ContentItem2;
import app.model.PlaybackInfo;
import app.model.PlaybackState2;
import app.model.TitleEpisodes;
import app.model.UserStatus;
import app.player.PlaybackController;
import app.player.QualityMap;
import app.player.SeekSteps;
import app.player.VideoQuality;
import app.playback.PlayerControlGlue;
import app.text.Labeled;
import settings.ActionIdResolver;
import app.tracking.ScreenTracker;
import app.ui.support.AccountCleaner;
import app.ui.support.Analytics;
import app.ui.support.ErrorDialogs;
import app.ui.support.NonCancelableAlertBuilder;
import app.ui.support.PreferenceReader;
import app.ui.support.UserAgentProvider;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixvano.android.danimestb.MyApplication;
import com.ixvano.android.danimestb.R;
import com.ixvano.android.danimestb.command.Command;
import com.ixvano.android.danimestb.command.request.VideoFileRequest;
import com.ixvano.android.danimestb.data.PreparingCustomDataError;
import com.ixvano.android.danimestb.fa.FAManager;
import com.ixvano.android.danimestb.player.PlayerPresenter;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import presenters.PosterPresenter;
import presenters.SelectedRowPresenter;
import safemode.SafeModeManager;

import ini.dcm.mediaplayer.MediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class PlaybackOverlayFragment extends PlaybackSupportFragment
        implements PlayerPresenter.PlaybackView,
        PlaybackController.PlaybackListener, Labeled {

    /**
     * Static, so every instance of this fragment shares it. onResume sets it to true, and
     * onDestroy sets it to false. onPause also sets it to false, except in picture-in-picture,
     * where onPause returns early and leaves it unchanged.
     */
    private static boolean resumed;

    /**
     * Used by the episode-row click handler and always keeps the episode's stored resume point,
     * unlike onPlayFromMediaId, which starts from zero.
     */
    private static void playEpisode(final PlaybackOverlayFragment fragment, int serviceId,
                                    @NonNull String contentId) {
        fragment.requestStream(serviceId, contentId, true);
    }

    public static boolean isPlaybackResumed() {
        return resumed;
    }


    /**
     * Speed is the player's value divided by 100, so a player speed of 150 is logged as "1.5";
     * with no player the fallback 100 gives "1.0". The content id is empty when no video is
     * loaded.
     */
    public void logPlaySpeed() {
        Bundle bundle = new Bundle();
        bundle.putString("content_id", video != null ? video.episodeId : "");
        bundle.putString("screen_name", "Player");
        bundle.putString("play_speed", Float.toString((player != null ? player.getSpeed() : 100) / 100f));
        MyApplication.getInstance().getFaManager().logEvent("click_play_speed", bundle);
    }

    /**
     * Only asks the controls glue to show its play state; it does not touch the player or the
     * session state. Callers use it on audio-focus loss, at end-of-media seeks and on repeated
     * pause requests.
     */
    public void startPlayback() {
        controlsHelper.showPlay();
    }
    // MediaSession related objects 
    MediaSession mediaSession;
    /**
     * Playback data of the current episode; replaced by every successful stream request and read
     * by quality resolution, metadata, logging and error handling.
     */
    private PlaybackInfo video;
    /**
     * Episode list from the intent; null when a single video is launched, which leaves out the
     * episode row and disables chain playback.
     */
    private TitleEpisodes episodeList;
    private ArrayObjectAdapter rowAdapter;
    private MediaController mediaController;
    /**
     * Position of the current episode both in queue and in episodeList.episodes; set in
     * loadFromIntent by matching episode ids and moved by skips and row clicks.
     */
    private int currentIndex = 0;
    /**
     * Built in loadFromIntent with one item per episode, using queue ids 0..n-1 that match each
     * ContentItem2.index, or with a single item when there is no episode list.
     */
    private final ArrayList<MediaSession.QueueItem> queue = new ArrayList<>();

    /**
     * 再生開始トリガーのタイムスタンプ
     */
    private long playTriggerTime;

    private PlayerControlGlue controlsHelper;
    public PlayerPresenter player;

    /**
     * Set once session metadata has been published for the current load; cleared when the player
     * reports state ordinal 1 and before chain playback, so the next ordinal 2 publishes it again.
     */
    private boolean metadataSet = false;
    /**
     * Number of IO-error retries for the current stream; reset to 0 when the player reports state
     * ordinal 3.
     */
    private int errorCount = 0;
    /**
     * Last buffering flag from onPlayerStateChanged; onPlayerStateEvent uses it to decide whether
     * ordinal 3 keeps the progress indicator visible.
     */
    private boolean buffering = false;

    /**
     * Fetches the stream for a content id at the preferred quality rank. On success it replaces
     * video and progressTracker, closes any open settings panel and loads the video; loading stays
     * true until preparation runs or fails. With keepResumePoint false the episode starts from 0
     * instead of its stored resume point.
     */
    private void requestStream(final int serviceId, final String contentId, final boolean keepResumePoint) {
        loading = true;
        AccountActions.showProgress(getActivity());

        // The rank falls back to HIGHEST's rank when no preference is stored.
        int qualityRank = PreferenceReader.getIntPref(getActivity(), VideoQuality.HIGHEST.getRank(),
                "default_quality");
        VideoFileRequest request = new VideoFileRequest(getActivity(), contentId, serviceId, qualityRank);
        request.setDialogListener(AccountCleaner.createClickListener(getActivity()));
        request.start(new Command.CommandListener() {
            @Override
            public void onResult(Command.CommandResult result) {
                if (result.isSuccess()) {
                    video = (PlaybackInfo) result.arg(1);
                    if (!keepResumePoint) {
                        video.resumePoint = 0;
                    }
                    // A new tracker is bound to the new video, so later position saves go to this
                    // episode rather than the previous one.
                    progressTracker = new PlaybackController(getActivity(),
                            new PlaybackState2(video), player.getEventBridge(),
                            PlaybackOverlayFragment.this);
                    popSettingsFragment(PlaybackOverlayFragment.this);
                    controlsHelper.startPlayback();
                    loadVideo(video);
                    resumeOnFocus = false;
                } else {
                    ErrorDialogs.showErrorDialog(getActivity(), result, R.string.action_retry, R.string.action_cancel,
                            AccountCleaner.createClickListener(getActivity()));
                    loading = false;
                }
            }
        });
    }

    /**
     * Tracks and saves watch progress for the current video; recreated per stream in
     * loadFromIntent and requestStream, and used to save on skip, error, end and destroy.
     */
    private PlaybackController progressTracker;

    /**
     * True from a stream request until preparePlayer runs or an error dialog appears; while true,
     * isPlayerReady returns false, which blocks skips and episode clicks.
     */
    private boolean loading;

    private void finishActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Maps the stored rank to a VideoQuality by index rank - 1, so rank 1 selects values()[0];
     * when getOrNull yields null, HIGHEST is used. When the first video file carries a QualityMap,
     * that map makes the final choice starting from this preferred quality.
     */
    private VideoQuality resolveQuality() {
        int rank = PreferenceReader.getIntPref(getContext(), VideoQuality.HIGHEST.getRank(), "default_quality");
        VideoQuality defaultQuality = VideoQuality.HIGHEST;
        if (video != null && video.videoFiles.size() >= 1 && video.videoFiles.get(0).qualityMap != null) {
            QualityMap qualityMap = video.videoFiles.get(0).qualityMap;
            VideoQuality q = ArrayHelper.getOrNull(VideoQuality.values(), rank - 1);
            return qualityMap.resolveQuality(q != null ? q : defaultQuality);
        } else {
            VideoQuality q = ArrayHelper.getOrNull(VideoQuality.values(), rank - 1);
            return q != null ? q : defaultQuality;
        }
    }


    /**
     * With no player it only publishes STATE_NONE. Only isPlay true while the session state is not
     * PLAYING starts playback. Every other call pauses and marks the tracker as seeking, including
     * isPlay true while the state is already PLAYING.
     */
    private void togglePlayback(boolean isPlay) {
        if (player == null) {
            updatePlaybackState(PlaybackState.STATE_NONE);
            return;
        }
        // A pause from the activity lifecycle that has not been followed by onResume finishes the
        // activity here, before the toggle continues.
        if (pausedByActivity) {
            finishActivity();
        }
        if (isPlay && getPlayState() != PlaybackState.STATE_PLAYING) {
            resumeOnFocus = false;
            player.getEventBridge().start();
            updatePlaybackState(PlaybackState.STATE_PLAYING);
            if (progressTracker != null) {
                progressTracker.markPlaying();
            }
        } else {
            player.getEventBridge().pause();
            updatePlaybackState(PlaybackState.STATE_PAUSED);
            if (progressTracker != null) {
                progressTracker.markSeeking();
            }
        }
    }

    /**
     * Limits the extra-code -2024 recovery to one run per stream; cleared when the player reports
     * state ordinal 3.
     */
    private boolean sessionRetried;

    /**
     * Seek step levels found through SeekSteps.findLevel from the stored preferences;
     * onFastForward and onRewind turn them into milliseconds through SeekSteps.getStepMillis.
     */
    private int rewindAmount;
    private int fastForwardAmount;

    /**
     * Set by loadFromIntent and consumed by the next preparePlayer, so only the first preparation
     * after an intent passes true to setStartTiming.
     */
    private boolean needsReload = false;

    /**
     * Position to restart from after a stream refresh; taken from the player's last position
     * before requestVideoRefresh, which copies it into video.resumePoint.
     */
    private int resumePosition = 0;

    /**
     * Episode id already logged as played; the play and quality events in onPlayerStateEvent fire
     * only when the current id differs from it.
     */
    private String lastContentId = null;


    /**
     * Safe mode skips the custom-data check and prepares at once. Otherwise preparation waits for
     * requestCustomData to call back with data or an error.
     */
    private void loadVideo(PlaybackInfo video) {
        if (SafeModeManager.SafeModeState.isSafeMode()) {
            preparePlayer(video);
            loading = false;
        } else {
            CustomDataLauncherKt.requestCustomData(this, this.video,
                    new PlaybackOverlayCallback(this, video),
                    new PreparingErrorHandler(this));
        }
    }

    /**
     * Static entry points that forward to the private instance methods and return Unit for
     * Kotlin-side callbacks.
     */
    static Unit applyVideoUrl(PlaybackOverlayFragment fragment, PlaybackInfo prepared, String customData) {
        return fragment.applyVideoUrl(prepared, customData);
    }

    static Unit showPlayerError(PlaybackOverlayFragment fragment, PreparingCustomDataError e) {
        return fragment.showPlayerError(e);
    }

    /**
     * Stores the custom data on the prepared info, where preparePlayer reads it for the player's
     * DRM configuration.
     */
    private Unit applyVideoUrl(PlaybackInfo prepared, @NonNull String customDataJsonUrl) {
        prepared.customData = customDataJsonUrl;
        preparePlayer(prepared);
        loading = false;
        return Unit.INSTANCE;
    }

    /**
     * Shows the dialog and resets loading only while attached to an activity; when detached,
     * loading keeps its value.
     */
    private Unit showPlayerError(PreparingCustomDataError e) {
        if (getActivity() != null) {
            new NonCancelableAlertBuilder(getActivity()).setTitle(getString(R.string.title_playback_error))
                    .setMessage(getString(R.string.content_launch_error_with_error_code, e.getErrorMessage()))
                    .setPositiveButton(R.string.action_ok, AccountCleaner.createClickListener(getActivity())).show();
            MyApplication.getInstance().getFaManager().logAlertError("LE" + e.getErrorMessage(), null, "Player", "player_error");
            loading = false;
        }
        return Unit.INSTANCE;
    }

    /**
     * Refetches the stream for the current episode and reloads it from resumePosition, keeping the
     * existing progressTracker. On failure it finishes the activity when in picture-in-picture,
     * shows a retry dialog and, when the refresh came from a player error, puts the player into
     * its error state.
     */
    private void requestVideoRefresh(boolean fromError) {
        loading = true;
        AccountActions.showProgress(getActivity());
        int qualityRank = PreferenceReader.getIntPref(getActivity(), VideoQuality.HIGHEST.getRank(), "default_quality");
        VideoFileRequest request =
                new VideoFileRequest(getActivity(), video.episodeId, video.serviceId, qualityRank);
        request.setDialogListener(AccountCleaner.createClickListener(getActivity()));
        request.start(new Command.CommandListener() {
            @Override
            public void onResult(Command.CommandResult result) {
                if (result.isSuccess()) {
                    video = (PlaybackInfo) result.arg(1);
                    video.resumePoint = resumePosition;
                    loadVideo(video);
                } else {
                    if (inPictureInPicture) {
                        finishActivity();
                    }
                    ErrorDialogs.showErrorDialog(getActivity(), result, R.string.action_retry, R.string.action_cancel,
                            AccountCleaner.createClickListener(getActivity()));
                    loading = false;
                    if (fromError) {
                        if (player != null) {
                            player.setErrorState();
                        }
                    }
                }
            }
        });
    }

    /**
     * Publishes a session state at the player's current position, or 0 without a player, with
     * speed fixed at 1.0; getPlayState later reads it back through the activity's controller.
     */
    private void updatePlaybackState(int state) {
        long position = player != null ? player.getPosition() : 0;
        PlaybackState.Builder stateBuilder = new PlaybackState.Builder().setActions(3126L);

        stateBuilder.setState(state, position, 1.0f);
        mediaSession.setPlaybackState(stateBuilder.build());
    }

    /**
     * Uses only the first video file's URL. Source, DRM, URI, quality, timing, view and start
     * position are all set before openSource and setPlayWhenReady, so they are in place when the
     * player opens. The start position comes from the video field, not from the prepared argument.
     */
    private void preparePlayer(PlaybackInfo prepared) {
        prepared.videoFiles.size();
        Uri mediaUri = Uri.parse(prepared.videoFiles.get(0).url);
        String episodeId = prepared.episodeId;
        String contentTitle = prepared.titleText;
        String customData = prepared.customData;
        String licenseUrl = prepared.licenseUrl;
        if (player != null) {
            player.setSource(episodeId, contentTitle);
            player.setDrmConfig(customData, licenseUrl);
            player.setVideoUri(mediaUri);
            player.setQuality(resolveQuality());
            player.setStartTiming(playTriggerTime, needsReload);
            needsReload = false;
            player.setPlaybackView(this);
            player.setPendingStartPosition(video.resumePoint);
            progressTracker.startLoading(video.resumePoint);
            player.openSource();
            player.setPlayWhenReady();
        }
    }

    /**
     * Rebuilds the whole screen from an intent: player view, video, tracker, queue, controls glue
     * and rows. It needs mediaSession already created in onAttach and the surface view present in
     * the activity layout. If no episode matches the video's id, currentIndex stays 0.
     */
    private void loadFromIntent(@NonNull Intent intent) {
        if (getActivity() != null) {
            player = getActivity().findViewById(R.id.surfaceview);
        }
        video = intent.getParcelableExtra("video_file");
        progressTracker = new PlaybackController(getActivity(),
                new PlaybackState2(video), player.getEventBridge(), this);
        episodeList = intent.getParcelableExtra("episode_list");
        playTriggerTime = intent.getLongExtra("play_trigger_click_time", 0);

        needsReload = true;
        queue.clear();
        currentIndex = 0;
        if (episodeList != null) {
            int index = 0;
            for (ContentItem2 item : episodeList.episodes) {
                // ItemClickListener copies this index into currentIndex, so it must equal the
                // queue id assigned to the same episode below.
                item.index = index;

                if (item.episodeId.equals(video.episodeId)) {
                    currentIndex = index;
                }

                MediaDescription media = new MediaDescription.Builder().setMediaId(item.episodeId)
                        .setIconUri(Uri.parse(item.thumbnailUrl))
                        .setSubtitle(item.episodeText + " " + item.episodeTitle)
                        .setTitle(video.titleText)
                        .build();
                queue.add(new MediaSession.QueueItem(media, index++));
            }
            mediaSession.setQueue(queue);
        } else {
            MediaDescription.Builder mediaBuilder = new MediaDescription.Builder();
            mediaBuilder.setMediaId(video.episodeId);
            mediaBuilder.setTitle(video.titleText);
            if (video.thumbnailUrl != null) {
                mediaBuilder.setIconUri(Uri.parse(video.thumbnailUrl));
            }
            MediaDescription media = mediaBuilder.build();
            queue.add(new MediaSession.QueueItem(media, 0));
            mediaSession.setQueue(queue);
        }

        setBackgroundType(PlaybackSupportFragment.BG_LIGHT);

        // The glue is built from the description of the current queue item, so queue and
        // currentIndex must be filled before this point.
        controlsHelper = new PlayerControlGlue(getActivity(), this,
                queue.get(currentIndex).getDescription());
        PlaybackRowPresenter playbackRowPresenter = controlsHelper.getPlaybackRowPresenter();
        PlaybackControlsRow controlsRow = controlsHelper.getControlsRow();

        ClassPresenterSelector rowPresenterSelector = new ClassPresenterSelector();
        rowPresenterSelector.addClassPresenter(PlaybackControlsRow.class, playbackRowPresenter);
        rowPresenterSelector.addClassPresenter(ListRow.class, new ListRowPresenter());
        rowPresenterSelector.addClassPresenter(ListRow.class, new SelectedRowPresenter(currentIndex));

        rowAdapter = new ArrayObjectAdapter(rowPresenterSelector);
        rowAdapter.add(controlsRow);

        if (episodeList != null) {

            // The episode row shows every episode, with PosterPresenter drawing each ContentItem2.
            ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new PosterPresenter(this));
            for (ContentItem2 item : episodeList.episodes) {
                listRowAdapter.add(item);
            }
            HeaderItem header = new HeaderItem(getString(R.string.related_episode_heading));
            rowAdapter.add(new ListRow(header, listRowAdapter));
        }
        // Notifies the adapter that the controls row at position 0 has changed before the adapter
        // is attached.
        rowAdapter.notifyArrayItemRangeChanged(0, 1);
        setAdapter(rowAdapter);

        // Playback is refused when an su binary is present.
        if (new File("/system/xbin/su").exists()) {
            this.onPlayerError(new RootCheckException(), null, null);
            return;
        }

        // Loading starts before togglePlayback(true). The player is not prepared yet, but the
        // toggle still calls start on the event bridge and publishes PLAYING.
        loadVideo(video);
        togglePlayback(true);

        setOnItemViewSelectedListener(new ItemSelectedListener());
        setOnItemViewClickedListener(new ItemClickListener());
    }

    boolean autoHideSuppressed;

    /**
     * Auto-hide is forced off while the glue is seeking or while the settings panel is shown,
     * whatever the caller asks for.
     */
    @Override
    public void setControlsOverlayAutoHideEnabled(boolean enabled) {
        if (controlsHelper != null && controlsHelper.isSeeking()) {
            enabled = false;
        }
        if (settingsShown) {
            enabled = false;
        }
        autoHideSuppressed = true;
        super.setControlsOverlayAutoHideEnabled(enabled);
    }

    @Override
    public void tickle() {
        this.setControlsOverlayAutoHideEnabled(false);
        this.setControlsOverlayAutoHideEnabled(true);
    }

    void refreshRow() {
        rowAdapter.notifyArrayItemRangeChanged(0, 1);
    }

    private boolean resumeOnFocus;

    /**
     * Ready means a player exists, reports being in progress, and no stream request or preparation
     * is pending.
     */
    public boolean isPlayerReady() {
        return (player != null && player.isInProgress() && !loading);
    }

    /**
     * When the target is at or past the duration while playing, the glue is switched to its play
     * state before the seek.
     */
    public void seekToPosition(long pos) {
        if ((player != null ? player.getDuration() : -1) <= pos && player.isPlaying()) {
            startPlayback();
        }
        player.seekTo(pos);
    }

    private boolean pausedByActivity;

    /**
     * Removes the panel only while this fragment is added and the controls container holds a
     * PlaySettingFragment; anything else in that container is left in place.
     */
    static void popSettingsFragment(PlaybackOverlayFragment self) {
        if (!self.isAdded()) {
            return;
        }
        FragmentManager fm = self.getParentFragmentManager();
        Fragment settings = fm.findFragmentById(R.id.mediacontroller_container);
        if (settings instanceof PlaySettingFragment) {
            fm.popBackStack();
        }
    }

    /**
     * Guided-step panel that lists the quality, fast-forward and rewind entries. It keeps the
     * picks as plain fields, lets step fragments overwrite them through actionListener, and
     * reports the final values to its close listener from onDestroy.
     */
    public static class PlaySettingFragment extends GuidedStepSupportFragment implements Labeled {
        private interface OnCloseListener {
            void onSettingUpdated(int quality, int fastForward, int rewind);
        }

        private OnCloseListener listener;

        /**
         * quality is a VideoQuality rank, where rank 1 is values()[0]; fastForward and rewind are
         * step levels as produced by SeekSteps.normalizeLevel.
         */
        int quality;
        int fastForward;
        int rewind;
        private final QualityMap settings;

        PlaySettingFragment(QualityMap settings, int currentQuality, int fastForward, int rewind) {
            this.settings = settings;
            quality = currentQuality;
            this.fastForward = fastForward;
            this.rewind = rewind;
        }

        static void setListener(final PlaySettingFragment self, final OnCloseListener listener) {
            self.listener = listener;
        }

        /**
         * Listener of a setting step: the step writes its pick into settingsFragment's fields.
         */
        abstract class PlaySettingListener implements PlaySettingStepFragment.PlaySettingListener {
            /**
             * Each step fragment receives this listener, so it can write the chosen value back
             * into the enclosing panel's fields.
             */
            final PlaySettingFragment settingsFragment = PlaySettingFragment.this;
        }

        @Override
        public String getLabel() {
            return "PlaySetting";
        }

        /**
         * Each callback only overwrites a field; nothing is reported until this panel is
         * destroyed.
         */
        private final PlaySettingListener actionListener =
                new PlaySettingListener() {
            @Override
            public void selectQuality(int quality) {
                PlaySettingFragment.this.quality = quality;
            }

            @Override
            public void selectFastForward(int stepLevel) {
                fastForward = stepLevel;
            }

            @Override
            public void selectRewind(int stepLevel) {
                rewind = stepLevel;
            }
        };



        /**
         * Adds one action per index from SeekSteps.copyLevels(3). SeekSteps.getLevelAt decides
         * whether the index is the quality, fast-forward or rewind entry, and the action's
         * description shows the current pick. A level that matches no case leaves the description
         * empty.
         */
        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            for (int i : SeekSteps.copyLevels(3)) {
                String subHead = "";
                switch (SeekSteps.getLevelAt(i)) {
                    case 0:
                        // When no quality matches rank - 1, HIGHEST is shown.
                        VideoQuality q = ArrayHelper.getOrNull(VideoQuality.values(), quality - 1);
                        if (q == null) {
                            q = VideoQuality.HIGHEST;
                        }
                        subHead = q.toString();
                        break;
                    case 1:
                        subHead = SeekSteps.getStepLabel(SeekSteps.findLevel(fastForward));
                        break;
                    case 2:
                        subHead = SeekSteps.getStepLabel(SeekSteps.findLevel(rewind));
                        break;
                }
                actions.add(new GuidedAction.Builder(getActivity())
                        .id(ActionIdResolver.idFor(i))
                        .title(ActionIdResolver.titleFor(i))
                        .description(subHead)
                        .multilineDescription(false)
                        .build());
            }
        }

        /**
         * Closing the panel reports the current picks exactly once and then drops the listener.
         */
        @Override
        public void onDestroy() {
            if (listener != null) {
                listener.onSettingUpdated(quality, fastForward, rewind);
            }
            listener = null;
            super.onDestroy();
        }

        /**
         * Maps the clicked action id back to its index through ActionIdResolver and opens the
         * matching step. The quality step also gets the lowest-quality label, or an empty one when
         * there is no QualityMap. An action of any other level closes this panel.
         */
        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            final int id = ActionIdResolver.indexFor((int) action.getId());
            PlaySettingStepFragment settingFragment = null;
            switch (SeekSteps.getLevelAt(id)) {
                case 0:
                    settingFragment = new PlaySettingStepFragment(id, quality,
                            settings != null ? settings.getLowestQualityLabel() : "");
                    break;
                case 1:
                    settingFragment = new PlaySettingStepFragment(id, fastForward);
                    break;
                case 2:
                    settingFragment = new PlaySettingStepFragment(id, rewind);
                    break;
            }
            if (settingFragment != null) {
                GuidedStepSupportFragment.add(getParentFragmentManager(), settingFragment, getId());
                settingFragment.setListener(actionListener);
            } else {
                getParentFragmentManager().popBackStack();
            }
        }

        @Override
        @SuppressLint("RestrictedApi")
        protected void onProvideFragmentTransitions() {
            super.onProvideFragmentTransitions();
            setEnterTransition(new FadeAndShortSlide(Gravity.END));
            setExitTransition(new FadeAndShortSlide(Gravity.END));
        }

        @Override
        public int onProvideTheme() {
            return R.style.PlayerSettingTheme;
        }

        @Override
        public void onResume() {
            super.onResume();
            ScreenTracker.track(this);
        }
    }

    /**
     * True from showSettings until the close listener runs; while true, auto-hide stays off.
     */
    private boolean settingsShown;

    public void logSettingClose(int quality, int fastForward, int rewind) {
        Bundle bundle = new Bundle();
        bundle.putString("content_id", video != null ? video.episodeId : "");
        bundle.putString("screen_name", "Player");
        bundle.putString("selected_quality", Integer.toString(quality));
        bundle.putString("selected_fast_forward", Integer.toString(fastForward));
        bundle.putString("selected_rewind", Integer.toString(rewind));
        MyApplication.getInstance().getFaManager().logEvent("click_player_setting_close", bundle);
    }

    /**
     * 設定フレーム表示
     */
    @SuppressLint("RtlHardcoded")
    public void showSettings() {
        // Auto-hide is turned off first, so the overlay stays up while the panel is open. The
        // panel starts from the first file's QualityMap, the player's current quality rank and the
        // normalized step levels. Blocking descendant focus on this fragment's view keeps focus
        // out of the playback rows until the close listener restores it.
        setControlsOverlayAutoHideEnabled(false);
        settingsShown = true;
        PlaySettingFragment settings = new PlaySettingFragment(video.videoFiles.get(0).qualityMap,
                player.getQuality().getRank(), SeekSteps.normalizeLevel(fastForwardAmount),
                SeekSteps.normalizeLevel(rewindAmount));
        PlaySettingFragment.setListener(settings, settingsListener);
        if (isAdded()) {
            GuidedStepSupportFragment.add(getParentFragmentManager(), settings, R.id.mediacontroller_container);
            final ViewGroup vg = (ViewGroup) getView();
            if (vg != null) {
                vg.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }
        }
    }

    /**
     * The settings panel's close listener; HideControlsTask reaches the fragment through it.
     */
    abstract class HideOverlayHost implements PlaySettingFragment.OnCloseListener {
        final PlaybackOverlayFragment overlayFragment = PlaybackOverlayFragment.this;
    }

    /**
     * Applies and stores the values chosen in the settings screen when it closes.
     */
    private final PlaySettingFragment.OnCloseListener settingsListener = new HideOverlayHost() {
        // Each value is compared with its stored preference. The default is -1, so the first close
        // always stores it, and a changed step also updates the live seek amount. The stream is
        // reloaded only if the quality resolved after storing differs from the player's current
        // one; the reload restarts from the player's last position.
        @Override
        public void onSettingUpdated(int quality, int fastForward, int rewind) {
            logSettingClose(quality, fastForward, rewind);
            ViewGroup view = (ViewGroup) getView();
            autoHideSuppressed = false;
            if (view != null) {
                view.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
            if (quality != PreferenceReader.getIntPref(getActivity(), -1, "default_quality")) {
                VideoQuality selected = ArrayHelper.getOrNull(VideoQuality.values(), quality - 1);
                if (selected == null) {
                    selected = VideoQuality.HIGHEST;
                }
                Bundle bundle = new Bundle();
                bundle.putString("screen_name", "Player");
                bundle.putString("quality_setting", selected.describe());
                MyApplication.getInstance().getFaManager().logEvent("change_quality", bundle);
                PreferenceReader.putIntPref(getActivity(), quality, "default_quality");
            }
            if (fastForward != PreferenceReader.getIntPref(getActivity(), -1, "default_fast_forward")) {
                fastForwardAmount = SeekSteps.findLevel(fastForward);
                PreferenceReader.putIntPref(getActivity(), fastForward, "default_fast_forward");
            }
            if (rewind != PreferenceReader.getIntPref(getActivity(), -1, "default_rewind")) {
                rewindAmount = SeekSteps.findLevel(rewind);
                PreferenceReader.putIntPref(getActivity(), rewind, "default_rewind");
            }
            // resolveQuality runs after the preference write, so it already sees the newly chosen
            // rank.
            VideoQuality newQuality = resolveQuality();
            if (!newQuality.equals(player.getQuality())) {
                if ((player != null && player.isInProgress()) && controlsHelper != null) {
                    controlsHelper.showPause();
                }
                if (player != null) {
                    updatePlaybackState(PlaybackState.STATE_STOPPED);
                    player.stop();
                    resumePosition = (int) player.getLastPosition();
                    player.setQuality(newQuality);
                    requestVideoRefresh(false);
                }
            }
            settingsShown = false;
            // When the player is not in progress, a HideControlsTask is posted to the main thread
            // to run after 3000 ms.
            if (player == null || !player.isInProgress()) {
                new Handler(Looper.getMainLooper()).postDelayed(new HideControlsTask(this), 3000L);
            }
        }
    };

    public void sendWatchHistory() {
        // Carries only the current title and service ids to AccountActions.openContent.
        ContentItem2 param = new ContentItem2();
        param.titleId = video.titleId;
        param.serviceId = video.serviceId;
        AccountActions.openContent(getActivity(), param);
    }

    @Override
    public String getLabel() {
        return "Play";
    }

    public void logScreenEvent(@NonNull String event) {
        Bundle bundle = new Bundle();
        bundle.putString("content_id", video != null ? video.episodeId : "");
        bundle.putString("screen_name", "Player");
        MyApplication.getInstance().getFaManager().logEvent(event, bundle);
    }

    /**
     * Raised by the su-binary check in loadFromIntent; built with codes 3 and 1.
     */
    private static final class RootCheckException extends PlayerPresenter.PlayerException {
        RootCheckException() {
            super(3, 1);
        }
    }

    /**
     * The buffering flag is stored for onPlayerStateEvent. Once buffering ends, a "progress"
     * fragment is cleared and is assumed to be a MessageFragment. The ordinal checks depend on
     * PlaybackState2's declaration order.
     */
    public void onPlayerStateChanged(PlayerPresenter.PlaybackState2 state, boolean isBuffering) {
        // When buffering starts, the progress indicator appears only if the state is PLAYING. When
        // buffering ends, the message of a "progress" fragment is cleared, and ordinals 2, 3 and 4
        // hide the indicator.
        buffering = isBuffering;
        if (isBuffering) {
            if (state.equals(PlayerPresenter.PlaybackState2.PLAYING)) {
                AccountActions.showProgress(getActivity());
            }
        } else {
            FragmentActivity activity = getActivity();
            if (activity instanceof FragmentActivity && !activity.isDestroyed()) {
                Fragment progressFragment =
                        activity.getSupportFragmentManager().findFragmentByTag("progress");
                if (progressFragment != null) {
                    MessageFragment messageFragment = (MessageFragment) progressFragment;
                    messageFragment.clearMessage();
                }
            }
            int ordinal = state.ordinal();
            if (ordinal == 2 || ordinal == 3 || ordinal == 4) {
                AccountActions.hideProgress(getActivity());
            }
        }
    }

    /**
     * Switches on PlaybackState2 ordinals, so reordering the enum changes behavior.
     */
    public void onPlayerStateEvent(PlayerPresenter.PlaybackState2 state, boolean playWhenReady) {
        Objects.toString(state);
        switch (state.ordinal()) {
            case 0:
                if (buffering) {
                    buffering = false;
                }
                break;
            case 1:
                AccountActions.showProgress(getActivity());
                metadataSet = false;
                break;
            // Ordinal 2 hides progress and publishes session metadata once per load, taken from
            // video and, when an episode list exists, from the current episode's text. The artwork
            // is then loaded and handed to ArtworkMetadataCallback together with the same builder.
            case 2: {
                AccountActions.hideProgress(getActivity());
                if (!metadataSet) {
                    PlaybackInfo v = video;
                    TitleEpisodes list = episodeList;
                    ContentItem2 current = list == null ? null : list.episodes.get(currentIndex);

                    MediaMetadata.Builder metadata = new MediaMetadata.Builder();
                    metadata.putString(MediaMetadata.METADATA_KEY_MEDIA_ID, v.episodeId);
                    metadata.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, v.titleText);
                    metadata.putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, v.thumbnailUrl);
                    metadata.putLong(MediaMetadata.METADATA_KEY_DURATION, player.getDuration());
                    metadata.putString(MediaMetadata.METADATA_KEY_TITLE, v.titleText);
                    if (current != null) {
                        metadata.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE,
                                current.episodeText + " " + current.episodeTitle);
                        metadata.putString(MediaMetadata.METADATA_KEY_ARTIST,
                                current.episodeText + " " + current.episodeTitle);
                    }
                    mediaSession.setMetadata(metadata.build());

                    if (v.thumbnailUrl != null) {
                        RequestCreator artworkSrc = Picasso.with(getActivity()).load(Uri.parse(v.thumbnailUrl));
                        artworkSrc.resizeDimen(2131165561, 2131165560);
                        artworkSrc.centerCrop();
                        artworkSrc.into(new ArtworkMetadataCallback(this, metadata));
                    }
                    metadataSet = true;
                }
                // Play and quality events and a page hit are logged once per episode id, so
                // reloading the same episode, as after an error refresh, does not log again.
                String episodeId = video.episodeId;
                if (episodeId != null && !episodeId.equals(lastContentId)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("content_id", video != null ? video.episodeId : "");
                    bundle.putString("screen_name", "Player");
                    MyApplication.getInstance().getFaManager().logEvent("play", bundle);

                    VideoQuality quality = player.getQuality();
                    Bundle qualityBundle = new Bundle();
                    qualityBundle.putString("content_id", video != null ? video.episodeId : "");
                    qualityBundle.putString("screen_name", "Player");
                    qualityBundle.putString("selected_quality", String.valueOf(quality.getRank()));
                    MyApplication.getInstance().getFaManager().logEvent("notify_quality",
                            qualityBundle);
                    Analytics.getInstance().trackPage(String.valueOf(player.getQuality().getRank()),
                            video != null ? video.episodeId : "");
                    lastContentId = video.episodeId;
                }
                break;
            }
            // Ordinal 3 clears both retry guards, so later errors can again use the -2024 refresh
            // and the three IO retries.
            case 3:
                if (buffering) {
                    AccountActions.showProgress(getActivity());
                } else {
                    AccountActions.hideProgress(getActivity());
                }
                errorCount = 0;
                sessionRetried = false;
                break;
            case 4:
                AccountActions.hideProgress(getActivity());
                break;
            case 5:
                AccountActions.showProgress(getActivity());
                break;
            case 6:
                AccountActions.showProgress(getActivity());
                buffering = false;
                break;
            // Ordinal 8 stops seeking and the tracker. Chain playback needs the chain_viewing
            // preference (default true), an episode list, a next queue item and playWhenReady
            // false, and goes through skipToNext into SessionCallback.onSkipToNext. Otherwise the
            // activity finishes.
            case 8: {
                controlsHelper.stopSeek();
                progressTracker.stopLoading(0);

                boolean continuousViewing = PreferenceReader.getBooleanPref(
                        MyApplication.getInstance().getApplicationContext(), "chain_viewing",
                        true);
                // チェーン再生
                if (continuousViewing && episodeList != null && currentIndex + 1 < queue.size()
                        && !playWhenReady) {
                    metadataSet = false;
                    mediaController.getTransportControls().skipToNext();
                } else {
                    finishActivity();
                }
                buffering = false;
                break;
            }
            // Ordinal 9 saves the current position.
            case 9:
                progressTracker.saveCurrentPosition();
                buffering = false;
                break;
            default:
                break;
        }
    }

    public void onPlayerError(PlayerPresenter.PlayerException error, @Nullable MediaPlayer mediaPlayer,
                              final Throwable throwable) {
        Objects.toString(error);

        // Any open settings panel is closed first. With a player, the position is saved, then
        // three recoveries are tried in order; a recovery returns early, without a dialog or
        // logging.
        if (isAdded()) {
            FragmentManager fm = getParentFragmentManager();
            Fragment settings = fm.findFragmentById(R.id.mediacontroller_container);
            if (settings instanceof PlaySettingFragment) {
                fm.popBackStack();
            }
        }
        if (player != null) {
            int lastPos = (int) player.getLastPosition();
            if (progressTracker != null) {
                progressTracker.saveCurrentPosition();
            }
            // Extra code -2024 gets one stream refresh per stream, restarting at the last
            // position.
            if (!sessionRetried && error.getExtraCode() == -2024) {
                error.toString();
                sessionRetried = true;
                resumePosition = lastPos;
                requestVideoRefresh(true);
                return;
            }
            // errorCount is compared before it is incremented, so counts 0, 1 and 2 pass. The
            // first IO error refetches the stream, the second and third re-prepare the current
            // video at resumePosition, and the fourth, at count 3, falls through to the dialog.
            if (error.getExtraCode() == MediaPlayer.MEDIA_ERROR_IO &&
                    errorCount++ < 3) { // retry up to 3 times
                error.toString();
                if (errorCount == 1) {
                    resumePosition = lastPos;
                    requestVideoRefresh(true);
                } else {
                    video.resumePoint = resumePosition;
                    preparePlayer(video);
                }
                return;
            }
            // Extra code -38 while the player is prepared or in progress refetches the stream on
            // every occurrence, with no count limit.
            if ((player.isPrepared() || player.isInProgress()) &&
                    error.getExtraCode() == -38) {
                error.toString();
                resumePosition = lastPos;
                requestVideoRefresh(true);
                return;
            }
            if (player != null) {
                player.setErrorState();
            }
        }

        // Sends an analytics event labelled episodeId:title:message. A failure there is printed
        // and swallowed, so the dialog still appears. Recoverable errors use the playback-error
        // title and the "LE" prefix below; all others use "MP".
        if (getActivity() != null) {
            FragmentActivity activity = getActivity();
            String errMessage = video.episodeId + ":" + video.titleText + ":" + error.getMessage();
            try {
                MyApplication application = (MyApplication) activity.getApplication();
                Tracker tracker = application.getTracker();
                UserStatus status = UserStatus.load(activity);
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("episode")
                        .setAction("error")
                        .setLabel(errMessage)
                        .setCustomDimension(2, status.getLabel())
                        .build());
            } catch (Error | Exception e) {
                e.printStackTrace();
            }

            if (inPictureInPicture) {
                getActivity().finish();
            }
            String title = getString(R.string.title_player_error);
            String message = getString(R.string.player_error, error.toString());
            if (error.isRecoverable()) {
                title = getString(R.string.title_playback_error);
                message = getString(R.string.content_launch_error_with_error_code, error.toString());
            }
            new NonCancelableAlertBuilder(getActivity()).setTitle(title).setMessage(message)
                    .setPositiveButton(R.string.action_ok, AccountCleaner.createClickListener(getActivity())).show();
        }
        // The Crashlytics record is made even when no activity is attached, with the player
        // object, both error codes and the throwable's stack as custom keys.
        FAManager.ErrorLogException exception = new FAManager.ErrorLogException("player_error",
                (error.isRecoverable() ? "LE" : "MP") + error.toString(), null, throwable);
        MyApplication.getInstance().getFaManager().logAlertError((!error.isRecoverable() ? "MP" : "LE")
                + error.toString(), null, "Player", "player_error");
        String playerObject = mediaPlayer == null ? "" : mediaPlayer.toString();
        int whatCode = error.getErrorCode();
        int extraCode = error.getExtraCode();
        String errorInfo = throwable != null
                ? throwable.toString() + " " + Arrays.toString(throwable.getStackTrace()) : "";
        FirebaseCrashlytics.getInstance().setCustomKey("api_name", "onError");
        FirebaseCrashlytics.getInstance().setCustomKey("player_object", playerObject);
        FirebaseCrashlytics.getInstance().setCustomKey("what_code", whatCode);
        FirebaseCrashlytics.getInstance().setCustomKey("extra_code", extraCode);
        FirebaseCrashlytics.getInstance().setCustomKey("error_info", errorInfo);
        exception.getMessage();
        FirebaseCrashlytics.getInstance().recordException(exception);
    }

    /**
     * Only code -4 is handled. An alert is posted to the UI thread, the player stops unless it is
     * still preparing, progress is saved and any pending request is submitted, and
     * picture-in-picture ends by finishing the activity.
     */
    public void handleErrorCode(int code) {
        if (code == -4) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new NonCancelableAlertBuilder(getActivity()).setTitle(R.string.title_player_error)
                                .setMessage(getString(2131689668, code))
                                .setPositiveButton(R.string.action_ok,
                                        AccountCleaner.createClickListener(getActivity())).show();
                    }
                });
            }
            if (!player.isPreparing()) {
                player.stop();
            }
            progressTracker.saveCurrentPosition();
            progressTracker.submitPendingRequest();
            if (inPictureInPicture) {
                finishActivity();
            }
        }
    }

    /**
     * Starts another episode only when the clicked item is a ContentItem2, the player is ready and
     * the id differs from the current one. The position is saved before the stop so the old
     * episode's progress is kept, and the new episode keeps its resume point.
     */
    private final class ItemClickListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof ContentItem2) {
                if (isPlayerReady()) {
                    ContentItem2 episode = (ContentItem2) item;
                    if (!TextUtils.equals(episode.episodeId, video.episodeId)) {
                        progressTracker.saveCurrentPosition();
                        currentIndex = episode.index;
                        updatePlaybackState(PlaybackState.STATE_STOPPED);
                        if (player != null) {
                            player.stop();
                        }
                        playEpisode(PlaybackOverlayFragment.this, video.serviceId, episode.episodeId);
                        String contentId = episode.episodeId;
                        Bundle bundle = new Bundle();
                        bundle.putString("content_id", contentId);
                        bundle.putString("screen_name", "Player");
                        MyApplication.getInstance().getFaManager().logEvent("click_episode", bundle);
                        Analytics.getInstance().trackEvent("fromPlayer", "play_episode", "/Player",
                                episode.episodeId, null);
                    }
                }
            }
        }
    }

    /**
     * Receives transport commands from the session, including those sent through the activity's
     * MediaController, because onAttach binds that controller to this session.
     */
    private final class SessionCallback extends MediaSession.Callback {
        /**
         * Stays non-null only until its own posted runnable runs; while it is set, repeated play
         * or pause requests are dropped.
         */
        private android.os.Handler debounceHandler = null;

        @Override
        public void onPlay() {
            // When the glue's play/pause index is 0, the request goes to the glue's showPause at
            // most once per main-loop turn; otherwise playback is started directly.
            if (controlsHelper.getPlayPauseIndex() == 0) {
                boolean invoke = false;
                if (debounceHandler == null) {
                    invoke = true;
                    debounceHandler = new Handler(Looper.getMainLooper());
                    debounceHandler.post(() -> debounceHandler = null);
                }
                if (invoke) {
                    controlsHelper.showPause();
                }
            } else {
                togglePlayback(true);
            }
        }

        @Override
        public void onPause() {
            // Mirror of onPlay: with index 1, the glue's play state is shown at most once per
            // main-loop turn; otherwise playback pauses.
            if (controlsHelper.getPlayPauseIndex() == 1) {
                boolean invoke = false;
                if (debounceHandler == null) {
                    invoke = true;
                    debounceHandler = new Handler(Looper.getMainLooper());
                    debounceHandler.post(() -> debounceHandler = null);
                }
                if (invoke) {
                    startPlayback();
                }
            } else {
                togglePlayback(false);
            }
        }

        @Override
        public void onSeekTo(long pos) {
            seekToPosition(pos);
        }

        @Override
        public void onSkipToNext() {
            // Also allowed when the player has completed, which lets end-of-episode chain playback
            // advance.
            if (!isPlayerReady() && !(player != null && player.isCompleted())) {
                return;
            }
            Bundle extras = new Bundle();
            int next = currentIndex + 1;
            // currentIndex moves before playFromMediaId, which arrives at onPlayFromMediaId and
            // requests the next stream from position 0. At the end of the queue the player stops
            // and a dialog finishes the activity when OK is pressed.
            if (next < queue.size()) {
                currentIndex++;
                progressTracker.saveCurrentPosition();
                String mediaId = queue.get(next).getDescription().getMediaId();
                if (getActivity() != null) {
                    getActivity().getMediaController().getTransportControls().playFromMediaId(mediaId, extras);
                }
                Analytics.getInstance().trackEvent("fromPlayer", "play_next", "/Player", mediaId, null);
            } else {
                player.stop();
                new NonCancelableAlertBuilder(getActivity()).setTitle(R.string.no_additional_titles)
                        .setMessage(getString(R.string.title_not_available_message))
                        .setCancelable(false)
                        .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishActivity();
                            }
                        }).show();
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (!isPlayerReady()) {
                return;
            }
            updatePlaybackState(PlaybackState.STATE_SKIPPING_TO_PREVIOUS);
            Bundle extras = new Bundle();
            // With no previous item, the current episode restarts at 0 instead.
            int previous = currentIndex - 1;
            if (previous >= 0) {
                currentIndex--;
                progressTracker.saveCurrentPosition();
                String mediaId = queue.get(previous).getDescription().getMediaId();
                if (getActivity() != null) {
                    getActivity().getMediaController().getTransportControls().playFromMediaId(mediaId, extras);
                }
                Analytics.getInstance().trackEvent("fromPlayer", "play_previous", "/Player", mediaId, null);
            } else {
                seekToPosition(0);
            }
        }

        @Override
        public void onFastForward() {
            // Rewind negates the step milliseconds, so seekBy moves backward.
            seekBy(SeekSteps.getStepMillis(fastForwardAmount));
        }

        @Override
        public void onRewind() {
            seekBy(SeekSteps.getStepMillis(rewindAmount) * -1);
        }

        /**
         * Always starts the requested episode from 0 by passing keepResumePoint false, using the
         * current video's service id.
         */
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            updatePlaybackState(PlaybackState.STATE_STOPPED);

            if (player != null && !player.isPreparing()) {
                player.stop();
            }
            requestStream(video.serviceId, mediaId, false);
        }
    }

    /**
     * Reads the state last published through updatePlaybackState from the activity's controller;
     * returns STATE_NONE when there is no activity or no state.
     */
    public int getPlayState() {
        int state = PlaybackState.STATE_NONE;
        Activity activity = getActivity();
        if (activity != null) {
            MediaController mediaController = activity.getMediaController();
            PlaybackState playbackState = mediaController.getPlaybackState();
            if (playbackState != null) {
                state = playbackState.getState();
            }
        }
        return state;
    }

    /**
     * Keeps the controls glue in sync: any state other than NONE refreshes progress, and a
     * metadata change refreshes the glue and the controls row.
     */
    private final MediaController.Callback controllerCallback = new MediaController.Callback() {
        @Override
        public void onPlaybackStateChanged(@Nullable PlaybackState state) {
            if (state == null) return;
            if (state.getState() != PlaybackState.STATE_NONE) {
                controlsHelper.updateProgress();
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            controlsHelper.onMetadataChanged();
            refreshRow();
        }
    };


    /**
     * Creates and activates the session on the first attach; media-button and transport flags are
     * set only before Android O. The activity's MediaController is bound to the session, which
     * getPlayState and the skip calls rely on. The callback registered below is removed in
     * onDetach.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (mediaSession == null && getActivity() != null) {
            mediaSession = new MediaSession(getActivity(), "dAnimeStore");
            mediaSession.setCallback(new SessionCallback());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            }
            mediaSession.setActive(true);
            getActivity().setMediaController(
                    new MediaController(getActivity(), mediaSession.getSessionToken()));
            updatePlaybackState(PlaybackState.STATE_NONE);
        }

        if (getActivity() != null) {
            mediaController = getActivity().getMediaController();
            mediaController.registerCallback(controllerCallback);
        }
    }

    /**
     * Both seek levels default to SeekSteps.normalizeLevel(2) when no preference exists; findLevel
     * then turns them into the amounts used for fast-forward and rewind.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int fastForwardLevel = PreferenceReader.getIntPref(getActivity(),
                SeekSteps.normalizeLevel(2), "default_fast_forward");
        int rewindLevel = PreferenceReader.getIntPref(getActivity(),
                SeekSteps.normalizeLevel(2), "default_rewind");
        fastForwardAmount = SeekSteps.findLevel(fastForwardLevel);
        rewindAmount = SeekSteps.findLevel(rewindLevel);
    }

    /**
     * Clearing pausedByActivity stops togglePlayback from finishing the activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        ScreenTracker.track(this);
        pausedByActivity = false;
        resumed = true;
    }

    /**
     * In picture-in-picture the pause is ignored and playback continues. Before Android O, a
     * playing video asks to stay visible behind; if that is refused, playback pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (inPictureInPicture) {
            return;
        }
        pausedByActivity = true;
        resumed = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && getActivity() != null) {
            if (player.getEventBridge().isPlaying()) {
                boolean behindSucceeded = getActivity().requestVisibleBehind(true);
                hideControlsOverlay(false);
                if (!behindSucceeded) {
                    togglePlayback(false);
                }
            } else {
                getActivity().requestVisibleBehind(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        resumed = false;
        mediaSession.release();
        if (player != null) {
            player.release();
            player = null;
        }
        // Any pending progress request is submitted after the player is released.
        if (progressTracker != null) {
            progressTracker.submitPendingRequest();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mediaController != null) {
            mediaController.unregisterCallback(controllerCallback);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (startTime != 0) {
            // Play time is in whole minutes by integer division: 150000 ms gives 150000 / 60 /
            // 1000 = 2.
            long playTime = (System.currentTimeMillis() - startTime) / 60 / 1000;//分まで
            float speed = 1f;
            if (player != null) {
                speed = player.getSpeed() / 100f;
            }
            Bundle bundle = new Bundle();
            bundle.putString("content_id", video != null ? video.episodeId : "");
            bundle.putString("play_time", String.valueOf((int) playTime));
            bundle.putString("screen_name", "Player");
            bundle.putString("play_speed", Float.toString(speed));
            MyApplication.getInstance().getFaManager().logEvent("finish_play", bundle);
        }
        mediaSession.release();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private long startTime = 0;

    private long pipStartTime = 0;

    @Override
    public void onStart() {
        super.onStart();
        // startTime is set only once per instance, so a stop and restart keeps measuring from the
        // first start.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        Analytics.getInstance().trackScreen("/Player", video != null ? video.episodeId : null);
    }

    /**
     * Entering picture-in-picture disables fading, hides the overlay and records the start time.
     * On leaving it on Android O and later, unless UserAgentProvider.isIdManagerEnabled, the glue
     * is rebuilt for the current queue item and startPlayback is called if the session is paused.
     * The time spent in picture-in-picture is logged in whole minutes.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPicture) {
        if (isInPictureInPicture) {
            controlsHelper.setFadingEnabled(false);
            setControlsOverlayAutoHideEnabled(true);
            hideControlsOverlay(false);
            pipStartTime = System.currentTimeMillis();
        } else {
            controlsHelper.setFadingEnabled(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!UserAgentProvider.isIdManagerEnabled()) {
                    if (controlsHelper != null) {
                        controlsHelper.cancelProgressUpdates();
                    }

                    controlsHelper = new PlayerControlGlue(getActivity(), this,
                            queue.get(currentIndex).getDescription());
                    controlsHelper.updateProgress();

                    if (getPlayState() == PlaybackState.STATE_PAUSED) {
                        startPlayback();
                    }
                }
            }
            showControlsOverlay(true);
            if (pipStartTime != 0) {
                int minutes = (int) ((System.currentTimeMillis() - pipStartTime) / 60 / 1000);
                Bundle bundle = new Bundle();
                bundle.putString("screen_name", "Player");
                bundle.putString("picture_in_picture_play_time", String.valueOf(minutes));
                MyApplication.getInstance().getFaManager().logEvent("picture_in_picture_finish_play", bundle);
                pipStartTime = 0;
            }
        }
        // Updated last, so code earlier in this call still sees the previous mode.
        this.inPictureInPicture = isInPictureInPicture;
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            loadFromIntent(getActivity().getIntent());
        }
    }

    /**
     * An intent for the episode already loaded is ignored. Otherwise the current playback is
     * stopped and its position saved, unless the player is still preparing, and the screen is
     * rebuilt from the new intent.
     */
    public void onNewIntent(Intent intent) {
        PlaybackInfo newVideo = intent.getParcelableExtra("video_file");
        if (TextUtils.equals(video.episodeId, newVideo.episodeId)) {
            return;
        }
        // stop current playback
        if (!player.isPreparing()) {
            if (controlsHelper != null) {
                controlsHelper.cancelProgressUpdates();
            }
            updatePlaybackState(PlaybackState.STATE_STOPPED);
            if (player != null) {
                player.stop();
            }
            if (progressTracker != null) {
                progressTracker.saveCurrentPosition();
            }
        }
        loadFromIntent(intent);
    }

    private boolean inPictureInPicture;

    /**
     * Only Android N up to, but not including, R enters picture-in-picture here; on R and later
     * the call does nothing. The flag is set before the request, so onPause already sees it.
     */
    public void enterPip() {
        if (getActivity() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                inPictureInPicture = true;
                getActivity().enterPictureInPictureMode();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                inPictureInPicture = true;
                getActivity().enterPictureInPictureMode(
                        new PictureInPictureParams.Builder()
                                .build());
            }
        }
    }

    /**
     * seekRelative returns the new position; landing exactly on the duration while playing
     * switches the glue to its play state.
     */
    public void seekBy(int delta) {
        if (player != null) {
            long pos = player.seekRelative(delta);
            long duration = player != null ? player.getDuration() : -1;
            if (pos == duration && player.isPlaying()) {
                controlsHelper.showPlay();
            }
        }
    }

    /**
     * On transient or full focus loss during playback, the glue is set to its play state and
     * resumeOnFocus is set; regaining focus calls showPause only when that flag is set. Other
     * focus changes are ignored.
     */
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                if (getPlayState() == PlaybackState.STATE_PLAYING) {
                    startPlayback();
                    resumeOnFocus = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (resumeOnFocus) {
                    controlsHelper.showPause();
                }
                break;
        }
    }

}
