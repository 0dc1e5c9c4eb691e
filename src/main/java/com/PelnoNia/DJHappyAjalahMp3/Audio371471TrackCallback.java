/*
 * Passes a finished track lookup to the owner's showTrackInfoDialog with the item given at
 * construction; on error, any response code other than -3 or -1 leaves lastBadHtml unchanged.
 */
package com.PelnoNia.DJHappyAjalahMp3;

final class Audio371471TrackCallback implements ItemListener.TrackCallback {
	final Audio371471 owner;
	final AudioItem item;
	Audio371471TrackCallback(Audio371471 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(final LoadResult load_result) {
		
		owner.showTrackInfoDialog(item, load_result);
	}
	
	// Remember the returned page for the -3 and -1 responses
	
	@Override
	public void onError(final String html, final int response) {
	
		if (response == -3 || response == -1) {
			
			owner.lastBadHtml = html;
		}
	}


}
