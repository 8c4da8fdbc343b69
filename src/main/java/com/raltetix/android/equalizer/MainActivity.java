/*
 * Runs the equalizer's main screen and turns most user actions into Bundle commands for
 * RaltetixAudioService, where each key names the action. onCreate starts and binds the service.
 * Only when the connection callback fires does initAll build the sliders, ads, analytics and
 * notifications, so a command sent before then would find audioService null. Presets, the flat
 * reset and the bass and virtualizer toggles each send a command, then move slider thumbs or swap
 * pressed and plain images. Two counters decide when an interstitial ad appears, and the exit
 * button goes through the ad before shutdown fades the volume, releases the effects and ends the
 * process.
 */
package com.raltetix.android.equalizer;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen of the equalizer. Five band sliders, a volume slider, bass and virtualizer toggles
 * and presets all send Bundle commands to RaltetixAudioService once it is connected.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Created in initAds, so it stays null until the service first connects; showAdThenContinue
     * catches the exception an earlier call would raise.
     */
    private InterstitialAd interstitialAd;
    /**
     * Static, so the sliders and audio manager outlive an activity instance. initViews replaces
     * the five sliders in this list each time it runs.
     */
    private static final ArrayList<VolumeSlider> bandControls = new ArrayList<>();
    /**
     * Set by initViews; the key and focus handlers check it for null because they can run before
     * initViews has.
     */
    private static VolumeSlider volumeControl;
    /**
     * Assigned in initViews before volumeControl is built, since that slider receives it; shutdown
     * also reads it for the fade.
     */
    private static AudioManager audioManager;
    /**
     * Shared by the five band sliders and created before them in initViews.
     */
    private static EventHub eventHub;
    /**
     * Registered from onCreate through killRivalEqualizers and unregistered in onDestroy.
     */
    public static final AudioEffectReceiver effectReceiver = new AudioEffectReceiver();
    /**
     * Starts at 1; tickAdCounter returns true on every second call, and onRestart uses that to
     * pace ads.
     */
    private int adCounter = 1;
    /**
     * Starts at 1; tickPresetCounter returns true on every tenth call, and both preset clicks and
     * the bass and virtualizer toggles advance it.
     */
    private int presetCounter = 1;
    private static RelativeLayout baseLayout;
    private PresetPanel presetPanel;
    /**
     * Set in onCreate and cleared at the end of initAll, so a later service reconnection does not
     * rebuild the views or start the ads again.
     */
    private boolean firstCreate;
    /**
     * Set only by the exit button; once true, closing an ad or finding none loaded leads to
     * shutdown.
     */
    private boolean exitRequested;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop; onStart
     * reads it to avoid binding twice.
     */
    private boolean serviceBound;

    /**
     * Never cleared on disconnect or unbind, so it keeps the last bound instance.
     */
    RaltetixAudioService audioService;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,IBinder service) {
            // The cast holds because this connection is only used to bind RaltetixAudioService, in
            // onCreate and onStart.
            RaltetixAudioService.LocalBinder binder = (RaltetixAudioService.LocalBinder) service;
            audioService = binder.getService();
            serviceBound = true;
            // Every connection calls initAll, which does real work only on the first connection
            // after onCreate.
            initAll();
            Crashlytics.log(android.util.Log.INFO, "Service_connect", "ServiceConnected");

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Crashlytics.log(android.util.Log.INFO, "Service_disconnect", "ServiceDisconnected");
            serviceBound = false;
        }
    };

    // Fades the music volume out step by step, releases the effects, then stops the service and kills the process.
    private void shutdown() {
        Toast.makeText(getApplicationContext(), "Closing ...", Toast.LENGTH_SHORT).show();
        int delay = 0;
        // Worked example: at volume 5 the loop posts steps at 100 to 500 ms that set 5, 4, 3, 2,
        // 1, so delay ends as 500. Effects are released at 1000 ms and the process ends at 1500
        // ms.
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if(volume > 0) {
            for (int i = 0; i < volume; i++) {
                final int index = i;
                final int millis = i*100 + 100;
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        // index tops out at volume - 1, so the fade stops at level 1 and never
                        // reaches 0.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume - index, 0);
                    }
                }, millis);
                // delay keeps the time of the last step, volume × 100 ms, so the later runnables
                // start after the fade.
                delay = millis;
            }
        }
        // Release runs 500 ms after the last fade step; at volume 0 there is no fade and it runs
        // at 500 ms.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                Bundle args = new Bundle();
                args.putBoolean("com.raltetix.android.equalizer.bassrelease",true);
                args.putBoolean("com.raltetix.android.equalizer.visoff", true);
                args.putBoolean("com.raltetix.android.equalizer.eqrelease", true);
                audioService.sendCommand(args);
            }
        }, 500 + delay);

        new Handler().postDelayed(new Runnable(){
            public void run() {
                // Leaves the stream at three fifths of its starting level, rounded down: 5 gives 3
                // and 7 gives floor(4.2) = 4. Volumes 1 and 0 give 0, which the next line raises
                // to 1.
                int restoredVolume = (int) Math.floor(volume - volume * 2f/5f);
                if (restoredVolume == 0) restoredVolume = 1;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, restoredVolume, 0);
                Bundle args = new Bundle();
                args.putBoolean("com.raltetix.android.equalizer.stop", true);
                audioService.sendCommand(args);
                // Sends the stop command, asks the system to stop the service, finishes the
                // activity, then ends this process.
                Intent i = new Intent(getApplicationContext(), RaltetixAudioService.class);
                i.setAction("com.raltetix.android.equalizer.actionforeground");
                stopService(i);
                finish();
                System.exit(0);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, delay + 1000);
    }

    /**
     * Scans up to 200 running services, logs each to Crashlytics and compares its ComponentName
     * string with this app's service name; returns false when none match.
     */
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(200);

        for(int i=0;i<services.size();i++){
                Crashlytics.log(android.util.Log.ERROR, "xx", services.get(i).service.toString());
            if(services.get(i).service.toString().equals("ComponentInfo{com.raltetix.android.equalizer/com.raltetix.android.equalizer.RaltetixAudioService}")){
                return true;
            }
        }

        return false;
    }

    /**
     * Sent when the pressed bass image is clicked; setBassStrength(100) is its counterpart.
     */
    private void bassOff() {
        Bundle args = new Bundle();
        args.putBoolean("com.raltetix.android.equalizer.bassoff", true);
        audioService.sendCommand(args);
    }

    /**
     * Called when the pressed virtualizer image is clicked, and sends the visenabled key with
     * true.
     */
    private void virtualizerOff() {
        Bundle args = new Bundle();
        args.putBoolean("com.raltetix.android.equalizer.visenabled", true);
        audioService.sendCommand(args);
    }

    /**
     * Builds a request that lists several device ids as test devices and starts loading it into
     * interstitialAd, so initAds must already have run.
     */
    public void loadAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("0AC01C771F03921EA0BDC71E99F1B0D0")
                .addTestDevice("C242E2C2FC22090E85D7AEA5022D1CF0")
                .addTestDevice("BF8AAAE715322695D1970AE17D60253F")
                .addTestDevice("02910804231F982D2257051C147594CF")
                .addTestDevice("57998DEE762645266082B953EFFC23DF")
                .build();
        interstitialAd.loadAd(adRequest);
    }

    public void resetBands() {
        // Five zero gains, one per band in slider order, flatten the curve; each slider is then
        // centred to match.
        int[]gains = new int[5];
        for (int i = 0; i < 5; i++) {
            gains[i] = 0;
        }
        Bundle args = new Bundle();
        args.putIntArray("com.raltetix.android.equalizer.eq", gains);
        audioService.sendCommand(args);

        for (VolumeSlider b: bandControls) {
            b.centerThumb();
        }
    }

    /**
     * Called from onRestart when the service no longer shows as running: it hides the screen,
     * schedules a relaunch and shuts down.
     */
    public void scheduleRestart() {
        RelativeLayout layout = findViewById(R.id.relativeLayout);
        layout.setVisibility(View.GONE);
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // FLAG_CANCEL_CURRENT replaces any pending intent left with the same request code, so
        // repeated restarts keep only the newest.
        PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device. AlarmManager holds the alarm, so the relaunch still fires
        // after shutdown ends the process at volume × 100 + 1000 ms. That is 1500 ms at volume 5,
        // while at volume 15 both happen at 2500 ms.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2500, mPendingIntent);
        shutdown();
    }

    /**
     * Gains go to the service for bands 0 to 4, and each thumb sits at its gain divided by 375:
     * 750 gives 2 and -375 gives -1.
     */
    public void applyRockPreset() {
        Bundle args = new Bundle();
        args.putIntArray("com.raltetix.android.equalizer.eq", new int[]{750, 375, -375, 375, 750});
        audioService.sendCommand(args);

        bandControls.get(0).setThumbPosition(2);
        bandControls.get(1).setThumbPosition(1);
        bandControls.get(2).setThumbPosition(-1);
        bandControls.get(3).setThumbPosition(1);
        bandControls.get(4).setThumbPosition(2);
    }

    /**
     * Applies given gains as the presets above do: to the service in list order, and each slider
     * thumb moved 1 unit per 375 of gain.
     */
    public void applyPreset(int[] gains) {
        Bundle args = new Bundle();
        args.putIntArray("com.raltetix.android.equalizer.eq", gains);
        audioService.sendCommand(args);

        for (int i = 0; i < 5; i++) {
            // Float division keeps fractions: 187 gives about 0.499 and 93 about 0.248, close to
            // the 0.5 and 0.25 that applyJazzPreset sets by hand. Needs at least five gains and
            // five sliders, otherwise indexing throws.
            bandControls.get(i).setThumbPosition(gains[i] / 375f);
        }
    }

    /**
     * If an ad is ready it is shown, and the AdListener from initAds carries on in onAdClosed.
     * Otherwise a pending exit shuts down at once and a new ad load starts. Any exception, such as
     * a still-null interstitialAd, is swallowed.
     */
    public void showAdThenContinue() {
        try {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                if (exitRequested) {
                    shutdown();
                }
                loadAd();
            }
        } catch (Exception e) {
            // nothing
        }
    }

    /**
     * Passes the call to the PresetPanel that initViews creates, so it needs initViews to have
     * run.
     */
    public void refreshPresets() {
        presetPanel.refresh();
    }

    /**
     * Runs once per activity from initAll, after the service is bound, because it sends eqenabled
     * through audioService and builds the sliders that drive it.
     */
    public void initViews() {
        baseLayout = findViewById(R.id.base);
        presetPanel = new PresetPanel(this, baseLayout);

        exitButton = findViewById(R.id.exit);

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit does not shut down directly: showAdThenContinue either shows an ad, whose
                // close then calls shutdown, or shuts down when no ad is loaded.
                exitRequested = true;
                showAdThenContinue();
            }
        });

        ImageView bassBtn = findViewById(R.id.imageView_bass);
        bassBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pressed image takes the plain one's place; which of the two is visible is
                // the only record of the on/off state.
                View bassBtnPressed = findViewById(R.id.imageView_bass_pressed);
                bassBtnPressed.setVisibility(View.VISIBLE);
                v.setVisibility(View.INVISIBLE);
                setBassStrength(100);
                // The toggle has already taken effect; an ad follows only when this click is the
                // tenth counted one.
                if (shouldShowAd()) {
                    showAdThenContinue();
                }
            }
        });

        ImageView bassBtnPressed = findViewById(R.id.imageView_bass_pressed);
        bassBtnPressed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View bassBtn = findViewById(R.id.imageView_bass);
                bassBtn.setVisibility(View.VISIBLE);
                v.setVisibility(View.INVISIBLE);
                bassOff();
                if (shouldShowAd()) {
                    showAdThenContinue();
                }
            }
        });

        ImageView virtualizerBtn = findViewById(R.id.imageView_virtualizer);
        virtualizerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View virtualizerBtnPressed = findViewById(R.id.imageView_virtualizer_pressed);
                virtualizerBtnPressed.setVisibility(View.VISIBLE);
                v.setVisibility(View.INVISIBLE);
                setVirtualizerStrength(100);
                if (shouldShowAd()) {
                    showAdThenContinue();
                }
            }
        });

        ImageView virtualizerBtnPressed = findViewById(R.id.imageView_virtualizer_pressed);
        virtualizerBtnPressed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View virtualizerBtn = findViewById(R.id.imageView_virtualizer);
                virtualizerBtn.setVisibility(View.VISIBLE);
                v.setVisibility(View.INVISIBLE);
                virtualizerOff();
                if (shouldShowAd()) {
                    showAdThenContinue();
                }
            }
        });

        try {
            // Pauses the calling thread for one second before EventHub is built. That is the main
            // thread when reached from onServiceConnected. An interruption is ignored and setup
            // goes on.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // nothing
        }

        eventHub = new EventHub(this);

        ImageView getProButton = findViewById(R.id.imageView_get_pro);
        TextView getProText = findViewById(R.id.textView_get_pro);
        TextView getProText2 = findViewById(R.id.textView_get_pro_2);
        // If any of the three get-pro views is missing from the layout, none of them gets a
        // listener.
        if(getProButton != null && getProText != null && getProText2 != null) {
            getProButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the store page of another package through ACTION_VIEW.
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=com.raltetix.android.equalizeradfree"));
                    startActivity(i);
                }
            });
            getProText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=com.raltetix.android.equalizeradfree"));
                    startActivity(i);
                }
            });
            getProText2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=com.raltetix.android.equalizeradfree"));
                    startActivity(i);
                }
            });
        }

        // Both the presets button and the save button only open the preset panel.
        ImageView presetsBtn = findViewById(R.id.imageView_eq_presets);
        presetsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presetPanel.show();
            }
        });

        ImageView savePresetButton = findViewById(R.id.imageView_eq_save);
        savePresetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presetPanel.show();
            }
        });

        // Must be set before volumeControl is built below, because that slider receives it.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Enables the equalizer in the service before the sliders that send band gains exist.
        Bundle args = new Bundle();
        args.putBoolean("com.raltetix.android.equalizer.eqenabled", true);
        audioService.sendCommand(args);

        // One listener serves all the preset images and tells them apart by view id.
        PresetClickListener presetClickListener = new PresetClickListener();

        View view = findViewById(R.id.imageView_flat);
        view.setOnClickListener(presetClickListener);

        view = findViewById(R.id.imageView_flat_pressed);
        view.setOnClickListener(presetClickListener);

        view = findViewById(R.id.imageView_classic_pressed);
        view.setOnClickListener(presetClickListener);

        view = findViewById(R.id.imageView_pop_pressed);
        view.setOnClickListener(presetClickListener);

        view = findViewById(R.id.imageView_rock_pressed);
        view.setOnClickListener(presetClickListener);

        view = findViewById(R.id.imageView_jazz_pressed);
        view.setOnClickListener(presetClickListener);

        view = findViewById(R.id.imageView_classic);
        view.setOnClickListener(presetClickListener);

        view = findViewById(R.id.imageView_pop);
        view.setOnClickListener(presetClickListener);

        view = findViewById(R.id.imageView_rock);
        view.setOnClickListener(presetClickListener);

        view = findViewById(R.id.imageView_jazz);
        view.setOnClickListener(presetClickListener);

        // The fourth argument is the band, 0 to 4, the same as the list index by which the presets
        // address the sliders.
        bandControls.clear();
        // The list was cleared just before, so after this block it holds these five sliders at
        // indices 0 to 4, which the preset methods index directly.
        bandControls.add(new VolumeSlider(
                findViewById(R.id.include).findViewById(R.id.line),
                findViewById(R.id.include).findViewById(R.id.button),
                eventHub,
                0
        ));
        bandControls.add(new VolumeSlider(
                findViewById(R.id.include4).findViewById(R.id.line),
                findViewById(R.id.include4).findViewById(R.id.button),
                eventHub,
                1
        ));
        bandControls.add(new VolumeSlider(
                findViewById(R.id.include5).findViewById(R.id.line),
                findViewById(R.id.include5).findViewById(R.id.button),
                eventHub,
                2
        ));
        bandControls.add(new VolumeSlider(
                findViewById(R.id.include6).findViewById(R.id.line),
                findViewById(R.id.include6).findViewById(R.id.button),
                eventHub,
                3
        ));
        bandControls.add(new VolumeSlider(
                findViewById(R.id.include7).findViewById(R.id.line),
                findViewById(R.id.include7).findViewById(R.id.button),
                eventHub,
                4
        ));

        // The band sliders get the equalizer touch handling; the volume slider below gets the
        // volume handling instead.
        for (VolumeSlider b: bandControls) {
            b.setEqTouchListener();
        }

        // Built from audioManager, not from eventHub and a band index like the band sliders.
        volumeControl = new VolumeSlider(
                findViewById(R.id.include2).findViewById(R.id.line),
                findViewById(R.id.include2).findViewById(R.id.button),
                audioManager
        );

        volumeControl.setVolumeTouchListener();
    }

    /**
     * Lowers the first two bands: -750 and -375 map to thumbs -2 and -1, and the other three stay
     * at 0.
     */
    public void applyClassicPreset() {
        Bundle args = new Bundle();
        args.putIntArray("com.raltetix.android.equalizer.eq", new int[]{-750, -375, 0, 0, 0});
        audioService.sendCommand(args);

        bandControls.get(0).setThumbPosition(-2);
        bandControls.get(1).setThumbPosition(-1);
        bandControls.get(2).setThumbPosition(0);
        bandControls.get(3).setThumbPosition(0);
        bandControls.get(4).setThumbPosition(0);
    }

    /**
     * Returns the bound service, which is null before the first connection.
     */
    public RaltetixAudioService getAudioService(){
        return audioService;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // Starting the service before binding keeps it alive after the unbind in onStop, since a
        // started service runs until it is stopped; setup goes on in onServiceConnected, not here.
        Intent intent = new Intent(this, RaltetixAudioService.class);
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Also registers effectReceiver, which onDestroy unregisters.
        killRivalEqualizers();
        firstCreate = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (effectReceiver != null) {
            unregisterReceiver(effectReceiver);
        }
        // Stops the service only if it was ever connected: the stop command goes first, then
        // stopService.
        if (audioService != null) {
            Bundle args = new Bundle();
            args.putBoolean("com.raltetix.android.equalizer.stop", true);
            audioService.sendCommand(args);
            Intent i = new Intent(getApplicationContext(), RaltetixAudioService.class);
            stopService(i);
        }
        Runtime.getRuntime().gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key events include the hardware volume keys, so the slider is resynced with the stream
        // on both press and release.
        if (volumeControl != null) {
            volumeControl.syncWithVolume();
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back moves the task to the background instead of finishing, so the activity and its
            // static sliders stay alive.
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (volumeControl != null) {
            volumeControl.syncWithVolume();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();

        Runtime.getRuntime().gc();

    }

    @Override
    public void onRestart() {
        super.onRestart();
        volumeControl.syncWithVolume();
        // Starts a new ad load only when none is loaded or in flight.
        if (interstitialAd != null) {
            if (!interstitialAd.isLoaded() && !interstitialAd.isLoading()) {
                loadAd();
            }
        }
        // If the service is missing from the running list, the whole app is relaunched through
        // scheduleRestart; otherwise every second restart shows an ad.
        if (!isServiceRunning()) {
            scheduleRestart();
        } else {
            if (tickAdCounter()) {
                showAdThenContinue();
            }
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        Crashlytics.log(android.util.Log.INFO, "xxOnStart1", "Perfect!");
        // Rebinds only when a service was connected before and onStop has dropped the binding; the
        // first bind comes from onCreate.
        if (!serviceBound) {
            if (audioService != null) {
                Intent intent = new Intent(getApplicationContext(), RaltetixAudioService.class);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                Crashlytics.log(android.util.Log.INFO, "xxOnStart1", "ServiceBinded");
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing serviceBound lets onStart bind again; audioService keeps its old value.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus comes back after dialogs and other apps, which may have changed the volume in the
        // meantime.
        if (volumeControl != null) {
            volumeControl.syncWithVolume();
        }
    }

    /**
     * Called on every service connection, but does work only when onCreate has set firstCreate. It
     * sets fonts and orientation, then builds views, ads, analytics and notifications in that
     * order, after the bound service is available.
     */
    public void initAll() {
        Crashlytics.log(android.util.Log.WARN, "XXinitAll", "Entered");
        if (firstCreate) {
            Crashlytics.log(android.util.Log.WARN, "XXinitAll", "FirstCreate");
            Context context = getApplicationContext();
            // Loaded from assets once and applied to each text view below.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(),"fonts/deftonestylus.ttf");

            TextView tv = findViewById(R.id.textView);
            tv.setTypeface(typeface);
            tv = findViewById(R.id.textView3);
            tv.setTypeface(typeface);
            tv = findViewById(R.id.textView4);
            tv.setTypeface(typeface);
            tv = findViewById(R.id.textView5);
            tv.setTypeface(typeface);
            tv = findViewById(R.id.textView6);
            tv.setTypeface(typeface);
            tv = findViewById(R.id.textView7);
            tv.setTypeface(typeface);
            tv = findViewById(R.id.textView8);
            tv.setTypeface(typeface);
            tv = findViewById(R.id.textView9);
            tv.setTypeface(typeface);
            tv = findViewById(R.id.textView10);
            tv.setTypeface(typeface);
            tv = findViewById(R.id.textView13);
            tv.setTypeface(typeface);
            tv = findViewById(R.id.textView14);
            tv.setTypeface(typeface);
            tv = findViewById(R.id.textView15);
            tv.setTypeface(typeface);
            tv = findViewById(R.id.textView16);
            tv.setTypeface(typeface);
            tv = findViewById(R.id.textView17);
            tv.setTypeface(typeface);

            tv = findViewById(R.id.textView18);
            tv.setTypeface(typeface);
            tv = findViewById(R.id.textView19);
            tv.setTypeface(typeface);

            tv = findViewById(R.id.text_tono_header);
            tv.setTypeface(typeface);

            // Only large and extra-large layouts go landscape; small, undefined and normal ones
            // all get portrait, since both other branches request it.
            if(isLargeScreen(this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (isSmallScreen(this)){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            initViews();
            // Until this runs interstitialAd is null, and showAdThenContinue swallows the
            // exception an exit click would raise.
            initAds();
            initAnalytics();
            initNotifications();
            firstCreate = false;
        }
    }

    private FirebaseAnalytics analytics;

    /**
     * Logs one APP_OPEN event with an origin parameter each time initAll reaches it.
     */
    public void initAnalytics() {
        analytics = FirebaseAnalytics.getInstance(this);

        Bundle bundle = new Bundle();
        bundle.putString("origin", "onCreate.initAnalytics");
        analytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);

    }

    /**
     * Ads play muted and in immersive mode; the first load starts before the listener is attached.
     */
    public void initAds() {
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));
        MobileAds.setAppMuted(true);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_interstitial_id));
        interstitialAd.setImmersiveMode(true);

        loadAd();
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Closing an ad after the exit button ends the app; otherwise another ad is
                // fetched so one is ready next time.
                if (exitRequested) {
                    shutdown();
                } else {
                    if (!interstitialAd.isLoaded() && !interstitialAd.isLoading()) {
                        loadAd();
                    }
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });
    }

    public void initNotifications() {
        // Sets up push notifications: no location prompt, messages shown as system notifications
        // even while the app is in front, and unsubscribing when the user turns notifications off.
        OneSignal.Builder builder = OneSignal.startInit(this);
        builder.autoPromptLocation(false);
        builder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
        builder.unsubscribeWhenNotificationsAreDisabled(true);
        builder.init();
    }

    private ImageView exitButton;

    /**
     * Worked example: starting at 1, calls 1 to 9 raise the counter to 10 and return false; call
     * 10 sees 10 % 10 == 0, resets it to 1 and returns true.
     */
    public boolean tickPresetCounter() {
        if (presetCounter % 10 == 0) {
            presetCounter = 1;
            return true;
        } else {
            presetCounter++;
            return false;
        }
    }

    /**
     * Starting at 1, the first call raises it to 2 and returns false; the second sees 2 % 2 == 0,
     * resets it to 1 and returns true, so results alternate.
     */
    public boolean tickAdCounter() {
        if (adCounter % 2 == 0) {
            adCounter = 1;
            return true;
        } else {
            adCounter++;
            return false;
        }
    }

    /**
     * Advances the same counter as the preset clicks, so toggles and presets share one count of
     * ten.
     */
    public boolean shouldShowAd() {
        return tickPresetCounter();
    }

    /**
     * Mixes whole and half steps, set by hand rather than through applyPreset: 750 gives thumb 2,
     * ±187 gives ±0.5 and 93 gives 0.25.
     */
    public void applyJazzPreset() {
        Bundle args = new Bundle();
        args.putIntArray("com.raltetix.android.equalizer.eq", new int[]{750, 187, -187, 187, 93});
        audioService.sendCommand(args);

        bandControls.get(0).setThumbPosition(2);
        bandControls.get(1).setThumbPosition(0.5f);
        bandControls.get(2).setThumbPosition(-0.5f);
        bandControls.get(3).setThumbPosition(0.5f);
        bandControls.get(4).setThumbPosition(0.25f);
    }

    /**
     * Asks the system to kill the background processes of two other packages, which needs the
     * KILL_BACKGROUND_PROCESSES permission and does not touch foreground ones, then registers the
     * effect receiver.
     */
    public void killRivalEqualizers() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        am.killBackgroundProcesses("com.sec.android.app.soundalive");
        am.killBackgroundProcesses("com.sec.hearingadjust");
        registerEffectReceiver();
    }

    /**
     * Gains map to thumbs as -375 to -1, 187 to 0.5, 375 to 1, 0 to 0 and -187 to -0.5.
     */
    public void applyPopPreset() {
        Bundle args = new Bundle();
        args.putIntArray("com.raltetix.android.equalizer.eq", new int[]{-375, 187, 375, 0, -187});
        audioService.sendCommand(args);

        bandControls.get(0).setThumbPosition(-1);
        bandControls.get(1).setThumbPosition(0.5f);
        bandControls.get(2).setThumbPosition(1);
        bandControls.get(3).setThumbPosition(0);
        bandControls.get(4).setThumbPosition(-0.5f);
    }

    /**
     * Listens for the broadcast that players send when they open an audio effect control session.
     */
    public void registerEffectReceiver() {
        IntentFilter filter = new IntentFilter();

        filter.addAction(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
        registerReceiver(effectReceiver, filter);
    }

    /**
     * The bass button is the only caller shown, and it always passes 100.
     */
    private void setBassStrength(int strength) {
        Bundle args = new Bundle();
        args.putInt("com.raltetix.android.equalizer.bass", strength);
        audioService.sendCommand(args);
    }

    private void setVirtualizerStrength(int strength) {
        Bundle args = new Bundle();
        args.putInt("com.raltetix.android.equalizer.vis", strength);
        audioService.sendCommand(args);
    }

    /**
     * Forwards a session id to the service under the new_session key, so audioService must already
     * be set.
     */
    public void sendNewSession(int sessionId){
        Bundle newArgs = new Bundle();
        newArgs.putInt("com.raltetix.android.equalizer.new_session", sessionId);
        audioService.sendCommand(newArgs);
    }

    /**
     * Sizes below NORMAL count as small, which covers SMALL and the undefined value 0.
     */
    public static boolean isSmallScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    /**
     * Sends the preset's display name, such as "Rock", under the notify key; the flat reset sends
     * none.
     */
    public void notifyPreset(String preset) {
        Bundle args = new Bundle();
        args.putString("com.raltetix.android.equalizer.notify", preset);
        audioService.sendCommand(args);
    }

    /**
     * The masked size is compared with >=, so both LARGE and XLARGE pass.
     */
    public static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Each branch applies its preset, shows its own pressed image and hides the other pressed
     * images and the two preset-panel pressed images, then counts the click toward the tenth-click
     * ad.
     */
    private final class PresetClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Clicking a pressed flat, rock, classic or pop image goes back to flat: the bands
                // reset and only flat shows as pressed.
                case R.id.imageView_flat_pressed:
                case R.id.imageView_flat:
                case R.id.imageView_rock_pressed:
                case R.id.imageView_classic_pressed:
                case R.id.imageView_pop_pressed:
                    resetBands();
                    findViewById(R.id.imageView_flat_pressed).setVisibility(View.VISIBLE);
                    findViewById(R.id.imageView_rock_pressed).setVisibility(View.GONE);
                    findViewById(R.id.imageView_classic_pressed).setVisibility(View.GONE);
                    findViewById(R.id.imageView_pop_pressed).setVisibility(View.GONE);
                    findViewById(R.id.imageView_jazz_pressed).setVisibility(View.GONE);
                    findViewById(R.id.imageView_eq_presets_pressed).setVisibility(View.INVISIBLE);
                    findViewById(R.id.imageView_eq_presets_btn_pressed).setVisibility(View.INVISIBLE);
                    if (tickPresetCounter()) {
                        showAdThenContinue();
                    }
                    break;
                case R.id.imageView_rock:
                    notifyPreset("Rock");
                    applyRockPreset();
                    findViewById(R.id.imageView_rock_pressed).setVisibility(View.VISIBLE);
                    findViewById(R.id.imageView_pop_pressed).setVisibility(View.GONE);
                    findViewById(R.id.imageView_flat_pressed).setVisibility(View.GONE);
                    findViewById(R.id.imageView_classic_pressed).setVisibility(View.GONE);
                    findViewById(R.id.imageView_jazz_pressed).setVisibility(View.GONE);
                    findViewById(R.id.imageView_eq_presets_pressed).setVisibility(View.INVISIBLE);
                    findViewById(R.id.imageView_eq_presets_btn_pressed).setVisibility(View.INVISIBLE);
                    if (tickPresetCounter()) {
                        showAdThenContinue();
                    }
                    break;
                // Here the gains are applied before the name is sent, while the other presets send
                // the name first.
                case R.id.imageView_classic:
                    applyClassicPreset();
                    notifyPreset("Classic");
                    findViewById(R.id.imageView_classic_pressed).setVisibility(View.VISIBLE);
                    findViewById(R.id.imageView_rock_pressed).setVisibility(View.GONE);
                    findViewById(R.id.imageView_flat_pressed).setVisibility(View.GONE);
                    findViewById(R.id.imageView_pop_pressed).setVisibility(View.GONE);
                    findViewById(R.id.imageView_jazz_pressed).setVisibility(View.GONE);
                    findViewById(R.id.imageView_eq_presets_pressed).setVisibility(View.INVISIBLE);
                    findViewById(R.id.imageView_eq_presets_btn_pressed).setVisibility(View.INVISIBLE);
                    if (tickPresetCounter()) {
                        showAdThenContinue();
                    }
                    break;
                case R.id.imageView_pop:
                    notifyPreset("Pop");
                    applyPopPreset();
                    findViewById(R.id.imageView_pop_pressed).setVisibility(View.VISIBLE);
                    findViewById(R.id.imageView_rock_pressed).setVisibility(View.GONE);
                    findViewById(R.id.imageView_flat_pressed).setVisibility(View.GONE);
                    findViewById(R.id.imageView_classic_pressed).setVisibility(View.GONE);
                    findViewById(R.id.imageView_jazz_pressed).setVisibility(View.GONE);
                    findViewById(R.id.imageView_eq_presets_pressed).setVisibility(View.INVISIBLE);
                    findViewById(R.id.imageView_eq_presets_btn_pressed).setVisibility(View.INVISIBLE);
                    if (tickPresetCounter()) {
                        showAdThenContinue();
                    }
                    break;
                case R.id.imageView_jazz:
                    notifyPreset("Jazz");
                    applyJazzPreset();
                    findViewById(R.id.imageView_jazz_pressed).setVisibility(View.VISIBLE);
                    findViewById(R.id.imageView_pop_pressed).setVisibility(View.GONE);
                    findViewById(R.id.imageView_flat_pressed).setVisibility(View.GONE);
                    findViewById(R.id.imageView_classic_pressed).setVisibility(View.GONE);
                    findViewById(R.id.imageView_rock_pressed).setVisibility(View.GONE);
                    findViewById(R.id.imageView_eq_presets_pressed).setVisibility(View.INVISIBLE);
                    findViewById(R.id.imageView_eq_presets_btn_pressed).setVisibility(View.INVISIBLE);
                    if (tickPresetCounter()) {
                        showAdThenContinue();
                    }
                    break;
            }
        }
    }

}
