/*
 * Serves both as a player of its own and as the base of Audioplayer_1597465095_34550405ab. The
 * no-argument constructor passes this player's resources, while the five-argument one lets a
 * subclass pass its own. A subclass inherits the listener factories, the six info fields,
 * updateTrackInfo, isTrackInfoSet and getLoadError unchanged. It only has to override the four
 * manager methods so that playlist state goes to its own PlaylistManager.
 */
package com.dalravik.djlovestoryviraltiktok;

import android.content.Intent;

/**
 * Player 5. Its listeners are ItemLoadListener, ItemInfoListener, ItemUpdateTask and
 * UnableToGetInfoTask; Audioplayer_1597465095_34550405ab reuses them.
 */
public class Audioplayer_1597465100_e4329f60b0 extends AudioplayerActivity {
    // The info fields, the info flag and the kept load error, as the listeners name them.
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoLocation;
    /**
     * Inherited by subclasses, so the same field serves whichever of the two players is running.
     */
    boolean trackInfoShown;
    String loadError;

    public Audioplayer_1597465100_e4329f60b0() {
        this(R.string.title_e4329f60b0, R.array.files_e4329f60b0, R.array.titles_e4329f60b0,
                R.array.descriptions_e4329f60b0, R.array.track_types_e4329f60b0);
    }

    /**
     * Package-private, so only classes in this package can choose the resource IDs; the arguments
     * pass straight to AudioplayerActivity in the same order: title, files, titles, descriptions,
     * track types.
     */
    Audioplayer_1597465100_e4329f60b0(int titleRes, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
        super(titleRes, filesRes, titlesRes, descriptionsRes, trackTypesRes);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1597465100_e4329f60b0_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1597465100_e4329f60b0_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1597465100_e4329f60b0_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String getManagerPrefix() {
        return Audioplayer_1597465100_e4329f60b0_PlaylistManager.getPrefix();
    }

    @Override
    PlaylistDataLoader.LoadListener createItemDataListener(AudioItem item) {
        return new ItemLoadListener(this, item);
    }

    @Override
    InfoListener createTrackInfoListener(AudioItem item) {
        return new ItemInfoListener(this, item);
    }

    @Override
    Runnable createInfoFallback(AudioItem item) {
        return new ItemUpdateTask(this, item);
    }

    @Override
    Runnable createInfoFailure() {
        return new UnableToGetInfoTask(this);
    }

    @Override
    void updateTrackInfo() {
        StringBuilder text = new StringBuilder();
        appendInfo(text, R.string.info_title, infoTitle);
        appendInfo(text, R.string.info_artist, infoArtist);
        appendInfo(text, R.string.info_album, infoAlbum);
        appendInfo(text, R.string.info_year, infoYear);
        appendInfo(text, R.string.info_comment, infoComment);
        appendInfo(text, R.string.info_location, infoLocation);
        trackInfoText = text.toString();
    }

    @Override
    boolean isTrackInfoSet() {
        return trackInfoShown;
    }

    @Override
    String getLoadError() {
        return loadError;
    }
}
