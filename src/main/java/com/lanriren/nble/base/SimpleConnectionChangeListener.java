package com.lanriren.nble.base;

/** Told by BleOperateManager how the connection changes. */
public interface SimpleConnectionChangeListener {

    void onConnected();

    void onConnecting();

    void onDisconnected();

    void onConnectedFailed(int errCode);
}
