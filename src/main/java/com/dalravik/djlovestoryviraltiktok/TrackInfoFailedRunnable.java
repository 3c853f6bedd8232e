/*
 * Runs when track info cannot be got: closes the waiting dialog and shows a long toast with the
 * failure message.
 */
package com.dalravik.djlovestoryviraltiktok;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
		final Audioplayer_1597465097_2fb1954376 player;
		
		TrackInfoFailedRunnable(Audioplayer_1597465097_2fb1954376 player) {
			this.player = player;
		}
		
		@Override
		public final void run() {
			player.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
