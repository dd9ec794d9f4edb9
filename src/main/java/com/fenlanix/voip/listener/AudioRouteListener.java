package com.fenlanix.voip.listener;

/**
 * Receives the audio route AudioRouter picks. byUser is false for the first report after the
 * headset receiver is registered.
 */
public interface AudioRouteListener {

    void onSpeakerRoute(boolean byUser);

    void onWiredRoute(boolean byUser);

    void onEarpieceRoute(boolean byUser);

    void onBluetoothRoute(boolean byUser);
}
