/*
 * Closes the host's progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.dalravik.djlovestoryviraltiktok;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {
	final Audioplayer_1597465100_e4329f60b0 host;
	UnableToGetInfoTask(final Audioplayer_1597465100_e4329f60b0 host) {
		this.host = host;
	}

	@Override
	public void run() {
		host.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(host, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
