package com.mivorio.dev385961.app374169;

/**
 * Hands loaded listener stats to the owner so it can show track info for this item.
 */
final class TrackInfoStreamListener implements StreamInfoTask.Callback
{
    TrackInfoStreamListener(Audio44562 parent, AudioItem audioItem )
    {
        owner = parent;
        item = audioItem;
    }

    Audio44562 owner;
    AudioItem item;

    @Override
    public final void onStatsLoaded(StreamMetadata listenerStats)
    {
        owner.showTrackInfo(item, listenerStats);
    }

    @Override
    public final void onError(String body, int statusCode)
    {
        // Statuses -1 and -3 mean the server answered with no stats page, so its stream is
        // marked bad and later requests skip the fetch. The dialog shows what the item holds.
        switch (statusCode)
        {
            case -1:
            case -3:
                owner.lastBadStreamUri = item.uri;
                break;
        }
        owner.showTrackInfo(item, null);
    }
}
