/*
 * Maps the vertical position of a thumb view inside a track view to either one equalizer band
 * level, sent to EventHub, or the music stream volume, depending on which constructor built it.
 * Position is kept as the thumb's top margin: 0 is the top and the highest value, and track height
 * minus thumb height is the bottom. The touch listeners move the thumb under the finger, clamp it
 * to that range and then push the new value; the band constructor centres the thumb, while the
 * volume one leaves placing it to syncWithVolume.
 */
package com.raltetix.android.equalizer;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Provides slider functionality for an equalizer band or the music volume.
 */
public class VolumeSlider
{

    /**
     * Set only by the band constructor, as audioManager is only by the volume one, so each touch
     * listener needs its matching constructor.
     */
    private EventHub equalizer;
    private int band;
    private final LinearLayout track;
    private final LinearLayout thumb;
    private AudioManager audioManager;

    public VolumeSlider(LinearLayout track, LinearLayout thumb, EventHub equalizer, int band) {
        this.track = track;
        this.thumb = thumb;
        this.equalizer = equalizer;
        this.band = band;
        centerThumb();
    }

    public VolumeSlider(LinearLayout track, LinearLayout thumb, AudioManager am) {
        this.track = track;
        this.thumb = thumb;
        this.audioManager = am;
    }

    /**
     * Needs the track to sit in a FrameLayout; other layout params throw ClassCastException.
     */
    private int getTrackMargin() {
        return ((FrameLayout.LayoutParams) track.getLayoutParams()).topMargin;
    }

    /**
     * The cast holds after any setThumbMargin call, since that installs RelativeLayout params.
     */
    public int getThumbMargin() {
        return ((RelativeLayout.LayoutParams) thumb.getLayoutParams()).topMargin;
    }

    public void syncWithVolume () {

        // Full volume pins the thumb to the top; otherwise the volume steps are spread over the
        // free range. Example: max 15, volume 6, track 300, thumb 40 give step 260 / 15 ≈ 17.33, 6
        // steps ≈ 104, margin 300 - 40 - 104 = 156. Uses getHeight, so the views must already be
        // laid out.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
            setThumbMargin(0);
        } else {

            float maxValue = track.getHeight() - thumb.getHeight();
            float stepHeight = maxValue / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            setThumbMargin(track.getHeight() - thumb.getHeight() - Math.round(currentVolume * stepHeight));
        }

    }

    /**
     * Example with track margin 0, track 300, thumb 40 and position 2: 150 - 20 - 75 = 55.
     */
    public void setThumbPosition(float position) {
        // Position 0 centres the thumb on the track; positive values move it up, and 4 moves it by
        // half the track.
        setThumbMargin((int)((getTrackMargin() + track.getHeight() / 2) - (thumb.getHeight() / 2) - (track.getHeight() / 2) * position / 4));
    }
    /**
     * @description Sets Touch event on every Equalizer band.
     *
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setEqTouchListener() {
        track.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:

                        float maxValue = track.getHeight() - thumb.getHeight();
                        // Subtracting half the thumb keeps its centre under the finger; the checks
                        // below then clamp the margin to the range 0 through maxValue.
                        int margin = (int) (event.getY() - thumb.getHeight() / 2);
                        setThumbMargin(margin);
                        if(getThumbMargin() >= 0){
                            if(getThumbMargin() >= maxValue){
                                setThumbMargin((int) maxValue);
                            }
                        }
                        if (getThumbMargin() <= 0){
                            setThumbMargin(0);
                        }

                        // The level uses the margin where this event puts the thumb. It maps
                        // linearly from +max at margin 0 to -max at the bottom, using int
                        // division. Example: max 1500, range 260, margin 65 gives 1500 - 750 =
                        // 750.
                        equalizer.setBandLevel((short)band,
                                (short) (((2 * equalizer.getMaxBandLevel()) * getThumbMargin() / (track.getHeight() - thumb.getHeight()) - equalizer.getMaxBandLevel() )*(-1))
                                ,v.getContext());
                        /**
                         * Triggers Equalizer enabling.
                         */
                        equalizer.setEqualizerEnabled(true, v.getContext());
                }
                // Returning true for every action, ACTION_DOWN included, keeps the rest of the
                // gesture coming to this listener.
                return true;
            }
        });
    }

    /**
     * @description Sets Touch event on Volume slider.
     *
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setVolumeTouchListener () {
        track.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        // Same clamping as the band listener; the volume is set with no flags, so
                        // the system volume panel does not appear.
                        float maxValue = track.getHeight() - thumb.getHeight();
                        int margin = (int) (event.getY() - thumb.getHeight() / 2);

                        setThumbMargin(margin);
                        if(getThumbMargin() >= 0){
                            if(getThumbMargin() >= maxValue){
                                setThumbMargin((int) maxValue);
                            }
                        }
                        if (getThumbMargin() <= 0){
                            setThumbMargin(0);
                        }

                        // Volume is max - max * margin / range, truncated, and uses the margin
                        // where this event puts the thumb. Example: max 15, margin 156, range 260
                        // gives 15 - 9 = 6.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * getThumbMargin() / (track.getHeight() - thumb.getHeight()) * -1), 0);

                }
                return true;
            }
        });
    }

    public void centerThumb() {
        int trackHeight, thumbHeight;
        int topMargin;
        int halfTrack;
        int trackCenter;
        // measure(0, 0) passes unspecified specs, so the heights are the views' own wanted sizes
        // and are available before layout.
        track.measure( 0, 0 );
        thumb.measure( 0, 0 );

        trackHeight = track.getMeasuredHeight();
        thumbHeight = thumb.getMeasuredHeight();
        topMargin = getTrackMargin();
        halfTrack = trackHeight/2;
        trackCenter = topMargin + halfTrack;
        setThumbMargin(trackCenter - thumbHeight/2);
    }

    public void setThumbMargin(int margin) {
        // Fresh params on every call, so any other rules or margins the thumb had are dropped and
        // only the top margin remains.
        RelativeLayout.LayoutParams relparams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        relparams.topMargin = margin;
        thumb.setLayoutParams(relparams);
    }
}
