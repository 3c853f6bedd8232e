/*
 * Configures one player on top of AudioplayerActivity. The constructor hands the activity five
 * resource IDs, and the four manager methods forward playlist state and load intents to the static
 * methods of Audioplayer_1597465097_2fb1954376_PlaylistManager. The four factory methods give the
 * activity a fresh listener object on each call. Those listeners fill the fields below,
 * updateTrackInfo turns the fields into trackInfoText, and isTrackInfoSet and getLoadError report
 * the flag and the error back.
 */
package com.dalravik.djlovestoryviraltiktok;

import android.content.Intent;

/**
 * Player 2. Its listeners are TrackLoadListener, TrackInfoCallbackImpl, TrackInfoReadyRunnable and TrackInfoFailedRunnable.
 */
public class Audioplayer_1597465097_2fb1954376 extends AudioplayerActivity {
    // The info fields, the info flag and the kept load error, as the listeners name them.
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation;
    /**
     * isTrackInfoSet returns this flag as is, so whoever sets it decides when the activity treats
     * the info as ready.
     */
    boolean infoAvailable;
    String lastErrorMessage;

    public Audioplayer_1597465097_2fb1954376() {
        super(R.string.title_2fb1954376, R.array.files_2fb1954376, R.array.titles_2fb1954376,
                R.array.descriptions_2fb1954376, R.array.track_types_2fb1954376);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1597465097_2fb1954376_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1597465097_2fb1954376_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1597465097_2fb1954376_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String getManagerPrefix() {
        return Audioplayer_1597465097_2fb1954376_PlaylistManager.getNamePrefix();
    }

    @Override
    PlaylistDataLoader.LoadListener createItemDataListener(AudioItem item) {
        return new TrackLoadListener(this, item);
    }

    @Override
    InfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoCallbackImpl(this, item);
    }

    @Override
    Runnable createInfoFallback(AudioItem item) {
        return new TrackInfoReadyRunnable(this, item);
    }

    @Override
    Runnable createInfoFailure() {
        return new TrackInfoFailedRunnable(this);
    }

    @Override
    void updateTrackInfo() {
        // Entries go in a fixed order, title through location, each with its own label resource; a
        // fresh builder on each call means earlier text is replaced rather than extended.
        StringBuilder text = new StringBuilder();
        appendInfo(text, R.string.info_title, infoTitle);
        appendInfo(text, R.string.info_artist, infoArtist);
        appendInfo(text, R.string.info_album, infoAlbum);
        appendInfo(text, R.string.info_genre, infoGenre);
        appendInfo(text, R.string.info_comment, infoComment);
        appendInfo(text, R.string.info_location, infoLocation);
        trackInfoText = text.toString();
    }

    @Override
    boolean isTrackInfoSet() {
        return infoAvailable;
    }

    @Override
    String getLoadError() {
        return lastErrorMessage;
    }
}
