/*
 * Holds a playlist's descriptive fields, its tracks, the current index and the play order, and
 * moves between tracks according to the shuffle and repeat modes. next and previous look up the
 * current index in playOrder, which is either the identity order or shuffleOrder, reshuffled
 * whenever that is missing or its size no longer matches the tracks. Builder, Expander and Store
 * each fill a new instance through the package-private constructor: Builder and Expander from
 * parallel track arrays, Store from a JSON file that it also writes. The Store constructor copies
 * a loaded playlist's fields, and a current index of -1 means no track is current.
 */
package com.dorrivan.aghani7;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with the current track, the shuffle order and the play modes. The
 * screen and AudioService share one instance while both describe the same playlist.
 */
public class Playlist {
    /**
     * One fixed charset for the MD5 input and the JSON file bytes, so neither depends on the
     * device default.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL is a user's next or previous; AUTOMATIC is the end of a track. */
    public enum Advance { MANUAL, AUTOMATIC }

    /** The MD5 of the playlist's key; two playlists with the same id are the same playlist. */
    public String playlistId;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String artwork;
    public String owner;
    /** Asset folder of the tracks; null when the asset file names are used as they are. */
    public String folder;
    /** The file the playlist was loaded from, or null. */
    public String fileName;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public boolean fromStore;
    public List<AudioItem> items = new ArrayList<>();
    /** Track indexes in play order while shuffling; null until shuffle() runs. */
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track: getCurrentItem then returns null and next starts at the first
     * track of the play order.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** Takes over everything that the store loaded. */
    public Playlist(Store store, Context context, byte flags) {
        // The store must have loaded a playlist first; the track list and shuffle order are taken
        // over by reference, so both instances share them.
        Playlist p = store.playlist;
        playlistId = p.playlistId;
        title = p.title;
        description = p.description;
        artist = p.artist;
        album = p.album;
        artwork = p.artwork;
        owner = p.owner;
        folder = p.folder;
        fileName = p.fileName;
        expandMode = p.expandMode;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        playerState = p.playerState;
        currentIndex = p.currentIndex;
        fromStore = true;
    }

    /** Nothing has to be set up before playlists are compared; kept for the screen's call. */
    public static void prepare() {
    }

    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public boolean isSamePlaylist(Playlist other) {
        // A playlist with no id never matches, not even itself.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        // Out of range, including the -1 of no current track, gives null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The key of a track in the audio cache: its url. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An invalid index is ignored and the current track stays as it was.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** Gives the tracks a new random order, which next and previous follow while shuffling. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        // Uses the default random source; for 3 tracks, [0, 1, 2] might become [2, 0, 1].
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one made for a different number of tracks, is replaced by a new
            // shuffle; an order of matching size is kept, so one loaded by Store survives.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // Sequential play builds a fresh identity order, [0, 1, ..., n-1], on each call.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order. At a track's end ONE_TRACK stays on it; past the
     * last track ALL_TRACKS wraps to the first. Returns false when there is no next track.
     */
    public boolean next(Advance advance) {
        if (size() == 0) {
            return false;
        }
        // ONE_TRACK holds only for AUTOMATIC advances; a MANUAL next still moves on.
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // With order [2, 0, 1] and current 0, pos is 1 and the next track is 1; from 1, pos is 2,
        // the end, so only ALL_TRACKS wraps to 2. With no current track pos is -1, which selects
        // the first in play order.
        int pos = order.indexOf(currentIndex);
        if (pos + 1 < order.size()) {
            currentIndex = order.get(pos + 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
            return true;
        }
        return false;
    }

    /** Moves to the previous track in play order; before the first only ALL_TRACKS wraps. */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        List<Integer> order = playOrder();
        // Here -1 for no current track picks nothing: pos is not above 0, so only ALL_TRACKS
        // moves, to the last in play order. previous ignores ONE_TRACK.
        int pos = order.indexOf(currentIndex);
        if (pos > 0) {
            currentIndex = order.get(pos - 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(order.size() - 1);
            return true;
        }
        return false;
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(UTF8));
            // Signum 1 keeps the digest positive, and %032x pads leading zeros so the id is always
            // 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required algorithm of the Java platform, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    static List<AudioItem> makeItems(String[] files, String[] titles, String[] descriptions, String[] types,
                                     Expander expander) {
        List<AudioItem> list = new ArrayList<>();
        // A cancelled expander stops the loop between tracks, leaving a shorter list; a null
        // expander never stops it.
        for (int i = 0; i < files.length && (expander == null || !expander.isCancelled()); i++) {
            list.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                    AudioItem.Source.fromType(at(types, i))));
        }
        return list;
    }

    private static String at(String[] values, int i) {
        // Missing titles, descriptions or types, from a null or shorter array, become "".
        return values != null && i < values.length ? values[i] : "";
    }

    /** Makes a playlist from the app's resources. */
    public static class Builder {
        public enum TrackSource { RESOURCES }

        public String key;
        public TrackSource source = TrackSource.RESOURCES;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String owner;
        private List<AudioItem> tracks = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks = makeItems(files, titles, descriptions, types, null);
            return this;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            // key must be set: the id is its MD5, so the same key always gives the same id, and a
            // null key throws.
            p.playlistId = md5(key);
            p.expandMode = expandMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.owner = owner;
            // The list made by setTracks is handed over as is, so playlists built twice from one
            // builder share it.
            p.items = tracks;
            return p;
        }
    }

    /** Rebuilds a playlist's tracks from the four track arrays; cancel() stops it between tracks. */
    public static class Expander {
        public enum State { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        /**
         * Volatile because cancel() may be called from another thread while expand() runs.
         */
        public volatile State state = State.PENDING;
        public String description;
        public String artist;
        public String album;
        public String artwork;
        private final String id;
        private final String title;
        private List<AudioItem> tracks;

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel before expand() leaves it doing nothing, so build() returns null.
            if (!isCancelled()) {
                state = State.RUNNING;
                try {
                    tracks = makeItems(files, titles, descriptions, types, this);
                    // A cancel during makeItems keeps the state CANCELLED rather than FINISHED, so
                    // the partial list is never built into a playlist.
                    if (!isCancelled()) {
                        state = State.FINISHED;
                    }
                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException while making the tracks marks the expansion
                    // FAILED instead of propagating.
                    state = State.FAILED;
                }
            }
            return this;
        }

        /** Null unless expand() finished. */
        public Playlist build() {
            if (state != State.FINISHED) {
                return null;
            }
            Playlist p = new Playlist();
            p.playlistId = id;
            p.title = title;
            p.description = description;
            p.artist = artist;
            p.album = album;
            p.artwork = artwork;
            p.items = tracks;
            return p;
        }
    }

    /** Reads and writes a playlist as a JSON file in the app's private files. */
    public static class Store {
        public enum State { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        /**
         * Volatile as in Expander; load() checks it between reads and between tracks.
         */
        public volatile State state = State.PENDING;
        /** When the file was written, in wall-clock milliseconds. */
        public long timestamp;
        Playlist playlist;

        public Store() {
        }

        public Store(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void load(Context context, String name) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(name)) {
                byte[] buffer = new byte[8192];
                // Reads the whole file into memory, stopping early on a cancel; read returns -1 at
                // the end.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                // Required keys are read with getLong and getString, which throw JSONException
                // when missing, and an unknown enum name makes valueOf throw
                // IllegalArgumentException; both mark the store FAILED and surface as an
                // IOException naming the file.
                JSONObject o = new JSONObject(new String(bytes.toByteArray(), UTF8));
                Playlist p = new Playlist();
                timestamp = o.getLong("timestamp");
                p.playlistId = o.getString("playlistId");
                p.title = text(o, "title");
                p.description = text(o, "description");
                p.artist = text(o, "artist");
                p.album = text(o, "album");
                p.artwork = text(o, "artwork");
                p.owner = text(o, "owner");
                p.folder = text(o, "folder");
                p.fileName = name;
                p.expandMode = ExpandMode.valueOf(o.getString("expandMode"));
                p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
                p.playerState = AudioService.PlaybackState.valueOf(o.getString("playerState"));
                JSONArray items = o.getJSONArray("items");
                // A cancel here leaves a partial track list; the playlist is still assigned below,
                // but the state stays CANCELLED.
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    JSONObject t = items.getJSONObject(i);
                    AudioItem item = new AudioItem(text(t, "url"), text(t, "title"), text(t, "description"),
                            AudioItem.Source.valueOf(t.getString("source")));
                    item.artist = text(t, "artist");
                    item.album = text(t, "album");
                    item.year = text(t, "year");
                    p.items.add(item);
                }
                JSONArray order = o.optJSONArray("shuffleOrder");
                if (order != null) {
                    p.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        p.shuffleOrder.add(order.getInt(i));
                    }
                }
                // Taken as stored, without checking it against the loaded track count.
                p.currentIndex = o.getInt("currentIndex");
                playlist = p;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Damaged playlist file " + name, e);
            }
            // Only a load still RUNNING becomes FINISHED, so a cancel seen at any point keeps
            // CANCELLED.
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
        }

        private static String text(JSONObject o, String key) {
            // isNull is true for both a missing key and JSON null, so either gives null; any other
            // value is turned into a string.
            return o.isNull(key) ? null : o.optString(key);
        }

        public void write(DataOutputStream out) throws IOException {
            Playlist p = playlist;
            try {
                JSONObject o = new JSONObject();
                // The write time is kept on the store as well as in the file, where load() reads
                // it back.
                timestamp = System.currentTimeMillis();
                o.put("timestamp", timestamp);
                // JSONObject.put with a null value removes the key, so null fields are left out of
                // the file and text() reads them back as null.
                o.put("playlistId", p.playlistId);
                o.put("title", p.title);
                o.put("description", p.description);
                o.put("artist", p.artist);
                o.put("album", p.album);
                o.put("artwork", p.artwork);
                o.put("owner", p.owner);
                o.put("folder", p.folder);
                o.put("expandMode", p.expandMode.name());
                o.put("shuffleMode", p.shuffleMode.name());
                o.put("repeatMode", p.repeatMode.name());
                o.put("playerState", p.playerState.name());
                o.put("currentIndex", p.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                o.put("items", items);
                if (p.shuffleOrder != null) {
                    // Written only when present; load() reads it with optJSONArray to match.
                    o.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                }
                // The JSON text alone, as UTF-8 with no length prefix, so load() reads the file to
                // its end.
                out.write(o.toString().getBytes(UTF8));
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException, the only checked exception callers
                // handle.
                throw new IOException(e);
            }
        }
    }
}
