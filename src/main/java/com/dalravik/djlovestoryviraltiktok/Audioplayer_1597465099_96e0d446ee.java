/*
 * Configures a player on AudioplayerActivity whose four listeners are nested here and write
 * straight into its package-private track fields. The activity asks the factory methods for one
 * listener per item. ItemDataListener passes loaded data back through onItemDataLoaded and keeps
 * selected errors, and TrackInfoListener fills the fields from a TrackInfo. Two Runnables cover
 * the fallback and failure paths. Each filling path assigns every field, calls updateTrackInfo to
 * rebuild trackInfoText, raises trackInfoChanged, removes DIALOG_GETTING_TRACK_INFO and shows
 * DIALOG_TRACK_INFO.
 */
package com.dalravik.djlovestoryviraltiktok;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player 3. Its listeners are its nested classes ItemDataListener, TrackInfoListener,
 * InfoFallback and InfoFailure.
 */
public class Audioplayer_1597465099_96e0d446ee extends AudioplayerActivity {
    // The info fields, the info flag and the kept load error, as the listeners name them.
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath;
    /**
     * Within this file it is only ever set to true, by TrackInfoListener and InfoFallback, and
     * isTrackInfoSet returns it unchanged.
     */
    boolean trackInfoChanged;
    /**
     * Written only by ItemDataListener.onError for ERROR_NO_ENTRY and ERROR_READING; a later such
     * error overwrites the earlier message.
     */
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
        // This manager names its static accessors getLoadedPlaylist and setLoadedPlaylist, but the
        // activity still reaches them through getCurrentPlaylist and setCurrentPlaylist.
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
        return new ItemDataListener(this, item);
    }

    @Override
    InfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    @Override
    Runnable createInfoFallback(AudioItem item) {
        return new InfoFallback(this, item);
    }

    @Override
    Runnable createInfoFailure() {
        return new InfoFailure(this);
    }

    @Override
    void updateTrackInfo() {
        // Rebuilt from scratch on every call, so it must run after all six fields are assigned;
        // otherwise trackInfoText mixes old and new values.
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

    static final class ItemDataListener implements PlaylistDataLoader.LoadListener
    {
        /**
         * Each listener keeps the item it was created for, so a callback reports against that item
         * rather than against whichever one is current when the callback arrives.
         */
        final Audioplayer_1597465099_96e0d446ee audioplayer;
        final AudioItem item;

        ItemDataListener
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
                // The activity reads this back through getLoadError; the error code itself is not
                // kept.
                this.audioplayer.loadError = errorMessage;
            }
        }
    }

    static final class TrackInfoListener implements InfoListener
    {
        final Audioplayer_1597465099_96e0d446ee audioplayer;
        final AudioItem item;

        TrackInfoListener
        (
            final Audioplayer_1597465099_96e0d446ee audioplayer,
            final AudioItem audioItem
        )
        {
            this.audioplayer = audioplayer;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // The progress dialog and indicator are cleared before anything else, so they are gone
            // even if a later step throws.
            this.audioplayer.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
            this.audioplayer.stopProgressIndicator();
            // Title and location always come from the AudioItem; only artist, album and genre are
            // taken from trackInfo.
            this.audioplayer.trackTitle = this.item.title;
            // A null trackInfo still opens the info dialog, just with empty artist, album and
            // genre, so the user sees the item's title and location either way.
            if (trackInfo != null)
            {
                this.audioplayer.trackArtist = trackInfo.artist;
                this.audioplayer.trackAlbum = trackInfo.album;
                this.audioplayer.trackGenre = trackInfo.genre;
            }
            else
            {
                this.audioplayer.trackArtist = "";
                this.audioplayer.trackAlbum = "";
                this.audioplayer.trackGenre = "";
            }
            // The comment is never read from trackInfo, so it is always empty on this path.
            this.audioplayer.trackComment = "";
            this.audioplayer.trackPath = this.item.location;
            // The track fields are all assigned before these calls and before trackInfoChanged is set,
            // so the activity sees a complete set.
            this.audioplayer.updateTrackInfo();
            this.audioplayer.trackInfoChanged = true;
            // refreshViews runs with trackInfoChanged already true, so any check of isTrackInfoSet
            // during the refresh sees true.
            this.audioplayer.refreshViews();
            this.audioplayer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
        }
    }

    static final class InfoFallback implements Runnable
    {
        final Audioplayer_1597465099_96e0d446ee audioplayer;
        final AudioItem item;

        InfoFallback
        (
            final Audioplayer_1597465099_96e0d446ee audioplayer,
            final AudioItem audioItem
        )
        {
            this.audioplayer = audioplayer;
            this.item = audioItem;
        }

        /**
         * Fallback that shows dialog 2 with only the item's title and location, leaving every other
         * field empty.
         */
        @Override
        public final void run()
        {
            this.audioplayer.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
            this.audioplayer.stopProgressIndicator();
            // Here refreshViews runs before the fields are filled, while the InfoListener path runs it
            // only after trackInfoChanged is set.
            this.audioplayer.refreshViews();
            // Gives the same values as a TrackInfoListener call with a null trackInfo: title and
            // location from the item, and every other field empty.
            this.audioplayer.trackTitle = this.item.title;
            this.audioplayer.trackArtist = "";
            this.audioplayer.trackAlbum = "";
            this.audioplayer.trackGenre = "";
            this.audioplayer.trackComment = "";
            this.audioplayer.trackPath = this.item.location;
            this.audioplayer.updateTrackInfo();
            this.audioplayer.trackInfoChanged = true;
            this.audioplayer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
        }
    }

    static final class InfoFailure implements Runnable
    {
        final Audioplayer_1597465099_96e0d446ee audioplayer;

        /**
         * Needs no item, because it only clears the progress dialog and reports the failure.
         */
        InfoFailure(final Audioplayer_1597465099_96e0d446ee audioplayer)
        {
            this.audioplayer = audioplayer;
        }

        @Override
        public final void run()
        {
            this.audioplayer.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
            // Dialog 3 is removed first, so the error toast is not hidden behind it.
            Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
