// React Native stand-in (see README): keeps and prints what is put in it.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray extends ArrayList<Object> implements WritableArray {
    @Override
    public int getInt(int index) {
        return ((Number) get(index)).intValue();
    }

    @Override
    public void pushInt(int value) {
        add(value);
    }
}
