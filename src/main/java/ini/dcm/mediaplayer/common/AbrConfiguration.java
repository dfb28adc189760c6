/*
 * Immutable adaptive-bitrate limits made through the nested Builder: its setters store one value
 * or a pair and return the builder for chaining, and build copies them into final fields. A limit
 * never set stays 0, which by the class's rule means no limit.
 */
package ini.dcm.mediaplayer.common;

/**
 * Limits of the adaptive bitrate choice: the video bitrate range, the largest video size and the
 * target buffer size in bytes. A value of 0 or less means no limit.
 */
public final class AbrConfiguration {
    public final int minVideoBitrate;
    public final int maxVideoBitrate;
    public final int maxVideoWidth;
    public final int maxVideoHeight;
    public final int targetBufferBytes;

    /**
     * Values are copied at build time, so later builder changes leave an already built
     * configuration untouched.
     */
    private AbrConfiguration(Builder builder) {
        minVideoBitrate = builder.minVideoBitrate;
        maxVideoBitrate = builder.maxVideoBitrate;
        maxVideoWidth = builder.maxVideoWidth;
        maxVideoHeight = builder.maxVideoHeight;
        targetBufferBytes = builder.targetBufferBytes;
    }

    public static final class Builder {
        private int minVideoBitrate;
        private int maxVideoBitrate;
        private int maxVideoWidth;
        private int maxVideoHeight;
        private int targetBufferBytes;

        /**
         * Both bounds are stored as given; setVideoBitrateRange(0, 3000000), for example, leaves
         * only an upper bound under the 0-means-no-limit rule.
         */
        public Builder setVideoBitrateRange(int minVideoBitrate, int maxVideoBitrate) {
            this.minVideoBitrate = minVideoBitrate;
            this.maxVideoBitrate = maxVideoBitrate;
            return this;
        }

        public Builder setMaxVideoSize(int maxVideoWidth, int maxVideoHeight) {
            this.maxVideoWidth = maxVideoWidth;
            this.maxVideoHeight = maxVideoHeight;
            return this;
        }

        public Builder setTargetBufferBytes(int targetBufferBytes) {
            this.targetBufferBytes = targetBufferBytes;
            return this;
        }

        public AbrConfiguration build() {
            return new AbrConfiguration(this);
        }
    }
}
