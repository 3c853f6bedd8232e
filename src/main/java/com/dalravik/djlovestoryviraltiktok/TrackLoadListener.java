package com.dalravik.djlovestoryviraltiktok;

/**
 * Load callback for one item. It hands the loaded data, together with that item, back to the
 * player.
 */
final class TrackLoadListener implements PlaylistDataLoader.LoadListener {
		final Audioplayer_1597465097_2fb1954376 player;
		final AudioItem item;

		TrackLoadListener(Audioplayer_1597465097_2fb1954376 player, AudioItem item) {
			this.player = player;
			this.item = item;
		}
		
		@Override
		public final void onLoaded(PlaylistData data) {
			player.onItemDataLoaded(item, data);
		}

		@Override
		public final void onError(String errorMessage, int errorCode) {
			// Only codes -3 and -1 keep a message. Every other error code is dropped without a
			// trace.
			if (errorCode == -3 || errorCode == -1) {
				player.lastErrorMessage = errorMessage;
			}
		}
	}
