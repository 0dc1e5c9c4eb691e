/*
 * Closes the working dialog and shows the unable_to_get_track_info message as a long toast.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {
	final Audio371469 outer;

	UnableToGetInfoTask(Audio371469 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3); // working dialog
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
