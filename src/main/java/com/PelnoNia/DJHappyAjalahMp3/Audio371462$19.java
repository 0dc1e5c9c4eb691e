/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import android.widget.Toast;

final class Audio371462$19
	implements Runnable
{
	final Audio371462 owner;
	
	Audio371462$19(
		Audio371462 owner)
	{
		this.owner = owner;
	}

	@Override
	public final
	void run()
	{
		owner.removeDialog(3);
		Toast
			.makeText(
				owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
			.show();
	}

}
