package com.dalravik.djlovestoryviraltiktok;

final class Audioplayer_1597465099_96e0d446ee_InfoFallback implements Runnable
{
    final Audioplayer_1597465099_96e0d446ee this$0;
    final AudioItem item;
    
    Audioplayer_1597465099_96e0d446ee_InfoFallback
    (
        final Audioplayer_1597465099_96e0d446ee audioplayer,
        final AudioItem audioItem
    )
    {
        this.this$0 = audioplayer;
        this.item = audioItem;
    }
    
    /**
     * Fallback that shows dialog 2 with only the item's title and location, leaving every other
     * field empty.
     */
    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.stopProgressIndicator();
        // Here refreshViews runs before the fields are filled, while the InfoListener path runs it
        // only after trackInfoChanged is set.
        this.this$0.refreshViews();
        this.this$0.trackTitle = this.item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackGenre = "";
        this.this$0.trackComment = "";
        this.this$0.trackPath = this.item.location;
        this.this$0.updateTrackInfo();
        this.this$0.trackInfoChanged = true;
        this.this$0.showDialog(2);
    }
}
