/*
 * Runs on the IntentService worker thread, one request at a time. It reads a saved cache map,
 * registers it so other components can look it up by file name, and answers by local broadcast.
 * The caller tells the outcome by the suffix of the broadcast's action.
 */
package com.lorvivex.ghostsoundsuarahantu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache saved in the app's file FILENAME, registers it under that name
 * (AudioCacheService.putCacheMap) and broadcasts LOADED, or FILE_NOT_FOUND, CANCELLED or ERROR,
 * with the FILENAME and MERGE_AND_DELETE that it was given.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.lorvivex.ghostsoundsuarahantu.extra.";
    private static final String BROADCAST = "com.lorvivex.ghostsoundsuarahantu.AudioCacheLoader.broadcast.";

    /**
     * Set by onDestroy on the main thread and read on the worker thread, which is why it is
     * volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.read(this, filename);
            // The file is read in every case; when the service is being destroyed, the map is
            // dropped without being registered and the answer is CANCELLED.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // A missing file gets its own answer, while a corrupt one arrives from read as
            // IOException and gives ERROR.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
