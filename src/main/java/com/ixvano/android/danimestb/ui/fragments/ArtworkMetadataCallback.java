/*
 * Picasso load target that, once the artwork bitmap arrives, stores it as the ART bitmap on a
 * MediaMetadata builder and pushes the rebuilt metadata to the overlay fragment's media session. A
 * failed load or a placeholder changes nothing, so the session keeps whatever metadata it already
 * had.
 */
package com.ixvano.android.danimestb.ui.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadata;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

final class ArtworkMetadataCallback implements Target {

    final android.media.MediaMetadata.Builder metadataBuilder;

    final PlaybackOverlayFragment overlayFragment;

    ArtworkMetadataCallback(PlaybackOverlayFragment fragment, android.media.MediaMetadata.Builder builder) {
        this.overlayFragment = fragment;
        this.metadataBuilder = builder;
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        // Nothing to do.
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        android.media.MediaMetadata.Builder builder = this.metadataBuilder;
        // The builder given at construction is changed in place, so any later build() from that
        // same builder also carries this artwork.
        builder.putBitmap("android.media.metadata.ART", bitmap);
        this.overlayFragment.mediaSession.setMetadata(builder.build());
    }
}
