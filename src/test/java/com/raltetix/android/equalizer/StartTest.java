/*
 * Checks the launcher start in three separate Robolectric environments: with the effects listed,
 * with the equalizer failing, and with no effects listed. The first two call Device.listEffects
 * before runService and launch. The third skips both, which is what makes the device unsupported.
 * Device.equalizerFails is static, so the test that sets it resets it in a finally block;
 * otherwise it would leak into later tests in the same JVM.
 */
package com.raltetix.android.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The start from the launcher, on a device with the effects and on one without.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.DeviceEqualizer.class, Device.DeviceEffect.class})
public class StartTest {

    @Test
    public void launcherOpensTheMainScreenWithTheServiceRunning() throws Exception {
        Device.listEffects();
        ServiceController<RaltetixAudioService> controller = Device.runService();
        RaltetixAudioService service = controller.get();

        assertTrue(Device.launch().get() instanceof MainActivity);
        // This takes the first intent the application sent to startService, which shows the launch
        // path asked for the service by class name.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RaltetixAudioService.class.getName(), started.getComponent().getClassName());
        assertTrue(Device.<Equalizer>effect("equalizer").getEnabled());
        assertNotNull(Device.effect("bassBoost"));
        assertNotNull(Device.effect("virtualizer"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Running...", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // A second start command releases the effects that it replaces.
        Equalizer first = Device.effect("equalizer");
        // Flags 0, start id 2, a second start after the controller's first.
        controller.startCommand(0, 2);
        // Lets work the command posted run before checking the old equalizer.
        Device.idle();
        // setEnabled on a released effect throws IllegalStateException, and that failure is the
        // evidence that first was released.
        assertThrows(IllegalStateException.class, () -> first.setEnabled(true));
    }

    @Test
    public void withoutAnEqualizerTheOtherEffectsStillWork() throws Exception {
        Device.listEffects();
        Device.equalizerFails = true;
        try {
            Device.runService();
            // Clicking the bass image with no equalizer present must still drive the bass boost.
            Device.launch().get().findViewById(R.id.imageView_bass).performClick();
            Device.idle();
            // 1000 is the top of the rounded strength range, 0 to 1000.
            assertEquals(1000, Device.<BassBoost>effect("bassBoost").getRoundedStrength());
        } finally {
            Device.equalizerFails = false;
        }
    }

    @Test
    public void deviceWithoutTheEffectsGetsTheDialogAndGotItOpensTheSettings() throws Exception {
        // No listEffects call here, so the launch stays on the splash. The cast fails if the
        // launcher goes elsewhere.
        SplashActivity splash = (SplashActivity) Device.launch().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(splash.getString(R.string.dialog_your_device_doesnt_support_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the click's posted work so that the settings intent is recorded before it is read.
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The app details screen takes a package: URI naming the app itself.
        assertEquals("package:" + splash.getPackageName(), settings.getDataString());
        // Advancing the main looper three seconds runs any exit the app posts with a delay up to
        // that long inside Device.exits.
        assertTrue(Device.exits(() -> ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)));
    }
}
