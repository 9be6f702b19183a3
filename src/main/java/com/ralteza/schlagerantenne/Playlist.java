/*
 * Holds a playlist's items, its current index and the play order that the repeat and shuffle modes
 * give. Builder makes a playlist from a path and the station resource arrays, Expander makes one
 * from a base's state plus those arrays, and PlaylistFile saves and restores a playlist as JSON.
 * Every move goes through step, which finds the current index in playOrder and takes the
 * neighbouring slot, so position holds an item index, not a slot. The random source for shuffling
 * is one static Random, made by prepare on first use and shared by all playlists.
 */
package com.ralteza.schlagerantenne;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of audio items with the current index and the play order that the repeat and shuffle
 * modes give. The id names the playlist; two instances with the same id are the same playlist.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /**
     * AUTOMATIC is a track ending by itself and MANUAL a move the user asks for; moveToNext
     * repeats and wraps differently for each.
     */
    public enum TrackAdvance { MANUAL, AUTOMATIC }

    /**
     * Shared by all playlists and made lazily under prepare's lock; playOrder calls prepare before
     * drawing a shuffle.
     */
    private static Random random;

    public String id;
    public String title;
    public String description;
    public String folder;
    public String sourcePath;
    public String ownerClassName;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<>();
    /** The current index, -1 when there is none. */
    public int position = -1;
    /** The shuffle order: a permutation of the indexes, made again when the size changes. */
    public int[] order;
    /**
     * Neither the PlaylistFile constructor nor write carries this over, so a restored playlist
     * starts Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    Playlist() {
    }

    /** Takes the playlist that the file has read. */
    public Playlist(PlaylistFile file, Context context) {
        // The items list is taken by reference, not copied, so it is shared with the file's
        // playlist; order is not taken, so a SHUFFLE playlist draws a new order on its first move.
        Playlist read = file.playlist;
        id = read.id;
        title = read.title;
        description = read.description;
        folder = read.folder;
        sourcePath = read.sourcePath;
        ownerClassName = read.ownerClassName;
        expandMode = read.expandMode;
        shuffleMode = read.shuffleMode;
        repeatMode = read.repeatMode;
        items = read.items;
        position = read.position;
    }

    /** Makes the random source of the shuffle orders ready. */
    public static synchronized void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.Radio254204_playlist_expandable);
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isSamePlaylist(Playlist other) {
        // False whenever this playlist's id is null, even against another playlist whose id is
        // null.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == position;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The cache key of an item is its address. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        // Gives -1 when position points past the items, for example after the list shrank, but
        // leaves position itself as it is.
        return isValidIndex(position) ? position : -1;
    }

    public void setCurrentIndex(int index) {
        // Any index out of range, such as 5 on a 3-item list, clears the current index to -1.
        position = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(position);
    }

    public void moveToPrevious() {
        // Always wraps: stepping back from the first slot of a 3-item list lands on the last slot.
        step(-1, true);
    }

    /**
     * Moves to the next track in play order. A track that ends by itself (AUTOMATIC) is played
     * again under ONE_TRACK; past the last track the list starts over for ALL_TRACKS or a MANUAL
     * move, and otherwise false is returned and the index stays.
     */
    public boolean moveToNext(TrackAdvance advance) {
        // Under ONE_TRACK a track that ended by itself stays current; with no valid current index
        // it falls through and steps as in the other modes.
        if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(position)) {
            return true;
        }
        return step(1, advance == TrackAdvance.MANUAL || repeatMode == RepeatMode.ALL_TRACKS);
    }

    /**
     * Works on slots of playOrder: finds the slot that holds position, moves delta slots and
     * stores the item index found there.
     */
    private boolean step(int delta, boolean wrap) {
        int n = size();
        if (n == 0) {
            return false;
        }
        int[] playOrder = playOrder();
        int slot = -1;
        // The orders are permutations, so at most one slot matches; none matches when position is
        // -1 or out of range.
        for (int i = 0; i < n; i++) {
            if (playOrder[i] == position) {
                slot = i;
            }
        }
        // With no current slot, a forward move starts at slot 0 and a backward move at the last
        // slot.
        int next = slot < 0 ? (delta > 0 ? 0 : n - 1) : slot + delta;
        if (next < 0 || next >= n) {
            if (!wrap) {
                // Leaves position unchanged, which moveToNext reports as the end of the list.
                return false;
            }
            // With n = 3, slot 2 plus 1 gives 3 and (3 + 3) % 3 = 0; slot 0 minus 1 gives -1 and
            // (-1 + 3) % 3 = 2.
            next = (next + n) % n;
        }
        position = playOrder[next];
        return true;
    }

    /**
     * The sequential order is built fresh on each call and never stored; the shuffle order is kept
     * in order and reused across moves.
     */
    private int[] playOrder() {
        int n = size();
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            int[] sequential = new int[n];
            for (int i = 0; i < n; i++) {
                sequential[i] = i;
            }
            return sequential;
        }
        // A new shuffle is drawn only when there is none or the item count changed, so replacing
        // items with the same count keeps the old order, and an order handed over by Expander is
        // used when its length fits.
        if (order == null || order.length != n) {
            prepare();
            List<Integer> indexes = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                indexes.add(i);
            }
            Collections.shuffle(indexes, random);
            order = new int[n];
            for (int i = 0; i < n; i++) {
                order[i] = indexes.get(i);
            }
        }
        return order;
    }

    /**
     * Takes the constant whose name matches exactly, case included; an empty or unknown name gives
     * REMOTE_FILE when the address contains "://" and ASSET otherwise, so "a.mp3" becomes an
     * asset.
     */
    private static AudioItem.TrackType typeOf(String name, String uri) {
        for (AudioItem.TrackType type : AudioItem.TrackType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return uri != null && uri.contains("://") ? AudioItem.TrackType.REMOTE_FILE : AudioItem.TrackType.ASSET;
    }

    private static String at(String[] values, int index) {
        // Lets the title, description and type arrays be shorter than the file array: a missing
        // entry reads as "".
        return values != null && index < values.length ? values[index] : "";
    }

    /** Builds a playlist for an activity; fromResources adds the station arrays. */
    public static class Builder {
        public String path;
        public String activityClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder fromResources(Context context) {
            Resources resources = context.getResources();
            // The expander starts with no items and a null id and name; only the items it adds are
            // kept.
            Expander expander = new Expander(null, null).addTracks(
                resources.getStringArray(R.array.Radio254204_track_files),
                resources.getStringArray(R.array.Radio254204_track_titles),
                resources.getStringArray(R.array.Radio254204_track_descriptions),
                resources.getStringArray(R.array.Radio254204_track_types));
            items.addAll(expander.items);
            return this;
        }

        /** The path "folder/name" gives the id (the whole path), the asset folder and the title. */
        public Playlist build() {
            // Path "stations/radio" gives folder "stations" and title "radio"; "radio" (slash -1)
            // and "/radio" (slash 0) give no folder and title "radio".
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.sourcePath = path;
            int slash = path != null ? path.lastIndexOf('/') : -1;
            playlist.folder = slash > 0 ? path.substring(0, slash) : null;
            playlist.title = path != null ? path.substring(slash + 1) : null;
            playlist.ownerClassName = activityClassName;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Copied, so adding resources to this builder again does not change a playlist already
            // built.
            playlist.items = new ArrayList<>(items);
            return playlist;
        }
    }

    /**
     * Builds a new playlist from a base playlist's items, index, order and shuffle mode plus the
     * tracks of the resource arrays. cancel() may be called from another thread.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * addTracks changes state only from PENDING and build only from RUNNING, so they leave
         * CANCELLED as it is.
         */
        public volatile State state = State.PENDING;
        public List<AudioItem> items;
        public int position = -1;
        /**
         * Passed to the playlist unchecked; playOrder replaces it when its length differs from the
         * item count.
         */
        public int[] order;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        private final String id;
        private final String name;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypeNames) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // Builds into a new list and swaps it in at the end, so a list the caller put into
            // items is not changed.
            List<AudioItem> expanded = items != null ? new ArrayList<>(items) : new ArrayList<AudioItem>();
            // A cancel stops the loop between tracks, leaving the tracks added so far in items.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                expanded.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                    typeOf(at(trackTypeNames, i), files[i])));
            }
            items = expanded;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = name;
            // The items list is handed over as is, not copied.
            playlist.items = items != null ? items : new ArrayList<AudioItem>();
            // Checked against the final item count, so a base index beyond the list becomes -1.
            playlist.position = playlist.isValidIndex(position) ? position : -1;
            playlist.order = order;
            playlist.shuffleMode = shuffleMode;
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
            return playlist;
        }
    }

    /**
     * The playlist file: JSON with the save time, the playlist's identity and modes, the current
     * index and the items. A missing file throws FileNotFoundException; an unreadable one ends
     * FAILED.
     */
    public static class PlaylistFile {
        public enum State { LOADING, SAVING, COMPLETED, FAILED, CANCELLED }

        public volatile State state;
        public long timestamp;
        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * On success replaces playlist and timestamp; a cancel during reading returns early and
         * leaves both unchanged.
         */
        public void read(Context context, String filename) throws IOException {
            if (!isCancelled()) {
                state = State.LOADING;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[4096];
                int count;
                // read gives -1 at the end of the file; a cancel also ends the loop, and the bytes
                // read so far are dropped below.
                while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                // timestamp, id, the three mode names, items and each item's uri and type are
                // required; the other strings come back null when absent.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist read = new Playlist();
                // Set before the rest is checked, so a file that fails later still changes
                // timestamp while playlist keeps its old value.
                timestamp = json.getLong("timestamp");
                read.id = json.getString("id");
                read.title = json.optString("title", null);
                read.description = json.optString("description", null);
                read.folder = json.optString("folder", null);
                read.sourcePath = json.optString("sourcePath", null);
                read.ownerClassName = json.optString("ownerClassName", null);
                // valueOf throws IllegalArgumentException for an unknown name, which ends in
                // FAILED below.
                read.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", null),
                        entry.optString("description", null), AudioItem.TrackType.valueOf(entry.getString("type")));
                    item.album = entry.optString("album", null);
                    item.artist = entry.optString("artist", null);
                    item.year = entry.optString("year", null);
                    read.items.add(item);
                }
                // A stored index beyond the items read, or a missing one, becomes -1.
                read.position = read.isValidIndex(json.optInt("position", -1)) ? json.optInt("position", -1) : -1;
                // playlist is replaced even when a cancel came during parsing; only the COMPLETED
                // state is then withheld.
                playlist = read;
                if (!isCancelled()) {
                    state = State.COMPLETED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // The partly read playlist is dropped and playlist keeps its earlier value.
                state = State.FAILED;
            }
        }

        /**
         * Writes one UTF-8 JSON text with no length prefix or terminator, matching read, which
         * parses the whole file; order and playerState are not saved, so the shuffle order is
         * drawn again after a restore.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // The save time is also kept in this object's timestamp.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("folder", playlist.folder);
                json.put("sourcePath", playlist.sourcePath);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("expandMode", playlist.expandMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("position", playlist.position);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("type", item.type.name());
                    entry.put("album", item.album);
                    entry.put("artist", item.artist);
                    entry.put("year", item.year);
                    array.put(entry);
                }
                json.put("items", array);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // Lets callers handle every write failure as an IOException.
                throw new IOException(e);
            }
        }
    }
}
