/*
 * Reads a sound's tags off the main thread from an asset's file descriptor, then hands the
 * TrackInfo to the callback in onPostExecute, or null when reading failed.
 */
package com.lorvivex.ghostsoundsuarahantu;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Reads the tags of an asset sound, then closes its descriptor. */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackDetailsCallback callback;

    public AssetMetadataTask(TrackDetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used, and try-with-resources closes it after reading; a
        // close that fails also ends in a null result.
        try (AssetFileDescriptor descriptor = descriptors[0]) {
            return TrackInfo.read(retriever -> retriever.setDataSource(
                    descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength()));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackDetails(trackInfo);
    }
}
