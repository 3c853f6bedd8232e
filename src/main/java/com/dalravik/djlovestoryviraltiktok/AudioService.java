package com.dalravik.djlovestoryviraltiktok;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.widget.Toast;

import java.io.IOException;

/**
 * The app's playback service. The playlist managers hand it the current playlist; a screen starts
 * it with {@link #createPlayIntent} to play one track from a given location (the cached file or
 * the track's own location), and it then goes on with the next tracks of that playlist, each
 * resolved by {@link PlaylistDataLoader}, until the playlist ends.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String ACTION_PLAY = "com.dalravik.djlovestoryviraltiktok.AudioService.action.PLAY";
    private static final String EXTRA_INDEX = "com.dalravik.djlovestoryviraltiktok.AudioService.extra.INDEX";
    private static final String EXTRA_LOCATION = "com.dalravik.djlovestoryviraltiktok.AudioService.extra.LOCATION";

    /** The playlist last handed over by a playlist manager; managers call from their workers. */
    private static Playlist playlist;

    private MediaPlayer player;
    private int index;
    private String location;

    /**
     * Both hand-offs simply replace the playlist; synchronized because managers call from their
     * workers while playback reads it on the main thread.
     */
    static synchronized void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static synchronized void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static synchronized Playlist currentPlaylist() {
        return playlist;
    }

    /** Plays {@code location} as track {@code index} of the current playlist, then the tracks after it. */
    static Intent createPlayIntent(Context context, int index, String location) {
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_INDEX, index);
        intent.putExtra(EXTRA_LOCATION, location);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction()))
            play(intent.getIntExtra(EXTRA_INDEX, 0), intent.getStringExtra(EXTRA_LOCATION));
        // Not sticky: when the process is killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    private void play(int trackIndex, String trackLocation) {
        // Any current player is released first, so a new play request replaces the track that is
        // playing.
        release();
        index = trackIndex;
        location = trackLocation;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(trackLocation);
            // Prepared asynchronously; onPrepared starts playback.
            player.prepareAsync();
        } catch (IOException e) {
            unableToPlay();
        } catch (RuntimeException e) {
            unableToPlay();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist current = currentPlaylist();
        // index is that of the track that just ended; the next one is resolved before it plays.
        final int next = index + 1;
        if (current != null && current.tracks != null && next < current.tracks.size())
            new PlaylistDataLoader(current.tracks.get(next), new PlaylistDataLoader.LoadListener() {
                @Override
                public void onLoaded(PlaylistData data) {
                    // Plays the next track's first resolved location, never a cached file, and
                    // index moves on with it.
                    play(next, data.locations.get(0));
                }

                @Override
                public void onError(String message, int code) {
                    stop();
                }
            }).start();
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        unableToPlay();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void unableToPlay() {
        Toast.makeText(this, getString(R.string.unable_to_play, location), Toast.LENGTH_LONG).show();
        stop();
    }

    private void stop() {
        release();
        // Stops the whole service, which ends the playlist.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
