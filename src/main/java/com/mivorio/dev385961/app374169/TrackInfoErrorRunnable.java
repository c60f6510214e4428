/*
 * Fallback when track info cannot be read: closes dialog 3, cancels the pending request, fills the
 * fields with only the item's title and description, blanks the rest, opens dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev385961.app374169;

final class TrackInfoErrorRunnable implements Runnable
{
    TrackInfoErrorRunnable(Audio44562 parent, AudioItem audioItem)
    {
        owner = parent;
        item = audioItem;
    }

    private Audio44562 owner;
    private AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        this.owner.cancelTrackInfoRequest();
        this.owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
