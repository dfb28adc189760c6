// Stand-in for ExoPlayer's IMA extension (extension-ima, not served for 2.19.1) as the player's
// fork of it is called, over the IMA SDK stand-in: it loads and plays no ads. Each ad tag gets an
// ad playback state without ad groups, so the content plays at once; ad queries answer "no ad".
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ImaAdsLoader implements AdsLoader {
    private final Builder builder;
    @Nullable
    private Player player;
    private boolean disableAdsPlayback;
    private boolean snapbackPattern;
    @Nullable
    private Object qoeManager;

    private ImaAdsLoader(Builder builder) {
        this.builder = builder;
    }

    @Override
    public void setPlayer(@Nullable Player player) {
        // Only stores the player. ExoPlayer's loader first checks that it is called on the main
        // looper and that the player uses that looper; neither is checked here.
        this.player = player;
    }

    @Override
    public void release() {
        player = null;
    }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {
    }

    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId,
            AdViewProvider adViewProvider, EventListener eventListener) {
        // Answers at once with an ad playback state that has no ad groups, so the content plays
        // with no ads and adViewProvider is ignored. ExoPlayer's ImaAdsLoader instead requests ads
        // for adTagDataSpec from IMA and builds ad groups from the returned cue points.
        eventListener.onAdPlaybackState(new AdPlaybackState(adsId));
    }

    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
    }

    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup,
            IOException exception) {
    }

    public void setDisableAdsPlayback(boolean disable) {
        disableAdsPlayback = disable;
    }

    public void setSnapbackPattern(boolean snapback) {
        snapbackPattern = snapback;
    }

    /** Takes the player's QoE manager, which would be told of ad starts and ends. */
    public void setQoEManager(Object qoeManager) {
        this.qoeManager = qoeManager;
    }

    public void skipAd() {
    }

    public void focusSkipButton() {
    }

    public boolean isSkippable() {
        return false;
    }

    public int getTotalAds() {
        return 0;
    }

    public String getTraffickingParameters() {
        return "";
    }

    public double getDuration() {
        return -1.0;
    }

    public int getAdPosition() {
        return -1;
    }

    public double getSkipTimeOffset() {
        return -1.0;
    }

    public double getCurrentTime() {
        return -1.0;
    }

    public List<Float> getAdCuePoints() {
        return new ArrayList<>();
    }

    public static final class Builder {
        private final Context context;
        @Nullable
        private AdErrorEvent.AdErrorListener adErrorListener;
        @Nullable
        private AdEvent.AdEventListener adEventListener;
        @Nullable
        private List<String> adMediaMimeTypes;
        @Nullable
        private Collection<CompanionAdSlot> companionAdSlots;
        @Nullable
        private ImaSdkSettings imaSdkSettings;
        private long adPreloadTimeoutMs;
        private int vastLoadTimeoutMs;
        private int mediaLoadTimeoutMs;
        private int maxMediaBitrate;
        private boolean focusSkipButtonWhenAvailable;
        private boolean playAdBeforeStartPosition;
        private boolean debugModeEnabled;
        private boolean enableContinuousPlayback;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setAdErrorListener(AdErrorEvent.AdErrorListener adErrorListener) {
            this.adErrorListener = adErrorListener;
            return this;
        }

        public Builder setAdEventListener(AdEvent.AdEventListener adEventListener) {
            this.adEventListener = adEventListener;
            return this;
        }

        public Builder setAdMediaMimeTypes(List<String> adMediaMimeTypes) {
            this.adMediaMimeTypes = adMediaMimeTypes;
            return this;
        }

        public Builder setCompanionAdSlots(Collection<CompanionAdSlot> companionAdSlots) {
            this.companionAdSlots = companionAdSlots;
            return this;
        }

        public Builder setImaSdkSettings(ImaSdkSettings imaSdkSettings) {
            this.imaSdkSettings = imaSdkSettings;
            return this;
        }

        public Builder setAdPreloadTimeoutMs(long adPreloadTimeoutMs) {
            this.adPreloadTimeoutMs = adPreloadTimeoutMs;
            return this;
        }

        public Builder setVastLoadTimeoutMs(int vastLoadTimeoutMs) {
            this.vastLoadTimeoutMs = vastLoadTimeoutMs;
            return this;
        }

        public Builder setMediaLoadTimeoutMs(int mediaLoadTimeoutMs) {
            this.mediaLoadTimeoutMs = mediaLoadTimeoutMs;
            return this;
        }

        public Builder setMaxMediaBitrate(int bitrate) {
            this.maxMediaBitrate = bitrate;
            return this;
        }

        public Builder setFocusSkipButtonWhenAvailable(boolean focusSkipButtonWhenAvailable) {
            this.focusSkipButtonWhenAvailable = focusSkipButtonWhenAvailable;
            return this;
        }

        public Builder setPlayAdBeforeStartPosition(boolean playAdBeforeStartPosition) {
            this.playAdBeforeStartPosition = playAdBeforeStartPosition;
            return this;
        }

        public Builder setDebugModeEnabled(boolean debugModeEnabled) {
            this.debugModeEnabled = debugModeEnabled;
            return this;
        }

        public Builder setEnableContinuousPlayback(boolean enableContinuousPlayback) {
            this.enableContinuousPlayback = enableContinuousPlayback;
            return this;
        }

        /**
         * The loader never reads the builder's listeners, settings and timeouts, since it plays no
         * ads; ExoPlayer's builder passes them to IMA.
         */
        public ImaAdsLoader build() {
            return new ImaAdsLoader(this);
        }
    }
}
