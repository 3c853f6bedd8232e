package com.dalravik.djlovestoryviraltiktok;

/**
 * Forwards item load results to the host activity for one AudioItem.
 */
final class ItemLoadListener implements PlaylistDataLoader.LoadListener {
	final Audioplayer_1597465100_e4329f60b0 host;
	final AudioItem item;
	ItemLoadListener(final Audioplayer_1597465100_e4329f60b0 host,
			final AudioItem item) {
		this.host = host;
		this.item = item;
	}

	@Override
	public void onError(final String albumCoverFilename, final int resultCode) {
		// Only result codes -3 and -1 keep the cover filename; any other code leaves the host's
		// current cover unchanged.
		if (resultCode == -3 || resultCode == -1) {
			host.albumCoverFilename = albumCoverFilename;
		}
	}

	@Override
	public void onLoaded(final PlaylistData playlistData) {
		host.onItemDataLoaded(item, playlistData);
	}
}
