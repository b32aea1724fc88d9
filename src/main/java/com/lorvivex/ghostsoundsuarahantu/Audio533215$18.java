/*
 * Closes the waiting dialog and shows a long toast saying track info could not be fetched.
 */
package com.lorvivex.ghostsoundsuarahantu;

import android.widget.Toast;

final class Audio533215$18 implements Runnable {
	final Audio533220 audio;
	
	Audio533215$18(Audio533220 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio533220.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
