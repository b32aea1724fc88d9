package com.lorvivex.ghostsoundsuarahantu;

import android.os.AsyncTask;

/** A lookup of a track's details off the main thread, which the screen keeps so it can cancel it. */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
