// Stand-in for Google's PAL SDK (not served by any registry): the values a nonce is requested for.
package com.google.ads.interactivemedia.pal;

import java.util.Set;

/**
 * Of these fields only nonceLengthLimit is read, by this stub's NonceLoader to cut its random
 * token. The rest are stored and never read, so they do not shape the nonce the way the values
 * given to PAL do.
 */
public final class NonceRequest {
    final Boolean continuousPlayback;
    final String descriptionURL;
    final Boolean iconsSupported;
    final Integer nonceLengthLimit;
    final String playerType;
    final String playerVersion;
    final String ppid;
    final String sessionId;
    final Set<Integer> supportedApiFrameworks;
    final Integer videoPlayerHeight;
    final Integer videoPlayerWidth;
    final Boolean willAdAutoPlay;
    final Boolean willAdPlayMuted;

    private NonceRequest(Builder b) {
        continuousPlayback = b.continuousPlayback;
        descriptionURL = b.descriptionURL;
        iconsSupported = b.iconsSupported;
        nonceLengthLimit = b.nonceLengthLimit;
        playerType = b.playerType;
        playerVersion = b.playerVersion;
        ppid = b.ppid;
        sessionId = b.sessionId;
        supportedApiFrameworks = b.supportedApiFrameworks;
        videoPlayerHeight = b.videoPlayerHeight;
        videoPlayerWidth = b.videoPlayerWidth;
        willAdAutoPlay = b.willAdAutoPlay;
        willAdPlayMuted = b.willAdPlayMuted;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Boolean continuousPlayback;
        private String descriptionURL;
        private Boolean iconsSupported;
        private Integer nonceLengthLimit;
        private String playerType;
        private String playerVersion;
        private String ppid;
        private String sessionId;
        private Set<Integer> supportedApiFrameworks;
        private Integer videoPlayerHeight;
        private Integer videoPlayerWidth;
        private Boolean willAdAutoPlay;
        private Boolean willAdPlayMuted;

        public Builder continuousPlayback(Boolean value) {
            continuousPlayback = value;
            return this;
        }

        public Builder descriptionURL(String value) {
            descriptionURL = value;
            return this;
        }

        public Builder iconsSupported(Boolean value) {
            iconsSupported = value;
            return this;
        }

        public Builder nonceLengthLimit(Integer value) {
            nonceLengthLimit = value;
            return this;
        }

        public Builder playerType(String value) {
            playerType = value;
            return this;
        }

        public Builder playerVersion(String value) {
            playerVersion = value;
            return this;
        }

        public Builder ppid(String value) {
            ppid = value;
            return this;
        }

        public Builder sessionId(String value) {
            sessionId = value;
            return this;
        }

        public Builder supportedApiFrameworks(Set<Integer> value) {
            supportedApiFrameworks = value;
            return this;
        }

        public Builder videoPlayerHeight(Integer value) {
            videoPlayerHeight = value;
            return this;
        }

        public Builder videoPlayerWidth(Integer value) {
            videoPlayerWidth = value;
            return this;
        }

        public Builder willAdAutoPlay(Boolean value) {
            willAdAutoPlay = value;
            return this;
        }

        public Builder willAdPlayMuted(Boolean value) {
            willAdPlayMuted = value;
            return this;
        }

        public NonceRequest build() {
            return new NonceRequest(this);
        }
    }
}
