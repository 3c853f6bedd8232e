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
    public final void onError(String errorMessage, int errorCode) {
        // Only ERROR_NO_ENTRY and ERROR_READING record the error on the player; other failures
        // are left alone.
        if (errorCode == PlaylistDataLoader.ERROR_NO_ENTRY || errorCode == PlaylistDataLoader.ERROR_READING)
            audioplayer.loadError = errorMessage;
    }

}
