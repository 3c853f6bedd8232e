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
        // Forwards the loaded data, together with the item captured at construction, to the outer
        // activity.
        this.audioplayer.onItemDataLoaded(this.item, playlistData);
    }
    
    @Override
    public final void onError(final String filename, final int loaderState)
    {
        // Only loader states -3 and -1 record the filename as failed; every other state is
        // ignored.
        if (loaderState == -3 || loaderState == -1)
        {
            this.audioplayer.failedFilename = filename;
        }
    }
}
