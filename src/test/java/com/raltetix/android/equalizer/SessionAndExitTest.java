/*
 * Checks saved presets, the exit sequence, the Get Pro links, moving the effects to a player's
 * audio session, and leaving and returning to the app. Each test starts from a fresh Device
 * launch. Saved presets are checked through the panel's views and SharedPreferences. Exit and
 * return are checked through the looper clock, the music volume, the service's effect fields and
 * the ActivityManager and AlarmManager shadows. Device.exits wraps each step in which the app ends
 * its process, so the test JVM survives it.
 */
package com.raltetix.android.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Saved presets, exit, Get Pro, a player's audio session, back and return.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.DeviceEqualizer.class, Device.DeviceEffect.class})
public class SessionAndExitTest {

    // Rock's band levels in millibels, as the Rock image sets them and as the saved preset must
    // restore them.
    private static final int[] ROCK = {750, 375, -375, 375, 750};

    private Application app;
    private ActivityController<? extends android.app.Activity> controller;
    private MainActivity activity;
    private RaltetixAudioService service;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Device.listEffects();
        service = Device.runService().get();
        // Kept as a controller so the back test can drive pause, stop, restart and resume.
        controller = Device.launch();
        activity = (MainActivity) controller.get();
    }

    @Test
    public void savedPresetsAreStoredListedAppliedAndKept() throws Exception {
        click(R.id.imageView_rock);
        // Band 0's thumb margin under Rock, compared again after the saved preset is applied.
        int rockThumb = ControlsTest.margin(activity.findViewById(R.id.include).findViewById(R.id.button));
        click(R.id.imageView_eq_presets);
        ViewGroup panel = panel(activity);
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Save with an empty name stores nothing and shows a toast instead.
        withText(panel, "Save").performClick();
        assertEquals("Type a name to save the preset", ShadowToast.getTextOfLatestToast());
        assertTrue(app.getSharedPreferences("com.raltetix.android.equalizer.presets", 0).getAll().isEmpty());
        ((EditText) panel.getChildAt(0)).setText("Mine");
        withText(panel, "Save").performClick();
        withText(panel, "Close").performClick();
        assertEquals(View.GONE, panel.getVisibility());

        // Flat first, so that applying Mine visibly changes the bands. eq_save then opens the same
        // panel as eq_presets does.
        click(R.id.imageView_flat);
        click(R.id.imageView_eq_save);
        assertEquals(View.VISIBLE, panel.getVisibility());
        withText(panel, "Mine").performClick();
        Device.idle();
        // Applying the saved preset restores the levels and thumb, names the preset in the
        // notification, marks the saved-preset indicators, clears the built-in images and closes
        // the panel.
        assertBands(ROCK);
        assertEquals(rockThumb, ControlsTest.margin(activity.findViewById(R.id.include).findViewById(R.id.button)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView_eq_presets_pressed).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView_eq_presets_btn_pressed).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imageView_flat_pressed).getVisibility());
        assertEquals("Mine", text(shadowOf(service).getLastForegroundNotification()));
        assertEquals(View.GONE, panel.getVisibility());

        // A new activity's panel is filled from the same SharedPreferences file, so Mine is listed
        // there too.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.idle();
        withText(panel(next), "Mine");
    }

    @Test
    public void exitShowsTheLoadedAdThenFadesReleasesAndEnds() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starts at volume 10 so the fade can be followed.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        int[] closed = Device.countAdsClosed(activity);
        activity.findViewById(R.id.exit).performClick();
        // The loaded interstitial is shown and closed before any fading.
        assertEquals(1, closed[0]);

        ShadowLooper.idleMainLooper(550, TimeUnit.MILLISECONDS);
        // 550 ms into the fade, the volume has gone from 10 to 6.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A second tap while closing: its release comes after the effects are gone.
        activity.findViewById(R.id.exit).performClick();
        ShadowLooper.idleMainLooper(950, TimeUnit.MILLISECONDS);
        Device.idle();
        // At 1.5 s the volume is 1 and all three effects are released.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertNull(Device.effect("equalizer"));
        assertNull(Device.effect("bassBoost"));
        assertNull(Device.effect("virtualizer"));

        // Another 500 ms and the app ends its process, with the volume reading 6 again.
        assertTrue(Device.exits(() -> ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Ending also stops the service and finishes the activity, and once the service thread
        // runs, the service leaves the foreground.
        assertEquals(RaltetixAudioService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        Device.idle();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void getProViewsOpenTheAdFreeAppsStorePage() {
        // All three views open the same store page with ACTION_VIEW. getNextStartedActivity
        // consumes each intent, so every pass checks its own.
        for (int id : new int[]{R.id.imageView_get_pro, R.id.textView_get_pro, R.id.textView_get_pro_2}) {
            activity.findViewById(id).performClick();
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("http://play.google.com/store/apps/details?id=com.raltetix.android.equalizeradfree",
                    store.getDataString());
        }
    }

    @Test
    public void aPlayersSessionGetsNewEffectsWithTheSameSettings() throws Exception {
        // Rock and bass boost give non-default settings to carry over.
        click(R.id.imageView_rock);
        click(R.id.imageView_bass);
        Equalizer old = Device.effect("equalizer");

        // Session 42 reaches the service through AudioEffectReceiver, with the activity as the
        // context the receiver casts to.
        Device.broadcast(activity, new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION)
                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 42));
        // The new session gets a new equalizer object.
        assertNotSame(old, Device.effect("equalizer"));
        assertBands(ROCK);
        BassBoost bassBoost = Device.effect("bassBoost");
        assertEquals(1000, bassBoost.getRoundedStrength());
        assertTrue(bassBoost.getEnabled());
        Virtualizer virtualizer = Device.effect("virtualizer");
        // The virtualizer, never turned on, is still enabled at strength 0 on the new session.
        assertEquals(0, virtualizer.getRoundedStrength());
        assertTrue(virtualizer.getEnabled());
    }

    @Test
    public void backKeepsTheServiceAndAReturnResyncsShowsAnAdOrRelaunches() throws Exception {
        // Tapping the notification reopens MainActivity. singleTask launch mode brings the
        // existing task forward instead of a new copy.
        Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
                app.getPackageManager().getActivityInfo(tap.getComponent(), 0).launchMode);

        int[] closed = Device.countAdsClosed(activity);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        View volumeThumb = activity.findViewById(R.id.include2).findViewById(R.id.button);
        // Two leave-and-return rounds, with a different volume set while away each time.
        for (int volume : new int[]{3, 0}) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // Back only moves the task behind others: the activity is not finishing and the
            // service is not stopped.
            assertTrue(shadowOf(activity).isTaskMovedToBack());
            controller.pause().stop();
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            // Returns through restart and resume, as Android does for a stopped activity brought
            // back.
            controller.restart().resume();
            Device.idle();
            assertFalse(activity.isFinishing());
            assertTrue(Device.<Equalizer>effect("equalizer").getEnabled());
            assertNull(shadowOf(app).getNextStoppedService());
        }
        // Across both returns, exactly one interstitial was closed.
        assertEquals(1, closed[0]);
        View track = activity.findViewById(R.id.include2).findViewById(R.id.line);
        // With volume 0 set while away, the thumb sits at the bottom after the return.
        assertEquals(track.getHeight() - volumeThumb.getHeight(), ControlsTest.margin(volumeThumb));

        // With the service no longer listed as running, the next return takes the relaunch path.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
        controller.pause().stop();
        long now = System.currentTimeMillis();
        controller.restart();
        // The main layout stays hidden while the relaunch is pending.
        assertEquals(View.GONE, activity.findViewById(R.id.relativeLayout).getVisibility());
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // An alarm about 2.5 s ahead, give or take 100 ms, will start MainActivity again after the
        // process ends.
        assertEquals(now + 2500, alarm.getTriggerAtMs(), 100);
        assertEquals(MainActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Within 3 s the app ends its process.
        assertTrue(Device.exits(() -> ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)));
    }

    private void click(int id) {
        // Idle runs the click's queued work on the main and service threads before any check.
        activity.findViewById(id).performClick();
        Device.idle();
    }

    private void assertBands(int[] levels) throws Exception {
        // Read afresh, because the service replaces its equalizer when the session changes.
        Equalizer equalizer = Device.effect("equalizer");
        for (short band = 0; band < 5; band++) {
            assertEquals(levels[band], equalizer.getBandLevel(band));
        }
    }

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * The saved-presets panel: the last view that PresetPanel added to the base layout.
     */
    private static ViewGroup panel(MainActivity activity) {
        ViewGroup base = activity.findViewById(R.id.base);
        return (ViewGroup) base.getChildAt(base.getChildCount() - 1);
    }

    private static TextView withText(View view, String text) {
        // Depth-first from view: returns the first TextView whose text equals text, or null if
        // none does.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
