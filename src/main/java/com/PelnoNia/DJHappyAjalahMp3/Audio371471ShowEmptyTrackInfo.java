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

		owner.removeDialog(Audio371471.DIALOG_GETTING_TRACK_INFO);
		owner.stopBlinking();
		
		owner.updateTrackInfoMenu();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshTrackInfoFields();
		// The fields are refreshed before the flag is set and the track info dialog is shown, and
		// the menu is updated before the fields are filled.
		owner.showingTrackInfo = true;

		owner.showDialog(Audio371471.DIALOG_TRACK_INFO);
	}
}
