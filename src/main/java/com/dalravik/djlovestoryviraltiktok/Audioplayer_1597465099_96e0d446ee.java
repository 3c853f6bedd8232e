package com.dalravik.djlovestoryviraltiktok;

import android.content.Intent;

/**
 * Player 3. Its listeners are Audioplayer_1597465099_96e0d446ee_ItemDataListener,
 * _TrackInfoListener, _InfoFallback and _InfoFailure.
 */
public class Audioplayer_1597465099_96e0d446ee extends AudioplayerActivity {
    // The info fields, the info flag and the kept load error, as the listeners name them.
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath;
    boolean trackInfoChanged;
    String loadError;

    public Audioplayer_1597465099_96e0d446ee() {
        super(R.string.title_96e0d446ee, R.array.files_96e0d446ee, R.array.titles_96e0d446ee,
                R.array.descriptions_96e0d446ee, R.array.track_types_96e0d446ee);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1597465099_96e0d446ee_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1597465099_96e0d446ee_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1597465099_96e0d446ee_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    String getManagerPrefix() {
        return Audioplayer_1597465099_96e0d446ee_PlaylistManager.getActionPrefix();
    }

    @Override
    PlaylistDataLoader.LoadListener createItemDataListener(AudioItem item) {
        return new Audioplayer_1597465099_96e0d446ee_ItemDataListener(this, item);
    }

    @Override
    InfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1597465099_96e0d446ee_TrackInfoListener(this, item);
    }

    @Override
    Runnable createInfoFallback(AudioItem item) {
        return new Audioplayer_1597465099_96e0d446ee_InfoFallback(this, item);
    }

    @Override
    Runnable createInfoFailure() {
        return new Audioplayer_1597465099_96e0d446ee_InfoFailure(this);
    }

    @Override
    void updateTrackInfo() {
        StringBuilder text = new StringBuilder();
        appendInfo(text, R.string.info_title, trackTitle);
        appendInfo(text, R.string.info_artist, trackArtist);
        appendInfo(text, R.string.info_album, trackAlbum);
        appendInfo(text, R.string.info_genre, trackGenre);
        appendInfo(text, R.string.info_comment, trackComment);
        appendInfo(text, R.string.info_location, trackPath);
        trackInfoText = text.toString();
    }

    @Override
    boolean isTrackInfoSet() {
        return trackInfoChanged;
    }

    @Override
    String getLoadError() {
        return loadError;
    }
}
