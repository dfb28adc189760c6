/*
 * Kotlin Function1 adapter that casts its argument to PreparingCustomDataError and passes it, with
 * the held overlay fragment, to PlaybackOverlayFragment.showPlayerError, returning that call's
 * result. An argument of any other type throws ClassCastException.
 */
package com.ixvano.android.danimestb.ui.fragments;

import com.ixvano.android.danimestb.data.PreparingCustomDataError;

import kotlin.jvm.functions.Function1;

public final class PreparingErrorHandler implements Function1 {

    public final PlaybackOverlayFragment overlayFragment;

    public PreparingErrorHandler(PlaybackOverlayFragment overlayFragment) {
        this.overlayFragment = overlayFragment;
    }

    @Override
    public Object invoke(Object error) {
        return PlaybackOverlayFragment.showPlayerError(this.overlayFragment, (PreparingCustomDataError) error);
    }
}
