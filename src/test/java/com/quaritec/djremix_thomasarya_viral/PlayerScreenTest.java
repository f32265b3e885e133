/*
 * Drives the player activity under Robolectric from start to finish. setUp clears the shared
 * playlist and audio cache and stubs media playback. It then serves only the first sample track
 * from a local HTTP server, starts the activity, and lets ServiceHost run its services until the
 * list shows three rows. Each test taps or long-taps a row, waits through ServiceHost.runUntil for
 * the services to react, and then checks the player, the title, the status message, a toast or a
 * dialog. tearDown destroys the activity and every service and closes the server, so nothing
 * carries into the next test.
 */
package com.quaritec.djremix_thomasarya_viral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    private static final String CACHE_FILENAME = "Audioplayer_1623252671_fbbbbb6afa.cache";
    private TestHttpServer server;
    private ActivityController<Audioplayer_1623252671_fbbbbb6afa> controller;
    private Audioplayer_1623252671_fbbbbb6afa activity;
    private RecyclerView trackList;

    @Before
    public void setUp() throws IOException {
        // The current playlist is static and outlives a test, so it is cleared before the activity
        // is built.
        Audioplayer_1623252671_fbbbbb6afa_PlaylistManager.setCurrentPlaylist(null);
        // The cache is registered under the same name that cacheFirstTrack later reads through
        // getCache.
        AudioCacheService.registerCache(CACHE_FILENAME, null);
        // Every data source reports a 1000 ms duration and no preparation delay to the shadow
        // player, so playback can start on any cached file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The sample tracks' host
        server = new TestHttpServer(8765);
        // Only the first track's path is served, as 20000 zero bytes with no gate; every other
        // path answers 404, which is what makes the second track's download fail.
        server.serve("/tracks/track1.mp3", "audio/mpeg", new byte[20000], null);
        // The cache service's own binder is registered before the activity starts, so the
        // bindService call made during setup connects to it.
        ServiceHost.bindable(AudioCacheService.class);
        controller = Robolectric.buildActivity(Audioplayer_1623252671_fbbbbb6afa.class).setup();
        activity = controller.get();
        trackList = activity.findViewById(R.id.track_list);
        // The tests index rows 0 to 2, so setup waits until all three are laid out, then lets the
        // IntentServices finish their first-run work.
        ServiceHost.runUntil(() -> trackList.getChildCount() == 3);
        ServiceHost.settle();
    }

    @After
    public void tearDown() {
        // The activity goes first and the services next, and the server is closed last so its port
        // is free for the next setUp.
        controller.pause().stop().destroy();
        ServiceHost.reset();
        server.close();
    }

    /** Taps the first track and waits until it is in the cache; gives its file. */
    private String cacheFirstTrack() {
        // The click starts the download. The url comes from the same array the app uses, so it
        // matches the key the cache stores it under.
        trackList.getChildAt(0).performClick();
        String url = activity.getResources().getStringArray(R.array.track_files)[0];
        // getFilePath is asked only once isCached holds, so the path it returns names a finished
        // download.
        ServiceHost.runUntil(() -> AudioCacheService.getCache(CACHE_FILENAME).isCached(url));
        ServiceHost.settle();
        return AudioCacheService.getCache(CACHE_FILENAME).getFilePath(url);
    }

    @Test
    public void firstRunShowsAndSavesTheSampleTracks() {
        String[] titles = activity.getResources().getStringArray(R.array.track_titles);
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) trackList.getChildAt(i)).getText().toString());
        // The first run writes the playlist to a file named from the manager's prefix plus
        // "playlist".
        assertTrue(activity.getFileStreamPath(Audioplayer_1623252671_fbbbbb6afa_PlaylistManager.getPrefix() + "playlist").exists());
    }

    @Test
    public void tapPlaysTheTrackFromTheCache() {
        String path = cacheFirstTrack();
        AudioService audio = ServiceHost.service(AudioService.class);
        // ServiceHost returns the instance the tap started, so this is the player that is really
        // playing.
        assertTrue(audio.player.isPlaying());
        assertEquals(DataSource.toDataSource(path), shadowOf(audio.player).getDataSource());
        assertEquals("Sample track 1", activity.getTitle().toString());
    }

    @Test
    public void failedDownloadShowsTheKeptMessage() {
        // The second track's url gets a 404. The activity both keeps the message in statusMessage
        // and shows it as a toast, and both are checked.
        trackList.getChildAt(1).performClick();
        ServiceHost.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        String message = activity.getString(R.string.unable_to_download_track, "Sample track 2");
        assertEquals(message, activity.statusMessage);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheCachedFilesTagsOrTheTrackAlone() {
        String path = cacheFirstTrack();
        // Only the artist tag is given for the cached file, so the other tag slots of track_info
        // come out as empty strings.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
        trackList.getChildAt(0).performLongClick();
        ServiceHost.runUntil(() -> activity.trackInfoShown);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sample track 1", shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.track_info, "Some Artist", "", "", "", "The first sample track"),
                shadowOf(dialog).getMessage().toString());
        dialog.dismiss();

        // The third track was never downloaded, so its dialog has every tag empty and shows only
        // the description.
        trackList.getChildAt(2).performLongClick();
        ServiceHost.runUntil(() -> activity.trackInfoShown);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sample track 3", shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.track_info, "", "", "", "", "The third sample track"),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void unreadableTrackInfoShowsAToast() {
        String path = cacheFirstTrack();
        // The retriever throws for the cached file, and the long tap must then end in a toast
        // rather than a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        trackList.getChildAt(0).performLongClick();
        ServiceHost.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void tabletScreenGetsMoreColumns() {
        // The landscape 1280dp-wide configuration must give the grid two columns.
        assertEquals(2, ((GridLayoutManager) trackList.getLayoutManager()).getSpanCount());
        // Attached again, the list keeps the same count
        ViewGroup parent = (ViewGroup) trackList.getParent();
        // Removing the list and adding it back runs its detach and attach again; idling the main
        // looper lets any layout work that was posted finish before the second check.
        parent.removeView(trackList);
        parent.addView(trackList);
        ShadowLooper.idleMainLooper();
        assertEquals(2, ((GridLayoutManager) trackList.getLayoutManager()).getSpanCount());
    }
}
