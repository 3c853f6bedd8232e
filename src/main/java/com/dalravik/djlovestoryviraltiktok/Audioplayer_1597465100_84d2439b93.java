/*
 * Configures a player on AudioplayerActivity in the same shape as the others. It differs in its
 * resources, in reaching its manager through getLoadedPlaylist, setLoadedPlaylist and
 * getIntentPrefix, and in showing a year where some players show a genre. The four factory methods
 * give the activity a new callback object per request, and those callbacks fill the info fields
 * that updateTrackInfo turns into trackInfoText.
 */
package com.dalravik.djlovestoryviraltiktok;

import android.content.Intent;

/**
 * Player 4. Its listeners are AudioplayerLoadCallback, AudioplayerInfoCallback, AudioplayerShowInfoTask and AudioplayerInfoErrorTask.
 */
public class Audioplayer_1597465100_84d2439b93 extends AudioplayerActivity {
    // The info fields, the info flag and the kept load error, as the listeners name them.
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath;
    /**
     * isTrackInfoSet returns this flag directly, so the activity treats the info as ready exactly
     * when it is true.
     */
    boolean infoShown;
    /**
     * Returned by getLoadError; it stays null until something assigns it.
     */
    String loadError;

    public Audioplayer_1597465100_84d2439b93() {
        super(R.string.title_84d2439b93, R.array.files_84d2439b93, R.array.titles_84d2439b93,
                R.array.descriptions_84d2439b93, R.array.track_types_84d2439b93);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1597465100_84d2439b93_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1597465100_84d2439b93_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1597465100_84d2439b93_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    String getManagerPrefix() {
        return Audioplayer_1597465100_84d2439b93_PlaylistManager.getIntentPrefix();
    }

    @Override
    PlaylistDataLoader.LoadListener createItemDataListener(AudioItem item) {
        return new AudioplayerLoadCallback(this, item);
    }

    @Override
    InfoListener createTrackInfoListener(AudioItem item) {
        return new AudioplayerInfoCallback(this, item);
    }

    @Override
    Runnable createInfoFallback(AudioItem item) {
        return new AudioplayerShowInfoTask(this, item);
    }

    @Override
    Runnable createInfoFailure() {
        return new AudioplayerInfoErrorTask(this);
    }

    @Override
    void updateTrackInfo() {
        // The year line takes the genre's place between album and comment, with its own label
        // resource.
        StringBuilder text = new StringBuilder();
        appendInfo(text, R.string.info_title, infoTitle);
        appendInfo(text, R.string.info_artist, infoArtist);
        appendInfo(text, R.string.info_album, infoAlbum);
        appendInfo(text, R.string.info_year, infoYear);
        appendInfo(text, R.string.info_comment, infoComment);
        appendInfo(text, R.string.info_location, infoPath);
        trackInfoText = text.toString();
    }

    @Override
    boolean isTrackInfoSet() {
        return infoShown;
    }

    @Override
    String getLoadError() {
        return loadError;
    }
}
