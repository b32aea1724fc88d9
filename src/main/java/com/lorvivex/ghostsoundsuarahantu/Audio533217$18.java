/*
 * Closes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
package com.lorvivex.ghostsoundsuarahantu;

import android.widget.Toast;

final class Audio533217$18
	implements Runnable
{

	@Override
	public final void run()
	{
		owner.removeDialog(Audio533220.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio533220 owner;

	Audio533217$18(Audio533220 activity)
	{
		owner = activity;
	}
}
