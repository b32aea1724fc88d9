/*
 * Playlist keeps its tracks and a current index, and next and previous walk them in the order that
 * order() gives: 0 to size - 1, or a shuffled permutation cached in playOrder. PlaylistExpander
 * builds a Playlist from parallel string arrays, replacing each remote .m3u or .pls entry by the
 * streams it lists. PlaylistFile saves a Playlist to a private JSON file and rebuilds it later.
 * Both loaders keep a LoaderState in a volatile field so another thread can cancel them, and they
 * check it between tracks, lines or buffers.
 */
package com.lorvivex.ghostsoundsuarahantu;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current track, and the repeat and shuffle modes that decide
 * which track follows it.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum SortMode { MANUAL }

    /** MANUAL is a press of next; AUTO follows the end of a track and obeys the repeat mode. */
    public enum AdvanceMode { MANUAL, AUTO }

    public String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public String imageUri;
    public String assetFolder;
    public String ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public SortMode sortMode = SortMode.MANUAL;
    /** The track indexes in shuffled order; made when shuffling needs it. */
    public int[] playOrder;

    private final List<AudioItem> items;
    /**
     * -1 means no current track. setCurrentIndex stores any value without a range check, and the
     * getters treat an out-of-range index as none.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
    }

    public static boolean isLoggingEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /** True when a track of the arrays is a remote playlist that expanding replaces by its streams. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Walks only as far as the shorter array, pairing each file with the type at the same
        // index.
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (isRemotePlaylist(files[i], AudioItem.Type.fromName(types[i]))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isRemotePlaylist(String file, AudioItem.Type type) {
        String path = file.toLowerCase(Locale.US).split("[?#]")[0];
        return type != AudioItem.Type.ASSET && (path.endsWith(".m3u") || path.endsWith(".pls"));
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match by isSameAs, or -1 when none matches.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A track with no uri never matches, and a null argument matches nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Two copies of one playlist share its id. */
    public boolean isSamePlaylist(Playlist playlist) {
        // Two playlists with null ids are never the same.
        return playlist != null && id != null && id.equals(playlist.id);
    }

    public boolean isSameInstance(Playlist playlist) {
        return this == playlist;
    }

    /**
     * Moves to the track after the current one in play order. At the end of the list a manual
     * move wraps around, while an automatic one wraps only when repeating all tracks; repeating one
     * track keeps an automatic move on the current track. False when there is no track to go to.
     */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one holds an automatic advance on the current track only when that track is
        // valid; otherwise the method goes on to a normal move.
        if (mode == AdvanceMode.AUTO && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] order = order();
        // When the current index is not in the order, such as -1, positionOf gives -1 and the move
        // lands on the first track in play order.
        int position = positionOf(order, currentIndex) + 1;
        // Past the end: with 3 tracks and the current at position 2, position is 3. AUTO without
        // ALL_TRACKS returns false and leaves the current index; anything else wraps to 0.
        if (position >= order.length) {
            if (mode == AdvanceMode.AUTO && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order[position];
        return true;
    }

    /** Moves to the track before the current one in play order, wrapping to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] order = order();
        // From position 0, or from an index not in the order (-1 - 1 = -2), this goes negative and
        // wraps to the last position.
        int position = positionOf(order, currentIndex) - 1;
        currentIndex = order[position < 0 ? order.length - 1 : position];
        return true;
    }

    private int[] order() {
        int size = items.size();
        // The shuffled order is kept in playOrder and rebuilt only when it is missing or the track
        // count changed, so repeated next calls walk one permutation instead of jumping at random.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (playOrder == null || playOrder.length != size) {
                List<Integer> shuffled = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    shuffled.add(i);
                }
                // Uses the default random source, so each rebuild gives a fresh order.
                Collections.shuffle(shuffled);
                playOrder = new int[size];
                for (int i = 0; i < size; i++) {
                    playOrder[i] = shuffled.get(i);
                }
            }
            return playOrder;
        }
        // Sequential order is a new identity array on each call, which leaves playOrder as it was
        // for a later switch back to shuffle.
        int[] order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from track arrays. build() expands each remote playlist (.m3u or .pls)
     * among the tracks into the streams that it lists, reading it from its URL or file.
     */
    public static class PlaylistExpander {

        public String name;
        public String title;
        public String author;
        public String description;
        public String imageUri;
        public SortMode sortMode = SortMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final String id;
        private final List<String[]> tracks = new ArrayList<>();
        /**
         * Volatile so a cancel from another thread is seen by the loops in build and readStreams.
         */
        private volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
            // Ignores the context; with a null id and name, the built playlist has a null id too.
            this(null, null);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The length of files sets the count, and the other three arrays must be at least as
            // long or this throws. Each track is stored as {file, title, description, type}.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new String[]{files[i], titles[i], descriptions[i], types[i]});
            }
            return this;
        }

        /** The playlist, or null when cancelled or when a remote playlist can't be read. */
        public Playlist build() {
            // Sets RUNNING whatever the state was, so only a cancel made while build runs stops
            // it.
            state = PlaylistFile.LoaderState.RUNNING;
            List<AudioItem> items = new ArrayList<>();
            try {
                for (String[] track : tracks) {
                    if (isCancelled()) {
                        return null;
                    }
                    AudioItem.Type type = AudioItem.Type.fromName(track[3]);
                    if (isRemotePlaylist(track[0], type)) {
                        // Every stream of an expanded list gets the entry's title, description and
                        // type; a list with no streams adds nothing.
                        for (String stream : readStreams(track[0])) {
                            items.add(new AudioItem(track[1], track[2], stream, type));
                        }
                    } else {
                        items.add(new AudioItem(track[1], track[2], track[0], type));
                    }
                }
            } catch (IOException e) {
                // Only IOException is caught and marks FAILED; other exceptions leave the state
                // RUNNING and reach the caller.
                if (isLoggingEnabled()) {
                    Log.d(TAG, "Could not expand " + name, e);
                }
                state = PlaylistFile.LoaderState.FAILED;
                return null;
            }
            // readStreams stops quietly on cancel, so the partial track list is dropped here.
            if (isCancelled()) {
                return null;
            }
            // The id falls back to the name.
            Playlist playlist = new Playlist(id != null ? id : name, name, items);
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUri = imageUri;
            playlist.sortMode = sortMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            state = PlaylistFile.LoaderState.DONE;
            return playlist;
        }

        /** The stream addresses in an .m3u (one a line) or a .pls (File1=...) playlist. */
        private List<String> readStreams(String location) throws IOException {
            List<String> streams = new ArrayList<>();
            InputStream in;
            // Anything containing a scheme separator is fetched as a URL with 15-second timeouts;
            // anything else is opened as a local file.
            if (location.contains("://")) {
                URLConnection connection = new URL(location).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            } else {
                in = new FileInputStream(location);
            }
            // The reader owns the stream and closes it, and the text is read as UTF-8.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                // The format is chosen by the cleaned extension: .pls, or else one address per
                // line.
                boolean pls = location.toLowerCase(Locale.US).split("[?#]")[0].endsWith(".pls");
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (pls && line.toLowerCase(Locale.US).matches("file\\d+=.*")) {
                        streams.add(line.substring(line.indexOf('=') + 1).trim());
                    } else if (!pls && !line.isEmpty() && !line.startsWith("#")) {
                        streams.add(line);
                    }
                }
            }
            return streams;
        }

        public void cancel() {
            state = PlaylistFile.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFile.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.LoaderState.RUNNING;
        }
    }

    /**
     * A playlist saved as JSON in the app's files directory, with the time it was written.
     * readHeader reads the file; readPlaylist then makes the playlist from it.
     */
    public static class PlaylistFile {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so callers can set CANCELLED from another thread; write does not
         * check it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        /**
         * write needs a playlist; the no-argument form is for reading.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public void write(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // The stored timestamp is the time of this write, and readHeader reads it back.
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // JSONObject.put with a null value leaves the key out, and text() later reads
                    // a missing key back as null.
                    items.put(new JSONObject()
                            .put("title", item.title).put("description", item.description).put("uri", item.uri)
                            .put("album", item.album).put("artist", item.artist).put("year", item.year)
                            .put("type", item.type.name()));
                }
                // currentIndex is saved as it is, -1 included, and restored without a range check.
                JSONObject json = new JSONObject()
                        .put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name)
                        .put("title", playlist.title).put("author", playlist.author)
                        .put("description", playlist.description).put("imageUri", playlist.imageUri)
                        .put("assetFolder", playlist.assetFolder).put("ownerClassName", playlist.ownerClassName)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("sortMode", playlist.sortMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("items", items);
                // Written as UTF-8 in one go; DONE is set only after the bytes are out.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /** Reads the saved file; FileNotFoundException when there is none. */
        public void readHeader(Context context, String filename) throws IOException {
            // A loader that is already cancelled returns without reading, which leaves json unset
            // for readPlaylist.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // Cancel is checked between 8 KB reads, and the whole file is buffered before
                // parsing, not just a header.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a numeric timestamp fails here with a JSONException, which is
                // wrapped below.
                timestamp = json.getLong("timestamp");
                state = LoaderState.DONE;
            } catch (FileNotFoundException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Needs a successful readHeader first, since it builds from the parsed json.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    AudioItem item = new AudioItem(text(object, "title"), text(object, "description"),
                            text(object, "uri"), AudioItem.Type.valueOf(object.getString("type")));
                    item.album = text(object, "album");
                    item.artist = text(object, "artist");
                    item.year = text(object, "year");
                    items.add(item);
                }
                Playlist playlist = new Playlist(text(json, "id"), text(json, "name"), items);
                playlist.title = text(json, "title");
                playlist.author = text(json, "author");
                playlist.description = text(json, "description");
                playlist.imageUri = text(json, "imageUri");
                playlist.assetFolder = text(json, "assetFolder");
                playlist.ownerClassName = text(json, "ownerClassName");
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.sortMode = SortMode.valueOf(json.getString("sortMode"));
                playlist.currentIndex = json.getInt("currentIndex");
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        private static String text(JSONObject object, String key) {
            // optString alone would give "" for a missing key; checking isNull first gives null
            // for a missing key or a JSON null.
            return object.isNull(key) ? null : object.optString(key);
        }
    }
}
