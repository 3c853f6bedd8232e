package com.dalravik.djlovestoryviraltiktok;

final class Audioplayer_1597465099_96e0d446ee_InfoFallback implements Runnable
{
    final Audioplayer_1597465099_96e0d446ee audioplayer;
    final AudioItem item;
    
    Audioplayer_1597465099_96e0d446ee_InfoFallback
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
