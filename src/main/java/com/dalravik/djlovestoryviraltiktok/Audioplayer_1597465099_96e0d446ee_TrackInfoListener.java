package com.dalravik.djlovestoryviraltiktok;

final class Audioplayer_1597465099_96e0d446ee_TrackInfoListener implements InfoListener
{
    final Audioplayer_1597465099_96e0d446ee audioplayer;
    final AudioItem item;
    
    Audioplayer_1597465099_96e0d446ee_TrackInfoListener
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
        // Removes dialog 3 before dialog 2 is shown, so the two are never on screen together.
        this.audioplayer.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
        this.audioplayer.stopProgressIndicator();
        this.audioplayer.trackTitle = this.item.title;
        // Without track info, the artist, album and genre are set to empty strings so that nothing
        // from the previous track is still shown.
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
        this.audioplayer.trackComment = "";
        this.audioplayer.trackPath = this.item.location;
        // The track fields are all assigned before these calls and before trackInfoChanged is set,
        // so the activity sees a complete set.
        this.audioplayer.updateTrackInfo();
        this.audioplayer.trackInfoChanged = true;
        this.audioplayer.refreshViews();
        this.audioplayer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
