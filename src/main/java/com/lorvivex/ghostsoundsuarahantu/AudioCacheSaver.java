/*
 * Saves a cache map that another component has registered with AudioCacheService. It runs as a
 * foreground IntentService that handles one request at a time on its worker thread. The request's
 * file name both finds the map and names the file that is written, and the suffix of the
 * broadcast's action carries the outcome.
 */
package com.lorvivex.ghostsoundsuarahantu;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.getCacheMap) to the app's file of
 * that name, and broadcasts SAVED, CANCELLED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.lorvivex.ghostsoundsuarahantu.extra.";
    private static final String BROADCAST = "com.lorvivex.ghostsoundsuarahantu.AudioCacheSaver.broadcast.";
    /**
     * Foreground notification id; AudioCacheUpdater uses 3.
     */
    private static final int NOTIFICATION_ID = 2;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** What a cache worker started in the foreground shows while it runs. */
    static Notification workNotification(Context context) {
        // Built on the audio_cache channel with the system download icon; both cache writers show
        // it.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Enters the foreground before super queues the intent, so the notification is up before
        // the work starts.
        startForeground(NOTIFICATION_ID, workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result;
        // When no map is registered under this name, the answer is ERROR and the file is not
        // touched.
        if (map == null) {
            result = "ERROR";
        } else if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                // Overwrites the file with the map's current items.
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
