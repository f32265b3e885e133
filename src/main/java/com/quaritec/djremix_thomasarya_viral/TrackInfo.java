/*
 * Immutable holder for a track's artist, album and genre, kept exactly as given, null included.
 */
package com.quaritec.djremix_thomasarya_viral;

/**
 * What a track's file says of it.
 */
public class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
