package com.dalravik.djlovestoryviraltiktok;

import android.content.Intent;

/**
 * Player 1. It has no listener classes of its own: it takes those of
 * Audioplayer_1597465100_e4329f60b0 and reaches its own manager, with its own resources.
 */
public class Audioplayer_1597465095_34550405ab extends Audioplayer_1597465100_e4329f60b0 {

    /**
     * Passes its own resource ids to the resource-taking constructor of
     * Audioplayer_1597465100_e4329f60b0, so that constructor never fills in that player's title,
     * files and texts.
     */
    public Audioplayer_1597465095_34550405ab() {
        super(R.string.title_34550405ab, R.array.files_34550405ab, R.array.titles_34550405ab,
                R.array.descriptions_34550405ab, R.array.track_types_34550405ab);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1597465095_34550405ab_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1597465095_34550405ab_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1597465095_34550405ab_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String getManagerPrefix() {
        // Taken from this player's own manager, not from the one the inherited class uses.
        return Audioplayer_1597465095_34550405ab_PlaylistManager.getActionPrefix();
    }
}
