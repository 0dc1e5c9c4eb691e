/*
 * Closes the progress dialog and shows a long toast saying track info is unavailable, without
 * stopping blinking or opening the track info dialog.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import android.widget.Toast;

final class Audio371471TrackInfoFailure implements Runnable {
	final Audio371471 owner;
	Audio371471TrackInfoFailure(Audio371471 owner) { this.owner = owner; }
	
	@Override
	public final void run() {
		
		owner.removeDialog(Audio371471.DIALOG_GETTING_TRACK_INFO);
		
		Toast.makeText(
			owner,
			R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
