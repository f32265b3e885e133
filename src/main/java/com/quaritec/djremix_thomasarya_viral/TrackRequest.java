/*
 * Gets a track's local file through the CacheController by listening for AudioCache broadcasts.
 * start answers at once from the cache when it can; otherwise it registers this receiver and asks
 * the cache to download. onReceive ends the request on a DOWNLOADED or ALREADY_IN_CACHE broadcast
 * for the track's URL, or on an ERROR or CANCELLED status change for it. Every ending unregisters
 * the receiver, so the listener hears exactly one answer.
 */
package com.quaritec.djremix_thomasarya_viral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Gets a track into the audio cache and answers with its local file. A failure is told with
 * onStatus first: DOWNLOAD_FAILED, DOWNLOAD_CANCELLED or OFFLINE. Every request ends with
 * onResponse, whose file is "" when there is none.
 */
final class TrackRequest extends BroadcastReceiver {

    interface Listener {
        void onResponse(TrackResponse response);

        void onStatus(String message, int code);
    }

    static final int DOWNLOAD_FAILED = -1;
    static final int DOWNLOAD_CANCELLED = -2;
    static final int OFFLINE = -3;
    private static final String PREFIX = "com.quaritec.djremix_thomasarya_viral.";

    private final Context context;
    private final CacheController cache;
    private final AudioItem track;
    private final Listener listener;

    TrackRequest(Context context, CacheController cache, AudioItem track, Listener listener) {
        this.context = context;
        this.cache = cache;
        this.track = track;
        this.listener = listener;
    }

    void start() {
        String path = cache.getFilePath(track.url);
        // Both the cache entry and the file must exist; an entry whose file is gone falls through
        // to a new download. The quick answer never registers the receiver, so there is nothing to
        // unregister.
        if (cache.isCached(track.url) && new File(path).exists()) {
            listener.onResponse(new TrackResponse(track, path));
            return;
        }
        IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction(PREFIX + "AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the download is requested, so no broadcast about it can arrive before
        // the receiver is listening.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        // A false return from downloadFile is treated as no network and ends the request with
        // OFFLINE.
        if (!cache.downloadFile(track.url))
            finish(context.getString(R.string.no_network), OFFLINE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((PREFIX + "AudioCache.broadcast.STATUS_CHANGE").equals(intent.getAction())) {
            if (track.url.equals(intent.getStringExtra(PREFIX + "extra.FILE"))) {
                String status = intent.getStringExtra(PREFIX + "extra.STATUS");
                // Only broadcasts whose FILE is this track's URL are considered, and any status
                // other than ERROR or CANCELLED leaves the request waiting.
                if (CacheItem.Status.ERROR.name().equals(status))
                    finish(context.getString(R.string.unable_to_download_track, track.title), DOWNLOAD_FAILED);
                else if (CacheItem.Status.CANCELLED.name().equals(status))
                    finish(context.getString(R.string.track_download_cancelled, track.title), DOWNLOAD_CANCELLED);
            }
        }
        else if (track.url.equals(intent.getStringExtra(PREFIX + "extra.FROM_URI"))) {
            // Both success actions are matched on FROM_URI, and the answer's path comes from
            // TO_PATH.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            listener.onResponse(new TrackResponse(track, intent.getStringExtra(PREFIX + "extra.TO_PATH")));
        }
    }

    /**
     * The listener always gets onStatus with the message before the onResponse with an empty path.
     */
    private void finish(String message, int code) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        listener.onStatus(message, code);
        listener.onResponse(new TrackResponse(track, ""));
    }
}
