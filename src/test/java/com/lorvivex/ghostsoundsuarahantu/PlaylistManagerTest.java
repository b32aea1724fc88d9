/*
 * Drives the Audio533220 playlist manager one intent at a time through Robolectric, then checks
 * the local broadcasts it sends and the static loaded playlist it leaves. Each test builds an
 * intent from an action name and a file name, runs it with handleIntent on a newly created
 * service, and reads back the last broadcast of a given action. The loaded playlist is static and
 * is shared by every call, so the save tests set it first and the After step puts it back to null.
 * The expand tests send http traffic to a loopback server set as proxy, so remote playlist
 * addresses are served locally.
 */
package com.lorvivex.ghostsoundsuarahantu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions and broadcasts are named PREFIX plus "action." or "broadcast." plus a name, for
     * example PREFIX + "broadcast.PLAYLIST_LOADED"; this prefix carries the Audio533220 segment.
     */
    private static final String PREFIX = "com.lorvivex.ghostsoundsuarahantu.Audio533220.PlaylistManager.";
    /**
     * Extra keys have no Audio533220 segment, so PlaylistManagersTest uses this same string for
     * all eleven managers.
     */
    private static final String EXTRA = "com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    private TestSupport.Broadcasts broadcasts;

    @Before
    public void listen() throws ReflectiveOperationException {
        TestSupport.freshLocalBroadcasts();
        // Only these five actions are recorded, so last() returns null for any other broadcast.
        broadcasts = new TestSupport.Broadcasts(context, PREFIX + "broadcast.PLAYLIST_LOADED",
                PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
                PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    @After
    public void forget() {
        // The loaded playlist outlives each service instance, so without this reset the next test
        // would start with whatever list this one left.
        Audio533220_PlaylistManager.setLoadedPlaylist(null);
    }

    private Intent intent(String action, String filename) {
        // The class makes the intent explicit and the action picks the operation, e.g.
        // intent("SAVE", "x.json") carries PREFIX + "action.SAVE".
        Intent intent = new Intent(PREFIX + "action." + action, null, context, Audio533220_PlaylistManager.class);
        // CANCEL passes null, so the extra is present but null.
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private void handle(Intent intent) {
        // A new service is created for every call, so anything carried from one call to the next
        // lives outside the instance, as the static loaded playlist does.
        Robolectric.buildIntentService(Audio533220_PlaylistManager.class, intent).create().handleIntent();
    }

    private String status(String broadcast) {
        // If no broadcast of that action was recorded, last returns null and this throws
        // NullPointerException instead of failing an assertion.
        return broadcasts.last(PREFIX + "broadcast." + broadcast).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        handle(intent("LOAD", "missing.json"));
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));
        // readStatus reports the same outcome through the context, as an enum rather than the
        // broadcast's string.
        assertEquals(PlaylistStatus.NOT_FOUND, Audio533220_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void savedPlaylistLoadsWithTheSameItems() {
        // Two tracks of different types let the round trip check that the second keeps its URL
        // type; TestSupport.playlist titles them "Track 0" and "Track 1".
        Playlist saved = TestSupport.playlist("saved", new String[]{"a.ogg", "http://example.com/b.mp3"}, new String[]{"asset", "url"});
        // Setting the repeat mode lets the test see that playlist settings come back from the file
        // along with the items.
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Audio533220_PlaylistManager.setLoadedPlaylist(saved);
        handle(intent("SAVE", "saved.json"));
        assertNotNull(broadcasts.last(PREFIX + "broadcast.PLAYLIST_SAVED"));

        // Cleared before loading, so the assertions below can pass only on what LOAD read from
        // saved.json.
        Audio533220_PlaylistManager.setLoadedPlaylist(null);
        handle(intent("LOAD", "saved.json"));
        assertEquals("saved", broadcasts.last(PREFIX + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio533220_PlaylistManager.getLoadedPlaylist();
        assertEquals(2, loaded.size());
        assertEquals("http://example.com/b.mp3", loaded.getItem(1).uri);
        assertEquals(AudioItem.Type.URL, loaded.getItem(1).type);
        assertEquals("Track 0", loaded.getItem(0).title);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    }

    @Test
    public void aFileOlderThanTheMaximumAgeIsStale() throws Exception {
        Audio533220_PlaylistManager.setLoadedPlaylist(TestSupport.playlist("old", new String[]{"a.ogg"}, new String[]{"asset"}));
        handle(intent("SAVE", "old.json"));
        // Sleeps 30 ms so the file is older than the 10 ms maximum age set below; without the
        // sleep the age could fall under 10 ms and LOAD would succeed.
        Thread.sleep(30);
        Intent load = intent("LOAD", "old.json");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        handle(load);
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));
    }

    /**
     * Going by the assertions in the expand test, these four arrays expand to bell.ogg followed by
     * the entries read from /streams.m3u through the proxy.
     */
    private Intent expandIntent() {
        Intent expand = intent("EXPAND", "expanded.json");
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.test_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.test_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.test_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.test_track_types);
        // With this flag, the expand test also expects a PLAYLIST_SAVED broadcast and a SAVED
        // status.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
        template.name = "test/expandable";
        // The built template becomes the loaded playlist, so its name "test/expandable" is the id
        // PLAYLIST_EXPANDED reports.
        Audio533220_PlaylistManager.setLoadedPlaylist(template.build());
        return expand;
    }

    @Test
    public void expandReplacesARemotePlaylistByItsStreamsAndSavesIt() throws Exception {
        // asProxy routes every http request to this loopback server whatever its host, so
        // radio.example.com never has to resolve; close() clears the proxy before the assertions
        // run.
        try (TestSupport.Server server = new TestSupport.Server().asProxy()) {
            // The body has an #EXTINF title line and a blank line between its entries; the test
            // expects exactly two streams, so the blank line is skipped and the second address
            // keeps its query string.
            server.serve("/streams.m3u", "audio/x-mpegurl",
                    "#EXTM3U\n#EXTINF:-1,One\nhttp://radio.example.com:8000/one\n\nhttp://radio.example.com:8002/two?x=1\n");
            handle(expandIntent());
        }
        assertEquals("test/expandable", broadcasts.last(PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audio533220_PlaylistManager.getLoadedPlaylist();
        // Three items: the local bell.ogg, then the two stream addresses in place of the remote
        // playlist entry.
        assertEquals(3, expanded.size());
        assertEquals("bell.ogg", expanded.getItem(0).uri);
        assertEquals("http://radio.example.com:8000/one", expanded.getItem(1).uri);
        assertEquals("http://radio.example.com:8002/two?x=1", expanded.getItem(2).uri);
        assertEquals("Radio", expanded.getItem(2).title);
        assertEquals(AudioItem.Type.STREAM, expanded.getItem(2).type);
        assertNotNull(broadcasts.last(PREFIX + "broadcast.PLAYLIST_SAVED"));
        assertEquals(PlaylistStatus.SAVED, Audio533220_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void expandFailsWhenTheRemotePlaylistCannotBeRead() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server().asProxy()) {
            // No path is served, so the request for /streams.m3u gets a 404 from HttpServer and
            // the manager must report ERROR_EXPANDING instead of PLAYLIST_EXPANDED.
            handle(expandIntent());
        }
        assertEquals("ERROR_EXPANDING", status("ERROR"));
        assertNull(broadcasts.last(PREFIX + "broadcast.PLAYLIST_EXPANDED"));
    }

    @Test
    public void cancelMakesTheQueuedLoadReportCancelled() {
        Audio533220_PlaylistManager.setLoadedPlaylist(TestSupport.playlist("kept", new String[]{"a.ogg"}, new String[]{"asset"}));
        // Saves kept.json first, so the LOAD below would succeed if the cancel had no effect.
        handle(intent("SAVE", "kept.json"));
        // One instance is kept here, unlike in handle(), because the cancel has to reach the same
        // service that then handles the LOAD.
        Audio533220_PlaylistManager manager = Robolectric.buildIntentService(Audio533220_PlaylistManager.class).create().get();
        // onStartCommand is called directly, as on delivery, so the CANCEL is seen before the
        // queued LOAD is handled.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        // Calling onHandleIntent directly runs the LOAD on the test thread after the cancel, in a
        // fixed order.
        manager.onHandleIntent(intent("LOAD", "kept.json"));
        assertEquals("CANCELLED_LOADING", status("ERROR"));
        assertNull(broadcasts.last(PREFIX + "broadcast.PLAYLIST_LOADED"));
    }
}
