/*
 * Keeps tracks as AudioItem entries with a current index that next, previous and step move through
 * either natural order or shuffleOrder, wrapping only under ALL_TRACKS. PlaylistBuilder collects
 * tracks from parallel arrays and fixes id, folder and shuffle order at build time. PlaylistLoader
 * moves a playlist to and from a JSON file, and the Playlist(loader, context) constructor then
 * takes over the loaded one. Both nested classes expose a volatile state that another thread can
 * set to cancel them; their loops check it between tracks or buffers.
 */
package com.evvevan.andmesh.kamaleng.offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of audio tracks with its play position, shuffle order and modes. The screen and
 * the playback service share it; the playlist manager loads, expands and saves it.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ExpandMode {AUTOMATIC}

    /**
     * What moves the playlist on: the user, or the end of a track (which repeats it under
     * ONE_TRACK).
     */
    public enum AdvanceTrigger {MANUAL, TRACK_FINISHED}

    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public long dateCreated;
    public long dateModified;
    /**
     * The asset folder that holds the tracks: the part of the name before its '/'.
     */
    public String folder;
    public String ownerClassName;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of 0..size()-1 giving play order under SHUFFLE; null until shuffled, and
     * rebuilt by playOrder when its length no longer matches items.
     */
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /**
     * For a loaded playlist, the time its file was written; for a built one, the build time.
     */
    public long timestamp;
    /**
     * Not written to the playlist file, so a loaded playlist starts as Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no current track. setCurrentIndex maps anything out of range to -1, and step only
     * assigns indexes taken from the play order.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Fields are copied by reference, so items and shuffleOrder are shared with loader.playlist,
     * and timestamp is the file's write time. The loader must already hold a playlist, or the
     * first field read throws NullPointerException.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        Playlist p = loader.playlist;
        id = p.id;
        name = p.name;
        title = p.title;
        description = p.description;
        author = p.author;
        dateCreated = p.dateCreated;
        dateModified = p.dateModified;
        folder = p.folder;
        ownerClassName = p.ownerClassName;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        expandMode = p.expandMode;
        timestamp = loader.timestamp;
        currentIndex = p.currentIndex;
    }

    /**
     * This app's playlist is expandable: the playlist manager loads it, expands it from the
     * resource arrays and saves it.
     */
    public static boolean isExpandable(Context context) {
        return true;
    }

    /**
     * Its one caller compares two playlists field by field right after this call and passes
     * nothing, so there is no state for it to check.
     */
    public static void validateState() {
    }

    public int size() {
        // items is public and may be set to null; size then counts it as empty, so the index
        // checks keep working.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        // Any index out of range, including -1, gives null rather than an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // On a 3-track list, 2 is kept while 3 or -5 become -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even though currentIndex is -1 when no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compared by id only: instances with the same id but different tracks or modes count as
        // the same playlist, and two null ids also match.
        return other != null && ObjectEquality.equal(id, other.id);
    }

    /**
     * A new random play order for shuffling.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>(size());
        // Starts from the identity order 0..n-1 before shuffling; an empty playlist gets an empty
        // order.
        for (int i = 0; i < size(); i++) order.add(i);
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order and returns its index, or -1 when the end is reached
     * with repeat OFF. A finished track plays again under ONE_TRACK; ALL_TRACKS wraps.
     */
    public int next(AdvanceTrigger trigger) {
        if (size() == 0) return -1;
        // ONE_TRACK applies only when a track ends: a MANUAL next still moves on, and with no
        // valid current track the call steps forward as usual.
        if (trigger == AdvanceTrigger.TRACK_FINISHED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        return step(1);
    }

    /**
     * Moves to the previous track in play order and returns its index, or -1 at the start with
     * repeat other than ALL_TRACKS.
     */
    public int previous() {
        if (size() == 0) return -1;
        return step(-1);
    }

    private int step(int delta) {
        List<Integer> order = playOrder();
        // pos is the current track's place in play order, which differs from its index under
        // SHUFFLE: order [2,0,1] with current 0 gives pos 1.
        int pos = order.indexOf(currentIndex);
        int next;
        if (pos == -1) {
            // With no current track, forward starts at the first track in play order and backward
            // at the last.
            next = delta > 0 ? 0 : order.size() - 1;
        } else {
            next = pos + delta;
        }
        if (next < 0 || next >= order.size()) {
            // Without ALL_TRACKS, stepping past either end returns -1 and leaves currentIndex
            // unchanged.
            if (repeatMode != RepeatMode.ALL_TRACKS) return -1;
            // next is -1 or size here, so with size 3, 3 wraps to 0 and -1 wraps to 2.
            next = (next + order.size()) % order.size();
        }
        currentIndex = order.get(next);
        return currentIndex;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A shuffle order of the wrong length, e.g. after tracks were added, is replaced by a
            // fresh one, and the previous order is lost.
            if (shuffleOrder == null || shuffleOrder.size() != size()) shuffle();
            return shuffleOrder;
        }
        // Sequential order is rebuilt on every call and never stored.
        List<Integer> order = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) order.add(i);
        return order;
    }

    /**
     * Builds a playlist, with its tracks from the four resource arrays. Expanding can be
     * cancelled from another thread.
     */
    public static class PlaylistBuilder {
        public enum BuildState {PENDING, RUNNING, CANCELLED, DONE}

        /**
         * volatile so a cancel set from another thread is seen by the loop in addTracks.
         */
        public volatile BuildState state = BuildState.PENDING;
        public String id;
        public String name;
        public String title;
        public String description;
        public String author;
        public long dateCreated;
        public long dateModified;
        public String ownerClassName;
        public List<AudioItem> items;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;

        public PlaylistBuilder(Context context) {
            // The owner is the runtime class of the context passed in; id and name stay null until
            // set.
            ownerClassName = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Arrays of unequal length give no tracks. A track type that is not a TrackType name
         * throws IllegalArgumentException.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // PENDING becomes RUNNING here and DONE after the loop. A builder cancelled before or
            // during the call stays CANCELLED, and a call after DONE still adds tracks but leaves
            // the state DONE.
            if (state == BuildState.PENDING) state = BuildState.RUNNING;
            // Tracks from several calls accumulate in the same list.
            if (items == null) items = new ArrayList<>();
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                // A cancel stops the loop between tracks and keeps the ones already added.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i],
                            AudioItem.TrackType.valueOf(types[i])));
                }
            }
            if (state == BuildState.RUNNING) state = BuildState.DONE;
            return this;
        }

        public void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        /**
         * The id defaults to the name, so the same playlist built again is the same playlist.
         */
        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id != null ? id : name;
            p.name = name;
            p.title = title;
            p.description = description;
            p.author = author;
            p.dateCreated = dateCreated;
            p.dateModified = dateModified;
            // With no id set, name mixes/chill.json gives id mixes/chill.json and folder mixes; a
            // null name or one without '/' gives an empty folder.
            p.folder = name != null && name.indexOf('/') >= 0 ? name.substring(0, name.indexOf('/')) : "";
            p.ownerClassName = ownerClassName;
            // Copied into a new list, so later addTracks calls on this builder do not change the
            // built playlist; the AudioItem objects are shared.
            p.items = items != null ? new ArrayList<>(items) : new ArrayList<AudioItem>();
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.expandMode = expandMode;
            p.timestamp = System.currentTimeMillis();
            // Shuffling after the copy makes shuffleOrder match the built playlist's items.
            if (shuffleMode == ShuffleMode.SHUFFLE) p.shuffle();
            return p;
        }
    }

    /**
     * Reads and writes a playlist file: JSON holding the playlist's fields, items, current index,
     * shuffle order, modes and the time it was written.
     */
    public static class PlaylistLoader {
        public enum LoaderState {PENDING, RUNNING, DONE, ERROR, CANCELLED}

        /**
         * volatile so a state set to CANCELLED from another thread stops the read loop in load.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file was written.
         */
        public long timestamp;
        /**
         * The playlist to write, or the one read after load; the Playlist(loader, context)
         * constructor takes it from here.
         */
        Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is not a playlist throws
         * IOException and leaves the state ERROR.
         */
        public void load(Context context, String filename) throws IOException {
            if (state == LoaderState.PENDING) state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // openFileInput reads from the app's private files folder, so filename must be a plain
            // name without path separators.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0 && !isCancelled()) bytes.write(buffer, 0, n);
            }
            // A cancel during reading returns without parsing, so playlist keeps its previous
            // value and state stays CANCELLED.
            if (isCancelled()) return;
            try {
                // Decoded as UTF-8, the encoding write uses.
                fromJson(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.ERROR;
                throw new IOException("Not a playlist file: " + filename, e);
            }
            // A cancel set during parsing leaves state CANCELLED, even though playlist has already
            // been replaced.
            if (state == LoaderState.RUNNING) state = LoaderState.DONE;
        }

        /**
         * Writes the JSON as UTF-8 bytes with no length prefix, using the current time as the
         * file's timestamp. playlist must be set first.
         */
        public void write(DataOutputStream os) throws IOException {
            try {
                os.write(toJson(System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Wrapped so callers deal with a single exception type.
                throw new IOException(e);
            }
        }

        private JSONObject toJson(long writeTime) throws JSONException {
            Playlist p = playlist;
            JSONObject o = new JSONObject();
            // put with a null value removes the key, so null fields such as a missing author are
            // left out of the file and read back as null by optString with a null default.
            o.put("id", p.id).put("name", p.name).put("title", p.title)
                    .put("description", p.description).put("author", p.author)
                    .put("dateCreated", p.dateCreated).put("dateModified", p.dateModified)
                    .put("folder", p.folder).put("ownerClassName", p.ownerClassName)
                    .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("expandMode", p.expandMode.name()).put("currentIndex", p.currentIndex)
                    .put("timestamp", writeTime);
            // Written only when present, so a playlist that was never shuffled loads with
            // shuffleOrder null.
            if (p.shuffleOrder != null) o.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            JSONArray items = new JSONArray();
            for (int i = 0; i < p.size(); i++) {
                AudioItem item = p.items.get(i);
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("album", item.album)
                        .put("artist", item.artist).put("year", item.year)
                        .put("type", item.type.name()));
            }
            return o.put("items", items);
        }

        private void fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            p.id = o.optString("id", null);
            p.name = o.optString("name", null);
            p.title = o.optString("title", null);
            p.description = o.optString("description", null);
            p.author = o.optString("author", null);
            p.dateCreated = o.optLong("dateCreated");
            p.dateModified = o.optLong("dateModified");
            // Defaults to empty, the same folder build gives a name without '/'.
            p.folder = o.optString("folder", "");
            p.ownerClassName = o.optString("ownerClassName", null);
            p.shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
            p.expandMode = ExpandMode.valueOf(o.optString("expandMode", ExpandMode.AUTOMATIC.name()));
            // items is required: getJSONArray throws JSONException when it is missing, and load
            // reports that as not a playlist.
            JSONArray items = o.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject j = items.getJSONObject(i);
                AudioItem item = new AudioItem(j.optString("uri", null), j.optString("title", null),
                        j.optString("description", null),
                        AudioItem.TrackType.valueOf(j.optString("type", AudioItem.TrackType.RECORDED.name())));
                item.album = j.optString("album", null);
                item.artist = j.optString("artist", null);
                item.year = j.optString("year", null);
                p.items.add(item);
            }
            JSONArray order = o.optJSONArray("shuffleOrder");
            if (order != null) {
                // Read as stored and not checked against items here; playOrder replaces it if the
                // lengths differ.
                p.shuffleOrder = new ArrayList<>(order.length());
                for (int i = 0; i < order.length(); i++) p.shuffleOrder.add(order.getInt(i));
            }
            // Runs after the items are added, so setCurrentIndex can turn a stored index beyond
            // them into -1.
            p.setCurrentIndex(o.optInt("currentIndex", -1));
            // timestamp is required; a file without it fails as not a playlist.
            timestamp = o.getLong("timestamp");
            // playlist is replaced only after the whole file has parsed, so a failure part way
            // keeps the previous one.
            playlist = p;
        }
    }
}
