/*
 * Loads ten sets of four numbered nested classes by name and runs each set against a live
 * Audio533220 screen, checking the fields and dialogs the classes fill in. The callback helper
 * builds a class name from the set id and that set's first number plus an offset, then calls the
 * first declared constructor with the screen and, for the first three offsets, an AudioItem. The
 * steps run in a fixed order: download messages, a finished download, track details, the fallback
 * and the error runnable, each seeing the screen state the one before left.
 */
package com.lorvivex.ghostsoundsuarahantu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;

/**
 * The ten sibling sets of callbacks, each run against the soundboard screen: download callback,
 * details callback, fallback and error runnable, in that order of their numbers.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SiblingCallbacksTest {

    @Parameters(name = "Audio{0}")
    public static List<Object[]> sets() {
        // Each row pairs a set id with the number of its first class; e.g. {"597959", 16} makes
        // offset 2 load Audio597959$18, where a set starting at 15 would load $17.
        return Arrays.asList(new Object[][]{{"533196", 15}, {"533205", 15}, {"533212", 15}, {"533215", 15},
                {"533216", 15}, {"533217", 15}, {"533219", 15}, {"567357", 15}, {"597959", 16}, {"597966", 16}});
    }

    private final String set;
    private final int first;

    public SiblingCallbacksTest(String set, int first) {
        this.set = set;
        this.first = first;
    }

    /**
     * setAccessible allows a non-public constructor to be called; the arguments must match its
     * parameters in order, or newInstance throws.
     */
    private Object callback(int index, Object... arguments) throws ReflectiveOperationException {
        Class<?> type = Class.forName("com.lorvivex.ghostsoundsuarahantu.Audio" + set + "$" + (first + index));
        Constructor<?> constructor = type.getDeclaredConstructors()[0];
        constructor.setAccessible(true);
        return constructor.newInstance(arguments);
    }

    @Test
    public void callbacksFillTheScreensTrackInfo() throws Exception {
        try (AppHost host = new AppHost()) {
            Audio533220 screen = Robolectric.buildActivity(Audio533220.class).setup().get();
            host.run();
            AudioItem item = new AudioItem("Bell", "A bell", "low_tone.wav", AudioItem.Type.ASSET);

            Downloader.DownloadCallback download = (Downloader.DownloadCallback) callback(0, screen, item);
            // A NO_ANSWER message stores its text in lastBad7Html; the following message, with
            // code -2, must leave that text unchanged.
            download.onDownloadMessage("http://radio.example.com:8000/;", Downloader.NO_ANSWER);
            download.onDownloadMessage("ignored", -2);
            assertEquals("http://radio.example.com:8000/;", screen.lastBad7Html);
            DownloadResult status = new DownloadResult();
            // Status 1 is the on-air case, so the shoutcast text below must begin "The stream is
            // on air.".
            status.status = 1;
            status.songTitle = "Evening";
            download.onDownloadFinished(status);
            TestSupport.idle();
            // The title joins the item title and the song title with two line separators, e.g.
            // "Bell\n\nEvening" where the separator is "\n".
            assertEquals("Bell" + System.getProperty("line.separator") + System.getProperty("line.separator") + "Evening",
                    screen.trackInfoTitle);
            assertTrue(screen.trackInfoShoutcast.startsWith("The stream is on air."));

            TrackInfo tags = new TrackInfo();
            tags.artist = "Ringer";
            tags.album = "Bells";
            tags.year = "1999";
            // closed, as the user closes it, so that the next one is prepared anew
            screen.removeDialog(2);
            ((TrackDetailsCallback) callback(1, screen, item)).onTrackDetails(tags);
            assertTrue(screen.showingTrackInfo);
            assertEquals("Bell", screen.trackInfoTitle);
            // The tags have no shoutcast part, so that field is empty, and the description comes
            // from the item.
            assertEquals(Arrays.asList("Ringer", "Bells", "1999", "", "A bell"), Arrays.asList(screen.trackInfoArtist,
                    screen.trackInfoAlbum, screen.trackInfoYear, screen.trackInfoShoutcast, screen.trackInfoDescription));
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            assertEquals("Ringer", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());

            ((Runnable) callback(2, screen, item)).run();
            // The fallback keeps the title and description from the item but resets the artist,
            // filled by the details callback, to an empty string.
            assertEquals(Arrays.asList("Bell", "", "A bell"),
                    Arrays.asList(screen.trackInfoTitle, screen.trackInfoArtist, screen.trackInfoDescription));

            // the waiting dialog stays up while its lookup has not run
            ShadowPausedAsyncTask.overrideExecutor(task -> { });
            screen.pendingTrackInfoItem = item;
            screen.showDialog(3);
            assertTrue(shadowOf(screen).getDialogById(3).isShowing());
            ((Runnable) callback(3, screen)).run();
            // After the error runnable, dialog 3 is no longer held by the screen, and a toast
            // reports the failure.
            assertNull(shadowOf(screen).getDialogById(3));
            assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        }
    }
}
