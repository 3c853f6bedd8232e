package com.dalravik.djlovestoryviraltiktok;

// Listener for the data loader of an audio item
final class AudioplayerLoadCallback implements PlaylistDataLoader.LoadListener {

    final AudioItem item;
    final Audioplayer_1597465100_84d2439b93 audioplayer;

    AudioplayerLoadCallback(Audioplayer_1597465100_84d2439b93 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onLoaded(PlaylistData data) {
        // Passes the loaded data and this item to the player on the loader's callback.
        audioplayer.onItemDataLoaded(item, data);
    }

    @Override
    public final void onError(String error, int receivedLength) {
        // Only received lengths of -3 and -1 record the error on the player; other failures are
        // left alone.
        if (receivedLength == -3 || receivedLength == -1)
            audioplayer.loadError = error;
    }

}
