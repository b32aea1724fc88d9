/*
 * Records one finished download directly in a saved cache file, without loading that file into
 * AudioCacheService. It reads the file, or starts from an empty map when the file doesn't exist
 * yet, sets the key's file name, downloaded flag and DOWNLOADED state, and writes the file back.
 * It runs in the foreground on the IntentService worker, one request at a time, and echoes all of
 * the request's extras in its broadcast.
 */
package com.lorvivex.ghostsoundsuarahantu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in the saved cache file AUDIO_CACHE_FILENAME, one
 * that is not loaded, then broadcasts SAVED, or CANCELLED or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.lorvivex.ghostsoundsuarahantu.extra.";
    private static final String BROADCAST = "com.lorvivex.ghostsoundsuarahantu.AudioCacheUpdater.broadcast.";
    private static final String ACTION_SET_DOWNLOADED = "com.lorvivex.ghostsoundsuarahantu.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final int NOTIFICATION_ID = 3;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            // Other actions are dropped without any broadcast.
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result;
        try {
            AudioCacheMap map;
            try {
                map = AudioCacheMap.read(this, filename);
            } catch (FileNotFoundException e) {
                // With no file yet, the first recorded download creates it.
                map = new AudioCacheMap(null);
            }
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // Only the name part is kept: a PATH ending in audio_cache/abc.mp3 stores abc.mp3,
                // and getPath later joins that name onto getDirectory.
                map.setFileName(key, new File(path).getName());
                map.setDownloaded(key, true);
                map.setState(key, CacheItem.State.DOWNLOADED);
                map.write(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            // A corrupt file ends here before any write, so the file is left as it was.
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get back KEY, PATH and AUDIO_CACHE_FILENAME, along with any other extras that
        // were sent.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
