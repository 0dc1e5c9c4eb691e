/*
 * Fills the owner's track info fields when a lookup returns: title and description come from the
 * item, while artist, album and year come from the result, or are empty strings when it is null,
 * and Shoutcast is always blanked. The fields are then refreshed and the flag set before the menu
 * updates and the dialog opens.
 */
package com.PelnoNia.DJHappyAjalahMp3;

final class Audio371471TrackInfoListener implements TrackInfoListener {
	final Audio371471 owner;
	final AudioItem item;
	Audio371471TrackInfoListener(Audio371471 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		
		owner.removeDialog(Audio371471.DIALOG_GETTING_TRACK_INFO);
		owner.stopBlinking();
		
		owner.trackInfoTitle = item.title;
		
		if (info != null) {
			
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;

		owner.refreshTrackInfoFields();
		owner.showingTrackInfo = true;

		owner.updateTrackInfoMenu();

		owner.showDialog(Audio371471.DIALOG_TRACK_INFO);
	}
}
