/*
 * Holds a playlist's id, name, source fields and tracks, together with two helpers that produce
 * one. PlaylistLoader reads or writes the playlist as one binary record in a private app file and
 * records the save time. PlaylistExpander builds a new playlist from parallel string arrays. Both
 * helpers move through LoaderState, and both treat CANCELLED as final: once it is set, later state
 * changes are ignored and the unfinished work is abandoned. The source fields default to "".
 */
package com.quaritec.djremix_thomasarya_viral;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks and the source it came from.
 */
public class Playlist {
    final String id;
    final String name;
    String sourcePath = "";
    String sourceType = "";
    String sourceUrl = "";
    String sourceLabel = "";
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Loads a playlist from an app file, or saves one to it, with the time it was saved.
     */
    static class PlaylistLoader {

        enum LoaderState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        // First entry of a playlist file, telling it apart from other files
        private static final String FORMAT = "Playlist 1";

        /**
         * The playlist manager sets CANCELLED from the main thread; the loader then stops and
         * keeps that state.
         */
        volatile LoaderState state = LoaderState.PENDING;
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Every state change made by the loader goes through this synchronized check-then-set, so
         * a CANCELLED state is never replaced by a later RUNNING, DONE or FAILED.
         */
        private synchronized void advance(LoaderState next) {
            if (state != LoaderState.CANCELLED)
                state = next;
        }

        /**
         * Reads, in order: the format tag, the save time, id, name, the four source fields, a
         * track count, and then url, title, description and type for each track. save writes the
         * same order, so any change must be made in both.
         */
        void load(Context context, String filename) throws IOException {
            advance(LoaderState.RUNNING);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // A file whose first string is a different tag ends FAILED without an exception.
                if (!FORMAT.equals(in.readUTF())) {
                    advance(LoaderState.FAILED);
                    return;
                }
                long savedAt = in.readLong();
                Playlist loaded = new Playlist(in.readUTF(), in.readUTF());
                loaded.sourcePath = in.readUTF();
                loaded.sourceType = in.readUTF();
                loaded.sourceUrl = in.readUTF();
                loaded.sourceLabel = in.readUTF();
                for (int count = in.readInt(); count > 0; count--) {
                    // On a cancel the tracks read so far are discarded. playlist and timestamp
                    // keep their earlier values, and the state stays CANCELLED.
                    if (isCancelled())
                        return;
                    loaded.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // The fields are set only after the whole record has been read, so a cut-short or
                // failed read never leaves half a playlist behind.
                timestamp = savedAt;
                playlist = loaded;
                advance(LoaderState.DONE);
            } catch (EOFException | UTFDataFormatException e) {
                // Cut short or not a playlist file
                advance(LoaderState.FAILED);
            } catch (IOException e) {
                // Other I/O errors end FAILED and are rethrown. This includes
                // FileNotFoundException from openFileInput, which these catches also cover because
                // the stream is opened in the resource header.
                advance(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * The context is not used. On a loader made with the no-argument constructor, this returns
         * null until a load succeeds.
         */
        Playlist getPlaylist(Context context) {
            return playlist;
        }

        void save(Context context, String filename) throws IOException {
            // save never checks for a cancel: a cancelled loader still writes the file and stays
            // CANCELLED.
            advance(LoaderState.RUNNING);
            // The time is taken before writing, so the stored value and the field agree. The field
            // is updated even if the write then fails.
            timestamp = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeUTF(FORMAT);
                out.writeLong(timestamp);
                out.writeUTF(playlist.id);
                out.writeUTF(playlist.name);
                // writeUTF throws UTFDataFormatException for any string longer than 65535 bytes in
                // modified UTF-8; that is an IOException, so the save ends FAILED.
                out.writeUTF(playlist.sourcePath);
                out.writeUTF(playlist.sourceType);
                out.writeUTF(playlist.sourceUrl);
                out.writeUTF(playlist.sourceLabel);
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    out.writeUTF(track.url);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.type);
                }
            } catch (IOException e) {
                advance(LoaderState.FAILED);
                throw e;
            }
            // This is reached only after try-with-resources has flushed and closed the stream, so
            // DONE follows a complete write.
            advance(LoaderState.DONE);
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist of the given id and name from parallel arrays of track fields.
     */
    static class PlaylistExpander {
        String sourcePath = "";
        String sourceType = "";
        String sourceUrl = "";
        String sourceLabel = "";
        private final Playlist playlist;
        /**
         * Unlike the loader's field this is not volatile; every access goes through a synchronized
         * method.
         */
        private PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        private synchronized void advance(PlaylistLoader.LoaderState next) {
            if (state != PlaylistLoader.LoaderState.CANCELLED)
                state = next;
        }

        private static String at(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        /**
         * Adds one track per file, with the title, description and type at the same index, or ""
         * where that array is shorter. Stops when cancelled.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            advance(PlaylistLoader.LoaderState.RUNNING);
            // For example, 3 files with titles {"A"} give titles "A", "", "". A cancel stops the
            // loop between tracks and keeps the tracks already added. Each call appends to the
            // same playlist.
            for (int i = 0; i < files.length && !isCancelled(); i++)
                playlist.tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            advance(PlaylistLoader.LoaderState.DONE);
            return this;
        }

        /**
         * The source fields are copied at build time, so set them on the expander before calling
         * this. build returns the same object every time, not a copy.
         */
        Playlist build() {
            playlist.sourcePath = sourcePath;
            playlist.sourceType = sourceType;
            playlist.sourceUrl = sourceUrl;
            playlist.sourceLabel = sourceLabel;
            return playlist;
        }

        synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        synchronized boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        synchronized boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        synchronized boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
