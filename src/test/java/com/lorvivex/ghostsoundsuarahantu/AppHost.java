package com.lorvivex.ghostsoundsuarahantu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import shoutcast.ShoutcastServer;
import soundhost.SoundFileHost;

/**
 * Plays Android's part for the app under Robolectric: a device with mounted storage whose decoder
 * plays each sound for three seconds, the services that the app binds and starts, run as Android would,
 * and the radio station and the downloadable sound's web host, which the SHOUTCAST stand-in and the
 * sound file stand-in mounted on it answer for as the JVM's HTTP proxy.
 */
final class AppHost implements AutoCloseable {

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<SoundboardService> soundboard;
    final ServiceController<AudioService> audio;
    final ServiceController<AudioCacheService> cache;
    final ShoutcastServer radio;
    /** The simple names of the services run so far, in order. */
    final List<String> ran = new ArrayList<>();

    AppHost(ShoutcastServer radio) throws ReflectiveOperationException {
        TestSupport.freshLocalBroadcasts();
        // AsyncTask work runs at once on the calling thread, while onPostExecute still goes
        // through the main looper that run() idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every sound lasts 3000 ms and is ready at once; a test that needs a slow prepare
        // installs its own provider.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        this.radio = radio;
        // The downloadable sound's bytes are low_tone.wav's, so tests check downloads and copies
        // against that asset.
        radio.serve("/distant_tone.wav", new SoundFileHost(Paths.get("src/main/assets/low_tone.wav")));
        TestSupport.proxyTo(radio.port());
        soundboard = bindable(SoundboardService.class, "com.lorvivex.ghostsoundsuarahantu.soundboard.action.START");
        audio = bindable(AudioService.class, "com.lorvivex.ghostsoundsuarahantu.audio.action.START");
        cache = bindable(AudioCacheService.class, "com.lorvivex.ghostsoundsuarahantu.AudioCache.action.START");
    }

    AppHost() throws ReflectiveOperationException, IOException {
        // The values in status-page order: 7 current listeners, status 1, 20 peak, 100 maximum, 5
        // unique, 128 kbit/s and the song title.
        this(new ShoutcastServer(7, 1, 20, 100, 5, 128, "Midnight Hour"));
    }

    private <T extends Service> ServiceController<T> bindable(Class<T> service, String bindAction) {
        ServiceController<T> controller = Robolectric.buildService(service).create();
        Intent bind = new Intent(bindAction, null, app, service);
        // A bind with this intent gets the controller's own binder, so a bound client and the
        // started service are one instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, service),
                controller.get().onBind(bind));
        return controller;
    }

    /** Runs the services that the app started, and those that they start, until none is left. */
    AppHost run() {
        // Idling first lets start requests that the screen posted reach the queue before it is
        // read.
        TestSupport.idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ran.add(name.substring(name.lastIndexOf('.') + 1));
            if (name.equals(SoundboardService.class.getName())) {
                // Started through the same controller that answers binds, so the start reaches the
                // instance the screen is bound to.
                soundboard.withIntent(intent).startCommand(0, 1);
            } else if (name.equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.withIntent(intent).startCommand(0, 1);
            } else {
                try {
                    // Every other service is an IntentService, built fresh and handled to the end
                    // before the loop goes on.
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent)
                            .create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Handles what this service posted, including the services it started, before the
            // queue is read again.
            TestSupport.idle();
        }
        return this;
    }

    @Override
    public void close() {
        TestSupport.clearProxy();
        radio.close();
        soundboard.destroy();
        audio.destroy();
        cache.destroy();
        // Leaves no cached items in place for the next test.
        AudioCacheService.putCacheMap(AudioService.CACHE_FILE, null);
    }
}
