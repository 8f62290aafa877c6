/*
 * Adds nothing to View: no drawing, no state and no extra constructors.
 */
package com.lanriren.hearing;

import android.content.Context;
import android.view.View;

/** The "AudioWave" view. */
public class HearingView extends View {

    public HearingView(Context context) {
        super(context);
    }
}
