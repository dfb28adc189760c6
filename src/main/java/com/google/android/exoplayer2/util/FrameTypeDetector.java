package com.google.android.exoplayer2.util;

import com.google.android.exoplayer2.decoder.CryptoInfo;

import java.nio.ByteBuffer;

/** Tells whether a sample is an inter-coded (P or B) picture. */
interface FrameTypeDetector {

    boolean isInterFrame(ByteBuffer nal, CryptoInfo layout, int nalOffset);
}
