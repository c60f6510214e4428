package com.mivorio.dev385961.app374169;

/**
 * Hands loaded listener stats to the owner so it can show track info for this item.
 */
final class TrackInfoStreamListener implements ListenerStatsTask.Callback
{
    TrackInfoStreamListener(Audio44562 parent, AudioItem audioItem )
    {
        owner = parent;
        item = audioItem;
    }

    Audio44562 owner;
    AudioItem item;

    @Override
    public final void onStatsLoaded(ListenerStats listenerStats)
    {
        owner.showTrackInfo(item, listenerStats);
    }

    @Override
    public final void onError(String body, int statusCode)
    {
        // Only statuses -1 and -3 keep the response body; all other errors are dropped.
        switch (statusCode)
        {
            case -1:
            case -3:
                owner.lastBadHtml = body;
                break;
        }
    }
}
