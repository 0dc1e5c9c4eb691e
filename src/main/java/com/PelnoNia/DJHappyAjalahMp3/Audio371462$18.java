/*
 * Fallback for one AudioItem when no track info is available: it does what the track-info callback
 * does with a null result, blanking all metadata except title and URL, then opens dialog 2.
 */
package com.PelnoNia.DJHappyAjalahMp3;

final class Audio371462$18
	implements Runnable
{
	final Audio371462 owner;
	final AudioItem item;
	
	Audio371462$18(
		Audio371462 owner,
		AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final
	void run()
	{
		owner.removeDialog(3);
		owner.initAuthorInfo();
		owner.initBitrateListData();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackComment = "";
		owner.trackUrl = item.url;
		owner.initBitrates();
		owner.bitrateDialogPending = true;
		owner.showDialog(2);
	}

}
