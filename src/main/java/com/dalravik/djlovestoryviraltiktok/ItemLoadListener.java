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
	public void onError(final String errorMessage, final int errorCode) {
		// Only ERROR_NO_ENTRY and ERROR_READING keep the message; any other code leaves the host's
		// load error unchanged.
		if (errorCode == PlaylistDataLoader.ERROR_NO_ENTRY || errorCode == PlaylistDataLoader.ERROR_READING) {
			host.loadError = errorMessage;
		}
	}

	@Override
	public void onLoaded(final PlaylistData playlistData) {
		host.onItemDataLoaded(item, playlistData);
	}
}
