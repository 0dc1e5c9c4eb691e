/*
 * Track callback that passes the owner, the item and a successful LoadResult to access$3300. On
 * failure it stores the extra text in lastBadHtml, but only for error codes -3 and -1; other codes
 * are ignored.
 */
package com.PelnoNia.DJHappyAjalahMp3;

final class Audio371481TrackCallback implements ItemListener.TrackCallback {
    final Audio371481 owner;
    final AudioItem item;

    Audio371481TrackCallback(Audio371481 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        Audio371481.access$3300(owner, item, result);
    }

    @Override
    public final void onFailure(String extra, int errCode) {
        switch (errCode) {
            case -3:
            case -1:
                owner.lastBadHtml = extra;
                break;
        }
    }
}
