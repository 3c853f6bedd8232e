package com.dalravik.djlovestoryviraltiktok;

final class Audioplayer_1597465099_96e0d446ee_TrackInfoListener implements InfoListener
{
    final Audioplayer_1597465099_96e0d446ee this$0;
    final AudioItem item;
    
    Audioplayer_1597465099_96e0d446ee_TrackInfoListener
    (
        final Audioplayer_1597465099_96e0d446ee audioplayer,
        final AudioItem audioItem
    )
    {
        this.this$0 = audioplayer;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Removes dialog 3 before dialog 2 is shown, so the two are never on screen together.
        this.this$0.removeDialog(3);
        this.this$0.stopProgressIndicator();
        this.this$0.trackTitle = this.item.title;
        // Without track info, the artist, album and genre are set to empty strings so that nothing
        // from the previous track is still shown.
        if (trackInfo != null)
        {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackGenre = trackInfo.genre;
        }
        else
        {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackGenre = "";
        }
        this.this$0.trackComment = "";
        this.this$0.trackPath = this.item.location;
        // The track fields are all assigned before these calls and before trackInfoChanged is set,
        // so the outer activity sees a complete set.
        this.this$0.updateTrackInfo();
        this.this$0.trackInfoChanged = true;
        this.this$0.refreshViews();
        this.this$0.showDialog(2);
    }
}
