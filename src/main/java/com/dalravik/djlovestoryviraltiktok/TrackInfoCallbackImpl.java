/*
 * Listener that fills a player's track info fields from a finished lookup, then swaps the waiting
 * dialog for the track info dialog.
 */
package com.dalravik.djlovestoryviraltiktok;

final class TrackInfoCallbackImpl implements InfoListener {
	final Audioplayer_1597465097_2fb1954376 player;
	final AudioItem item;
	
	TrackInfoCallbackImpl(Audioplayer_1597465097_2fb1954376 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		player.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
		player.stopProgressIndicator();
		player.infoTitle = item.title;
		// With no info, artist, album and genre are blank; title and location always come from the
		// item.
		if (info != null) {
			player.infoArtist = info.artist;
			player.infoAlbum = info.album;
			player.infoGenre = info.genre;
		} else {
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
		}
		player.infoComment = "";
		player.infoLocation = item.location;
		player.updateTrackInfo();
		player.infoAvailable = true;
		player.refreshViews();
		player.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}
}
