/*
 * Foreground service that keeps an Equalizer, a BassBoost and a Virtualizer attached to an audio
 * session and changes them on request. Each start and each sendCommand call wraps a Bundle in a
 * Message for ServiceHandler, which runs on its own urgent-audio HandlerThread and reads the
 * Bundle keys in a fixed order, so queued commands take effect one at a time in the order sent.
 * The three effects live in static fields that every instance shares; the handler creates, retunes
 * and releases them, while the public band getters and setters reach them from the caller's thread
 * through LocalBinder. A create command attaches the effects to the output mix and posts the
 * ongoing notification, and new_session moves them to another session while keeping their
 * settings.
 */
package com.raltetix.android.equalizer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;

public class RaltetixAudioService extends Service {

    /**
     * Static, so the effects are shared by every instance of the service; null means the effect
     * was never made, was released, or its constructor threw.
     */
    private static Equalizer equalizer;
    private static BassBoost bassBoost;
    private static Virtualizer virtualizer;
    /**
     * Launcher icon decoded in onStartCommand and used as the large icon of both notifications.
     */
    Bitmap icon;
    /**
     * Looper of the worker thread started in onCreate; onDestroy quits it.
     */
    private Looper looper;
    /**
     * Set in onCreate, which the system runs before onStartCommand or any bind, so sendCommand can
     * rely on it.
     */
    private ServiceHandler serviceHandler;
    private final IBinder binder = new LocalBinder();

    public RaltetixAudioService() {
    }

    /**
     * Calling release frees each native effect engine at once rather than when the object is
     * collected; once all three fields are null, further calls do nothing.
     */
    private void releaseEffects() {
        if (virtualizer != null) {
            virtualizer.release();
        }
        if (bassBoost != null) {
            bassBoost.release();
        }
        if (equalizer != null) {
            equalizer.release();
        }
        virtualizer = null;
        bassBoost = null;
        equalizer = null;
    }

    /**
     * Like releaseEffects, the single releases below skip a field that is already null.
     */
    private void releaseBassBoost() {
        if (bassBoost != null)
            bassBoost.release();
        bassBoost = null;
    }

    private void releaseEqualizer() {
        if (equalizer != null)
            equalizer.release();
        equalizer = null;
    }

    private void releaseVirtualizer() {
        if (virtualizer != null)
            virtualizer.release();
        virtualizer = null;
    }

    /**
     * Hands the same LocalBinder to every client, giving in-process callers direct access to the
     * public methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // All effect changes sent as messages run on this thread at urgent-audio priority, one
        // after another.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_URGENT_AUDIO);
        thread.start();

        // Get the HandlerThread looper and use for the handler thread
        this.looper = thread.getLooper();
        // Init the handler
        this.serviceHandler = new ServiceHandler(this.looper);
    }

    @Override
    public void onDestroy() {
        // Effects are released before the looper quits; Looper.quit drops any commands still
        // waiting in the queue instead of running them.
        releaseEffects();
        looper.quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start, including a sticky restart, posts a create command. The empty string only
        // marks the key, since handleMessage checks presence alone, and the intent is never read,
        // so the null intent of a restart is fine.
        Message message = serviceHandler.obtainMessage();
        Bundle args = new Bundle();
        args.putString("com.raltetix.android.equalizer.create", "");
        message.setData(args);
        serviceHandler.sendMessage(message);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher, options);

        // START_STICKY lets the system restart the service after it is killed, which runs this
        // method again and so rebuilds the effects.
        return START_STICKY;
    }

    /**
     * Sets the strength to 0 but leaves the effect enabled. A null bass throws inside the try and is
     * only logged.
     */
    private void resetBassBoost(BassBoost bass) {
        try {
            bass.setStrength((short) 0);
            if (!bass.getEnabled()) {
                bass.setEnabled(true);
            }

        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "Basserror", e.toString());
        }

    }

    /**
     * Unlike resetBassBoost, this checks for null itself and reports failures by broadcasting the
     * unsupported intent instead of logging them.
     */
    private void resetVirtualizer(Virtualizer virt) {
        if (virt == null)
            return;
        try {
            virt.setStrength((short) 0);
            if (!virt.getEnabled()) {
                virt.setEnabled(true);
            }
        } catch (UnsupportedOperationException ue) {
            sendBroadcast(new Intent("com.raltetix.android.subwooferbass.unsupportedexp"));

        } catch (RuntimeException re) {
            sendBroadcast(new Intent("com.raltetix.android.subwooferbass.unsupportedexp"));
        }

    }

    /**
     * Posts the Bundle to the worker thread and returns at once. One Bundle may carry several
     * keys; they run in the order handleMessage checks them, not the order they were put.
     */
    public void sendCommand(Bundle args) {

        Message message = serviceHandler.obtainMessage();
        message.setData(args);
        serviceHandler.sendMessage(message);
    }

    /**
     * Reads the equalizer directly from the calling thread and needs it to exist; the result holds
     * the lowest and highest band level the effect accepts, in millibels.
     */
    public short[] getBandLevelRange() {
        return equalizer.getBandLevelRange();
    }

    /**
     * The five band levels, bands 0 to 4. Runs on the caller's thread and needs the equalizer to
     * exist.
     */
    public int[] getBandLevels() {
        int[] levels = new int[5];
        for (int g = 0; g < 5; g++) {
            levels[g] = equalizer.getBandLevel((short) g);
        }
        return levels;
    }

    /**
     * With no equalizer the request is ignored, unlike the band setters, which reach the null and
     * log the failure.
     */
    private void setEqualizerEnabled(boolean enable) {
        if (equalizer != null)
            equalizer.setEnabled(enable);
    }

    /**
     * Needs at least five levels, and each is cast to short, so values outside the short range
     * wrap. A failure at one band, such as a null equalizer or a rejected level, leaves the
     * earlier bands set, skips enabling and is only logged.
     */
    public void setBandLevels(int[] levels)  {
        try {

            equalizer.setBandLevel((short) 0, (short)levels[0]);
            equalizer.setBandLevel((short) 1,(short)levels[1]);
            equalizer.setBandLevel((short) 2,(short)levels[2]);
            equalizer.setBandLevel((short) 3,(short)levels[3]);
            equalizer.setBandLevel((short) 4,(short)levels[4]);
            equalizer.setEnabled(true);
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "xsetEQ1", e.toString());
        }
    }

    /**
     * Sets one band without enabling the equalizer; failures are logged and otherwise ignored.
     */
    public void setBandLevel(short band, short level){
        try {
            equalizer.setBandLevel(band, level);
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "xsetEQ2", e.toString());
        }
    }

    /**
     * Returns early on null, otherwise sets the strength to 1000, the BassBoost maximum, and then
     * enables the effect. If setting the strength fails, it broadcasts the unsupported intent.
     */
    private void enableBassBoost(BassBoost bass, int progress) {
        if (bass == null) return;

        try {
            bass.setStrength((short) 1000);

        } catch (UnsupportedOperationException ue) {
            sendBroadcast(new Intent("com.raltetix.android.subwooferbass.unsupportedexp"));

        } catch (RuntimeException re) {
            sendBroadcast(new Intent("com.raltetix.android.subwooferbass.unsupportedexp"));
        }

        // Enabling sits outside the try, so it still runs after a failed setStrength, and an
        // exception thrown here reaches the caller.
        if (!bass.getEnabled()) {
            bass.setEnabled(true);
        }

    }



    /**
     * Strength and enabling share one try, so a failed setStrength skips the enabling step, and
     * either failure only broadcasts the unsupported intent.
     */
    private void enableVirtualizer(Virtualizer virt, int strength) {
        if (virt == null)
            return;

        try {
            virt.setStrength((short) 1000);
            if (!virt.getEnabled()) {
                virt.setEnabled(true);
            }

        } catch (UnsupportedOperationException ue) {
            sendBroadcast(new Intent("com.raltetix.android.subwooferbass.unsupportedexp"));

        }  catch (RuntimeException re) {
            sendBroadcast(new Intent("com.raltetix.android.subwooferbass.unsupportedexp"));
        }

    }

    /**
     * Binder for clients in the same process; getService returns the running service itself.
     */
    public class LocalBinder extends Binder {
        RaltetixAudioService getService() {
            // Return this instance so clients can call public methods
            return RaltetixAudioService.this;
        }
    }

    /**
     * Bound to the worker looper passed in from onCreate, so every queued command changes the
     * effect fields on that thread.
     */
    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle message = msg.getData();
            // An empty Bundle is ignored. The checks below are independent ifs, so a Bundle with
            // several keys runs every matching step in this order.
            if (!message.isEmpty()) {

                // Releases all effects and removes the notification through stopForeground(true);
                // the service itself keeps running.
                if (message.containsKey("com.raltetix.android.equalizer.stop")) {
                    releaseEffects();
                    stopForeground(true);
                }

                if (message.containsKey("com.raltetix.android.equalizer.create")) {
                    releaseEffects();

                    try {
                        // Priority 10 on session 0 attaches the effect to the global output mix.
                        // The effects of an earlier start were released above, so if a
                        // constructor throws, that field stays null and the other effects are
                        // still tried.
                        equalizer = new Equalizer(10, 0);
                    } catch (Exception e) {
                        Crashlytics.log(Log.ERROR, "xEQ1", e.toString());
                    }

                    try {
                        virtualizer = new Virtualizer(10, 0);
                    } catch (Exception e) {
                        Crashlytics.log(Log.ERROR, "xVis1", e.toString());
                    }

                    try {
                        bassBoost = new BassBoost(10, 0);
                    } catch (Exception e) {
                        Crashlytics.log(Log.ERROR, "xBass1", e.toString());
                    }



                    // Tapping the notification opens MainActivity.
                    Intent notifyIntent = new Intent(getApplicationContext(),MainActivity.class);
                    PendingIntent intent = PendingIntent.getActivity(RaltetixAudioService.this, Intent.FLAG_ACTIVITY_NEW_TASK,
                            notifyIntent, 0);


                    // Channels exist only from Android O on; the builder below names the same
                    // channel id, which NotificationCompat ignores on older versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String NOTIFICATION_CHANNEL_ID = "com.android.raltetix.equalizer.channel";
                        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Notification from Top", NotificationManager.IMPORTANCE_LOW);
                        notificationChannel.enableLights(true);
                        notificationChannel.setShowBadge(true);
                        notificationChannel.enableVibration(false);
                        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.createNotificationChannel(notificationChannel);
                    }
                    // Below Android N the title is the app name; from N on it is the fixed text.
                    String text = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? getResources().getString(R.string.app_name):"Running...";
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(RaltetixAudioService.this, "com.android.raltetix.equalizer.channel");
                    builder.setContentIntent(intent);
                    builder.setContentTitle(text);
                    builder.setContentText("");
                    builder.setSmallIcon(R.drawable.ic_stat_equalizer32);
                    builder.setOngoing(true);
                    builder.setLargeIcon(icon);
                    builder.setOnlyAlertOnce(true);
                    Notification notification = builder.build();

                    // The id is shared with the notify command, so a later notify replaces this
                    // notification instead of adding a second one.
                    startForeground(1001, notification);
                }

                if (message.containsKey("com.raltetix.android.equalizer.new_session")) {
                    // The value must be a boxed Integer; a null or other-typed value throws on the
                    // worker thread when cast.
                    int sessionid = (int) message.get("com.raltetix.android.equalizer.new_session");
                    boolean bassboostpreviousenabled = false;
                    boolean virtualizerpreviousenabled = false;
                    int[] levels = new int[5];

                    // Old state is read before each release: an effect counts as on only if it was
                    // enabled and its rounded strength was not zero.
                    if (virtualizer != null) {
                        virtualizerpreviousenabled = virtualizer.getEnabled();
                        if (virtualizer.getRoundedStrength() == 0)
                            virtualizerpreviousenabled = false;

                        releaseVirtualizer();
                    }

                    if (bassBoost != null) {
                        bassboostpreviousenabled = bassBoost.getEnabled();
                        if (bassBoost.getRoundedStrength() == 0)
                            bassboostpreviousenabled = false;
                        releaseBassBoost();
                    }
                    // Band levels are copied before the old equalizer goes; with no equalizer they
                    // stay all zero, so the new one starts flat.
                    if (equalizer != null) {
                        levels = getBandLevels();
                        releaseEqualizer();
                    }

                    // Each effect is rebuilt on the new session. A failing constructor leaves its
                    // field null, is logged and broadcast, and the later steps still run.
                    try {
                        equalizer = new Equalizer(10, sessionid);

                    } catch (RuntimeException re) {
                        Crashlytics.log(Log.ERROR, "xEQUnsupported", re.toString());
                        sendBroadcast(new Intent("com.raltetix.android.subwooferbass.unsupportedexp"));
                    }

                    try {
                        virtualizer = new Virtualizer(10, sessionid);
                    } catch (RuntimeException re) {
                        Crashlytics.log(Log.ERROR, "xVisUnsupported", re.toString());
                        sendBroadcast(new Intent("com.raltetix.android.subwooferbass.unsupportedexp"));
                    }

                    try {
                        bassBoost = new BassBoost(10, sessionid);
                    } catch (RuntimeException re) {
                        Crashlytics.log(Log.ERROR, "xBassUnsupported", re.toString());
                        sendBroadcast(new Intent("com.raltetix.android.subwooferbass.unsupportedexp"));
                    }

                    // Restores the copied levels and enables the equalizer; if the new equalizer
                    // is null, the failure is caught and logged inside setBandLevels.
                    setBandLevels(levels);

                    // An effect that was on comes back at strength 1000; otherwise it is set to 0
                    // and left enabled.
                    if (bassboostpreviousenabled) enableBassBoost(bassBoost, 100);
                    else resetBassBoost(bassBoost);

                    if (virtualizerpreviousenabled) enableVirtualizer(virtualizer, 100);
                    else resetVirtualizer(virtualizer);

                }

                // The release keys act only when their boolean is true, and an effect that is
                // already gone is skipped.
                if (message.containsKey("com.raltetix.android.equalizer.bassrelease")) {
                    // The value must be a boxed Boolean for this cast.
                    if ((boolean)message.get("com.raltetix.android.equalizer.bassrelease")) {
                        releaseBassBoost();
                    }
                }

                if (message.containsKey("com.raltetix.android.equalizer.visoff")) {
                    if ((boolean)message.get("com.raltetix.android.equalizer.visoff")) {
                        releaseVirtualizer();
                    }
                }

                if (message.containsKey("com.raltetix.android.equalizer.eqrelease")) {
                    if ((boolean)message.get("com.raltetix.android.equalizer.eqrelease")) {
                        releaseEqualizer();
                    }
                }

                // Unlike the release keys, bassoff and visenabled keep the effect and only set its
                // strength to 0 while leaving it enabled.
                if (message.containsKey("com.raltetix.android.equalizer.bassoff")) {
                    if ((boolean)message.get("com.raltetix.android.equalizer.bassoff")) {
                        resetBassBoost(bassBoost);
                    }
                }

                if (message.containsKey("com.raltetix.android.equalizer.visenabled")) {
                    if ((boolean)message.get("com.raltetix.android.equalizer.visenabled")) {
                        resetVirtualizer(virtualizer);
                    }
                }

                // Only zero versus non-zero matters: enableBassBoost sets 1000, and a value of 0
                // then resets it. Example: 40 ends at 1000 enabled, 0 ends at 0 enabled.
                if (message.containsKey("com.raltetix.android.equalizer.bass")) {
                    int strength = (int)message.get("com.raltetix.android.equalizer.bass");
                    enableBassBoost(bassBoost, strength);
                    if (strength == 0) {
                        resetBassBoost(bassBoost);
                    }

                }

                // Same two outcomes for the virtualizer: 0 ends at strength 0, any other value at
                // 1000.
                if (message.containsKey("com.raltetix.android.equalizer.vis")) {
                    int strength = (int)message.get("com.raltetix.android.equalizer.vis");
                    enableVirtualizer(virtualizer, strength);
                    if (strength == 0) {
                        resetVirtualizer(virtualizer);
                    }
                }

                if (message.containsKey("com.raltetix.android.equalizer.eq")) {
                    // getIntArray gives null when the value is not an int array; setBandLevels
                    // then catches and logs the failure.
                    int[] levels = message.getIntArray("com.raltetix.android.equalizer.eq");
                    setBandLevels(levels);
                }

                if (message.containsKey("com.raltetix.android.equalizer.eqsingle")) {
                    // Expects the band followed by its level; an array with fewer than two entries
                    // throws on the worker thread.
                    short[] bandLevel = message.getShortArray("com.raltetix.android.equalizer.eqsingle");
                    setBandLevel(bandLevel[0], bandLevel[1]);
                }

                if (message.containsKey("com.raltetix.android.equalizer.eqenabled")) {
                    boolean enabled = message.getBoolean("com.raltetix.android.equalizer.eqenabled");
                    setEqualizerEnabled(enabled);
                }

                if (message.containsKey("com.raltetix.android.equalizer.notify")) {
                    // The preset name becomes the notification's text.
                    String preset = (String)message.get("com.raltetix.android.equalizer.notify");

                    Intent notifyIntent = new Intent(getApplicationContext(),MainActivity.class);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String NOTIFICATION_CHANNEL_ID = "com.android.raltetix.equalizer.channel";
                        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Notification from Top", NotificationManager.IMPORTANCE_LOW);
                        notificationChannel.enableLights(true);
                        notificationChannel.setShowBadge(true);
                        notificationChannel.enableVibration(false);
                        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.createNotificationChannel(notificationChannel);
                    }

                    PendingIntent intent = PendingIntent.getActivity(RaltetixAudioService.this, Intent.FLAG_ACTIVITY_NEW_TASK,
                            notifyIntent, 0);
                    String text = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? getResources().getString(R.string.app_name):"Preset";
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(RaltetixAudioService.this, "com.android.raltetix.equalizer.channel");
                    builder.setContentIntent(intent);
                    builder.setContentTitle(text);
                    builder.setContentText(preset);
                    builder.setOngoing(true);
                    builder.setSmallIcon(R.drawable.ic_stat_equalizer32);
                    builder.setLargeIcon(icon);
                    builder.setOnlyAlertOnce(true);
                    Notification notification = builder.build();

                    // Same id as the create step, so this replaces the running notification and
                    // keeps the service in the foreground.
                    startForeground(1001, notification);
                }
            }
        }
    }


}
