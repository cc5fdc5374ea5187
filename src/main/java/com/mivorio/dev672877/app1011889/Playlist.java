package com.mivorio.dev672877.app1011889;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of one screen, with the position and the modes they are played in. A playlist is
 * built by a {@link PlaylistExpander} from the screen's track arrays and saved to and read back
 * from a file by a {@link PlaylistStore}.
 */
public class Playlist {

    /** The order tracks are played in. */
    public enum PlayMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /** What happens after a track ends. */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** Whether an expandable playlist is expanded by itself or only when asked. */
    public enum ExpandMode {
        MANUAL,
        AUTOMATIC
    }

    /** Why the playlist moves on: the user asked, or the current track came to its end. */
    public enum Trigger {
        MANUAL,
        COMPLETION
    }

    /** Draws the shuffled orders. */
    private static Random sequence = new Random();

    /** The class name of the screen the playlist belongs to. */
    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String linkUrl;
    /** The asset folder: an asset item's file is the asset at folder + "/" + uri. */
    public String folder;
    public ExpandMode expandMode = ExpandMode.MANUAL;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** The index of the current track, or -1 when there is none. */
    private int currentIndex;
    /** The shuffled play order: the item indexes in the order SHUFFLE plays them. */
    private int[] order;

    private Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** Starts a fresh random sequence for the shuffles that follow. */
    public static void resetSequence() {
        sequence = new Random();
    }

    /**
     * True when the track arrays hold an entry that must be expanded (an "m3u" list) before the
     * playlist can be played.
     */
    public static boolean needsExpansion(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            if (typeAt(types, files, i) == AudioItem.Type.M3U) {
                return true;
            }
        }
        return false;
    }

    /**
     * The type word of entry i, or when there is none a type read from the file: a ".m3u" list,
     * a URL (remote) or else an asset.
     */
    static AudioItem.Type typeAt(String[] types, String[] files, int i) {
        String word = textAt(types, i);
        if (word.trim().length() > 0) {
            return AudioItem.Type.of(word);
        }
        String file = files[i];
        if (file.toLowerCase(Locale.ROOT).endsWith(".m3u")) {
            return AudioItem.Type.M3U;
        }
        return file.contains("://") ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET;
    }

    private static String textAt(String[] texts, int i) {
        return (texts != null && i < texts.length && texts[i] != null) ? texts[i] : "";
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an index the playlist does not hold. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at index, or null for an index the playlist does not hold. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes index the current track; -1 means none. Any other index outside the list is ignored. */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** The current item, or null when there is none. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of the first item that is the same track as item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first item at uri, or -1. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** True when other is the playlist of the same screen (the same id), whatever its tracks. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** True when other holds the very same track objects in the same order (as this one does). */
    public boolean hasSameTracks(Playlist other) {
        return other == this || (other != null && items.equals(other.items));
    }

    /** True when o is this playlist, or the same screen's playlist holding the same tracks. */
    public boolean matches(Object o) {
        return o == this || (o instanceof Playlist && isSamePlaylist((Playlist) o) && hasSameTracks((Playlist) o));
    }

    /** Draws a new shuffled order that starts with the current track. */
    public void shuffle() {
        int n = items.size();
        int[] shuffled = new int[n];
        for (int i = 0; i < n; i++) {
            shuffled[i] = i;
        }
        for (int i = n - 1; i > 0; i--) {
            int j = sequence.nextInt(i + 1);
            int swap = shuffled[i];
            shuffled[i] = shuffled[j];
            shuffled[j] = swap;
        }
        int pos = positionOf(currentIndex, shuffled);
        if (pos > 0) {
            shuffled[pos] = shuffled[0];
            shuffled[0] = currentIndex;
        }
        order = shuffled;
    }

    /**
     * Moves to the next track in play order and returns its index. A track that came to its end
     * is played again under ONE_TRACK. After the last track the list starts over when the user
     * asked or under a repeat mode; otherwise -1 is returned and the current index stays.
     */
    public int advance(Trigger trigger) {
        if (items.isEmpty()) {
            return -1;
        }
        if (trigger == Trigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return currentIndex;
        }
        int[] playOrder = playOrder();
        int pos = positionOf(currentIndex, playOrder);
        if (pos + 1 < playOrder.length) {
            currentIndex = playOrder[pos + 1];
        } else if (trigger == Trigger.MANUAL || repeatMode != RepeatMode.OFF) {
            currentIndex = playOrder[0];
        } else {
            return -1;
        }
        return currentIndex;
    }

    /** Moves to the previous track in play order, from the first to the last, and returns its index. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int[] playOrder = playOrder();
        int pos = positionOf(currentIndex, playOrder);
        currentIndex = playOrder[pos > 0 ? pos - 1 : playOrder.length - 1];
        return currentIndex;
    }

    private int[] playOrder() {
        if (playMode == PlayMode.SHUFFLE) {
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    private static int positionOf(int index, int[] playOrder) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from the four parallel arrays of a screen: files, titles, descriptions and
     * track types ("asset", "remote", "live", "m3u"). An "m3u" entry is fetched and replaced by the
     * tracks it lists. The expander's path becomes the playlist's folder.
     */
    public static class PlaylistExpander {
        private enum State {
            WAITING,
            RUNNING,
            FINISHED
        }

        public String id;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String linkUrl;
        /** The asset folder of the playlist. */
        public String path;
        public ExpandMode expandMode = ExpandMode.MANUAL;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.WAITING;
        private volatile boolean cancelled;
        /** Set when an expansion failed; build then gives no playlist. */
        private boolean failed;

        /** An expander for the playlist of the given screen: its id is the screen's class name. */
        public PlaylistExpander(Context context) {
            this.id = context.getClass().getName();
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of the four string-array resources, as {@link #expand} does. */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one track for each entry of the arrays; an "m3u" entry is fetched over http and
         * gives one remote track for each uri it lists, titled by its #EXTINF line when it has one
         * (else by the entry's title). It stops at a cancel or at a list that cannot be fetched.
         * Blocks while fetching, so it is called off the main thread when there is a list.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            try {
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.Type type = typeAt(types, files, i);
                    if (type == AudioItem.Type.M3U) {
                        try {
                            addList(files[i], textAt(titles, i), textAt(descriptions, i));
                        } catch (IOException e) {
                            failed = true;
                        }
                    } else {
                        items.add(new AudioItem(textAt(titles, i), textAt(descriptions, i), files[i], type));
                    }
                }
            } finally {
                state = State.FINISHED;
            }
            return this;
        }

        private void addList(String listUrl, String title, String description) throws IOException {
            URL base = new URL(listUrl);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),
                        StandardCharsets.UTF_8));
                String trackTitle = null;
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF")) {
                        int comma = line.indexOf(',');
                        trackTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = new URL(base, line).toString();
                        boolean titled = trackTitle != null && trackTitle.length() > 0;
                        items.add(new AudioItem(titled ? trackTitle : title, description, uri, AudioItem.Type.REMOTE));
                        trackTitle = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist built so far, or null when an expansion failed. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist(id, new ArrayList<>(items));
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.linkUrl = linkUrl;
            playlist.folder = path;
            playlist.expandMode = expandMode;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** True while expand is working. */
        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /** True before expand has started. */
        public boolean isWaiting() {
            return state == State.WAITING;
        }

        /** Stops expand at its next entry, or at the next line of a list being fetched. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Saves a playlist, with the time of saving, as JSON to a file in the app's files folder, and
     * reads it back. Loading can be cancelled by setting mode to CANCELLED.
     */
    public static class PlaylistStore {
        public enum PlaylistStoreMode {
            IDLE,
            LOADING,
            SAVING,
            DONE,
            ERROR,
            CANCELLED
        }

        public volatile PlaylistStoreMode mode = PlaylistStoreMode.IDLE;
        /** The time (System.currentTimeMillis) the file was saved at. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist and its time of saving from filename. A missing file throws
         * FileNotFoundException, an unreadable one IOException; an empty file sets the error mode
         * instead. A cancel stops the reading and leaves the mode CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            if (mode == PlaylistStoreMode.CANCELLED) {
                return;
            }
            mode = PlaylistStoreMode.LOADING;
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
                char[] buffer = new char[8192];
                int count;
                while (!isCancelled() && (count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
            }
            if (isCancelled()) {
                return;
            }
            if (text.length() == 0) {
                mode = PlaylistStoreMode.ERROR;
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist file " + filename, e);
            }
            if (!isCancelled()) {
                mode = PlaylistStoreMode.DONE;
            }
        }

        /** The playlist loaded, or the one given to be saved. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with the current time to filename, replacing the file. */
        public void save(Context context, String filename) throws IOException {
            mode = PlaylistStoreMode.SAVING;
            long now = System.currentTimeMillis();
            String text;
            try {
                text = toJson(playlist).put("timestamp", now).toString();
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist " + playlist.id, e);
            }
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE),
                    StandardCharsets.UTF_8)) {
                writer.write(text);
            }
            timestamp = now;
            mode = PlaylistStoreMode.DONE;
        }

        public boolean isLoading() {
            return mode == PlaylistStoreMode.LOADING;
        }

        public boolean isSaving() {
            return mode == PlaylistStoreMode.SAVING;
        }

        public boolean isCancelled() {
            return mode == PlaylistStoreMode.CANCELLED;
        }

        /** True when the last load found no playlist in the file without throwing. */
        public boolean hasError() {
            return mode == PlaylistStoreMode.ERROR;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("artist", item.artist).put("album", item.album).put("year", item.year)
                        .put("uri", item.uri).put("type", item.type.name()));
            }
            return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("description", playlist.description).put("author", playlist.author)
                    .put("imageUrl", playlist.imageUrl).put("linkUrl", playlist.linkUrl)
                    .put("folder", playlist.folder).put("expandMode", playlist.expandMode.name())
                    .put("playMode", playlist.playMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex).put("items", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(text(track, "title"), text(track, "description"), text(track, "uri"),
                        AudioItem.Type.valueOf(track.getString("type")));
                item.artist = text(track, "artist");
                item.album = text(track, "album");
                item.year = text(track, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(text(json, "id"), items);
            playlist.title = text(json, "title");
            playlist.description = text(json, "description");
            playlist.author = text(json, "author");
            playlist.imageUrl = text(json, "imageUrl");
            playlist.linkUrl = text(json, "linkUrl");
            playlist.folder = text(json, "folder");
            playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            playlist.playMode = PlayMode.valueOf(json.getString("playMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }

        /** The string under key, or null when the key was left out (a null value is not written). */
        private static String text(JSONObject json, String key) throws JSONException {
            return json.has(key) ? json.getString(key) : null;
        }
    }
}
