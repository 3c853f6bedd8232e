/*
 * Shows the track info dialog for an item without a lookup result, filling only title and location
 * and leaving the rest blank.
 */
package com.dalravik.djlovestoryviraltiktok;

final class TrackInfoReadyRunnable implements Runnable {
		final Audioplayer_1597465097_2fb1954376 player;
		final AudioItem item;
		
		TrackInfoReadyRunnable(Audioplayer_1597465097_2fb1954376 player, AudioItem item) {
			this.player = player;
			this.item = item;
		}
		
		@Override
		public final void run() {
			player.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
			player.stopProgressIndicator();
			// Views refresh here before the fields are set, unlike TrackInfoCallbackImpl, which
			// refreshes after.
			player.refreshViews();
			player.infoTitle = item.title;
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
			player.infoComment = "";
			player.infoLocation = item.location;
			player.updateTrackInfo();
			player.infoAvailable = true;
			player.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
		}
	}
