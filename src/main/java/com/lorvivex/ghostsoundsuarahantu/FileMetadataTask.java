/*
 * doInBackground hands TrackInfo.read a step that sets the retriever's data source from the
 * location, and onPostExecute passes the result to the callback.
 */
package com.lorvivex.ghostsoundsuarahantu;

import java.util.HashMap;

/** Reads the tags of a sound file, given its path or http(s) URL. */
public class FileMetadataTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackDetailsCallback callback;

    public FileMetadataTask(TrackDetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... locations) {
        final String location = locations[0];
        return TrackInfo.read(retriever -> {
            // URLs go through the overload that takes request headers, given here as an empty map;
            // other strings are used as local paths.
            if (location.startsWith("http://") || location.startsWith("https://")) {
                retriever.setDataSource(location, new HashMap<String, String>());
            } else {
                retriever.setDataSource(location);
            }
        });
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackDetails(trackInfo);
    }
}
