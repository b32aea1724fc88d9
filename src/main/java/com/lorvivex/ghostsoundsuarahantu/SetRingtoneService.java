/*
 * Handles each request on the IntentService worker thread. onHandleIntent reads the item, folder
 * and type extras. store copies and registers the sound, and the new MediaStore URI becomes the
 * system default for that type. An IOException or RuntimeException from the copy, the insert or
 * the settings write becomes an ERROR broadcast instead. Both outcomes carry the type, so a
 * listener can tell which kind of sound the answer is for.
 */
package com.lorvivex.ghostsoundsuarahantu;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a sound the phone's ringtone (RINGTONE_TYPE 1), notification sound (2) or alarm (4): copies
 * the AUDIO_ITEM's sound, an asset in AUDIO_FOLDER, a file, or a sound on the web (read from the
 * audio cache's downloaded copy when it holds one), to shared storage under Ringtones,
 * Notifications or Alarms, adds it to MediaStore as that kind and sets it as the default. Broadcasts
 * RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra and action name is built on this prefix, so senders and receivers must use the
     * same full names.
     */
    private static final String PREFIX = "com.lorvivex.ghostsoundsuarahantu.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra, the sound is set as the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri uri = store(item, folder, type);
            // Writes a system setting; a RuntimeException it throws is caught below and reported
            // as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
            result.putExtra(PREFIX + "RINGTONE_URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            // Some exceptions, such as a NullPointerException, can carry no message; their
            // toString is sent so the text is never null.
            result.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
        }
        // IntentFilter matching requires the filter to list every category of the intent, so
        // receivers must declare CATEGORY_DEFAULT to hear these broadcasts.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the sound to its shared folder and adds it to MediaStore; the new row's URI. */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // For an asset, the folder is joined on, e.g. folder "sounds" and uri "low_tone.wav" give
        // "sounds/low_tone.wav"; a null or empty folder uses the uri alone.
        String source = item.isAsset() && folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
        if (!item.isAsset()) {
            // For every other item, AudioService.sourceOf supplies the source, which may be a file
            // path or a URL; the stream choice below handles both.
            source = AudioService.sourceOf(item);
        }
        String name = new File(source).getName();
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
        String title = item.title != null && !item.title.isEmpty() ? item.title : name;
        // TYPE_NOTIFICATION goes to Notifications and TYPE_ALARM to Alarms; any other type, the
        // ringtone included, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // Characters other than letters, digits, space, dot, underscore and hyphen become "_",
        // e.g. "Low Tone" stays and gives "Low Tone.wav", while "Tone #2" gives "Tone _2". A file
        // already at that path is overwritten.
        File target = new File(Environment.getExternalStoragePublicDirectory(directory),
                title.replaceAll("[^A-Za-z0-9 ._-]", "_") + (extension.isEmpty() ? "" : "." + extension));
        // The result of mkdirs is not checked; if the folder is still missing, FileOutputStream
        // throws and the request ends as ERROR.
        target.getParentFile().mkdirs();
        // Assets open through the AssetManager, a source containing "://" opens as a URL, and
        // anything else is read as a local file.
        try (InputStream in = item.isAsset() ? getAssets().open(source)
                : source.contains("://") ? new URL(source).openStream() : new FileInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[16384];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }

        // When the extension is unknown to MimeTypeMap, "audio/" plus the extension is stored,
        // e.g. "xyz" gives "audio/xyz".
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/" + extension);
        // These flags mark the row as the kind of sound it was set as, and never as music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri collection = MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath());
        ContentResolver resolver = getContentResolver();
        // Removes any row already pointing at this path first, so setting the same sound twice
        // leaves a single row.
        resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[]{target.getAbsolutePath()});
        Uri uri = resolver.insert(collection, values);
        // A null from insert becomes an IOException and so an ERROR broadcast.
        if (uri == null) {
            throw new IOException("MediaStore did not take " + target);
        }
        return uri;
    }
}
