package com.PelnoNia.DJHappyAjalahMp3;

// Show track info screen with empty fields when no track info available

final class Audio371471ShowEmptyTrackInfo implements Runnable {
	final Audio371471 owner;
	final AudioItem item;
	Audio371471ShowEmptyTrackInfo(Audio371471 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {

		owner.removeDialog(3);	// Progress
		owner.stopBlinking();
		
		owner.updateTrackInfoMenu();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshTrackInfoFields();
		// The fields are refreshed before the flag is set and dialog 2 is shown, and the menu is
		// updated before the fields are filled.
		owner.showingTrackInfo = true;

		owner.showDialog(2); // Track info
	}
}
