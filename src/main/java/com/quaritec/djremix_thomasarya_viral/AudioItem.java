/*
 * Immutable record of one playlist track; the player screen reads its fields directly.
 */
package com.quaritec.djremix_thomasarya_viral;

/**
 * A track: the URL of its file, its title, description and type.
 */
public class AudioItem {
    final String url;
    final String title;
    final String description;
    final String type;

    AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
