/*
 * Turns band-level changes and equalizer on/off changes into Bundle commands for the audio
 * service. It also reads the top of the service's band level range. The service is looked up
 * through the activity on every call, so the instance in use at that moment is the one reached.
 */
package com.raltetix.android.equalizer;

import android.content.Context;
import android.os.Bundle;

/**
 * Carries the band sliders' changes to RaltetixAudioService as Bundle commands. It is built with
 * the MainActivity and reaches the service through MainActivity.getAudioService.
 */
public class EventHub {

    private final MainActivity activity;

    public EventHub(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The top of the equalizer's band level range, in millibels.
     */
    public short getMaxBandLevel() {
        // Index 1 of the range array is the upper bound. With the test device's range of -1500 to
        // 1500, this returns 1500.
        return activity.getAudioService().getBandLevelRange()[1];
    }

    public void setBandLevel(short band, short level, Context context) {
        Bundle args = new Bundle();
        // Band and level travel together in one short array, band first.
        args.putShortArray("com.raltetix.android.equalizer.eqsingle", new short[]{band, level});
        activity.getAudioService().sendCommand(args);
    }

    public void setEqualizerEnabled(boolean enabled, Context context) {
        Bundle args = new Bundle();
        args.putBoolean("com.raltetix.android.equalizer.eqenabled", enabled);
        activity.getAudioService().sendCommand(args);
    }
}
