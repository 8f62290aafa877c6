/*
 * Keeps at most one MediaPlayer in a static field: playLoop first stops and releases any current
 * one, then builds, prepares and starts a looping player from an asset.
 */
package com.lanriren.hearing;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one looping tone from the app's assets at a time.
 */
public class MediaPlayerUtils {

    private static MediaPlayer mediaPlayer;

    public static void playLoop(Context context, String fileName) throws IOException {
        stop();
        // The descriptor is closed once setDataSource has run.
        try (AssetFileDescriptor fd = context.getAssets().openFd(fileName)) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        mediaPlayer.setLooping(true);
        mediaPlayer.prepare();
        mediaPlayer.start();
    }

    public static void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            // Nulling the field makes a repeated stop do nothing.
            mediaPlayer = null;
        }
    }
}
