package com.dalravik.djlovestoryviraltiktok;

import java.util.ArrayList;
import java.util.List;

/**
 * The locations that one playlist item resolves to: its own location, or the entries of the
 * playlist file (M3U or PLS) that it names.
 * @see PlaylistDataLoader
 */
public class PlaylistData {
    public final List<String> locations;

    public PlaylistData(List<String> locations) {
        // The copy keeps later changes to the caller's list out of locations.
        this.locations = new ArrayList<String>(locations);
    }
}
