package com.dalravik.djlovestoryviraltiktok;

import android.widget.Toast;

final class Audioplayer_1597465099_96e0d446ee_InfoFailure implements Runnable
{
    final Audioplayer_1597465099_96e0d446ee audioplayer;
    
    Audioplayer_1597465099_96e0d446ee_InfoFailure(final Audioplayer_1597465099_96e0d446ee audioplayer)
    {
        this.audioplayer = audioplayer;
    }
    
    @Override
    public final void run()
    {
        this.audioplayer.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
        // Dialog 3 is removed first, so the error toast is not hidden behind it.
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
