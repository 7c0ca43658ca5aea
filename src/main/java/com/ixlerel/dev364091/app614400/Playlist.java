package com.ixlerel.dev364091.app614400;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio screen, with the current track and the repeat and shuffle modes. The
 * playing order is items; originalItems keeps the order the list was built in, which is the
 * order played while shuffle is off.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistBuildMode { MANUAL, AUTOMATIC }

    /** Why the playlist moves on: the user asked for the next track, or the current one ended. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /**
     * Created on first use by ensureInitialized and shared by all playlists.
     */
    private static Random random;

    public String id;
    public String name;
    /** The asset folder of the asset tracks; "" is the assets' root. */
    public String folder;
    /** The class name of the screen that owns the list, which the playback notification opens. */
    public String ownerClassName;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    public String artist, genre, album, artwork;
    /** Where the current track goes on from when the service prepares it again, in ms. */
    public int resumePosition;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public List<AudioItem> items;
    /**
     * Held as given, not copied. items starts as a copy of it, so shuffling never reorders this
     * list.
     */
    public List<AudioItem> originalItems;

    /** Kept as the item itself, so the current track stays current when the order changes. */
    private AudioItem currentItem;

    private Playlist(String id, String name, String folder, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.folder = folder;
        originalItems = tracks;
        items = new ArrayList<>(tracks);
    }

    /**
     * Creates the shared Random only when none exists yet.
     */
    static void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the screen's arrays name a podcast feed, whose episodes are read from the network
     * by the playlist manager.
     */
    static boolean isExpandable(Context context, int trackTypesArray, int filesArray) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesArray);
        String[] files = resources.getStringArray(filesArray);
        // The arrays are parallel: files must be at least as long as types. A feed entry with an
        // empty file does not count.
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PODCAST_FEED
                    && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    private List<AudioItem> order() {
        // Every index refers to this list, so an index only holds for the shuffle mode it was
        // taken under.
        return shuffleMode == ShuffleMode.SHUFFLE ? items : originalItems;
    }

    public int size() {
        return order().size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? order().get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        return order().indexOf(item);
    }

    public int indexOf(String uri) {
        List<AudioItem> list = order();
        for (int i = 0; i < list.size(); i++) {
            // Every item's uri must be non-null here. Only the first track with an equal uri is
            // found.
            if (list.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        if (currentItem == null) {
            return -1;
        }
        int index = indexOf(currentItem);
        // When the object itself is not in the list, this falls back to the first track with the
        // same uri.
        return index != -1 ? index : indexOf(currentItem.uri);
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /** An index outside the list leaves no track current. */
    public void setCurrentIndex(int index) {
        currentItem = getItem(index);
    }

    public boolean isCurrent(int index) {
        // -1 is never current, not even when no track is.
        return index != -1 && index == getCurrentIndex();
    }

    /** Before the first track the list wraps round only when it repeats all tracks. */
    public void previous() {
        // With no track current this is -2, which goes to the last track or the first. On an empty
        // list both choices leave no track current.
        int index = getCurrentIndex() - 1;
        if (index < 0) {
            index = repeatMode == RepeatMode.ALL_TRACKS ? size() - 1 : 0;
        }
        setCurrentIndex(index);
    }

    /**
     * A track that ends starts again when one track repeats. Past the last track the list wraps
     * round when it repeats all tracks; otherwise an ended track leaves none current, while the
     * user's next stays on the last one.
     */
    public void advance(AdvanceReason reason) {
        // With no track current this is -1, so the step below starts at the first track.
        int index = getCurrentIndex();
        // Returns before the index moves, so the ended track stays current.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return;
        }
        index++;
        // With 3 tracks and the last current, the index becomes 3: an ended track then leaves none
        // current, while a manual next stays on index 2. On an empty list a manual next gives -1,
        // which leaves no track current.
        if (index >= size()) {
            if (repeatMode == RepeatMode.ALL_TRACKS) {
                index = 0;
            } else if (reason == AdvanceReason.MANUAL) {
                index = size() - 1;
            }
        }
        setCurrentIndex(index);
    }

    /** Puts the tracks in a new random order, which is played while shuffle is on. */
    public void shuffle() {
        ensureInitialized();
        // Starts from originalItems every time, so each call gives a fresh order rather than a
        // shuffle of the last one.
        items = new ArrayList<>(originalItems);
        Collections.shuffle(items, random);
    }

    /** The same playlist, possibly another copy of it: the ids match. */
    public boolean isSamePlaylist(Playlist other) {
        // Playlists without an id never match, not even a playlist compared with itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very playlist object. */
    public boolean matches(Object other) {
        // Identity only; isSamePlaylist is the check for copies.
        return this == other;
    }

    private static Playlist create(String id, String name, String folder, List<AudioItem> tracks,
                                   RepeatMode repeatMode, ShuffleMode shuffleMode,
                                   String ownerClassName) {
        Playlist playlist = new Playlist(id, name, folder, tracks);
        playlist.repeatMode = repeatMode;
        playlist.shuffleMode = shuffleMode;
        playlist.ownerClassName = ownerClassName;
        // items is already a copy in build order; only shuffle mode needs a new order.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            playlist.shuffle();
        }
        return playlist;
    }

    /**
     * Builds a playlist from the parallel arrays of a screen. A podcast feed entry is read from
     * the network and gives its episodes; a feed that cannot be read gives none. The build can be
     * cancelled from another thread.
     */
    public static class PlaylistBuilder {
        public String id, name, ownerClassName;
        public String artist, genre, album, artwork;
        public PlaylistBuildMode buildMode = PlaylistBuildMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * volatile, so a cancel from another thread is seen between tracks and between feed
         * events.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /** A builder in a screen; the screen owns the list. */
        public PlaylistBuilder(Context context) {
            // The context's class names the owner, so the builder must be given the screen itself.
            ownerClassName = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int files, int titles,
                                             int descriptions, int trackTypes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(trackTypes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            state = PlaylistLoader.LoaderState.RUNNING;
            // titles, descriptions and trackTypes must be at least as long as files. A cancel
            // stops between tracks and keeps the tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
                if (type == AudioItem.TrackType.PODCAST_FEED) {
                    try {
                        readFeed(files[i], titles[i]);
                    } catch (IOException | XmlPullParserException e) {
                        // Episodes read before the failure stay in the list, because readFeed adds
                        // each one as its item ends.
                        Log.w("PlaylistBuilder", "Feed not read: " + files[i], e);
                    }
                } else {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            // A cancel during the loop keeps CANCELLED rather than DONE.
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        /** Adds the episodes of an RSS feed: each item with an enclosure is a remote file. */
        private void readFeed(String url, String feedTitle)
                throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 s for connecting and for each read, so a server that stops sending fails with an
            // IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // null lets the parser take the encoding from the document.
                parser.setInput(in, null);
                AudioItem episode = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
                        && !isCancelled(); event = parser.next()) {
                    // null for text events; the literal-first equals calls allow that.
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // Tags before the first item, such as the channel's own title, are ignored
                        // because episode is still null.
                        if ("item".equals(tag)) {
                            // uri stays null until an enclosure is seen, and an item without one
                            // is dropped at its end tag.
                            episode = new AudioItem(null, "", "", AudioItem.TrackType.FILE);
                            episode.album = feedTitle;
                        } else if (episode != null && "title".equals(tag)) {
                            episode.title = parser.nextText().trim();
                        } else if (episode != null && "description".equals(tag)) {
                            episode.description = parser.nextText().trim();
                        } else if (episode != null && "enclosure".equals(tag)) {
                            // With several enclosures, the last one's url wins.
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        if (episode != null && episode.uri != null) {
                            tracks.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        public Playlist build() {
            // The id's path part names the asset folder: "Screen/playlist_1" plays from "Screen".
            int slash = id != null ? id.lastIndexOf('/') : -1;
            // An id without a slash, or with one only in front, gives the assets' root.
            String folder = slash > 0 ? id.substring(0, slash) : "";
            // The playlist gets a copy, so later addTracks calls do not change a playlist already
            // built.
            Playlist playlist = create(id, name, folder, new ArrayList<>(tracks), repeatMode,
                    shuffleMode, ownerClassName);
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.album = album;
            playlist.artwork = artwork;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files, stamped with the time it was
     * saved. A file that is not a playlist fails the load without an exception.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile, so a cancel from another thread is seen between reads.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    // Cancel is checked between reads. A cancelled load returns without building a
                    // playlist and stays CANCELLED.
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // Required keys: timestamp, items, and in each item uri and type, then id,
                // repeatMode and shuffleMode. A missing one throws JSONException and fails the
                // load.
                timestamp = json.getLong("timestamp");
                List<AudioItem> tracks = new ArrayList<>();
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"),
                            o.optString("description"),
                            AudioItem.TrackType.valueOf(o.getString("type")));
                    // A null artist, album or year is not written by save, so it comes back as "".
                    item.artist = o.optString("artist");
                    item.album = o.optString("album");
                    item.year = o.optString("year");
                    tracks.add(item);
                }
                // A missing name or owner comes back as null, a missing folder as "". A shuffled
                // playlist gets a new random order here, because only the build order is saved.
                playlist = create(json.getString("id"), json.optString("name", null),
                        json.optString("folder"), tracks,
                        RepeatMode.valueOf(json.getString("repeatMode")),
                        ShuffleMode.valueOf(json.getString("shuffleMode")),
                        json.optString("owner", null));
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                Log.w("PlaylistLoader", "Not a playlist: " + filename, e);
                state = LoaderState.FAILED;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * The playlist given to the constructor, or the one from the last load that got past
         * parsing. A failed load keeps the earlier one; null when there is neither.
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /**
         * Needs a playlist, so a loader made without one can only load.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONArray array = new JSONArray();
                // Only the build order is written. The current track and resume position are not.
                for (AudioItem item : playlist.originalItems) {
                    array.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("description", item.description)
                            .put("type", item.type.name()));
                }
                timestamp = System.currentTimeMillis();
                // put with a null value leaves the key out, so a null name or owner is not
                // written.
                JSONObject json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("folder", playlist.folder)
                        .put("owner", playlist.ownerClassName)
                        .put("repeatMode", String.valueOf(playlist.repeatMode))
                        .put("shuffleMode", String.valueOf(playlist.shuffleMode))
                        .put("items", array);
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // Rethrown as IOException, so callers handle a single exception type for both
                // failures.
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
