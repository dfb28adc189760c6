/*
 * Adapts a Kotlin one-argument function for PlaybackOverlayFragment. It receives a video URL
 * string, forwards it with the playback item captured at construction to applyVideoUrl, and
 * returns that result.
 */
package com.ixvano.android.danimestb.ui.fragments;

import kotlin.jvm.functions.Function1;
import app.model.PlaybackInfo;

public final class PlaybackOverlayCallback implements Function1 {
    public final PlaybackOverlayFragment fragment;
    public final PlaybackInfo item;

    public PlaybackOverlayCallback(PlaybackOverlayFragment fragment, PlaybackInfo item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public final Object invoke(Object url) {
        PlaybackInfo info = this.item;
        return PlaybackOverlayFragment.applyVideoUrl(this.fragment, info, (String) url);
    }
}
