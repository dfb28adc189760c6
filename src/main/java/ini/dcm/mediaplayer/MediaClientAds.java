package ini.dcm.mediaplayer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IntRange;
import androidx.annotation.Nullable;

import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.ui.AdOverlayInfo;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.util.Log;
import com.google.common.collect.ImmutableList;

import ini.dcm.mediaplayer.ibis.IbisPlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds ad configuration and forwards it to an IbisPlayer once one is attached. Without a player,
 * every query returns a fixed fallback: -1 for position, current time, duration and skip offset; 0
 * for total ads; "" for trafficking parameters; false for state checks; and an empty list for cue
 * points.
 */
public class MediaClientAds {

    /** A general error in the IMA SDK. */
    public static final int INTERNAL_ERROR = -1;
    /** The IMA SDK encountered an error parsing a VAST response. */
    public static final int VAST_MALFORMED_RESPONSE = 100;
    /** The IMA SDK is missing information necessary to initialize a request, or the format of that information is invalid. */
    public static final int INVALID_ARGUMENTS = 1101;
    public static final int UNEXPECTED_ADS_LOADED_EVENT = 1206;
    public static final int VAST_TRAFFICKING_ERROR = 200;
    /** The IMA SDK was not able to initialize the AdsManager because it failed to load ads from the ad server. */
    public static final int VAST_LOAD_TIMEOUT = 301;
    /** There were too many redirects in the Vast Wrapper. */
    public static final int VAST_TOO_MANY_REDIRECTS = 302;
    /** An error occurred while the IMA SDK was attempting to play media. */
    public static final int VIDEO_PLAY_ERROR = 400;
    /** The IMA SDK was not able to initialize the AdsManager because it failed to load the VAST media files. */
    public static final int VAST_MEDIA_LOAD_TIMEOUT = 402;
    /** An error occurred while the IMA SDK was attempting to load the contents of the VAST, but it was not able to find a compatible form of the asset amongst the MediaFiles. */
    public static final int VAST_LINEAR_ASSET_MISMATCH = 403;
    /** An unexpected error occurred and the cause is not known. */
    public static final int UNKNOWN_ERROR = 900;
    /** An error occurred while displaying overlay ads. */
    public static final int OVERLAY_AD_PLAYING_FAILED = 500;
    /** Failed to load overlay ad. */
    public static final int OVERLAY_AD_LOADING_FAILED = 502;
    /** Failed to load companion ad. */
    public static final int COMPANION_AD_LOADING_FAILED = 603;
    /** There was an error playing non-linear ad. */
    public static final int VAST_NONLINEAR_ASSET_MISMATCH = 503;
    /** An unknown error occurred while receiving an ad response. */
    public static final int UNKNOWN_AD_RESPONSE = 1010;
    /** Failed to request ads, the ad request URL may be unavailable. */
    public static final int FAILED_TO_REQUEST_ADS = 1005;
    public static final int ADS_REQUEST_NETWORK_ERROR = 1012;
    public static final int VAST_ASSET_NOT_FOUND = 1007;
    /** A VAST response contained no Ads. */
    public static final int VAST_EMPTY_RESPONSE = 1009;
    /** The Player was unable to provide the list of ad cuePoints for the custom playback flow. */
    public static final int PLAYLIST_NO_CONTENT_TRACKING = 1205;

    private IbisPlayer player;
    private ImaAdsLoader.Builder adsLoaderBuilder;
    private String adTagUri;
    private AdViewProvider adViewProvider;
    private OnAdEventListener onAdEventListener;
    private OnAdErrorListener onAdErrorListener;
    private boolean disableAdsPlayback;
    private Snapback snapbackPattern;

    /**
     * Passing null detaches and forwards nothing. Only these five values are pushed here.
     * disableAdsPlayback and the snapback pattern reach the player only through their setters
     * while a player is attached.
     */
    void attachPlayer(IbisPlayer player) {
        this.player = player;
        if (player != null) {
            player.setAdsLoaderBuilder(adsLoaderBuilder);
            player.setAdTagUrl(adTagUri);
            player.setAdMediaSourceFactory(adViewProvider);
            player.setOnAdEventListener(onAdEventListener);
            player.setOnAdErrorListener(onAdErrorListener);
        }
    }

    public void focusSkipButton() {
        if (player != null) {
            player.focusSkipButton();
        }
    }

    public List<Float> getAdCuePoints() {
        List<Float> cuePoints = new ArrayList<>();
        if (player != null) {
            // When attached, the player's list is returned as is, not the fresh empty list.
            cuePoints = player.getAdCuePoints();
        }
        return cuePoints;
    }

    public int getAdPosition() {
        int adPosition = -1;
        if (player != null) {
            adPosition = player.getAdPosition();
        }
        return adPosition;
    }

    public double getCurrentTime() {
        double time = -1.0;
        if (player != null) {
            time = player.getAdCurrentTime();
        }
        return time;
    }

    public boolean getDisableAdsPlayback() {
        return disableAdsPlayback;
    }

    public double getDuration() {

        double adDuration = -1.0;
        if (player != null) {
            adDuration = player.getAdDuration();
        }
        return adDuration;
    }

    public double getSkipTimeOffset() {
        double adSkipTimeOffset = -1.0;
        if (player != null) {
            adSkipTimeOffset = player.getSkipTimeOffset();
        }
        return adSkipTimeOffset;
    }

    public Snapback getSnapbackPattern() {
        return snapbackPattern;
    }

    public int getTotalAds() {
        int totalAds = 0;
        if (player != null) {
            totalAds = player.getTotalAds();
        }
        return totalAds;
    }

    public String getTraffickingParameters() {
        String traffickingParameters = "";
        if (player != null) {
            traffickingParameters = player.getTraffickingParameters();
        }
        return traffickingParameters;
    }

    public boolean isAdActive() {
        boolean adInProgress = false;
        if (player != null) {
            // "Active" here is whatever the player reports from isPlayingAd().
            adInProgress = player.isPlayingAd();
        }
        return adInProgress;
    }

    public boolean isAdPlaying() {
        boolean adPlaying = false;
        // isAdActive is true only with a player attached, so player is non-null inside this
        // branch.
        if (isAdActive()) {
            adPlaying = player.isPlaying();
        }
        return adPlaying;
    }

    public boolean isSkippable() {
        boolean skippable = false;
        if (player != null) {
            skippable = player.isAdSkippable();
        }
        return skippable;
    }

    public void pause() {
        // Pauses only a playing ad, so repeated calls are harmless.
        if (isAdPlaying()) {
            if (player != null) {
                player.pause();
            }
        }
    }

    public void resume() {
        // Resumes only an active ad that is not already playing.
        if (isAdActive() && !isAdPlaying()) {
            if (player != null) {
                player.start();
            }
        }
    }

    public void setDisableAdsPlayback(boolean disableAdsPlayback) {
        this.disableAdsPlayback = disableAdsPlayback;
        if (player != null) {
            player.setDisableAdsPlayback(disableAdsPlayback);
        }
    }

    public void setSnapbackPattern(Snapback snapbackPattern) {
        this.snapbackPattern = snapbackPattern;
        if (player != null) {
            player.setSnapbackPattern(snapbackPattern);
        }
    }

    public void skip() {
        if (player != null) {
            player.skipAd();
        }
    }

    /**
     * Restores the constructor defaults and detaches the player. A later attachPlayer on this
     * instance would push nulls for the loader builder, tag URL, view provider and listeners.
     */
    void reset() {
        this.adsLoaderBuilder = null;
        this.adTagUri = null;
        this.adViewProvider = null;
        this.onAdEventListener = null;
        this.onAdErrorListener = null;
        this.disableAdsPlayback = false;
        this.snapbackPattern = Snapback.LAST;

        this.player = null;
    }

    /**
     * Instances come only from Builder.build(). Ads playback starts enabled and snapback starts at
     * LAST.
     */
    private MediaClientAds(ImaAdsLoader.Builder adsLoaderBuilder, String adTagUri, AdViewProvider adViewProvider, OnAdEventListener adEventListener, OnAdErrorListener adErrorListener) {
        this.adsLoaderBuilder = adsLoaderBuilder;
        this.adTagUri = adTagUri;
        this.adViewProvider = adViewProvider;
        this.onAdEventListener = adEventListener;
        this.onAdErrorListener = adErrorListener;
        this.disableAdsPlayback = false;

        this.snapbackPattern = Snapback.LAST;
    }

    /**
     * Listener interface for Ad Events.
     */
    public interface OnAdEventListener {
        /**
         * Called for each ad event.
         */
        void onAdEvent(Event event);
    }

    /**
     * Listener interface for Ad Errors.
     */
    public interface OnAdErrorListener {
        /**
         * Called when an ad error occurs.
         *
         * @param error the error code
         * @param message the error message
         */
        void onAdError(int error, String message);
    }

    /**
     * Listener interface for companion ad clicks.
     */
    public interface OnCompanionAdClickListener {
        /**
         * Called when a companion ad is clicked.
         */
        void onClick();
    }

    public enum Snapback {
        LAST,
        NONE
    }

    public enum Event {
        AD_BREAK_ENDED,
        AD_BREAK_FETCH_ERROR,
        AD_BREAK_READY,
        AD_BREAK_STARTED,
        AD_BUFFERING,
        AD_PERIOD_ENDED,
        AD_PERIOD_STARTED,
        AD_PROGRESS,
        ALL_ADS_COMPLETED,
        CLICKED,
        COMPLETED,
        CONTENT_PAUSE_REQUESTED,
        CONTENT_RESUME_REQUESTED,
        CUEPOINTS_CHANGED,
        FIRST_QUARTILE,
        ICON_FALLBACK_IMAGE_CLOSED,
        ICON_TAPPED,
        LOADED,
        LOG,
        MIDPOINT,
        PAUSED,
        RESUMED,
        SKIPPABLE_STATE_CHANGED,
        SKIPPED,
        STARTED,
        TAPPED,
        THIRD_QUARTILE
    }

    /**
     * Additional information about an overlay view.
     */
    public static class ClientAdOverlayInfo{

        /** Purpose for control views. */
        public static final int PURPOSE_CONTROLS = 1;
        /** Purpose for close-buttons that close the ad. */
        public static final int PURPOSE_CLOSE_AD = 2;
        /** Purpose for views with other or unknown purposes. */
        public static final int PURPOSE_OTHER = 3;
        /** Purpose for views that are not visible. */
        public static final int PURPOSE_NOT_VISIBLE = 4;

        /**
         * Built once in the constructor; purpose is expected to be one of the PURPOSE_ constants
         * above.
         */
        private AdOverlayInfo mAdOverlayInfo;

        public ClientAdOverlayInfo(View view, int purpose, String description) {
            AdOverlayInfo.Builder builder = new AdOverlayInfo.Builder(view, purpose);
            builder.setDetailedReason(description);
            mAdOverlayInfo = builder.build();
        }

        public ClientAdOverlayInfo(View view, int purpose) {
            AdOverlayInfo.Builder builder = new AdOverlayInfo.Builder(view, purpose);
            mAdOverlayInfo = builder.build();
        }
    }

    /** Implementation for native AdView layout */
    public static class ClientAdViewProvider implements AdViewProvider {

        private ViewGroup mAdViewGroup;
        private List<ClientAdOverlayInfo> mClientAdOverlayInfoList;

        public ClientAdViewProvider(ViewGroup viewGroup, List<ClientAdOverlayInfo> clientOverlayInfos) {
            // The list reference is kept, not copied, so later changes to the caller's list show
            // up on the next getAdOverlayInfos call.
            mAdViewGroup = viewGroup;
            mClientAdOverlayInfoList = clientOverlayInfos;
        }

        @Override
        @Nullable
        public ViewGroup getAdViewGroup() {
            Log.d("MediaClientAds", "mAdViewGroup: " + mAdViewGroup);
            return mAdViewGroup;
        }

        @Override
        public List<AdOverlayInfo> getAdOverlayInfos() {
            // A null list yields an empty result. Each call returns a new immutable snapshot that
            // later list changes do not affect.
            List<AdOverlayInfo> imaAdOverlayInfoList = new ArrayList<>();
            if (mClientAdOverlayInfoList != null) {
                for (ClientAdOverlayInfo clientAdOverlayInfo : mClientAdOverlayInfoList) {
                    imaAdOverlayInfoList.add(clientAdOverlayInfo.mAdOverlayInfo);
                }
            }
            return ImmutableList.copyOf(imaAdOverlayInfoList);
        }
    }

    /** Class for building a Slots container. */
    public static class Slots {

        private Collection<CompanionAdSlot> mCompanionAdSlots = new ArrayList<>();

        /** Add a slot to the SlotContainer.*/
        public void addSlot(ViewGroup slotContainer, int width, int height, final OnCompanionAdClickListener listener) {
            // A fresh slot is created per call. The listener is captured as given; a null listener
            // would throw only when the companion ad is clicked.
            CompanionAdSlot companionAdSlot = ImaSdkFactory.getInstance().createCompanionAdSlot();
            companionAdSlot.setContainer(slotContainer);
            companionAdSlot.setSize(width, height);
            companionAdSlot.addClickListener(new CompanionAdSlot.ClickListener() {
                @Override
                public void onCompanionAdClick() {
                    listener.onClick();
                }
            });
            mCompanionAdSlots.add(companionAdSlot);
        }
    }

    /** Settings to be used for configuring ad requests. */
    public static class Settings {

        private ImaSdkSettings mImaSdkSettings;

        public Settings() {
            // Each Settings owns its own ImaSdkSettings; the setters below write straight through
            // to it.
            mImaSdkSettings = ImaSdkFactory.getInstance().createImaSdkSettings();
        }

        /** Sets the debug mode. */
        public void setDebugMode(boolean debugMode) {
            mImaSdkSettings.setDebugMode(debugMode);
        }

        /**
         * Sets the language to use in the user interface.
         */
        public void setLanguage(String language) {
            mImaSdkSettings.setLanguage(language);
        }

        /*
         * Set the maximum number of redirects that are allowed when making a VAST request.
         */
        public void setMaxRedirects(int maxRedirects) {
            mImaSdkSettings.setMaxRedirects(maxRedirects);
        }

        /**
         * Sets the player type to send to the ad server.
         */
        public void setPlayerType(String playerType) {
            mImaSdkSettings.setPlayerType(playerType);
        }

        /**
         * Sets the player version to send to the ad server.
         */
        public void setPlayerVersion(String playerVersion) {
            mImaSdkSettings.setPlayerVersion(playerVersion);
        }

        /**
         * Sets the PPID.
         */
        public void setPpid(String ppid) {
            mImaSdkSettings.setPpid(ppid);
        }

        /**
         * Sets a unique identifier for the video session.
         */
        public void setSessionId(String sessionId) {
            mImaSdkSettings.setSessionId(sessionId);
        }
    }

    /**
     * mBuilder is created in the constructor from the context, and each setter replaces it with
     * the builder returned by the IMA call. build() may be called more than once; each call wraps
     * the current overlay list in a new ClientAdViewProvider.
     */
    public static class Builder {

        private String mAdTagUri;
        private ViewGroup mAdViewGroup;
        private ImaAdsLoader.Builder mBuilder;
        private AdViewProvider mAdViewProvider;
        /**
         * A raw List, but ClientAdViewProvider iterates it as ClientAdOverlayInfo. Any other
         * element type throws ClassCastException when overlay infos are read, not when they are
         * registered.
         */
        private List mClientAdOverlayInfoList;
        private OnAdErrorListener mOnAdErrorListener;
        private OnAdEventListener mOnAdEventListener;

        /**
         * Create ClientAds builder
         *
         * @param context        The context of container activity
         * @param adUri          The ad url provided by publisher
         * @param adViewGroup    The ad view.
         */
        public Builder(Context context, String adUri, ViewGroup adViewGroup) {
            mBuilder = new ImaAdsLoader.Builder(context);
            this.mAdTagUri = adUri;
            this.mAdViewGroup = adViewGroup;
        }

        /**
         * Build the builder to ClientAds type MediaClientAds.
         * @return Instance of MediaClientAds
         */
        public MediaClientAds build() {
            // Overlay infos registered after build() do not reach an already built instance.
            mAdViewProvider = new ClientAdViewProvider(mAdViewGroup, mClientAdOverlayInfoList);
            return new MediaClientAds(mBuilder, mAdTagUri, mAdViewProvider, mOnAdEventListener, mOnAdErrorListener);
        }

        public Builder registerFriendlyObstruction(List clientAdOverlayInfoList) {
            // Replaces any earlier list. A null list is allowed and yields no overlay infos.
            mClientAdOverlayInfoList = clientAdOverlayInfoList;
            return this;
        }

        /**
         * Adds AdErrorListener to receive error callbacks.
         *
         * @param listener The listener to be notified about ad errors.
         */
        public Builder setAdErrorListener(OnAdErrorListener listener) {
            mOnAdErrorListener = listener;
            return this;
        }

        /**
         * Adds AdEvent listener to receive event callbacks.
         */
        public Builder setAdEventListener(OnAdEventListener listener) {
            mOnAdEventListener = listener;
            return this;
        }

        /**
         * Sets the MIME types to search for in an ad media response.
         *
         * @param adMediaMimeTypes A list containing {@link String} media MIME types.
         */
        public Builder setAdMediaMimeTypes(List<String> adMediaMimeTypes) {
            mBuilder = mBuilder.setAdMediaMimeTypes(adMediaMimeTypes);
            return this;
        }

        /**
         * Sets the duration in milliseconds for a media preload timeout.
         *
         * @param adPreloadTimeoutMs The ad preload timeout in milliseconds.
         */
        public Builder setAdPreloadTimeoutMs(long adPreloadTimeoutMs) {
            // Any Exception is logged as a warning; any other Throwable is dropped silently.
            // Either way the builder is returned and the timeout stays at its previous value. The
            // bitrate and load timeout setters below follow the same pattern.
            try {
                mBuilder = mBuilder.setAdPreloadTimeoutMs(adPreloadTimeoutMs);
            } catch (Exception e){
                ini.dcm.mediaplayer.ibis.MediaLog.logWarning("MediaClientAds", "error while setting ad preload timeoutMs: " + e);
            } catch(Throwable t){
                // do nothing
            }
            return this;
        }

        /**
         * Sets whether to continue playing the next media item for playlists of ads.
         *
         * @param enableContinuousPlayback Enables playing the next in queue with playlist requests.
         */
        public Builder setContinuousPlayback(boolean enableContinuousPlayback) {
            mBuilder = mBuilder.setEnableContinuousPlayback(enableContinuousPlayback);
            return this;
        }

        /**
         * Sets whether to enable the debug mode for the ads loader.
         *
         * @param enableDebugMode Enables verbose debug logging.
         */
        public Builder setDebugModeEnabled(boolean enableDebugMode) {
            mBuilder = mBuilder.setDebugModeEnabled(enableDebugMode);
            return this;
        }

        /**
         * Sets whether to focus the skip button (when available) when an ad starts.
         *
         * @param focusSkipButtonWhenAvailable Whether to focus the skip button when available.
         */
        public Builder setFocusSkipButtonWhenAvailable(boolean focusSkipButtonWhenAvailable) {
            mBuilder =
                    mBuilder.setFocusSkipButtonWhenAvailable(focusSkipButtonWhenAvailable);
            return this;
        }

        /**
         * Sets the maximum recommended bitrate of a media file.
         *
         * @param bitrateKbps The maximum recommended bitrate of a media file.
         */
        public Builder setMaxMediaBitrate(@IntRange(from = 1) int bitrateKbps) {
            try {
                mBuilder = mBuilder.setMaxMediaBitrate(bitrateKbps);
            } catch (Exception e){
                ini.dcm.mediaplayer.ibis.MediaLog.logWarning("MediaClientAds", "error while setting max media bitrate: " + e);
            } catch(Throwable t){
                // do nothing
            }
            return this;
        }

        /**
         * Sets the duration in milliseconds for a media load timeout.
         *
         * @param mediaLoadTimeoutMs The media load timeout in milliseconds.
         */
        public Builder setMediaLoadTimeoutMs(@IntRange(from = 1) int mediaLoadTimeoutMs) {
            try {
                mBuilder = mBuilder.setMediaLoadTimeoutMs(mediaLoadTimeoutMs);
            } catch (Exception e){
                ini.dcm.mediaplayer.ibis.MediaLog.logWarning("MediaClientAds", "error while setting media load timeoutMs: " + e);
            } catch(Throwable t){
                // do nothing
            }
            return this;
        }

        /**
         * Sets whether to play ad breaks that start at position 0 before playing the content.
         *
         * @param playAdBeforeStartPosition Whether to play ad breaks that start at position 0 before
         *                                  playing the content.
         */
        public Builder setPlayAdBeforeStartPosition(boolean playAdBeforeStartPosition) {
            mBuilder =
                    mBuilder.setPlayAdBeforeStartPosition(playAdBeforeStartPosition);
            return this;
        }

        /**
         * Sets the IMA SDK settings.
         *
         * @param mImaSdkSettings The settings to use for ad requests.
         * @see MediaClientAds.Settings
         */
        public Builder setSettings(Settings settings) {
            // A null Settings throws NullPointerException on the field access.
            mBuilder = mBuilder.setImaSdkSettings(settings.mImaSdkSettings);
            return this;
        }

        /**
         * Sets the companion ad slots.
         *
         * @param mCompanionAdSlots Sets the slots to show companion ads.
         * @see MediaClientAds.Slots
         */
        public Builder setSlots(Slots slots) {
            // The returned builder is not reassigned here. ImaAdsLoader.Builder setters return the
            // same builder, so the effect matches the other setters.
            mBuilder.setCompanionAdSlots(slots.mCompanionAdSlots);
            return this;
        }

        /**
         * Sets the duration in milliseconds for a VAST load timeout.
         *
         * @param vastLoadTimeoutMs The VAST load timeout in milliseconds.
         */
        public Builder setVastLoadTimeoutMs(@IntRange(from = 1) int vastLoadTimeoutMs) {
            try {
                mBuilder = mBuilder.setVastLoadTimeoutMs(vastLoadTimeoutMs);
            } catch (Exception e){
                ini.dcm.mediaplayer.ibis.MediaLog.logWarning("MediaClientAds", "error while setting vast load timeoutMs: " + e);
            } catch(Throwable t){
                // do nothing
            }
            return this;
        }
    }
}
