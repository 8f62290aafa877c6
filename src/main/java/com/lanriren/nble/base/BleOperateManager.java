/*
 * A singleton holds the application context, a listener list and an optional connection model.
 * connectDirectly resets the connected flag, tells every listener it is connecting and opens GATT
 * to the given MAC; the shared callback turns each state change into one call on every listener
 * and closes the GATT on failure or disconnect. The connected flag decides whether a failing
 * status counts as a failed attempt or falls through to the new-state branches.
 */
package com.lanriren.nble.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connects to the device over GATT and tells the listeners how the connection changes.
 */
public class BleOperateManager {

    private static BleOperateManager instance;

    private final Context context;

    /**
     * Copy-on-write, so a listener may add or remove listeners during a callback without breaking
     * the loop.
     */
    private final List<SimpleConnectionChangeListener> listeners = new CopyOnWriteArrayList<>();

    private MyConnModel connModel;

    /** Whether this GATT link has connected: tells a disconnect from a failure. */
    private boolean connected;

    private BleOperateManager(Context context) {
        this.context = context;
    }

    public static synchronized BleOperateManager getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding a shorter-lived context
            // such as an activity.
            instance = new BleOperateManager(context.getApplicationContext());
        }
        return instance;
    }

    public void addOnConnectionChangeListener(SimpleConnectionChangeListener listener) {
        listeners.add(listener);
    }

    public void removeOnConnectionChangeListener(SimpleConnectionChangeListener listener) {
        listeners.remove(listener);
    }

    public void setConnModel(MyConnModel connModel) {
        this.connModel = connModel;
    }

    public void connectDirectly(String mac) {
        connected = false;
        for (SimpleConnectionChangeListener listener : listeners) {
            listener.onConnecting();
        }
        // With no model set, connectGatt gets autoConnect false.
        boolean autoConnect = connModel != null && connModel.autoConnect;
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).connectGatt(context, autoConnect, gattCallback);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A non-success status before connecting, such as 133, closes the GATT and reports
            // onConnectedFailed(133); once connected, the newState branches decide instead.
            if (status != BluetoothGatt.GATT_SUCCESS && !connected) {
                gatt.close();
                for (SimpleConnectionChangeListener listener : listeners) {
                    listener.onConnectedFailed(status);
                }
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                for (SimpleConnectionChangeListener listener : listeners) {
                    listener.onConnected();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && connected) {
                connected = false;
                gatt.close();
                for (SimpleConnectionChangeListener listener : listeners) {
                    listener.onDisconnected();
                }
            }
        }
    };
}
