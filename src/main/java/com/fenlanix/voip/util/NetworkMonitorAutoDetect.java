/*
 * Broadcast receiver whose onReceive calls currentNetworkState, which asks its NetworkStateHolder
 * for a state. getDetectedState, currentNetworkState and onReceive each end with throw null, so
 * every call raises NullPointerException.
 */
package com.fenlanix.voip.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkMonitorAutoDetect extends BroadcastReceiver {
  static class NetworkState {

  }

  static class NetworkStateHolder {
    NetworkState getDetectedState() {
      throw null;
    }
  }

  private NetworkStateHolder detector;

  public NetworkState currentNetworkState() {
    detector.getDetectedState();
    throw null;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    currentNetworkState();
    throw null;
  }
}
