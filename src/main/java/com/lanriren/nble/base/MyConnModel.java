package com.lanriren.nble.base;

/** The device to connect to. */
public class MyConnModel {

    final boolean autoConnect;

    public MyConnModel(String mac, String name, boolean autoConnect) {
        this.autoConnect = autoConnect;
    }
}
