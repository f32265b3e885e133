/*
 * Tests the playlist manager service by starting it with intents through the real Application and
 * collecting every local broadcast it sends. ServiceHost runs each action: it hands the recorded
 * start to the service and waits until the service has stopped. The test then checks the last
 * broadcast, getStatus and the static current playlist. The tests cover load, expand, save and
 * cancel, with the status each one reports on success and on failure. They also cover the handoff
 * of the current playlist to AudioService, a second manager class with its own prefix and extra
 * names, and PlaylistExpander used on its own.
 */
package com.quaritec.djremix_thomasarya_viral;

import static com.quaritec.djremix_thomasarya_viral.Audioplayer_1623252671_fbbbbb6afa_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in order of arrival on the main looper, so the last entry is the latest result.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        // One receiver takes every action the manager broadcasts. CATEGORY_DEFAULT is added
        // because an intent matches only when all of its categories are in the filter.
        IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
        for (String action : new String[] {BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR})
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The current playlist is static, and clearing it keeps one test's playlist out of the
        // next.
        setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        // Destroys any manager or AudioService left running, so none of them keeps listening to
        // the app's LocalBroadcastManager after this test.
        ServiceHost.reset();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Starts the manager as the app does; gives its last broadcast. */
    private Intent run(Intent intent) {
        // startService only records the intent. settle delivers it and runs until the manager has
        // stopped, so the entry read below is that action's final broadcast. This throws
        // IndexOutOfBoundsException if nothing was ever broadcast.
        app.startService(intent);
        ServiceHost.settle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Intent action(String name) {
        // Action names are the manager's prefix plus "action." and the name. The explicit class is
        // what ServiceHost uses to find which service to create.
        return new Intent(getPrefix() + "action." + name, null, app, Audioplayer_1623252671_fbbbbb6afa_PlaylistManager.class);
    }

    private Intent expandIntent() {
        // The four resource ids name parallel string arrays, and expanding makes one track for
        // each entry of the files array.
        return action("EXPAND").putExtra(PARAM_FILES_RES_ID, R.array.track_files)
                .putExtra(PARAM_TITLES_RES_ID, R.array.track_titles)
                .putExtra(PARAM_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(PARAM_TRACKTYPES_RES_ID, R.array.track_types);
    }

    private void save(String filename) throws IOException {
        Playlist playlist = new Playlist("id1", "Mix");
        playlist.tracks.add(new AudioItem("http://localhost/a.mp3", "A", "first", "mp3"));
        // Saving goes through PlaylistLoader itself, so the load tests read exactly the format
        // that save writes.
        new Playlist.PlaylistLoader(playlist).save(app, filename);
    }

    @Test
    public void loadGivesTheSavedPlaylistToTheAppAndAudioService() throws IOException {
        save("list");
        // A good load broadcasts LOADED with the playlist id and sets FRESH. AudioService gets the
        // very same Playlist object, as assertSame shows.
        Intent result = run(createLoadIntent(app, "list"));
        assertEquals(BROADCAST_PLAYLIST_LOADED, result.getAction());
        assertEquals("id1", result.getStringExtra(PARAM_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, getStatus(app));
        assertEquals("A", getCurrentPlaylist().tracks.get(0).title);
        assertSame(getCurrentPlaylist(), AudioService.playlist);
    }

    @Test
    public void loadReportsMissingStaleUnreadableAndUnnamedFiles() throws Exception {
        // A file that does not exist ends in NOT_LOADED with the status NOT_FOUND.
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, run(createLoadIntent(app, "none")).getAction());
        assertEquals(PlaylistStatus.NOT_FOUND, getStatus(app));

        save("old");
        // The 5 ms sleep makes the saved file older than the 1 ms max age, so the load reports
        // STALE.
        Thread.sleep(5);
        run(createLoadIntent(app, "old").putExtra(PARAM_MAX_AGE_MILLISECS, 1L));
        assertEquals(PlaylistStatus.STALE, getStatus(app));

        // Content that is not a playlist fails the load, which stays LOADING
        try (OutputStream out = app.openFileOutput("junk", 0)) {
            out.write("not a playlist".getBytes());
        }
        Intent result = run(createLoadIntent(app, "junk"));
        // Here the status is read as a string from the broadcast's extra.
        assertEquals("LOADING", result.getStringExtra(PARAM_STATUS));
        assertNull(getCurrentPlaylist());

        // An empty filename counts as an error, not a missing file: it gives an ERROR broadcast
        // and ERROR_LOADING.
        result = run(createLoadIntent(app, ""));
        assertEquals(BROADCAST_ERROR, result.getAction());
        assertEquals(PlaylistStatus.ERROR_LOADING, getStatus(app));
    }

    @Test
    public void expandBuildsOneTrackPerFileAndSavesIt() {
        setCurrentPlaylist(new Playlist("id2", "Mix"));
        // With PARAM_SAVE_AFTER_EXPANDING, EXPANDED is broadcast first and the save follows. The
        // status therefore ends as SAVED while broadcasts.get(0) holds the expand result.
        run(expandIntent().putExtra(PARAM_FILENAME, "expanded").putExtra(PARAM_SAVE_AFTER_EXPANDING, true));
        assertEquals(PlaylistStatus.SAVED, getStatus(app));
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
        assertEquals("id2", broadcasts.get(0).getStringExtra(PARAM_PLAYLIST_ID));
        Playlist expanded = getCurrentPlaylist();
        String[] files = app.getResources().getStringArray(R.array.track_files);
        assertEquals(files.length, expanded.tracks.size());
        assertSame(expanded, AudioService.playlist);
        // The second track is checked against index 1 of each array, which shows that the four
        // arrays are read in parallel.
        AudioItem second = expanded.tracks.get(1);
        assertEquals(files[1], second.url);
        assertEquals(app.getResources().getStringArray(R.array.track_titles)[1], second.title);
        assertEquals(app.getResources().getStringArray(R.array.track_descriptions)[1], second.description);
        assertEquals(app.getResources().getStringArray(R.array.track_types)[1], second.type);

        // Loading the saved file back must give every field of each track unchanged.
        run(createLoadIntent(app, "expanded"));
        Playlist loaded = getCurrentPlaylist();
        assertEquals(expanded.tracks.size(), loaded.tracks.size());
        assertEquals(second.url + second.title + second.description + second.type,
                loaded.tracks.get(1).url + loaded.tracks.get(1).title + loaded.tracks.get(1).description + loaded.tracks.get(1).type);

        // With no current playlist, expand fails with ERROR and ERROR_EXPANDING.
        setCurrentPlaylist(null);
        assertEquals(BROADCAST_ERROR, run(expandIntent()).getAction());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, getStatus(app));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrFailsWithoutAFilename() {
        setCurrentPlaylist(new Playlist("id3", "Mix"));
        // SAVE writes the current playlist to the named file in the app's files directory.
        assertEquals(BROADCAST_PLAYLIST_SAVED, run(action("SAVE").putExtra(PARAM_FILENAME, "saved")).getAction());
        assertEquals(PlaylistStatus.SAVED, getStatus(app));
        assertTrue(app.getFileStreamPath("saved").exists());

        // Without a filename extra the save fails.
        assertEquals(BROADCAST_ERROR, run(action("SAVE")).getAction());
        assertEquals(PlaylistStatus.ERROR_SAVING, getStatus(app));
    }

    @Test
    public void cancelEndsTheLoadInHand() throws Exception {
        save("full");
        // The load blocks on a pipe until the test writes the playlist into it
        File pipe = new File(app.getFilesDir(), "slow");
        // mkfifo makes a named pipe, and opening it for reading blocks until a writer opens it.
        // The exit code 0 checks that the command exists and succeeded.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        app.startService(createLoadIntent(app, "slow"));
        // While it is blocked, the manager must report that it is busy loading and nothing else.
        ServiceHost.runUntil(() -> isBusyLoading(app));
        assertFalse(isBusySaving(app));
        assertFalse(isExpanding(app));
        app.startService(action("CANCEL"));
        // This loops while rounds still start or stop a service, so CANCEL is delivered while the
        // load is still blocked on the pipe.
        ServiceHost.runUntil(() -> true);
        // Writing a real playlist into the pipe releases the read. After the cancel, the load must
        // still leave no current playlist.
        try (OutputStream out = new FileOutputStream(pipe)) {
            out.write(Files.readAllBytes(app.getFileStreamPath("full").toPath()));
        }
        ServiceHost.runUntil(() -> getStatus(app) == PlaylistStatus.CANCELLED_LOADING);
        assertNull(getCurrentPlaylist());
        assertFalse(isBusyLoading(app));
    }

    @Test
    public void twinManagerGivesAudioServiceTheExpandedPlaylist() {
        // The second manager class keeps its own static current playlist and reads extras under
        // its own names, which are spelt out in full below. Its three track_files entries must
        // give three tracks.
        Audioplayer_1605317999_61daa2c2a5_PlaylistManager.setCurrentPlaylist(new Playlist("id3", "Mix"));
        String extra = "com.appmaker.djremix_thomasarya_viral.PlaylistManager.extra.";
        app.startService(new Intent(Audioplayer_1605317999_61daa2c2a5_PlaylistManager.getPrefix() + "action.EXPAND", null,
                app, Audioplayer_1605317999_61daa2c2a5_PlaylistManager.class).putExtra(extra + "FILES_RES_ID", R.array.track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.track_types));
        ServiceHost.settle();
        Playlist expanded = Audioplayer_1605317999_61daa2c2a5_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.tracks.size());
        assertSame(expanded, AudioService.playlist);
    }

    @Test
    public void expanderFillsShortArraysWithEmptyFieldsAndStopsWhenCancelled() {
        // There are two files but one title, no descriptions and one type. The count follows the
        // files array, and each missing entry becomes an empty string.
        String[] files = {"http://localhost/a.mp3", "http://localhost/b.mp3"};
        Playlist playlist = new Playlist.PlaylistExpander("id", "Mix")
                .expand(files, new String[] {"A"}, new String[0], new String[] {"mp3"}).build();
        assertEquals(2, playlist.tracks.size());
        assertEquals("", playlist.tracks.get(1).title);
        assertEquals("", playlist.tracks.get(0).description);
        assertEquals("", playlist.tracks.get(1).type);

        // When cancelled before expand, the expander adds no track, yet build still returns an
        // empty playlist.
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "Mix");
        cancelled.cancel();
        assertTrue(cancelled.expand(files, files, files, files).build().tracks.isEmpty());
        assertTrue(cancelled.isCancelled());
    }
}
