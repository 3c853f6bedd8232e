package com.dalravik.djlovestoryviraltiktok;

/**
 * Hears the tags read for one track, on the main thread.
 */
interface InfoListener {
    /**
     * @param trackInfo - The track's tags, or null when the source has none
     */
    void onTrackInfo(TrackInfo trackInfo);
}
