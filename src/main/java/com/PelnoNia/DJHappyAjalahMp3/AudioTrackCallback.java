/*
 * Passes a loaded track to the owning Audio371469's showTrackInfo for this item; when httpResponse
 * is -3 or -1 it keeps the HTML in lastBadHtml.
 */
package com.PelnoNia.DJHappyAjalahMp3;

final class AudioTrackCallback implements ItemListener.TrackCallback {
	final Audio371469 outer;
	final AudioItem item;

	AudioTrackCallback(Audio371469 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onLoaded(LoadResult track) {outer.showTrackInfo(item, track);}

	@Override
	public final void onError(String html, int httpResponse) {
		if (httpResponse == -3 || httpResponse == -1)
			outer.lastBadHtml = html;
	}
}
