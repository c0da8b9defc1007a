/*
 * Holds the link-to-CacheItem table behind one monitor and offers small atomic operations on it.
 * Setters create an entry on first use, getters return defaults for unknown links, and there is a
 * merge plus a binary read and write. setState is the one change reported outward: it calls
 * statusListener after the lock is released. Paths for new downloads come from buildPath, which
 * places files under the app's folder on external storage.
 */
package com.evvevan.andmesh.kamaleng.offline;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's index: the CacheItem of each download link. It is written to and read from
 * the app-private cache files (".dat") in one DataOutputStream format. Screens read it on
 * background threads while the service changes it on the main thread, so every access holds the
 * map's lock.
 */
public class AudioCacheMap {
    /**
     * Told about a cached file the map has deleted, and whether the deletion succeeded.
     */
    public interface ChangeListener {
        void onChange(String fromUri, String toPath, boolean success);
    }

    /**
     * A shared map with no listeners.
     */
    public static final AudioCacheMap DEFAULT = new AudioCacheMap(null);

    /**
     * Written first by write and checked first by read; a new format needs a new number, and files
     * carrying the old number are then refused.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Set and cleared without the lock, so volatile makes a new listener visible to the thread
     * running setState.
     */
    public volatile StatusListener statusListener;
    public volatile ChangeListener changeListener;
    /**
     * Guarded by this map's monitor; merge also takes the other map's monitor while copying from
     * it.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public synchronized boolean contains(String link) {
        return items.containsKey(link);
    }

    /**
     * True when the link's entry has a file path and is DOWNLOADED, READY or retained: a kept
     * download stays cached while the screen marks it PLAYING, PAUSED or STOPPED.
     */
    public synchronized boolean isCached(String link) {
        return isCached(items.get(link));
    }

    /**
     * A retained entry counts as cached whatever its state, but an entry with an empty filename
     * never does. Example: state PLAYING, retained true, filename set gives true; state DOWNLOADED
     * with filename "" gives false.
     */
    private static boolean isCached(CacheItem item) {
        return (item != null)
                && (item.retained || (item.state == CacheItem.CacheState.DOWNLOADED) || (item.state == CacheItem.CacheState.READY))
                && (item.filename.length() > 0);
    }

    /**
     * A copy of the link's entry, or an empty item when the link has none.
     */
    public synchronized CacheItem getCacheItem(String link) {
        final CacheItem item = items.get(link);
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * NONE for a link without an entry.
     */
    public synchronized CacheItem.CacheState getStatus(String link) {
        final CacheItem item = items.get(link);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Creates the link's entry if needed, and always tells statusListener.
     */
    public void setState(String link, CacheItem.CacheState state) {
        // Only the store is locked; the listener is called after the lock is released, so a slow
        // or re-entrant listener never runs holding the map's monitor.
        synchronized (this) {
            obtain(link).state = state;
        }
        // Copied once into a local, so a listener cleared by another thread after the check is not
        // called on null.
        final StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(link, state);
        }
    }

    public synchronized void setRetain(String link, boolean retain) {
        obtain(link).retained = retain;
    }

    public synchronized void setProgress(String link, int progress) {
        obtain(link).progress = progress;
    }

    /**
     * The path of the link's file, or "" when the link has no entry or no file.
     */
    public synchronized String getPath(String link) {
        final CacheItem item = items.get(link);
        return (item != null) ? item.filename : "";
    }

    public synchronized void setPath(String link, String path) {
        obtain(link).filename = path;
    }

    /**
     * Callers already hold the monitor. An unknown link gets a fresh CacheItem stored first, so
     * every setter on a new link both creates and updates its entry.
     */
    private CacheItem obtain(String link) {
        CacheItem item = items.get(link);
        if (item == null) {
            item = new CacheItem();
            items.put(link, item);
        }
        return item;
    }

    /**
     * The folder on external storage that holds this app's downloaded audio.
     */
    public String getCacheDir() {
        // The path is computed on each call; the folder is not created here.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.evvevan.andmesh.kamaleng.offline/files/audio").getPath();
    }

    /**
     * A file in the cache folder named after the link's last path segment, with the characters
     * a file name cannot safely hold replaced, and the link's hash code in hex before the
     * extension, so links ending in the same segment get different files. For example
     * "http://host/a/Song 1.mp3?x=2" gives a name like "Song_1_5e2f0a1c.mp3".
     */
    public String buildPath(String link) {
        // Query and fragment are cut off first, so "a/b.mp3?x=1" and "a/b.mp3#t" share a base
        // name; the hash added below still tells them apart.
        String name = link.split("[?#]", 2)[0];
        // Only the part after the last slash is kept; a link ending in "/" leaves an empty name,
        // which is handled below.
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        String extension = "";
        final int dot = name.lastIndexOf('.');
        // dot > 0 treats a leading dot, as in ".mp3", as part of the name rather than as an
        // extension. So ".mp3" stays the name, with no extension.
        if (dot > 0) {
            extension = name.substring(dot);
            name = name.substring(0, dot);
        }
        // Caps the base at 64 characters. An extension longer than 16 characters, dot included, is
        // dropped rather than cut.
        if (name.length() > 64) {
            name = name.substring(0, 64);
        }
        if (extension.length() > 16) {
            extension = "";
        }
        if (name.isEmpty()) {
            name = "audio";
        }
        // The hash covers the whole link, query included. A negative hash code comes out as its
        // eight-digit two's-complement hex, so -1 becomes "ffffffff".
        return new File(getCacheDir(), name + "_" + Integer.toHexString(link.hashCode()) + extension).getPath();
    }

    /**
     * The other map's entries join this one. An entry this map already has stays, unless the
     * other map's entry is cached and this one's is not.
     */
    public void merge(AudioCacheMap other) {
        // Entries are copied under the other map's lock and applied under this map's lock. The two
        // monitors are never held together, so two maps merging into each other cannot deadlock.
        final Map<String, CacheItem> others = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                others.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                final CacheItem mine = items.get(entry.getKey());
                // Example: this map has the link with state NONE and no file, and the other has it
                // DOWNLOADED with a path, so the other's entry replaces it. If both are cached,
                // this map's entry is kept.
                if ((mine == null) || ((!isCached(mine)) && (isCached(entry.getValue())))) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes the cache file format: the version, the entry count, then per entry the link, the
     * state name, retained, the file path and the progress.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        // The count and the entries come from the same locked view, so read can trust the count to
        // bound its loop.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // States are stored by name, so renaming or removing an enum constant makes older
            // files fail in read.
            out.writeUTF(item.state.name());
            out.writeBoolean(item.retained);
            // writeUTF rejects a string whose encoded form exceeds 65535 bytes with an
            // IOException, which ends the write.
            out.writeUTF(item.filename);
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /**
     * Reads a map written by write. A file of another version or with an unknown state name is
     * refused with an IOException.
     */
    static AudioCacheMap read(DataInputStream in, ChangeListener changeListener) throws IOException {
        final int version = in.readInt();
        if (version != FILE_VERSION) {
            throw new IOException("Unknown audio cache file version " + version);
        }
        final int count = in.readInt();
        // The new map gets the given change listener; statusListener is left unset.
        final AudioCacheMap map = new AudioCacheMap(changeListener);
        for (int i = 0; i < count; i++) {
            final String link = in.readUTF();
            final String stateName = in.readUTF();
            final CacheItem item = new CacheItem();
            try {
                // valueOf is case-sensitive and must match a constant name exactly.
                item.state = CacheItem.CacheState.valueOf(stateName);
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache state " + stateName);
            }
            item.retained = in.readBoolean();
            item.filename = in.readUTF();
            item.progress = in.readInt();
            // If a link appears twice in the file, the later entry wins.
            map.items.put(link, item);
        }
        return map;
    }
}
