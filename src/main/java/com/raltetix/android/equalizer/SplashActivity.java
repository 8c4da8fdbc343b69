/*
 * Launch screen that checks the device's audio effects before opening MainActivity.
 * hasRequiredEffects decides the path: when an equalizer or a bass boost is missing, the dialog
 * built by showHardwareDialog is reused to tell the user and the process exits after
 * deviceErrorDelay; otherwise MainActivity starts after splashDelay and the splash finishes.
 * showHardwareDialog must run before showUnsupportedDialog, which only sets text on the dialog it
 * created and shows it.
 */
package com.raltetix.android.equalizer;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AudioEffect.Descriptor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import io.fabric.sdk.android.Fabric;

import java.util.UUID;

public class SplashActivity extends AppCompatActivity {

    /**
     * Delays in milliseconds for the handler posts below.
     */
    private static int splashDelay = 2000;
    private static int deviceErrorDelay = 4000;
    private static int closeDelay = 3000;
    private AlertDialog dialog;

    private void closeApp() {
        Toast.makeText(SplashActivity.this, "Closing...", Toast.LENGTH_LONG).show();
        // Waits closeDelay so the toast can show, then finishes the activity and ends the process.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SplashActivity.this.finish();
                System.exit(0);
                Process.killProcess(Process.myPid());
            }
        }, closeDelay);
    }

    private void openAppSettings() {

        // Opens this app's system details page; NO_HISTORY and EXCLUDE_FROM_RECENTS keep that
        // screen out of the back stack and the recents list.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);

    }

    private void showHardwareDialog() {
        // Builds the dialog without showing it; this is the only place the field is set.
        dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.dialog_information_title));
        dialog.setMessage(getString(R.string.dialog_audio_hardware_message));
        dialog.setIcon(R.mipmap.ic_launcher);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The negative button exists here because setButton below registers it before any
                // show; its text is shrunk to 11 sp.
                Button btn = ((AlertDialog)dialogInterface).getButton(DialogInterface.BUTTON_NEGATIVE);
                btn.setTextSize(11);
            }
        });

        class GotItListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only the Got It button reaches here; it opens the settings screen in a new task
                // and then schedules the exit.
                if (i == DialogInterface.BUTTON_NEGATIVE) {
                    SplashActivity.this.openAppSettings();
                    SplashActivity.this.closeApp();
                }
            }
        }
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,"Got It!", new GotItListener());
    }

    /**
     * Marks each type once, one bit each, so both an equalizer and a bass boost must be listed.
     */
    private boolean hasRequiredEffects() {
        UUID typeEQ = null, typeBB = null;

        // From API 18 on the platform constants give the two types; below that, the fixed strings
        // are used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            typeEQ = AudioEffect.EFFECT_TYPE_EQUALIZER;
            typeBB = AudioEffect.EFFECT_TYPE_BASS_BOOST;
        } else {
            typeEQ = UUID.fromString("0bed4300-ddd6-11db-8f34-0002a5d5c51b");
            typeBB = UUID.fromString("0634f220-ddd4-11db-a0fc-0002a5d5c51b");
        }

        // Example: two equalizers and no bass boost give 1 | 1 = 1, so the check fails.
        int foundEff = 0;
        Descriptor[] eff = AudioEffect.queryEffects();
        for (Descriptor ef : eff) {
            if(typeEQ.equals(ef.type))
                foundEff |= 1;
            if(typeBB.equals(ef.type))
                foundEff |= 2;
        }
        return foundEff == 3;
    }
    private void showUnsupportedDialog() {

        dialog.setTitle(getString(R.string.dialog_information_title));
        dialog.setMessage(getString(R.string.dialog_your_device_doesnt_support_message));
        dialog.show();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Answers(), new Crashlytics());
        setContentView(R.layout.activity_splash);
        showHardwareDialog();

        // On failure the main screen is never started, and the process exits after
        // deviceErrorDelay whether or not the dialog was dismissed.
        if (!hasRequiredEffects()) {
            showUnsupportedDialog();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    System.exit(0);
                    Process.killProcess(Process.myPid());
                }
            }, deviceErrorDelay);
            return;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Back during the splash finishes it, and then the main screen stays closed.
                if (SplashActivity.this.isFinishing()) return;
                Intent main = new Intent(SplashActivity.this, MainActivity.class);
                SplashActivity.this.startActivity(main);
                SplashActivity.this.finish();
            }

        }, splashDelay);
    }

}
