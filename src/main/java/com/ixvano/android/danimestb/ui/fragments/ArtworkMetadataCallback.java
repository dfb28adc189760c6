package com.ixvano.android.danimestb.ui.fragments;

import android.graphics.Bitmap;
import android.media.MediaMetadata;

import com.squareup.picasso.x;

/**
 * Puts downloaded artwork into the media session's metadata.
 */
final class ArtworkMetadataCallback implements x {

    final android.media.MediaMetadata.Builder metadataBuilder;

    final PlaybackOverlayFragment overlayFragment;

    ArtworkMetadataCallback(PlaybackOverlayFragment fragment, android.media.MediaMetadata.Builder builder) {
        this.overlayFragment = fragment;
        this.metadataBuilder = builder;
    }

    @Override
    public void a() {
        // Nothing to do.
    }

    @Override
    public void b(Bitmap bitmap) {
        android.media.MediaMetadata.Builder builder = this.metadataBuilder;
        // The shared builder is changed in place, so this artwork stays in every later build of
        // it, and the session gets a new snapshot.
        builder.putBitmap("android.media.metadata.ART", bitmap);
        this.overlayFragment.mediaSession.setMetadata(builder.build());
    }
}
