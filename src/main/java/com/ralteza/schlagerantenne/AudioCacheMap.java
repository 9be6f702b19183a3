package com.ralteza.schlagerantenne;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file, keyed by the audio URI. Every method may be called from any
 * thread; the listeners are called outside the lock.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String fromUri, String filename, boolean success);
    }

    /** Shared sentinel for "no map"; compared by identity and never written to. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * First int of every cache file; read() rejects a stream that starts with any other value.
     */
    private static final int MAGIC = 0x41434d31;
    /**
     * generatePath keeps only the last 64 characters of the name part, so the extension survives.
     */
    private static final int MAX_NAME_LENGTH = 64;

    /**
     * Volatile so a listener set on one thread is seen by others without the lock. Each use reads
     * it once into a local.
     */
    public volatile CacheSyncTask.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    /**
     * Insertion order is kept. write() and snapshot() list entries in the order they were first
     * added, and replacing a value keeps its place.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /** True when the entry is marked cached and has a file name. */
    public synchronized boolean isAvailable(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null && item.cached && item.filename != null && item.filename.length() > 0;
    }

    /** A copy of the entry, or an empty item when there is none. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** Creates the entry when needed; tells the status listener when the state changes. */
    public void setState(String uri, CacheItem.CacheState state) {
        if (uri == null || state == null) {
            return;
        }
        boolean changed;
        synchronized (this) {
            // changed is decided under the lock, so two threads setting the same state notify only
            // once.
            CacheItem item = obtain(uri);
            changed = item.state != state;
            item.state = state;
        }
        CacheSyncTask.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public synchronized void setFlag(String uri, boolean cached) {
        if (uri != null) {
            // Unlike setProgress, this creates a missing entry.
            obtain(uri).cached = cached;
        }
    }

    /** Updates the progress of an existing entry only. */
    public synchronized void setProgress(String uri, int progress) {
        // Progress for a URI without an entry is dropped.
        CacheItem item = uri != null ? items.get(uri) : null;
        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * The absolute path of a cached file, given either its URI (the key) or a file name as kept in
     * CacheItem.filename. "" when the key has no file or the argument is neither.
     */
    public synchronized String getPath(String uriOrFilename) {
        if (uriOrFilename == null || uriOrFilename.length() == 0) {
            return "";
        }
        // A key is looked up first, so a string that is both a key and a file name resolves as the
        // key.
        CacheItem item = items.get(uriOrFilename);
        if (item != null) {
            return item.filename != null && item.filename.length() > 0 ? resolve(item.filename) : "";
        }
        // A bare file name has no '/', e.g. "a.mp3" becomes "<cache folder>/a.mp3". A URI that is
        // not a key gives "".
        return uriOrFilename.indexOf('/') < 0 ? resolve(uriOrFilename) : "";
    }

    /** Records the file of an entry; a path inside the cache folder is kept as its file name. */
    public synchronized void putPath(String uri, String path) {
        if (uri == null) {
            return;
        }
        // The trailing separator keeps "…/AudioCacheX/a" from matching the "…/AudioCache" prefix.
        // "…/AudioCache/a.mp3" is stored as "a.mp3", other paths whole, and null as null.
        String dir = getDirectory() + File.separator;
        obtain(uri).filename = path != null && path.startsWith(dir) ? path.substring(dir.length()) : path;
    }

    /**
     * A file name for the URI that is safe on any file system and unique in the cache folder: a
     * hash of the whole URI, then the decoded last path segment without query or fragment, with
     * every other character than letters, digits, '.', '-' and '_' replaced. An entry keeps its
     * file name while that file does not exist yet.
     */
    public synchronized String generatePath(String uri) {
        // A null URI is handled like the empty one.
        String source = uri != null ? uri : "";
        CacheItem own = items.get(source);
        // A name with '/' is a full path from putPath and is never reused.
        if (own != null && own.filename != null && own.filename.length() > 0
                && own.filename.indexOf('/') < 0 && !new File(resolve(own.filename)).exists()) {
            return own.filename;
        }
        String name = source;
        int end = name.length();
        for (char c : new char[] {'?', '#'}) {
            int pos = name.indexOf(c);
            if (pos >= 0 && pos < end) {
                end = pos;
            }
        }
        name = name.substring(0, end);
        // Percent escapes are decoded, e.g. "My%20Song.mp3" becomes "My Song.mp3", then
        // "My_Song.mp3" below.
        name = Uri.decode(name.substring(name.lastIndexOf('/') + 1));
        // Leading dots and underscores are stripped, so the name never starts with '.'. A name
        // made only of them becomes empty.
        name = name.replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^[._]+", "");
        if (name.length() > MAX_NAME_LENGTH) {
            name = name.substring(name.length() - MAX_NAME_LENGTH);
        }
        if (name.length() == 0) {
            name = "audio";
        }
        // %08x always gives exactly 8 hex digits, negative hashes included (-1 gives "ffffffff").
        // The prefix is therefore 9 characters, e.g. "0001a2b3_song.mp3".
        String base = String.format("%08x_", source.hashCode()) + name;
        int dot = base.lastIndexOf('.');
        // Indexes 0-8 are the hash prefix, so only a dot inside the name part splits off the
        // extension: stem "0001a2b3_song" and ".mp3".
        String stem = dot > 9 ? base.substring(0, dot) : base;
        String extension = dot > 9 ? base.substring(dot) : "";
        String candidate = base;
        // Tries "…_song-1.mp3", "…_song-2.mp3" and so on, until neither another entry nor an
        // existing file uses the name.
        for (int n = 1; isTaken(candidate, source); n++) {
            candidate = stem + "-" + n + extension;
        }
        return candidate;
    }

    /** The cache folder on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * Takes over the other map's entries. An entry both maps hold takes the other's (newer) data,
     * unless only this map has it cached.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // The other map is copied under its own lock before this lock is taken. The two locks are
        // never held together, so a.mergeFrom(b) and b.mergeFrom(a) cannot deadlock.
        Map<String, CacheItem> theirs = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // Entries that only this map holds are kept as they are.
                if (mine == null || !mine.cached || entry.getValue().cached) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** Writes all entries in the cache file format. */
    public void write(OutputStream out) throws IOException {
        // Writes from a copy, so the stream is filled without holding the lock.
        Map<String, CacheItem> copy = snapshot();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(MAGIC);
        // Format: magic, count, then for each entry key, cached, file name, state name and
        // progress. writeUTF throws for a string over 65535 encoded bytes.
        data.writeInt(copy.size());
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeBoolean(item.cached);
            // A null file name is stored as "", so it reads back as "" and never as null.
            data.writeUTF(item.filename != null ? item.filename : "");
            data.writeUTF(item.state.name());
            data.writeInt(item.progress);
        }
        data.flush();
    }

    /** Replaces all entries with those read from a cache file; a broken file throws. */
    public void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        if (data.readInt() != MAGIC) {
            throw new IOException("not an audio cache file");
        }
        int count = data.readInt();
        // A count larger than the stored entries ends in EOFException.
        if (count < 0) {
            throw new IOException("bad entry count " + count);
        }
        Map<String, CacheItem> read = new LinkedHashMap<>();
        // valueOf throws IllegalArgumentException for an unknown state name. It is rethrown as
        // IOException.
        try {
            for (int i = 0; i < count; i++) {
                String key = data.readUTF();
                CacheItem item = new CacheItem();
                item.cached = data.readBoolean();
                item.filename = data.readUTF();
                item.state = CacheItem.CacheState.valueOf(data.readUTF());
                item.progress = data.readInt();
                read.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("bad entry state", e);
        }
        // Entries are replaced only after the whole stream has been read, so a broken file leaves
        // the map unchanged.
        synchronized (this) {
            items.clear();
            items.putAll(read);
        }
    }

    /**
     * Returns a new map, so callers can iterate it without the lock.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copy;
    }

    /**
     * Callers hold the lock.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Callers hold the lock. The URI's own entry does not count, but an existing file of that name
     * always does.
     */
    private boolean isTaken(String name, String uri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && name.equals(entry.getValue().filename)) {
                return true;
            }
        }
        return new File(resolve(name)).exists();
    }

    private String resolve(String filename) {
        // A name starting with the separator is already absolute; any other name is placed under
        // the cache folder.
        return filename.startsWith(File.separator) ? filename : new File(getDirectory(), filename).getAbsolutePath();
    }
}
