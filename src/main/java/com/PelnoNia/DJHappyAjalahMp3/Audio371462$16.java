/*
 * Track-load callback bound to one AudioItem: a successful load goes to the owner's loadTrackInfo,
 * and some errors keep their message.
 */
package com.PelnoNia.DJHappyAjalahMp3;

final class Audio371462$16
	implements ItemListener.TrackCallback
{
	final Audio371462 owner;
	final AudioItem item;
	
	Audio371462$16(
		Audio371462 owner,
		AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final
	void onLoaded(
		LoadResult loadResult)
	{
		owner.loadTrackInfo(item, loadResult);
	}

	@Override
	public final
	void onError(
		String message,
		int code)
	{
		// Only codes -3 and -1 store the message on the owner; every other code is ignored.
		switch (code)
		{
		case -3:
		case -1:
			owner.errorMessage = message;
			break;
		}
	}

}
