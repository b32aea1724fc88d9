/*
 * Tracks the download state of each remote sound, keyed by its URI. The setters create entries on
 * demand, setState tells statusListener of real changes, and write and read round-trip fileName,
 * available, state and progress as JSON. Only file names are stored, and getPath joins them onto
 * getDirectory. The loader, saver and updater services read and write these maps from worker
 * threads, and the items sit in a ConcurrentHashMap.
 */
package com.lorvivex.ghostsoundsuarahantu;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: each source URI's CacheItem. Downloaded files lie in the app's own folder on
 * shared storage; the map itself is saved as JSON in the app's files.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String key, String localPath, boolean result);
    }

    /** A map that stands for no cache; it gets no listeners. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * setState tells it of each state change; maps built by read, and EMPTY, start without one.
     */
    public StatusListener statusListener;
    public DeleteCallback deleteCallback;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public String getDirectory() {
        // A fixed folder under shared external storage rather than the app's private files; cached
        // file names are joined onto it.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.lorvivex.ghostsoundsuarahantu/files/audio_cache").getPath();
    }

    /** A new file name for a download of key, keeping its extension. */
    public String newFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // A key ending in /sounds/knock.mp3 has the last segment knock.mp3, whose last dot gives
        // .mp3, so the name is a random UUID plus .mp3. A key with no path segment or no dot gives
        // the UUID alone.
        int dot = name != null ? name.lastIndexOf('.') : -1;
        return UUID.randomUUID() + (dot >= 0 ? name.substring(dot) : "");
    }

    /**
     * Gets key's entry or creates an empty one, so the setters never find it missing; getItem and
     * getPath only look and create nothing.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    /** The local path of key's file, or "" when it has none. */
    public String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName != null ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    public boolean isStored(String key) {
        CacheItem item = items.get(key);
        // Stored means marked available with a non-empty file name; an entry that has only a state
        // or a progress value does not count.
        return item != null && item.available && item.fileName != null && !item.fileName.isEmpty();
    }

    public boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Unknown and null keys fall back to CacheItem.empty() rather than null.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.State getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.State state) {
        CacheItem item = item(key);
        // Setting the same state again notifies nobody.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        item(key).available = downloaded;
    }

    public void setProgress(String key, int percent) {
        item(key).progress = percent;
    }

    /** Takes in the other map's items; where both hold a key, the other's item wins. */
    public void merge(AudioCacheMap other) {
        // putAll copies references, so afterwards both maps share those CacheItem objects.
        items.putAll(other.items);
    }

    /** Writes the items to the app's file of that name. */
    void write(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // JSONObject.put leaves out a null fileName, and read's isNull check turns that
                // back into null.
                array.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
                        .put("available", item.available).put("state", item.state.name()).put("progress", item.progress));
            }
            out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // JSON errors become IOException, so callers handle a single failure type.
            throw new IOException(e);
        }
    }

    /** The map saved in the app's file of that name; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // openFileInput's FileNotFoundException is not caught here and reaches callers unchanged,
        // which lets them tell a missing file from a bad one.
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads the whole file in 8 KB chunks before decoding it as UTF-8.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            // The map read from the file has neither a delete callback nor a status listener.
            AudioCacheMap map = new AudioCacheMap(null);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = object.isNull("fileName") ? null : object.getString("fileName");
                item.available = object.getBoolean("available");
                // An unknown state name makes valueOf throw IllegalArgumentException, which, like
                // a missing field, ends in IOException.
                item.state = CacheItem.State.valueOf(object.getString("state"));
                item.progress = object.getInt("progress");
                map.items.put(object.getString("key"), item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
