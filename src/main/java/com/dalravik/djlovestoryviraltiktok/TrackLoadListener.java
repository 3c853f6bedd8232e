package com.dalravik.djlovestoryviraltiktok;

/**
 * Load callback for one item. It hands the loaded data, together with that item, back to the
 * player.
 */
final class TrackLoadListener implements PlaylistDataLoader.LoadListener {
		/**
		 * The player handed each result, with the item it was made for.
		 */
		final Audioplayer_1597465097_2fb1954376 player;
		final AudioItem item;

		/**
		 * One listener serves one load, so the item is fixed here and goes back with the data.
		 */
		TrackLoadListener(Audioplayer_1597465097_2fb1954376 player, AudioItem item) {
			this.player = player;
			this.item = item;
		}
		
		@Override
		public final void onLoaded(PlaylistData data) {
			// The item travels with the data so the player knows which load finished.
			player.onItemDataLoaded(item, data);
		}

		@Override
		public final void onError(String errorMessage, int errorCode) {
			// Only ERROR_NO_ENTRY and ERROR_READING keep a message. Every other error code is
			// dropped without a trace.
			if (errorCode == PlaylistDataLoader.ERROR_NO_ENTRY || errorCode == PlaylistDataLoader.ERROR_READING) {
				player.lastErrorMessage = errorMessage;
			}
		}
	}
