/*
 * Shows the track-info dialog for an item using only its title and location, with artist, album,
 * year and comment left blank, after closing the progress dialog and indicator.
 */
package com.dalravik.djlovestoryviraltiktok;

final class ItemUpdateTask implements Runnable {
	final Audioplayer_1597465100_e4329f60b0 host;
	final AudioItem item;
	ItemUpdateTask(final Audioplayer_1597465100_e4329f60b0 host,
			final AudioItem item) {
		this.host = host;
		this.item = item;
	}

	@Override
	public void run() {
		host.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
		host.stopProgressIndicator();
		host.refreshViews();
		host.infoTitle = item.title;
		host.infoArtist = "";
		host.infoAlbum = "";
		host.infoYear = "";
		host.infoComment = "";
		host.infoLocation = item.location;
		host.updateTrackInfo();
		host.trackInfoShown = true;
		host.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}
}
