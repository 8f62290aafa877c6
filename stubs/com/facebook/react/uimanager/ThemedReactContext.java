// React Native stand-in (see README).
package com.facebook.react.uimanager;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Extends ContextWrapper directly, unlike React Native's, which extends ReactContext.
 */
public class ThemedReactContext extends ContextWrapper {
    public ThemedReactContext(Context base) {
        super(base);
    }
}
