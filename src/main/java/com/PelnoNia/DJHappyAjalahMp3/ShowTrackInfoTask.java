/*
 * Shows the track-info dialog from the item alone: closes the working dialog, clears working
 * state, prepares the info, takes title and description from the item, blanks the other fields,
 * then shows dialog 2.
 */
package com.PelnoNia.DJHappyAjalahMp3;

final class ShowTrackInfoTask implements Runnable {
	final Audio371469 outer;
	final AudioItem item;

	ShowTrackInfoTask(Audio371469 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3); // working dialog
		outer.clearWorkingState();
		outer.prepareTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2); // track info dialog
	}
}
