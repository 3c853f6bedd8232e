package com.dalravik.djlovestoryviraltiktok;

// Shows the info dialog without extra track info
final class AudioplayerShowInfoTask implements Runnable {

    final AudioItem item;
    final Audioplayer_1597465100_84d2439b93 audioplayer;

    AudioplayerShowInfoTask(Audioplayer_1597465100_84d2439b93 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
        audioplayer.stopProgressIndicator();
        // Compared with AudioplayerInfoCallback, refreshViews runs before the fields are filled
        // here, not after updateTrackInfo.
        audioplayer.refreshViews();

        audioplayer.infoTitle = item.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoYear = "";
        audioplayer.infoComment = "";
        audioplayer.infoPath = item.location;
        audioplayer.updateTrackInfo();
        audioplayer.infoShown = true;
        audioplayer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }

}
