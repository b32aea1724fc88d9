/*
 * Runs the same load, save, missing-file and expand checks against eleven playlist manager
 * classes, each addressed through a prefix built from its numeric id. The parameterized runner
 * makes one instance per row of managers(), and the constructor turns the id into the prefix, so
 * handle() reaches any manager through the same action names. The second test also creates a
 * SoundboardService and checks that the playlist the manager expands shows up in the playlist that
 * service is playing.
 */
package com.lorvivex.ghostsoundsuarahantu;

import static org.junit.Assert.assertEquals;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;

/** The eleven playlist managers, each through its own action prefix. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Unlike the action prefix, the extra keys carry no id, so one set of keys serves all
     * managers.
     */
    private static final String EXTRA = "com.lorvivex.ghostsoundsuarahantu.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row is {id, class}; "{0}" puts the id in the test name, and the constructor puts it
        // in the prefix, e.g. "533196" gives
        // "com.lorvivex.ghostsoundsuarahantu.Audio533196.PlaylistManager.".
        return Arrays.asList(new Object[][]{
                {"533196", Audio533196_PlaylistManager.class}, {"533205", Audio533205_PlaylistManager.class},
                {"533212", Audio533212_PlaylistManager.class}, {"533215", Audio533215_PlaylistManager.class},
                {"533216", Audio533216_PlaylistManager.class}, {"533217", Audio533217_PlaylistManager.class},
                {"533219", Audio533219_PlaylistManager.class}, {"533220", Audio533220_PlaylistManager.class},
                {"567357", Audio567357_PlaylistManager.class}, {"597959", Audio597959_PlaylistManager.class},
                {"597966", Audio597966_PlaylistManager.class}});
    }

    private final Class<? extends IntentService> manager;
    private final String prefix;
    private final Context context = RuntimeEnvironment.getApplication();

    public PlaylistManagersTest(String id, Class<? extends IntentService> manager) {
        this.manager = manager;
        this.prefix = "com.lorvivex.ghostsoundsuarahantu.Audio" + id + ".PlaylistManager.";
    }

    private void handle(String action, String filename) {
        Intent intent = new Intent(prefix + "action." + action, null, context, manager);
        intent.putExtra(EXTRA + "FILENAME", filename);
        // A new service is built for each call, so whatever SAVE needs from the earlier LOAD has
        // to live outside the instance.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
    }

    @Test
    public void loadsSavesAndReportsAMissingFile() throws Exception {
        // There is no Before step in this class, so each test resets local broadcasts itself
        // before registering.
        TestSupport.freshLocalBroadcasts();
        TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(context, prefix + "broadcast.PLAYLIST_LOADED",
                prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.PLAYLIST_SAVED");
        Playlist original = TestSupport.playlist("list", new String[]{"a.ogg", "b.ogg"}, new String[]{"asset", "asset"});
        // Written directly through PlaylistFile, so LOAD is checked against a file the manager did
        // not write.
        new Playlist.PlaylistFile(original).write(context, "original.json");

        handle("LOAD", "original.json");
        assertEquals("list", broadcasts.last(prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));

        // The intent names only a file, so SAVE writes the playlist the preceding LOAD left
        // loaded; the broadcast echoes the file name.
        handle("SAVE", "copy.json");
        assertEquals("copy.json", broadcasts.last(prefix + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        // The copy is read back in two steps: first the header, by file name, then the playlist,
        // which takes only the context.
        Playlist.PlaylistFile copy = new Playlist.PlaylistFile();
        copy.readHeader(context, "copy.json");
        Playlist copied = copy.readPlaylist(context);
        assertEquals(2, copied.size());
        assertEquals("b.ogg", copied.getItem(1).uri);

        handle("LOAD", "missing.json");
        assertEquals("NOT_FOUND", broadcasts.last(prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void theExpandedPlaylistReachesTheServicePlayingIt() throws Exception {
        TestSupport.freshLocalBroadcasts();
        Playlist original = TestSupport.playlist("list", new String[]{"a.ogg"}, new String[]{"asset"});
        new Playlist.PlaylistFile(original).write(context, "original.json");
        // Created before the manager runs and destroyed in finally, so a failed assertion does not
        // leave it alive for the next parameter.
        ServiceController<SoundboardService> player = Robolectric.buildService(SoundboardService.class).create();
        try (TestSupport.Server server = new TestSupport.Server().asProxy()) {
            // A bare address with no #EXTM3U header, which the expand must still read as one
            // stream.
            server.serve("/streams.m3u", "audio/x-mpegurl", "http://radio.example.com:8000/one\n");
            // The player starts with the original list, and the LOAD makes original.json the
            // manager's loaded playlist; idle() then delivers what was posted to the main looper.
            player.get().setPlaylist(original);
            handle("LOAD", "original.json");
            TestSupport.idle();

            Intent expand = new Intent(prefix + "action.EXPAND", null, context, manager);
            expand.putExtra(EXTRA + "FILES_RES_ID", R.array.test_track_files);
            expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.test_track_titles);
            expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.test_track_descriptions);
            expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.test_track_types);
            // No SAVE_AFTER_EXPANDING here; the test checks only what the player sees after the
            // expand.
            Robolectric.buildIntentService(manager, expand).create().handleIntent();
            // Idling the main looper delivers what the manager posted, and that is how the
            // expanded list reaches the player.
            TestSupport.idle();
            // Index 1 because the local track from the arrays comes first and the first stream
            // follows it.
            assertEquals("http://radio.example.com:8000/one", player.get().getPlaylist().getTrackUri(1));
        } finally {
            player.destroy();
        }
    }
}
