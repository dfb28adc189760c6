package com.google.android.exoplayer2.util;

/** Picture types that the frame type detectors report. */
final class VideoFrameUtil {

    enum PictureType { I, P, B, SI, Unknown }

    private VideoFrameUtil() {}
}
