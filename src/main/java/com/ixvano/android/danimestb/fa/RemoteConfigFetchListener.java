package com.ixvano.android.danimestb.fa;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Registered in FAManager.initialize for the first fetch; like RemoteConfigListener, it changes no
 * state.
 */
final class RemoteConfigFetchListener implements OnCompleteListener<Boolean> {
    @Override
    public final void onComplete(@NonNull Task<Boolean> task) {
    }
}
