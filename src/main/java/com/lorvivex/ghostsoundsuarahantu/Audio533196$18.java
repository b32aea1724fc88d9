/*
 * Handles a failed track-info lookup by closing the progress dialog and showing a long toast
 * saying the info could not be fetched.
 */
package com.lorvivex.ghostsoundsuarahantu;

import android.widget.Toast;

final class Audio533196$18 implements Runnable
{
    final Audio533220 audio;
	
    Audio533196$18(Audio533220 activity) {
        super();
        this.audio = activity;
    }
	
    @Override
    public final void run() {
        audio.removeDialog(Audio533220.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
