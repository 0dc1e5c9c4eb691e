/*
 * Fills the track-info fields from a lookup result and the item, then shows the track-info dialog;
 * prepareTrackInfo runs after the fields are set.
 */
package com.PelnoNia.DJHappyAjalahMp3;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio371469 outer;
	final AudioItem item;

	TrackInfoCallback(Audio371469 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3); // working dialog
		outer.clearWorkingState();
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfo();
		outer.showDialog(2); // track info dialog
	}
}
