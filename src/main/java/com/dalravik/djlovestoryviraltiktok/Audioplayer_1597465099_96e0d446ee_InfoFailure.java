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
        this.audioplayer.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG; dialog 3 is removed first, so the error toast is not
        // hidden behind it.
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, 1).show();
    }
}
