/*
 * Gives Robolectric tests a device whose equalizer reports a -1500..1500 mB range, and whose band
 * levels and effect strengths read 0 until set. It also provides helpers to list the effects,
 * start and bind the real service, launch the app through its launcher activity, deliver
 * broadcasts, drain loopers, read private fields and catch System.exit. Tests call listEffects,
 * then runService, then launch, in that order. They call idle after any action whose result lands
 * on the service's thread. The shadows act only in classes that name them in their Config.
 */
package com.raltetix.android.equalizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.Permission;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * The device's and Android's part under Robolectric, for the start and the tests; the app stays as
 * it is. Classes that use it run with @Config(shadows = {Device.DeviceEqualizer.class,
 * Device.DeviceEffect.class}).
 */
public final class Device {

    /**
     * Set by a test for a device that lists an equalizer but fails to make one.
     */
    static boolean equalizerFails;

    /**
     * A device's equalizer: its band level range, and band levels at 0 before any is set.
     * Robolectric's reports a range of [0, 0] and can't read a level that was not set.
     */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        /**
         * Robolectric asks here for parameters the effect holds no stored value for; the first int
         * of the buffer names the parameter.
         */
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // While the flag is set, every read of an unset parameter fails, not only the first.
            if (equalizerFails) {
                throw new UnsupportedOperationException("Effect library not loaded");
            }
            // duplicate leaves the caller's buffer position and order alone. getInt(0) reads by
            // absolute index in native order, the same order shorts packs replies in.
            int param = parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0);
            if (param == Equalizer.PARAM_LEVEL_RANGE) {
                // Two shorts, low then high.
                return Optional.of(shorts((short) -1500, (short) 1500));
            }
            if (param == Equalizer.PARAM_BAND_LEVEL) {
                // Every band, whichever is asked, starts at 0 mB.
                return Optional.of(shorts((short) 0));
            }
            // Every other parameter keeps Robolectric's behaviour.
            return super.getDefaultParameter(parameter);
        }
    }

    /**
     * A device's bass boost and virtualizer report strength 0 before any is set; Robolectric's
     * can't read a strength that was not set.
     */
    @Implements(AudioEffect.class)
    public static class DeviceEffect extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            int param = parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0);
            // Matched by parameter number alone, so any effect under this shadow that asks for
            // BassBoost.PARAM_STRENGTH's number gets 0.
            if (param == BassBoost.PARAM_STRENGTH) {
                return Optional.of(shorts((short) 0));
            }
            return super.getDefaultParameter(parameter);
        }
    }

    private static ByteBuffer shorts(short... values) {
        // Two bytes per short, so shorts(-1500, 1500) is a four-byte buffer.
        ByteBuffer buffer = ByteBuffer.allocate(2 * values.length).order(ByteOrder.nativeOrder());
        for (short value : values) {
            buffer.putShort(value);
        }
        // Rewound so the reader starts at the first value rather than past the last.
        buffer.rewind();
        return buffer;
    }

    /**
     * The device lists an equalizer and a bass boost effect.
     */
    public static void listEffects() {
        // Each descriptor gives the effect type, an implementation id, insert mode, name and
        // implementor.
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_EQUALIZER.toString(),
                "0bed4300-ddd6-11db-8f34-0002a5d5c51b", AudioEffect.EFFECT_INSERT, "Equalizer", "Device"));
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_BASS_BOOST.toString(),
                "0634f220-ddd4-11db-a0fc-0002a5d5c51b", AudioEffect.EFFECT_INSERT, "Bass Boost", "Device"));
    }

    /**
     * Android's part in MainActivity's startService and bindService: the real service, created and
     * started, listed among the running services, its binder handed to the bind.
     */
    public static ServiceController<RaltetixAudioService> runService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<RaltetixAudioService> service =
                Robolectric.buildService(RaltetixAudioService.class).create().startCommand(0, 1);
        ComponentName name = new ComponentName(app, RaltetixAudioService.class);
        // Any bindService for this component now receives the service's own binder, so the
        // activity works with this same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(new Intent()));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = name;
        // Lists the service among ActivityManager's running services. A test that empties this
        // list makes the activity take its not-running path.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        // Runs what onCreate and onStartCommand queued.
        idle();
        return service;
    }

    /**
     * The launcher opens the manifest's launcher activity; 2 s later it has opened MainActivity,
     * which is built as Android would build it, its service connected. Returns the controller of
     * the last activity started: MainActivity, or the splash where the device lacks the effects.
     */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Looked up rather than named, so the launch follows whatever launcher activity the
        // manifest declares.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> splash = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        // Advances the main looper's clock by 2 s, so the splash's delayed start of MainActivity
        // runs.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent main = shadowOf(splash.get()).getNextStartedActivity();
        // No activity was started, so the splash stays, as on a device lacking the effects.
        if (main == null) {
            return splash;
        }
        // Built from the splash's own intent, so MainActivity sees the extras and flags it was
        // started with.
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, main).setup();
        idle();
        return activity;
    }

    /**
     * Android's delivery of a broadcast to the receivers registered for it: a receiver that an
     * activity registered gets that activity as its context (Robolectric would hand it its own
     * ContextImpl).
     */
    public static void broadcast(Activity registrant, Intent intent) {
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(intent)) {
            receiver.onReceive(registrant, intent);
        }
        // Runs the commands the receivers sent on to the service.
        idle();
    }

    /**
     * Runs what the main thread has queued, then the commands queued on the service's thread.
     */
    public static void idle() {
        // The main looper runs first, because its work can queue commands for the service thread.
        ShadowLooper.idleMainLooper();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Loopers whose thread has ended are skipped.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /**
     * The service's own effect, from its static field "equalizer", "bassBoost" or "virtualizer".
     */
    public static <T> T effect(String name) throws Exception {
        // The field is static, so no owner is passed. The result is null once the service has
        // released that effect, as the exit test expects.
        return field(RaltetixAudioService.class, null, name);
    }

    /**
     * Counts the interstitials closed in the activity, handing each close on to its own listener.
     */
    public static int[] countAdsClosed(MainActivity activity) throws Exception {
        // The activity's own listener is kept and called from the wrapper, so whatever the app
        // does on a close still happens while the count rises.
        InterstitialAd ad = field(MainActivity.class, activity, "interstitialAd");
        AdListener listener = field(InterstitialAd.class, ad, "adListener");
        // A one-element array, so the anonymous listener can raise the count and the caller can
        // read it later.
        int[] closed = {0};
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                closed[0]++;
                listener.onAdClosed();
            }
        });
        return closed;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Class<?> type, Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on type itself, not inherited ones, and
        // setAccessible opens private ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Unchecked cast: a mismatched type throws ClassCastException where the caller assigns the
        // result.
        return (T) field.get(owner);
    }

    /**
     * Runs a step of the app with System.exit caught, so that the test JVM goes on: true if the
     * app tried to end the process.
     */
    public static boolean exits(Runnable step) {
        // Restored in finally whatever step does.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // Throws out of System.exit before the JVM halts, unwinding through step to the
                // catch below.
                throw new SecurityException("System.exit");
            }

            // Allows every other check, including the setSecurityManager call in finally that puts
            // the old manager back.
            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            step.run();
            return false;
        } catch (SecurityException e) {
            // Any SecurityException out of step counts as an exit, not just the one from
            // checkExit.
            return true;
        } finally {
            System.setSecurityManager(old);
        }
    }

    private Device() {
    }
}
