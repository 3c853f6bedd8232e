/*
 * Fills the host activity's track-info fields from a received TrackInfo, using blank artist, album
 * and year when it is null and always a blank comment. It then refreshes the views and swaps the
 * progress dialog for the track-info dialog.
 */
package com.dalravik.djlovestoryviraltiktok;

final class ItemInfoListener implements InfoListener {
	final Audioplayer_1597465100_e4329f60b0 host;
	final AudioItem item;

	ItemInfoListener(final Audioplayer_1597465100_e4329f60b0 host,
			final AudioItem item) {
		this.host = host;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		host.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
		host.stopProgressIndicator();
		host.infoTitle = item.title;
		if (trackInfo != null) {
			host.infoArtist = trackInfo.artist;
			host.infoAlbum = trackInfo.album;
			host.infoYear = trackInfo.year;
		} else {
			host.infoArtist = "";
			host.infoAlbum = "";
			host.infoYear = "";
		}
		host.infoComment = "";
		host.infoLocation = item.location;
		host.updateTrackInfo();
		host.trackInfoShown = true;
		host.refreshViews();
		host.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}
}
