/*
 * Callback that receives a TrackInfo; it has a single method, so it can be a lambda.
 */
package com.quaritec.djremix_thomasarya_viral;

public interface TrackInfoListener {
    void onTrackInfoReceived(TrackInfo info);
}
