/*
 * Receives loaded track metadata and shows it in dialog 2 of the owning Audio44562, after closing
 * dialog 3 and cancelling the pending request. Title and description come from the AudioItem;
 * artist, album and year come from the metadata.
 */
package com.mivorio.dev385961.app374169;

final class TrackInfoMetadataListener implements TrackMetadataCallback
{
    TrackInfoMetadataListener(Audio44562 parent, AudioItem audioItem)
    {
        owner = parent;
        item = audioItem;
    }

    Audio44562 owner;
    AudioItem item;

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        // A null metadata result still opens the dialog, with artist, album and year left empty;
        // the Shoutcast field is cleared in both cases.
        if (metadata != null)
        {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
