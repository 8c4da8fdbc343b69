/*
 * Drives the main screen under Robolectric as a user would: touching slider tracks, pressing
 * volume keys, and tapping toggle and preset images. It then checks thumb margins, the music
 * stream volume, the service's effect objects and its foreground notification. Every test starts
 * from the same state that Device sets up: effects listed, service running, and MainActivity
 * opened through the launcher. Thumb positions are read as top margins. Effects are read through
 * Device.effect after Device.idle has run the commands queued on the service's thread.
 */
package com.raltetix.android.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/**
 * The main screen's sliders, toggles and presets, used as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.DeviceEqualizer.class, Device.DeviceEffect.class})
public class ControlsTest {

    // The five band slider includes, lowest first; index i drives equalizer band i.
    private static final int[] BANDS = {R.id.include, R.id.include4, R.id.include5, R.id.include6, R.id.include7};

    private MainActivity activity;
    private RaltetixAudioService service;

    @Before
    public void start() throws Exception {
        // Order matters: effects are listed before the service creates them, and the service is
        // running and bindable before the activity launches.
        Device.listEffects();
        service = Device.runService().get();
        activity = (MainActivity) Device.launch().get();
    }

    @Test
    public void touchingABandTrackSetsThatBandWhereTheThumbLands() throws Exception {
        Equalizer equalizer = Device.effect("equalizer");
        // Switched off first, so the final assertion shows that touching a band turns the
        // equalizer back on.
        equalizer.setEnabled(false);
        for (short band = 0; band < 5; band++) {
            View track = activity.findViewById(BANDS[band]).findViewById(R.id.line);
            View thumb = activity.findViewById(BANDS[band]).findViewById(R.id.button);
            // The thumb's top margin travels from 0 at the top to track height minus thumb height
            // at the bottom.
            int range = track.getHeight() - thumb.getHeight();
            touch(track, 30 + 10 * band);
            // The thumb is centred on the touch: with a 20-pixel thumb, a touch at y 40 gives a
            // top margin of 30.
            assertEquals(30 + 10 * band - thumb.getHeight() / 2, margin(thumb));
            // The margin maps linearly onto -1500..1500 mB with the top loudest. Margin 0 gives
            // 1500, range/2 gives 0 and range gives -1500, with integer division truncating in
            // between.
            assertEquals(-(3000 * margin(thumb) / range - 1500), equalizer.getBandLevel(band));
        }
        assertTrue(equalizer.getEnabled());

        View track = activity.findViewById(BANDS[0]).findViewById(R.id.line);
        View thumb = activity.findViewById(BANDS[0]).findViewById(R.id.button);
        // A touch far below the track clamps the thumb to the bottom and the band to -1500. A
        // touch above the track clamps them to the top and 1500.
        touch(track, 10000);
        assertEquals(track.getHeight() - thumb.getHeight(), margin(thumb));
        assertEquals(-1500, equalizer.getBandLevel((short) 0));
        touch(track, -50);
        assertEquals(0, margin(thumb));
        assertEquals(1500, equalizer.getBandLevel((short) 0));
    }

    @Test
    public void volumeSliderSetsTheVolumeAndFollowsKeysAndFocus() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        View track = activity.findViewById(R.id.include2).findViewById(R.id.line);
        View thumb = activity.findViewById(R.id.include2).findViewById(R.id.button);
        int range = track.getHeight() - thumb.getHeight();

        touch(track, 100);
        // Volume follows the thumb with the top loudest: with max 15 and the thumb a third of the
        // way down, the volume is 15 - 5 = 10.
        assertEquals(max - max * margin(thumb) / range, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // After a volume key, the thumb follows the stream's current volume, which the test set
        // beforehand. At volume 5, the margin is range minus 5 steps of range/max, rounded.
        assertEquals(range - Math.round(5 * ((float) range / max)), margin(thumb));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        // A key release resyncs the slider as a key press does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(range - Math.round(10 * ((float) range / max)), margin(thumb));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        // Regaining window focus also resyncs, and at full volume the thumb sits at the top.
        activity.onWindowFocusChanged(true);
        assertEquals(0, margin(thumb));
    }

    @Test
    public void bassBoostToggleSwitchesStrengthAndImages() throws Exception {
        assertToggle(R.id.imageView_bass, R.id.imageView_bass_pressed, "bassBoost");
    }

    @Test
    public void virtualizerToggleSwitchesStrengthAndImages() throws Exception {
        assertToggle(R.id.imageView_virtualizer, R.id.imageView_virtualizer_pressed, "virtualizer");
    }

    @Test
    public void presetsSetBandsThumbsImagesAndNotificationAndEveryTenthShowsAnAd() throws Exception {
        // A second MainActivity in the same process: the presets move its sliders.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the new activity's start-up work and the service commands it queues run before
        // counting begins.
        Device.idle();
        // closed[0] grows by one for each interstitial closed from here on.
        int[] closed = Device.countAdsClosed(activity);

        tapPreset(R.id.imageView_rock, R.id.imageView_rock_pressed, "Rock", 750, 375, -375, 375, 750);
        View track = activity.findViewById(BANDS[0]).findViewById(R.id.line);
        for (int band = 0; band < 5; band++) {
            View thumb = activity.findViewById(BANDS[band]).findViewById(R.id.button);
            int gain = new int[]{750, 375, -375, 375, 750}[band];
            // Each thumb is placed from its gain: the centre of the travel, moved up a quarter of
            // half the track per 375 mB. For 750 mB on a 400-pixel track with a 20-pixel thumb:
            // 200 - 10 - 200*2/4 = 90.
            assertEquals((int) (track.getHeight() / 2 - thumb.getHeight() / 2 - (track.getHeight() / 2) * (gain / 375f) / 4),
                    margin(thumb));
        }
        tapPreset(R.id.imageView_classic, R.id.imageView_classic_pressed, "Classic", -750, -375, 0, 0, 0);
        tapPreset(R.id.imageView_pop, R.id.imageView_pop_pressed, "Pop", -375, 187, 375, 0, -187);
        tapPreset(R.id.imageView_jazz, R.id.imageView_jazz_pressed, "Jazz", 750, 187, -187, 187, 93);
        // Flat zeroes every band but leaves the notification text from the previous preset.
        tapPreset(R.id.imageView_flat, R.id.imageView_flat_pressed, "Jazz", 0, 0, 0, 0, 0);
        tapPreset(R.id.imageView_pop, R.id.imageView_pop_pressed, "Pop", -375, 187, 375, 0, -187);
        // Tapping the shown Pop pressed image resets to flat: all bands go to 0 and the Flat
        // pressed image shows, while the notification still reads Pop.
        tapPreset(R.id.imageView_pop_pressed, R.id.imageView_flat_pressed, "Pop", 0, 0, 0, 0, 0);
        // Seven preset taps so far, and no ad yet.
        assertEquals(0, closed[0]);

        // Toggle taps count together with preset taps. The eighth and ninth show no ad; the tenth,
        // on the virtualizer, closes one.
        activity.findViewById(R.id.imageView_bass).performClick();
        activity.findViewById(R.id.imageView_bass_pressed).performClick();
        assertEquals(0, closed[0]);
        activity.findViewById(R.id.imageView_virtualizer).performClick();
        assertEquals(1, closed[0]);
    }

    /**
     * A tap on the plain image turns the effect on at 1000, a tap on the pressed one leaves it at 0;
     * it stays enabled, and only one image of the pair shows.
     */
    private void assertToggle(int plainId, int pressedId, String effectField) throws Exception {
        View plain = activity.findViewById(plainId);
        View pressed = activity.findViewById(pressedId);
        for (int strength : new int[]{1000, 0}) {
            (strength == 1000 ? plain : pressed).performClick();
            // Runs the command on the service thread before the effect is read.
            Device.idle();
            assertEquals(strength == 1000 ? View.VISIBLE : View.INVISIBLE, pressed.getVisibility());
            assertEquals(strength == 1000 ? View.INVISIBLE : View.VISIBLE, plain.getVisibility());
            AudioEffect effect = Device.effect(effectField);
            assertTrue(effect.getEnabled());
            // getRoundedStrength is declared on each subclass, so the effect is cast by its actual
            // type.
            assertEquals(strength, effect instanceof BassBoost ? ((BassBoost) effect).getRoundedStrength()
                    : ((Virtualizer) effect).getRoundedStrength());
        }
    }

    // Taps a preset image, then checks the five band levels, that only shownId among the built-in
    // pressed images is visible, that both saved-preset indicators are invisible, and that the
    // notification text equals notification.
    private void tapPreset(int imageId, int shownId, String notification, int... gains) throws Exception {
        activity.findViewById(imageId).performClick();
        Device.idle();
        Equalizer equalizer = Device.effect("equalizer");
        for (short band = 0; band < 5; band++) {
            assertEquals(gains[band], equalizer.getBandLevel(band));
        }
        int[] pressedIds = {R.id.imageView_flat_pressed, R.id.imageView_rock_pressed, R.id.imageView_classic_pressed,
                R.id.imageView_pop_pressed, R.id.imageView_jazz_pressed};
        for (int pressedId : pressedIds) {
            assertEquals(pressedId == shownId, activity.findViewById(pressedId).getVisibility() == View.VISIBLE);
        }
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageView_eq_presets_pressed).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageView_eq_presets_btn_pressed).getVisibility());
        // The notification checked is the last one the service put in the foreground.
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(notification, String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    static void touch(View track, float y) {
        // A single ACTION_DOWN at x 5 is all the slider receives. Idle then runs what it queued on
        // the main and service threads.
        track.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        Device.idle();
    }

    static int margin(View thumb) {
        // The cast expects the thumb's layout params to carry margins.
        return ((ViewGroup.MarginLayoutParams) thumb.getLayoutParams()).topMargin;
    }
}
