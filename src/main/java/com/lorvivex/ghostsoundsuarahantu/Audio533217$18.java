package com.lorvivex.ghostsoundsuarahantu;

import android.widget.Toast;

final class Audio533217$18
	implements Runnable
{

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio533220 owner;

	Audio533217$18(Audio533220 s)
	{
		owner = s;
	}
}
