/*
 * Exposes a React Native view that plays looping tones. Setting playSource to a number plays the
 * matching audio file on repeat, and "default" stops playback. Setting close to true stops
 * playback and clears the playing flag. The flag lives on the manager, so every view this manager
 * creates shares it.
 */
package com.lanriren.hearing;

import android.util.Log;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class HearingManager extends SimpleViewManager<HearingView> {

    private String tag = "Hearing";

    private boolean isPlaying = false;

    @Override
    public String getName() {
        return "AudioWave";
    }

    @Override
    public HearingView createViewInstance(ThemedReactContext reactContext) {
        return new HearingView(reactContext);
    }

    @ReactProp(name = "playSource")
    public void setPlaySource(HearingView hearingView, String frequency) {
        try {
            Log.i(tag, "setPlaySource.. frequency: " + frequency);
            if ("default".equals(frequency)) {
                if (isPlaying) {
                    MediaPlayerUtils.stop();
                }
            } else {
                // For "440" the path is audio_440hz.mp3. A null or non-numeric value makes
                // Integer.valueOf throw; the catch below absorbs it, and nothing starts.
                String path = "audio_" + Integer.valueOf(frequency) + "hz.mp3";
                MediaPlayerUtils.playLoop(hearingView.getContext(), path);
                isPlaying = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactProp(name = "close")
    public void close(HearingView hearingView, boolean close) {
        Log.i(tag, "hearingView.. close: " + close);
        if (close) {
            if (isPlaying) {
                MediaPlayerUtils.stop();
                isPlaying = false;
            }
        }
    }
}
