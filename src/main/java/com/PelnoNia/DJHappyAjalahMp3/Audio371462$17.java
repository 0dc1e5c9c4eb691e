/*
 * Receives looked-up track info for one AudioItem, fills the owner's track fields from it and the
 * item's title and URL, prepares bitrate data and switches from dialog 3 to dialog 2.
 */
package com.PelnoNia.DJHappyAjalahMp3;

final class Audio371462$17
	implements TrackInfoListener
{
	final Audio371462 owner;
	final AudioItem item;
	
	Audio371462$17(
		Audio371462 owner,
		AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final
	void onTrackInfo(
		TrackInfo info)
	{
		owner.removeDialog(3);
		owner.initAuthorInfo();
		owner.trackTitle = item.title;
		
		// A null result still opens dialog 2, with artist, album and year blank.
		if (info != null)
		{
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackComment = "";
		owner.trackUrl = item.url;
		owner.initBitrates();
		owner.bitrateDialogPending = true;
		owner.initBitrateListData();
		owner.showDialog(2);
	}

}
