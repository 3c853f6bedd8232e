package com.dalravik.djlovestoryviraltiktok;

final class Audioplayer_1597465099_96e0d446ee_ItemDataListener implements PlaylistDataLoader.LoadListener
{
    final Audioplayer_1597465099_96e0d446ee audioplayer;
    final AudioItem item;
    
    Audioplayer_1597465099_96e0d446ee_ItemDataListener
    (
        final Audioplayer_1597465099_96e0d446ee audioplayer,
        final AudioItem audioItem
    )
    {
        this.audioplayer = audioplayer;
        this.item = audioItem;
    }
    
    @Override
    public final void onLoaded(PlaylistData playlistData)
    {
        // Forwards the loaded data, together with the item captured at construction, to the
        // activity.
        this.audioplayer.onItemDataLoaded(this.item, playlistData);
    }
    
    @Override
    public final void onError(final String errorMessage, final int errorCode)
    {
        // Only ERROR_NO_ENTRY and ERROR_READING keep the message; every other code is ignored.
        if (errorCode == PlaylistDataLoader.ERROR_NO_ENTRY || errorCode == PlaylistDataLoader.ERROR_READING)
        {
            this.audioplayer.loadError = errorMessage;
        }
    }
}
