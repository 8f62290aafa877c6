/*
 * Each call builds new objects: a fresh EcgModule for the reactContext and a fresh HearingManager,
 * each alone in an immutable singleton list, so adding to a returned list throws
 * UnsupportedOperationException.
 */
package com.lanriren.heywatch;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.lanriren.ecg.EcgModule;
import com.lanriren.hearing.HearingManager;

import java.util.Collections;
import java.util.List;

/**
 * Gives the React Native host the app's module ("EcgBeltAlgo") and view ("AudioWave").
 */
public class HeyWatchPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new EcgModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.singletonList(new HearingManager());
    }
}
