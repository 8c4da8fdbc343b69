/*
 * Runs the app's start path once and prints what it finds, for a person to read rather than to
 * assert on. The @Config shadows from Device replace the framework equalizer and audio effects.
 * Device's helpers prepare and start things in this order: listEffects, then runService, then
 * launch. Afterwards the test reads back four things: the visible labels and thumb margins from
 * the view tree, effect state through Device.effect, and the notification through the service's
 * shadow. GraphicsMode NATIVE makes Robolectric draw real pixels, so the final screenshot is not
 * blank.
 */
package com.raltetix.android.equalizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in Robolectric from the launcher activity and prints what the main screen shows;
 * the screen is saved as target/main-screen.png. With -Dunsupported the device lists no
 * equalizer or bass boost, and the splash's dialog is printed instead. The README gives the
 * command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.DeviceEqualizer.class, Device.DeviceEffect.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Only the property's presence is checked, so -Dunsupported=false also takes this path.
        // Skipping Device.listEffects and runService is what leaves the device with no effects.
        if (System.getProperty("unsupported") != null) {
            Device.launch().get();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Both lookups assume the latest dialog has a title view and a message view; if either
            // is absent, the cast value is null and getText throws NullPointerException.
            System.out.println("Dialog: " + ((TextView) dialog.findViewById(R.id.alertTitle)).getText());
            System.out.println("Message: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
            return;
        }
        Device.listEffects();
        // The controller's service is kept so that its foreground notification can be read further
        // down.
        RaltetixAudioService service = Device.runService().get();
        Activity activity = Device.launch().get();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        // The decor view is the window's root, so the walk below covers the whole window, not just
        // the layout set by the activity.
        View screen = activity.getWindow().getDecorView();
        StringBuilder labels = new StringBuilder();
        collectLabels(screen, labels);
        System.out.println("Labels:" + labels);
        // Array order is print order. The printed label names five bands then volume, so include2,
        // last here, is read as the volume thumb.
        int[] includes = {R.id.include, R.id.include4, R.id.include5, R.id.include6, R.id.include7, R.id.include2};
        StringBuilder thumbs = new StringBuilder();
        for (int include : includes) {
            View thumb = activity.findViewById(include).findViewById(R.id.button);
            // The cast requires the thumb's parent to use margin layout params; any other kind
            // throws ClassCastException.
            thumbs.append(' ').append(((ViewGroup.MarginLayoutParams) thumb.getLayoutParams()).topMargin);
        }
        System.out.println("Thumb margins (five bands, volume):" + thumbs);
        Equalizer equalizer = Device.effect("equalizer");
        StringBuilder levels = new StringBuilder();
        // Band count is fixed at five to match the five band thumbs above. getBandLevel reports
        // millibels.
        for (short band = 0; band < 5; band++) {
            levels.append(' ').append(equalizer.getBandLevel(band));
        }
        System.out.println("Equalizer enabled " + equalizer.getEnabled() + ", band levels:" + levels);
        BassBoost bassBoost = Device.effect("bassBoost");
        System.out.println("Bass boost enabled " + bassBoost.getEnabled() + ", strength " + bassBoost.getRoundedStrength());
        Virtualizer virtualizer = Device.effect("virtualizer");
        System.out.println("Virtualizer enabled " + virtualizer.getEnabled() + ", strength " + virtualizer.getRoundedStrength());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        // The decor view must already have a nonzero size, because createBitmap rejects a zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target must already exist, or
        // FileOutputStream throws. Quality 100 is ignored for PNG, which is lossless.
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }

    // Walks the tree depth first, adding each shown TextView (buttons included) in layout order; a
    // TextView reading "On" adds " [On]". isShown also requires every ancestor to be visible, and
    // hidden TextViews are skipped without output.
    private static void collectLabels(View view, StringBuilder labels) {
        if (view instanceof TextView && view.isShown()) {
            labels.append(" [").append(((TextView) view).getText()).append(']');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectLabels(((ViewGroup) view).getChildAt(i), labels);
            }
        }
    }
}
