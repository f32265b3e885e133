package com.quaritec.djremix_thomasarya_viral;

/**
 * How a track request ended: the local file of the track, or "" when there is none.
 */
public class TrackResponse {
    final AudioItem track;
    final String filePath;

    TrackResponse(AudioItem track, String filePath) {
        this.track = track;
        this.filePath = filePath;
    }
}
