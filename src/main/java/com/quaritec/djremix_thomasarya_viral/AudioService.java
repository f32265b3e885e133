/*
 * Plays one local audio file at a time with a single MediaPlayer, and holds the current playlist
 * in a static field. Each PLAY request resets the player and prepares the new file on the calling
 * thread. A file that fails leaves the player reset and silent. The service is started, not bound,
 * and it releases the player when destroyed.
 */
package com.quaritec.djremix_thomasarya_viral;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The app's playback service: plays the local file that ACTION_PLAY names, and keeps the playlist
 * that the playlist manager hands it.
 */
public class AudioService extends Service {

    static final String ACTION_PLAY = "com.quaritec.djremix_thomasarya_viral.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.quaritec.djremix_thomasarya_viral.extra.PATH";

    // Handed over from the playlist manager's worker thread
    static volatile Playlist playlist;
    MediaPlayer player;

    static void setLoadedPlaylist(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * Same effect as setLoadedPlaylist: both replace the shared reference.
     */
    static void updatePlaylist(Playlist updated) {
        playlist = updated;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            if (player == null)
                player = new MediaPlayer();
            else
                player.reset();
            try {
                player.setDataSource(intent.getStringExtra(EXTRA_PATH));
                player.prepare();
                player.start();
            } catch (IOException e) {
                player.reset();
            }
        }
        // If the system kills the service it is not recreated; a null intent is still skipped by
        // the check above.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
