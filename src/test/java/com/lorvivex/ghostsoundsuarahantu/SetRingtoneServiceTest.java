/*
 * Gives SetRingtoneService an AudioItem and a ringtone type in one intent, then checks the result
 * three ways: the local broadcast, the system default for that type, and the copy written to the
 * matching public folder. A content provider registered under the MediaStore authority records
 * each inserted row, so the test can read back the values the service stored. Further tests cover
 * a web sound, copied from the download an AudioCacheMap points to, and a missing file, which must
 * end in an ERROR broadcast with no default set.
 */
package com.lorvivex.ghostsoundsuarahantu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Used for both extra keys and broadcast actions, e.g. PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.lorvivex.ghostsoundsuarahantu.SetRingtoneService.";

    /** Stands in for the system's media store: keeps the rows it is given. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows are kept in insertion order; the row with id n, counting from 1, sits at index n -
         * 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The returned URI ends in the row's 1-based position, e.g. the first insert gets id
            // 1, which getType turns back into index 0.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Reverses the numbering from insert; an id past the stored rows gives null.
            int row = Integer.parseInt(uri.getLastPathSegment()) - 1;
            return row < rows.size() ? rows.get(row).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private final Application context = RuntimeEnvironment.getApplication();
    private MediaStoreProvider mediaStore;
    private TestSupport.Broadcasts broadcasts;

    @Before
    public void start() throws ReflectiveOperationException {
        TestSupport.freshLocalBroadcasts();
        // Registering under MediaStore.AUTHORITY makes the service's media store inserts land in
        // this instance's rows.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        broadcasts = new TestSupport.Broadcasts(context, PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
    }

    /**
     * Wraps a path in a FILE item titled "Chime"; the copy is named from that title, as the
     * expected Chime.ogg shows, while the source file is chime.ogg.
     */
    private void set(String path, int type) {
        set(new AudioItem("Chime", "A chime", path, AudioItem.Type.FILE), type);
    }

    private void set(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // handleIntent runs the work on the test thread, so the copy and the default are done when
        // this returns; broadcasts arrive when last() idles the looper.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    }

    @Test
    public void eachKindBecomesTheDefaultFromItsSharedFolder() throws Exception {
        File sound = new File(context.getFilesDir(), "chime.ogg");
        byte[] bytes = {1, 2, 3, 4};
        Files.write(sound.toPath(), bytes);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] kinds = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        // The three arrays are parallel: index i pairs a type with its public folder and the media
        // store flag that must be true, e.g. i = 2 is TYPE_ALARM, DIRECTORY_ALARMS, IS_ALARM.
        for (int i = 0; i < types.length; i++) {
            set(sound.getPath(), types[i]);
            Intent done = broadcasts.last(PREFIX + "RINGTONE_SET");
            assertNotNull(done);
            assertEquals(types[i], done.getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
            Uri row = Uri.parse(done.getStringExtra(PREFIX + "RINGTONE_URI"));
            // The broadcast URI and the system default for this type must share a path, so the
            // default points at the row the service inserted.
            assertEquals(row.getPath(), RingtoneManager.getActualDefaultRingtoneUri(context, types[i]).getPath());

            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "Chime.ogg");
            assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
            // Index i assumes one insert per iteration, so the ith row belongs to the ith type.
            ContentValues values = mediaStore.rows.get(i);
            assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(Boolean.TRUE, values.getAsBoolean(kinds[i]));
            // Cleared so the next iteration's last() cannot return this iteration's RINGTONE_SET.
            broadcasts.received.clear();
        }
    }

    @Test
    public void webSoundIsCopiedFromTheDownloadThatTheCacheHolds() throws Exception {
        String uri = "http://sounds.example.com/chime.wav";
        // The map marks the URL as downloaded to kept.wav, so the bytes checked below are the ones
        // written to that cached path.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName(uri, "kept.wav");
        map.setDownloaded(uri, true);
        File kept = new File(map.getPath(uri));
        // The cache folder may not exist yet, so it is created before the write.
        kept.getParentFile().mkdirs();
        byte[] bytes = {5, 6, 7};
        Files.write(kept.toPath(), bytes);
        // The map is registered under AudioService.CACHE_FILE for the service to find, and finally
        // removes it so later tests see no cached entry.
        AudioCacheService.putCacheMap(AudioService.CACHE_FILE, map);
        try {
            set(new AudioItem("Chime", "A chime", uri, AudioItem.Type.URL), RingtoneManager.TYPE_ALARM);
        } finally {
            AudioCacheService.putCacheMap(AudioService.CACHE_FILE, null);
        }
        assertNotNull(broadcasts.last(PREFIX + "RINGTONE_SET"));
        // The copy is named from the title "Chime" with the sound's .wav extension.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "Chime.wav");
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void soundThatIsNotThereIsAnError() {
        set(new File(context.getFilesDir(), "gone.ogg").getPath(), RingtoneManager.TYPE_ALARM);
        assertNotNull(broadcasts.last(PREFIX + "ERROR").getStringExtra(PREFIX + "ERROR_MESSAGE"));
        assertNull(broadcasts.last(PREFIX + "RINGTONE_SET"));
        // The failure must also leave the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
