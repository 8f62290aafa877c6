/*
 * Asks Android to start BleConnectService when the process creates the application, before any
 * activity runs.
 */
package com.lanriren.heywatch;

import android.app.Application;
import android.content.Intent;

import com.lanriren.nble.base.BleConnectService;

public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        startService(new Intent(this, BleConnectService.class));
    }
}
