/*
 * Receives the real-time Remote Config callbacks registered in FAManager.initialize: onUpdate
 * reads the set of updated keys, and onError reads the error code.
 */
package com.ixvano.android.danimestb.fa;

import androidx.annotation.NonNull;

import com.google.firebase.remoteconfig.ConfigUpdate;
import com.google.firebase.remoteconfig.ConfigUpdateListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;

import java.util.Objects;

final class RemoteConfigListener implements ConfigUpdateListener {

  @Override
  public final void onUpdate(@NonNull ConfigUpdate configUpdate) {
    Objects.toString(configUpdate.getUpdatedKeys());
  }

  @Override
  public final void onError(@NonNull FirebaseRemoteConfigException error) {
    Objects.toString(error.getCode());
  }

}
