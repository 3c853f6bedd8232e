package com.dalravik.djlovestoryviraltiktok;

// Listener for the data loader of an audio item
final class AudioplayerLoadCallback implements DataLoader.LoadListener {

    final AudioItem item;
    final Audioplayer_1597465100_84d2439b93 audioplayer;

    AudioplayerLoadCallback(Audioplayer_1597465100_84d2439b93 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onDataLoaded(PlaylistData data) {
        // Passes the loaded data and this item to the player on the loader's callback.
        Audioplayer_1597465100_84d2439b93.access$3300(audioplayer, item, data);
    }

    @Override
    public final void onLoadError(String error, int receivedLength) {
        // Only received lengths of -3 and -1 record the error on the player; other failures are
        // left alone.
        if (receivedLength == -3 || receivedLength == -1)
            audioplayer.loadError = error;
    }

}
