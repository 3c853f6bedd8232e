package com.dalravik.djlovestoryviraltiktok;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of one track: artist, album, genre and year.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;
    public final String year;

    TrackInfo(String artist, String album, String genre, String year) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }

    /**
     * Reads the tags with MediaMetadataRetriever. Blocks: call it off the main thread.
     * @param source - A local file path, or a URI (http and https are read remotely)
     * @return The tags, or null when the source has none
     * @throws IOException or a RuntimeException when the source cannot be read
     */
    static TrackInfo read(String source) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Remote sources go to the headers form of setDataSource; the check is case sensitive,
            // so any other spelling is taken as a path.
            if (source.startsWith("http://") || source.startsWith("https://"))
                retriever.setDataSource(source, new HashMap<String, String>());
            else
                retriever.setDataSource(source);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Null only when all four tags are missing; otherwise any of the fields may still be
            // null.
            if (artist == null && album == null && genre == null && year == null)
                return null;
            return new TrackInfo(artist, album, genre, year);
        } finally {
            // Frees the retriever on every path, including when setDataSource throws.
            retriever.release();
        }
    }
}
