/*
 * Runnable that ends a failed track-info lookup by dismissing the player's waiting dialog and
 * showing a long toast, with the player itself as the Context.
 */
package com.dalravik.djlovestoryviraltiktok;

import android.widget.Toast;

// Reports that the track info could not be fetched
final class AudioplayerInfoErrorTask implements Runnable {

    final Audioplayer_1597465100_84d2439b93 audioplayer;

    AudioplayerInfoErrorTask(Audioplayer_1597465100_84d2439b93 audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
