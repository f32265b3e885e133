package com.quaritec.djremix_thomasarya_viral;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1623252671_fbbbbb6afa_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread that runs onHandleIntent and read on the main thread in
     * onStartCommand and onDestroy, so these fields are volatile to make the latest value visible
     * across threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so every intent this instance handles
     * afterwards is treated as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives each service instance. The service stops once its queue is
     * empty, and later requests and callers of getCurrentPlaylist still need it.
     */
    private static Playlist currentPlaylist;

    private static final String PREFIX =
            "com.quaritec.djremix_thomasarya_viral.Audioplayer_1623252671_fbbbbb6afa.PlaylistManager";

    /**
     * Stored in the shared preferences file named PREFIX, so status can be read without a running
     * service.
     */
    private static final String KEY_STATUS = "STATUS";

    private static final String PARAM_PREFIX = "com.quaritec.djremix_thomasarya_viral.PlaylistManager.";

    //Action to load a new playlist
    private static final String ACTION_LOAD =
            PREFIX + ".action.LOAD";

    //Action to cancel any ongoing loading, expanding or saving operation
    private static final String ACTION_CANCEL =
            PREFIX + ".action.CANCEL";

    //Action to expand the current playlist
    private static final String ACTION_EXPAND =
            PREFIX + ".action.EXPAND";

    //Action to save the current playlist
    private static final String ACTION_SAVE =
            PREFIX + ".action.SAVE";



    //Manager status broadcasts

    //Broadcast triggered when a new playlist is loaded
    public static final String BROADCAST_PLAYLIST_LOADED =
            PREFIX + ".broadcast.PLAYLIST_LOADED";

    //Broadcast triggered when a playlist is attempted to be loaded but fails for any reason
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";

    //Broadcast triggered when the current playlist has been expanded
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            PREFIX + ".broadcast.PLAYLIST_EXPANDED";

    //Broadcast triggered when the current playlist has been saved in a file
    public static final String BROADCAST_PLAYLIST_SAVED =
            PREFIX + ".broadcast.PLAYLIST_SAVED";

    //Broadcast triggered when a step of playlist management fails or is cancelled
    public static final String BROADCAST_ERROR =
            PREFIX + ".broadcast.ERROR";


    //Intent parameters

    //Filename for saving/restoring full playlist, pass in ACTION_LOAD, ACTION_SAVE, and ACTION_EXPAND (optional to save expansion result)
    public static final String PARAM_FILENAME = PARAM_PREFIX + "extra.FILENAME";

    //Status of current playlist handled by PlaylistManager, for use with BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED events
    public static final String PARAM_STATUS = PARAM_PREFIX + "extra.STATUS";

    //Playlist id, for use with BROADCAST_ERROR event or when receiving playlist from manager
    public static final String PARAM_PLAYLIST_ID = PARAM_PREFIX + "extra.PLAYLIST_ID";

    //Maximum age in millisecs before a loaded playlist is considered stale. Set to zero or a negative value to not consider age.
    public static final String PARAM_MAX_AGE_MILLISECS = PARAM_PREFIX + "extra.MAX_AGE_MILLISECS";

    //Resource id of the list of files used when expanding
    public static final String PARAM_FILES_RES_ID = PARAM_PREFIX + "extra.FILES_RES_ID";

    //Resource id of the list of titles corresponding to set of files for use with expanding
    public static final String PARAM_TITLES_RES_ID = PARAM_PREFIX + "extra.TITLES_RES_ID";

    //Resource id of the list of descriptions corresponding to set of files for use with expanding
    public static final String PARAM_DESCRIPTIONS_RES_ID = PARAM_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    //Resource id of the list of track types corresponding to set of files for use with expanding
    public static final String PARAM_TRACKTYPES_RES_ID = PARAM_PREFIX + "extra.TRACK_TYPES_RES_ID";

    //When set, the expanded playlist is saved to the file given by PARAM_FILENAME
    public static final String PARAM_SAVE_AFTER_EXPANDING = PARAM_PREFIX + "extra.SAVE_AFTER_EXPANDING";


    public Audioplayer_1623252671_fbbbbb6afa_PlaylistManager() {
        // The name is given to the worker thread that handles intents one at a time.
        super("Audioplayer_1623252671_fbbbbb6afa_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Cancel is handled here, on the main thread, because onHandleIntent processes intents in
     * order and would only see a cancel after the current load or expand had finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                //Flag that intent is cancelled so it does not continue with more intensive tasks
                cancelled = true;

                //If we have a valid loader/expander in our service then tell it to cancel what it's doing
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();

                //Stop service
                stopSelf();
            }
        }
        // The cancel intent is still queued and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * A loader running while the status is SAVING is left alone, so a save in progress is not
     * marked cancelled when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        //If we have an active loader, tell it to cancel
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        //If we have an active expander, tell it to cancel
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        //Call super
        super.onDestroy();
    }


    /**
     * Loads playlist with specified filename, returns playlist if no older than maxAge, or null if older, invalid or fails to load.
     * @param filename Name of existing playlist file.
     * @return Loaded playlist, or null if no playlist found, playlist invalid, or load is cancelled, or playlist age is greater than maxAge
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in the field before loading so a cancel on the main thread can reach it mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                //Load playlist file and check age
                final long now = System.currentTimeMillis();
                // The time is taken before loading, so age is measured from the start of the load.
                loader.load(this, filename);
                // Cancelled or failed loads leave the status unchanged, which is still LOADING
                // when called from onHandleIntent.
                if (loader.isCancelled() || loader.isFailed()) {
                    //If loader cancelled or not valid, return null
                    playlist = null;
                } else {
                    //Loader not cancelled or invalid i.e. was successful, so get age
                    final long age = now - loader.timestamp;
                    // A maxAge of zero or less disables the check. A negative age, where the
                    // timestamp is ahead of the clock, counts as stale. Example: maxAge 86400000
                    // with a timestamp 90000000 ms old gives STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        //If age is greater than specified max age we return null
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        //Otherwise return the loaded playlist
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.setLoadedPlaylist(playlist); //Tell audio service that playlist is loaded
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before the broader IOException so a missing file is reported apart from a
                // read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input sets ERROR_SAVING and reports the given filename, which may be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field's loader. onDestroy checks for SAVING so this loader is not
            // cancelled on shutdown.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the field and the stored copy in step. Broadcasts read the field, and other components
     * read the stored copy through getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored by enum name and read back with valueOf, so renaming a PlaylistStatus
                // constant makes an older stored value throw IllegalArgumentException in
                // getStatus.
                edit.putString(key, status.name());
                // commit writes synchronously, so a getStatus call right after sees the new value.
                edit.commit();
            }
        }
    }





    /**
     * Runs on the worker thread, one intent at a time, in the order they were started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                //Load playlist
                setStatus(PlaylistStatus.LOADING);

                //Get filename for saved playlist; max age defaults to one day
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // 86400000 ms is 24 × 60 × 60 × 1000. createLoadIntent passes 0, which turns the
                // age check off.
                final long maxAge = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else  {
                    //Attempt to load existing saved playlist from internal storage
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    //If last operation was cancelled or playlist loader was cancelled then cancel loading
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {

                        if (playlist != null) {
                            //Notify activity that new playlist has been loaded & set to current playlist
                            final Intent bIntent = new Intent();
                            bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers calling getCurrentPlaylist
                            // get the new playlist.
                            currentPlaylist = playlist;
                            bIntent.putExtra(PARAM_FILENAME, filename);
                            bIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bIntent);
                        } else {
                            //Notify activity that playlist could not be loaded for some reason
                            final Intent bIntent = new Intent();
                            bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                            // or LOADING after a cancelled or failed load.
                            bIntent.putExtra(PARAM_STATUS, status.name());
                            bIntent.putExtra(PARAM_FILENAME, filename);
                            broadcastManager.sendBroadcast(bIntent);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                //Flag status to expanding
                setStatus(PlaylistStatus.EXPANDING);

                //Make sure we have a playlist to expand
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    //Get playlist id
                    final String id = oldPlaylist.id;
                    Playlist playlist = null;

                    //Get references to string arrays that will be added to the playlist
                    int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    int tracktypesResId = intent.getIntExtra(PARAM_TRACKTYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(PARAM_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

                    // Checked before reading resources so a cancel that arrived earlier skips the
                    // expand.
                    if (cancelled) {
                        //If we have been cancelled then notify that expanding was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else {
                        if (oldPlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // Kept in the field so a cancel on the main thread can stop the
                                // expand while it runs.
                                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

                                if (expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] tracktypes = res.getStringArray(tracktypesResId);
                                    //Transfer relevant fields from oldPlaylist to expanded playlist
                                    expander.sourcePath = oldPlaylist.sourcePath;
                                    expander.sourceType = oldPlaylist.sourceType;
                                    expander.sourceUrl = oldPlaylist.sourceUrl;
                                    expander.sourceLabel = oldPlaylist.sourceLabel;
                                    //Expand old playlist with the resource arrays to create expanded playlist
                                    playlist = expander.expand(files, titles, descriptions, tracktypes).build();
                                }
                            }
                        }
                    }

                    //At several points we may have discovered that expansion has been cancelled
                    if (expander != null && expander.isCancelled()) {
                        //Notify app that playlist expansion was cancelled and exit
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        //Notify activity that playlist expansion has finished and give new Id
                        setStatus(PlaylistStatus.EXPANDED);

                        //Update the audio service with the expanded playlist
                        AudioService.updatePlaylist(playlist);

                        if (playlist != null) {
                            final Intent bIntent = new Intent();
                            bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            //Replace current playlist with the expanded one
                            currentPlaylist = playlist;
                            // currentPlaylist is replaced before this id goes out, so receivers
                            // see the expanded playlist.
                            bIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bIntent);
                        }

                        // Runs after the expanded broadcast, so status moves from EXPANDED to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (save) {
                            //Save playlist at end of expanding if required
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        //If playlist could not be expanded then broadcast error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    //Broadcast error as no playlist is set
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No filename or id is known here, so the error carries only the status.
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                //Get current playlist and filename for saving to file
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist ends in ERROR_SAVING inside savePlaylist.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(PARAM_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                //Cancelling is handled in onStartCommand
            }
        }
    }

    private void broadcastSaved(String filename) {
        final Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(bIntent);
    }


    /**
     * Status is the field just set by the caller. Filename and id are added only when non-null, so
     * receivers must allow them to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_ERROR);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(PARAM_STATUS, status.name());
        if (filename != null) bIntent.putExtra(PARAM_FILENAME, filename);
        if (playlistId != null) bIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(bIntent);
    }


    //Static methods

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1623252671_fbbbbb6afa_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1623252671_fbbbbb6afa_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns UNKNOWN if no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }

    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as saving because an expand may end with a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A trailing dot is added so callers can append names directly.
     */
    public static String getPrefix() { return PREFIX + "."; }
}
