package com.raltetix.android.equalizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.AudioEffect;

/**
 * Registered by MainActivity for AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION: a player
 * opened an audio session, and the effects move to it.
 */
public class AudioEffectReceiver extends BroadcastReceiver {

    /**
     * The context is the MainActivity that registered this receiver.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        ((MainActivity) context).sendNewSession(intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0));
    }
}
