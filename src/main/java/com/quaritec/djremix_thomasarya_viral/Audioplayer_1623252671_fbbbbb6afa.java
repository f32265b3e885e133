/*
 * Shows the playlist as a tappable list and ties together the playlist manager, the audio cache
 * service and the playback service. onCreate registers for the manager's playlist broadcasts, asks
 * it to load the saved playlist, and both starts and binds the cache service, which is switched to
 * this screen's cache file once connected. A tap sends a TrackRequest through the cache controller
 * and plays the returned file through AudioService. A long press reads the cached file's tags on a
 * background thread and fills shared info fields, which onCreateDialog turns into a dialog; every
 * dialog and field change happens on the main thread.
 */
package com.quaritec.djremix_thomasarya_viral;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The player screen and the app's launcher: the playlist's tracks in a grid; a tap plays a track
 * from the audio cache, a long press shows its info.
 */
public class Audioplayer_1623252671_fbbbbb6afa extends Activity {

    /**
     * Managed dialog ids for showDialog and onCreateDialog; the two must differ.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_READING_TRACK_INFO = 3;
    /**
     * One column, so the grid shows as a plain list.
     */
    private static final int TRACK_COLUMNS = 1;
    /**
     * The load request and the expand request both use this name, so an expanded and saved sample
     * playlist is the one loaded on the next start.
     */
    private static final String PLAYLIST_FILENAME =
            Audioplayer_1623252671_fbbbbb6afa_PlaylistManager.getPrefix() + "playlist";
    /**
     * The cache file this screen's records live in; switchFile makes it the service's current one
     * once bound.
     */
    private static final String CACHE_FILENAME = "Audioplayer_1623252671_fbbbbb6afa.cache";

    // Message of the last failed track request, shown when a request ends with no file
    String statusMessage;
    // Fields of the track info dialog
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * Set when an info dialog goes up and cleared by that dialog's dismiss listener.
     */
    boolean trackInfoShown;

    /**
     * The tag reader's thread posts its results here, because dialogs and fields may only be
     * touched on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TrackAdapter adapter = new TrackAdapter();
    private CacheController cacheController;
    // Reads the info of a cached track; released once that info is in hand
    private MediaMetadataRetriever retriever;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on the cache service binding with a ServiceBinder whose service
            // implements CacheController; until this runs, cacheController is null and taps do
            // nothing.
            cacheController = (CacheController) ((ServiceBinder<?>) service).getService();
            cacheController.switchFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Taps are ignored until the service connects again.
            cacheController = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both end in showing the current playlist; only NOT_LOADED builds
            // the sample one, and its EXPANDED broadcast then shows it.
            if (Audioplayer_1623252671_fbbbbb6afa_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
                expandSamplePlaylist();
            else
                showPlaylist();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, TRACK_COLUMNS));
        trackList.setAdapter(adapter);

        // Registered before the load request is sent, so the result broadcast cannot arrive
        // unheard.
        IntentFilter filter = new IntentFilter(Audioplayer_1623252671_fbbbbb6afa_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1623252671_fbbbbb6afa_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1623252671_fbbbbb6afa_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1623252671_fbbbbb6afa_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));

        // Started as well as bound, so that downloads go on while no screen is bound
        Intent cacheIntent = new Intent("com.quaritec.djremix_thomasarya_viral.AudioCache.action.START",
                null, this, AudioCacheService.class);
        startService(cacheIntent);
        // BIND_AUTO_CREATE creates the service if the start request has not done so yet.
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Unbinding leaves the started cache service running; any tag reader still held is freed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        releaseRetriever();
        super.onDestroy();
    }

    /**
     * No saved playlist, or none to use: a new empty one is expanded from the app's sample
     * arrays and saved.
     */
    private void expandSamplePlaylist() {
        Audioplayer_1623252671_fbbbbb6afa_PlaylistManager.setCurrentPlaylist(
                new Playlist(UUID.randomUUID().toString(), getString(R.string.app_name)));
        // Passes resource ids, not the arrays, plus the file name onCreate loads from, so the
        // saved result is found on the next start.
        Intent expand = new Intent(Audioplayer_1623252671_fbbbbb6afa_PlaylistManager.getPrefix() + "action.EXPAND",
                null, this, Audioplayer_1623252671_fbbbbb6afa_PlaylistManager.class);
        expand.putExtra(Audioplayer_1623252671_fbbbbb6afa_PlaylistManager.PARAM_FILES_RES_ID, R.array.track_files);
        expand.putExtra(Audioplayer_1623252671_fbbbbb6afa_PlaylistManager.PARAM_TITLES_RES_ID, R.array.track_titles);
        expand.putExtra(Audioplayer_1623252671_fbbbbb6afa_PlaylistManager.PARAM_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
        expand.putExtra(Audioplayer_1623252671_fbbbbb6afa_PlaylistManager.PARAM_TRACKTYPES_RES_ID, R.array.track_types);
        expand.putExtra(Audioplayer_1623252671_fbbbbb6afa_PlaylistManager.PARAM_FILENAME, PLAYLIST_FILENAME);
        expand.putExtra(Audioplayer_1623252671_fbbbbb6afa_PlaylistManager.PARAM_SAVE_AFTER_EXPANDING, true);
        startService(expand);
    }

    private void showPlaylist() {
        Playlist playlist = Audioplayer_1623252671_fbbbbb6afa_PlaylistManager.getCurrentPlaylist();
        // A null playlist shows an empty list instead of failing.
        adapter.tracks = playlist != null ? playlist.tracks : new ArrayList<AudioItem>();
        // The whole list is redrawn, because the list object itself may have been replaced.
        adapter.notifyDataSetChanged();
    }

    private void playTrack(AudioItem track) {
        // Before the cache service is bound a tap does nothing.
        if (cacheController != null)
            new TrackRequest(this, cacheController, track, new TrackRequestListener(this, track)).start();
    }

    /**
     * The end of a track request: its file plays, or, with none, the kept message shows.
     */
    private void onTrackResponse(AudioItem track, TrackResponse response) {
        // A null or empty path means no file; then the last kept OFFLINE or DOWNLOAD_FAILED
        // message shows, which may come from an earlier request.
        if (response.filePath != null && response.filePath.length() > 0) {
            setTitle(track.title);
            // Playback goes to the playback service by explicit intent carrying the path, so it
            // goes on apart from this screen.
            Intent play = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
            play.putExtra(AudioService.EXTRA_PATH, response.filePath);
            startService(play);
        }
        else if (statusMessage != null)
            Toast.makeText(this, statusMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Reads the cached file's tags off the main thread; a track with no cached file shows only
     * its own title and description.
     */
    private void showTrackInfo(final AudioItem track) {
        // The progress dialog goes up first and is removed by whichever result runnable runs at
        // the end.
        showDialog(DIALOG_READING_TRACK_INFO);
        // A reader from an earlier long press is released before a new one is made.
        releaseRetriever();
        // A path exists only when the controller is bound and the record says downloaded; the
        // exists check below also covers a record whose file is gone.
        final String path = cacheController != null && cacheController.isCached(track.url)
                ? cacheController.getFilePath(track.url) : "";
        if (!new File(path).exists()) {
            // Posted like the thread's results, so every path ends in the same way on the main
            // thread after this call returns.
            handler.post(new ShowTrackWithoutInfo(this, track));
            return;
        }
        final MediaMetadataRetriever reader = new MediaMetadataRetriever();
        // Kept in the field so releaseRetriever can free it once the tags arrive or when the
        // screen is destroyed.
        retriever = reader;
        new Thread(() -> {
            try {
                reader.setDataSource(path);
                final TrackInfo info = new TrackInfo(
                        reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                // Inside the lambda, this is the activity; the tags are applied on the main
                // thread.
                handler.post(() -> new ShowTrackInfo(this, track).onTrackInfoReceived(info));
            } catch (RuntimeException e) {
                handler.post(new ShowTrackInfoError(this));
            }
        }).start();
    }

    private void releaseRetriever() {
        // Does nothing when no reader is held, so onDestroy and each result path can call it.
        if (retriever != null) {
            try {
                // A failed release is ignored; the field is cleared either way.
                retriever.release();
            } catch (IOException e) {
            }
            retriever = null;
        }
    }

    /**
     * A file without a tag gives null for it; the dialog shows it empty.
     */
    private void fillMissingInfo() {
        // The title and description come from the track and may be null as well as the tags.
        if (infoTitle == null) infoTitle = "";
        if (infoArtist == null) infoArtist = "";
        if (infoAlbum == null) infoAlbum = "";
        if (infoGenre == null) infoGenre = "";
        if (infoDescription == null) infoDescription = "";
    }

    /**
     * Drops the info dialog of an earlier track, so that it is built anew from the current fields.
     */
    private void resetInfoDialog() {
        // removeDialog throws away the cached dialog, since onCreateDialog runs only once per id
        // and would otherwise show an earlier track's info again.
        removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // The message is R.string.track_info filled from the five info fields; the title is
            // the track's own.
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(getString(R.string.track_info, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Clears the flag however the dialog is closed.
            dialog.setOnDismissListener(shown -> trackInfoShown = false);
            return dialog;
        }
        if (id == DIALOG_READING_TRACK_INFO) {
            // Indeterminate, since reading tags gives no count to show.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Track is captured at construction so each response and status call is tied to the item that was
     * requested.
     */
    private static final class TrackRequestListener implements TrackRequest.Listener {
        final Audioplayer_1623252671_fbbbbb6afa activity;
        final AudioItem track;

        @Override
        public final void onResponse(TrackResponse response) {
            activity.onTrackResponse(track, response);
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only the messages for OFFLINE and DOWNLOAD_FAILED are kept.
            if (code == TrackRequest.OFFLINE || code == TrackRequest.DOWNLOAD_FAILED) {
                // Other codes leave the previous statusMessage unchanged.
                activity.statusMessage = message;
            }
        }

        TrackRequestListener(Audioplayer_1623252671_fbbbbb6afa activity, AudioItem track) {
            this.activity = activity;
            this.track = track;
        }
    }

    /**
     * Applies tags read from the cached file; runs on the main thread.
     */
    private static final class ShowTrackInfo implements TrackInfoListener {
        final Audioplayer_1623252671_fbbbbb6afa activity;
        final AudioItem track;

        @Override
        public final void onTrackInfoReceived(TrackInfo info) {
            // The reading dialog is removed before the info dialog is shown.
            activity.removeDialog(DIALOG_READING_TRACK_INFO);
            // The reader is done once the tags are in hand.
            activity.releaseRetriever();
            activity.infoTitle = track.title;
            // Null info blanks the three tag fields, as ShowTrackWithoutInfo does.
            if (info != null) {
                activity.infoArtist = info.artist;
                activity.infoAlbum = info.album;
                activity.infoGenre = info.genre;
            } else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoGenre = "";
            }
            // The comment is always cleared, with or without info.
            activity.infoComment = "";
            activity.infoDescription = track.description;
            // Turns null tags from info, and a null title or description, into empty text.
            activity.fillMissingInfo();
            // The flag is set before the info dialog is shown.
            activity.trackInfoShown = true;
            // Dropped after the fields are filled and before showing, so the new dialog reads the
            // new fields.
            activity.resetInfoDialog();
            activity.showDialog(DIALOG_TRACK_INFO);
        }

        ShowTrackInfo(Audioplayer_1623252671_fbbbbb6afa activity, AudioItem track) {
            this.activity = activity;
            this.track = track;
        }
    }

    /**
     * Same result as receiving null info: only title and description come from the track, and the
     * other fields are blanked.
     */
    private static final class ShowTrackWithoutInfo implements Runnable {
        final Audioplayer_1623252671_fbbbbb6afa activity;
        final AudioItem track;

        @Override
        public final void run() {
            activity.removeDialog(DIALOG_READING_TRACK_INFO);
            activity.releaseRetriever();
            // Here the old info dialog is dropped before the fields are filled, unlike in ShowTrackInfo.
            activity.resetInfoDialog();
            activity.infoTitle = track.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
            activity.infoComment = "";
            activity.infoDescription = track.description;
            activity.fillMissingInfo();
            activity.trackInfoShown = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }

        ShowTrackWithoutInfo(Audioplayer_1623252671_fbbbbb6afa activity, AudioItem track) {
            this.activity = activity;
            this.track = track;
        }
    }

    /**
     * Leaves the info fields and any earlier info dialog as they were.
     */
    private static final class ShowTrackInfoError implements Runnable {
        final Audioplayer_1623252671_fbbbbb6afa activity;

        @Override
        public final void run() {
            activity.removeDialog(DIALOG_READING_TRACK_INFO);
            // The reading dialog is removed before the toast.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        ShowTrackInfoError(Audioplayer_1623252671_fbbbbb6afa activity) {
            this.activity = activity;
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(TextView title) {
            super(title);
            this.title = title;
        }
    }

    /**
     * Inner rather than static, so its click lambdas can call the activity's playTrack and
     * showTrackInfo.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        /**
         * Replaced whole by showPlaylist, which then calls notifyDataSetChanged.
         */
        List<AudioItem> tracks = new ArrayList<>();

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder((TextView) LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem track = tracks.get(position);
            holder.title.setText(track.title);
            // Listeners are set on every bind because recycled holders move between tracks.
            holder.itemView.setOnClickListener(view -> playTrack(track));
            holder.itemView.setOnLongClickListener(view -> {
                showTrackInfo(track);
                // Returning true consumes the long press, so no click follows it.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
