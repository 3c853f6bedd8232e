/*
 * Receives the result of a track-info lookup for one AudioItem and turns it into the player's info
 * dialog. It clears the waiting dialog and progress indicator, fills the player's info fields from
 * the item and the TrackInfo, then refreshes the views and opens the track-info dialog.
 */
package com.dalravik.djlovestoryviraltiktok;

// Listener for track info requests
final class AudioplayerInfoCallback implements InfoListener {

    final AudioItem item;
    final Audioplayer_1597465100_84d2439b93 audioplayer;

    AudioplayerInfoCallback(Audioplayer_1597465100_84d2439b93 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audioplayer.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
        audioplayer.stopProgressIndicator();

        audioplayer.infoTitle = item.title;
        // A null TrackInfo blanks artist, album and year, so values left from an earlier track
        // never appear in this dialog.
        if (info != null) {
            audioplayer.infoArtist = info.artist;
            audioplayer.infoAlbum = info.album;
            audioplayer.infoYear = info.year;
        } else {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoYear = "";
        }
        audioplayer.infoComment = "";
        audioplayer.infoPath = item.location;

        // Called only after every info field has been assigned, so it sees the complete set for
        // this item.
        audioplayer.updateTrackInfo();
        audioplayer.infoShown = true;

        audioplayer.refreshViews();
        audioplayer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }

}
