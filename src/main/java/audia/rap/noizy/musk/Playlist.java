/*
 * Holds an ordered list of AudioItem tracks plus header fields, and moves a current index through
 * either row order or a drawn shuffle order, following the repeat mode. PlaylistExpander builds
 * instances: it gathers tracks from resource arrays or RSS feeds into its own list, and build()
 * copies that list into a new Playlist. PlaylistFile turns one instance into JSON in the app's
 * files directory and back, making a fresh instance on every read. Navigation shares currentIndex
 * and order under the instance lock, while expansion and file work report progress through
 * volatile flags that another thread may read or set to cancel.
 */
package audia.rap.noizy.musk;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index, a repeat mode and a shuffle mode. Instances are shared
 * through static fields between the activity, AudioService and the playlist manager's worker
 * thread, so the index and play order are only changed under the instance's lock.
 */
public class Playlist {

    /**
     * Carried through build() and the JSON file unchanged; a file without the kind key leaves it
     * null.
     */
    public enum PlaylistKind {
        AUTOMATIC,
        MANUAL
    }

    /**
     * Read by previous() and advance(): OFF and ONE_TRACK stop at the ends of the play order,
     * ALL_TRACKS wraps around, and ONE_TRACK also replays a completed track.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Chooses the order previous() and advance() walk: SEQUENTIAL walks rows in list order,
     * SHUFFLE walks the drawn order field.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Why the list moves on: MANUAL is the user's Next, COMPLETED a track that finished playing.
     * Only a finished track repeats itself under ONE_TRACK.
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    // the key: intent extras and matches use it
    public String id;
    public String name;
    // asset folder, the part of the name before '/'
    public String folder;
    public PlaylistKind kind;
    public String ownerClass;
    /**
     * These defaults hold until build() or a loaded file sets the modes; the JSON writer calls
     * name() on both, so they must stay non-null.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Starts as Stopped; nothing in this class changes it, and it is not written to the file.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    // header fields, kept through expansion and saving
    public String description;
    public String author;
    public String genre;
    public String artwork;
    public String title;
    /**
     * Header arrays: build() stores the builder's array objects themselves, and the JSON file
     * keeps them as string arrays, leaving the key out when an array is null.
     */
    public String[] files;
    public String[] descriptions;
    public String[] types;
    public String header;
    public String settings;
    public String metadata;
    public String options;

    /**
     * The constructor keeps the list object it is given; build() and toPlaylist() each pass a
     * fresh list of their own.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex maps every out-of-range value to it, and
     * previous() and advance() only store rows taken from the play order.
     */
    private int currentIndex = -1;
    // Play order used while shuffling: positions of the play order hold row indices. Rows keep
    // their indices, so a row index still names the same item after a shuffle.
    private int[] order;

    /**
     * Package-private, so only code in this package constructs one; the nested builders here do it
     * from fresh lists.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * True when this is the same playlist as the other one, by key. Items and order may differ,
     * so a reloaded or expanded list still matches the list it replaces. False for null.
     */
    public boolean matches(Playlist other) {
        // A playlist with a null id matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Identity, unlike matches(), which compares keys only.
     */
    public boolean isIdentical(Object o) {
        return this == o;
    }

    // Playlists keep no load state between loads: each load and expansion builds a new instance
    // from the file or the arrays, so there is nothing left over to clear.
    public static void clearLoadState() {
    }

    public int size() {
        return items.size();
    }

    /**
     * Out-of-range indices, -1 included, give null rather than throwing.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Not synchronized; it checks against the item count at the moment of the call.
     */
    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    // Any int is taken; an index outside the list means there is no current track.
    public synchronized void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /**
     * -1 never counts as current, so with no current track every call returns false.
     */
    public synchronized boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /**
     * Null when there is no current track, since getItem rejects -1.
     */
    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Linear scan using AudioItem.matches; with several matching items the first row wins.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item))
                return i;
        }
        return -1;
    }

    /**
     * A null uri skips the loop and gives -1; otherwise the first row whose uri is exactly equal
     * wins.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /**
     * Moves to the previous track of the play order. At the first track ALL_TRACKS wraps to the
     * last; the other modes stay. Without a current track it starts at the first. Returns whether
     * the current track changed.
     */
    public synchronized boolean previous() {
        // Fetching the order may draw a first shuffle; an empty list has no order, so the call
        // returns false and leaves the index as it was.
        int[] playOrder = playOrder();
        if (playOrder.length == 0)
            return false;
        // Example with order [2, 0, 1] and current row 0: position 1 becomes 0, so row 2 is
        // current. From row 2 at position 0, OFF and ONE_TRACK return false and keep row 2, while
        // ALL_TRACKS moves to row 1.
        int position = positionOf(playOrder, currentIndex);
        if (position == -1)
            position = 0;
        else if (position > 0)
            position--;
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            position = playOrder.length - 1;
        else
            return false;
        currentIndex = playOrder[position];
        return true;
    }

    /**
     * Moves to the next track of the play order. A finished track plays again under ONE_TRACK. At
     * the last track ALL_TRACKS wraps to the first; the other modes stay. Without a current track
     * it starts at the first. Returns whether there is a track to play next.
     */
    public synchronized boolean advance(AdvanceReason reason) {
        // Example with order [2, 0, 1] and current row 1 at the last position: ALL_TRACKS makes
        // row 2 current and returns true, OFF returns false and keeps row 1.
        int[] playOrder = playOrder();
        if (playOrder.length == 0)
            return false;
        int position = positionOf(playOrder, currentIndex);
        // The ONE_TRACK replay is only checked once a current row exists, so with no current track
        // even ONE_TRACK starts at the first position. The replay returns true with the index
        // untouched, so the same row plays again.
        if (position == -1)
            position = 0;
        else if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
            return true;
        else if (position < playOrder.length - 1)
            position++;
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            position = 0;
        else
            return false;
        currentIndex = playOrder[position];
        return true;
    }

    /**
     * Draws a new random play order. The current track stays current and comes first, so the
     * order goes on from it; rows keep their indices.
     */
    public synchronized void shuffle() {
        // Example with four rows and current row 2: rows [0, 1, 3] are shuffled, say to [3, 0, 1],
        // and row 2 goes in front, giving [2, 3, 0, 1]. With no current track all rows are
        // shuffled and none goes in front. The order is drawn whatever shuffleMode is, but only
        // SHUFFLE reads it.
        List<Integer> rows = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex)
                rows.add(i);
        }
        Collections.shuffle(rows);
        // Only a valid index is put in front, which keeps -1 out of the order, where it would name
        // no row.
        if (isValidIndex(currentIndex))
            rows.add(0, currentIndex);
        order = new int[rows.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = rows.get(i);
    }

    /**
     * Not synchronized itself; each playOrder() call takes its own list's lock. Two sequential
     * three-item lists both give [0, 1, 2] and count as the same order, and a list in SHUFFLE mode
     * may draw its order during this call.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == this)
            return true;
        return other != null && Arrays.equals(playOrder(), other.playOrder());
    }

    // the rows in play order: the shuffled order while shuffling, the list order otherwise
    private synchronized int[] playOrder() {
        // The shuffle order is drawn on first use and drawn again when its length no longer equals
        // the item count, so a stale order never names a missing row. The field itself is
        // returned, so callers must not change it.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null || order.length != items.size())
                shuffle();
            return order;
        }
        // Row order is rebuilt on every call as 0 to size-1; the stored shuffle order is kept and
        // used again after a switch back to SHUFFLE if its length still fits.
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++)
            sequence[i] = i;
        return sequence;
    }

    /**
     * Gives -1 when the row is absent, which both callers take as no current track.
     */
    private static int positionOf(int[] playOrder, int row) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == row)
                return i;
        }
        return -1;
    }

    /**
     * True when an entry of the arrays is of an expandable type (a podcast feed), whose tracks
     * are only known once it is expanded. Reads the arrays only; nothing is fetched.
     */
    public static boolean isExpandable(Context ctx, int typesResId, int filesResId) {
        Resources resources = ctx.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // The scan stops at the shorter array, and an entry with an empty file string does not
        // count even when its type is expandable.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromKey(types[i]).isExpandable() && files[i].length() > 0)
                return true;
        }
        return false;
    }

    /**
     * Builds playlists from the resource arrays. fromResources takes the entries as they are;
     * addTracks, run on the manager's worker thread, also fetches each podcast feed and puts its
     * episodes in the entry's place. cancel() stops an expansion between entries and between a
     * feed's items.
     */
    public static class PlaylistExpander {
        /**
         * Header values that build() copies into the playlist; id and name stand in for each other
         * when one is null, and null modes keep the Playlist defaults.
         */
        public String id;
        public String name;
        public PlaylistKind kind;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerClass;

        public String description;
        public String author;
        public String genre;
        public String artwork;
        public String title;
        public String[] files;
        public String[] descriptions;
        public String[] types;
        public String header;
        public String settings;
        public String metadata;
        public String options;

        /**
         * Tracks in the order they were added; build() copies the list, so later additions never
         * reach a playlist built earlier.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile so another thread sees them without locking: started turns true on the first
         * addTracks and stays true, running is true only while addTracks runs, and cancelled is
         * never reset once set.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(Context ctx) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        // Zips the four arrays into tracks, entry by entry, without fetching anything.
        public PlaylistExpander fromResources(Context ctx, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            // Every entry of the files array becomes one track, expandable or not; shorter title,
            // description or type arrays give null through at(). Unlike addTracks, this touches
            // none of the progress flags.
            Resources resources = ctx.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.fromKey(at(types, i))));
            }
            return this;
        }

        // Adds the entries in array order; a podcast entry becomes the episodes of its feed.
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            // running is cleared in the finally block even when an entry throws, so isRunning()
            // turns false however the loop ends.
            started = true;
            running = true;
            try {
                // cancelled is checked before each entry; tracks added before a cancel stay, so
                // build() after a cancel gives a partial list.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromKey(at(types, i));
                    // A feed's episodes go onto the end of tracks as it is read, so entries [a,
                    // feed, b] with a two-episode feed give [a, e1, e2, b]. The feed entry's own
                    // title and description from the arrays are not used.
                    if (type.isExpandable()) {
                        try {
                            readFeed(files[i]);
                        } catch (IOException e) {
                            // A feed that cannot be read adds no episodes; the other entries stay.
                            e.printStackTrace();
                        }
                    } else {
                        tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        // Never null: without tracks the playlist is empty.
        public Playlist build() {
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(tracks));
            // With both id and name null the playlist has no key, and matches() never succeeds for
            // it.
            playlist.id = id != null ? id : name;
            playlist.name = name != null ? name : id;
            // The folder is set only when '/' comes after at least one character: "rock/hits"
            // gives "rock", while "/hits" or "hits" leave it null.
            if (playlist.name != null && playlist.name.indexOf('/') > 0)
                playlist.folder = playlist.name.substring(0, playlist.name.indexOf('/'));
            playlist.kind = kind;
            playlist.ownerClass = ownerClass;
            // Null modes leave the Playlist defaults OFF and SEQUENTIAL in place.
            if (shuffleMode != null)
                playlist.shuffleMode = shuffleMode;
            if (repeatMode != null)
                playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.genre = genre;
            playlist.artwork = artwork;
            playlist.title = title;
            // The header arrays are assigned, not copied, so the playlist and this builder share
            // them.
            playlist.files = files;
            playlist.descriptions = descriptions;
            playlist.types = types;
            playlist.header = header;
            playlist.settings = settings;
            playlist.metadata = metadata;
            playlist.options = options;
            return playlist;
        }

        /**
         * Only sets the flag; addTracks and parseFeed see it at their next check, and a connection
         * being opened is not cut short.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isRunning() {
            return running;
        }

        // Fetches an RSS feed and adds one track per item with an enclosure. The channel's
        // description, author, genre, artwork and title fill the header fields still empty.
        private void readFeed(String feedUrl) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Connecting and reading each wait at most 15000 ms, so an unreachable feed ends in an
            // IOException instead of holding the worker thread.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any status other than 200 fails the whole feed, and addTracks then skips the
                // entry.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser detect it from the stream.
                    parser.setInput(in, null);
                    parseFeed(parser);
                } catch (XmlPullParserException e) {
                    // Wrapped so that addTracks' one IOException handler also covers malformed
                    // feeds.
                    throw new IOException("Bad feed " + feedUrl, e);
                } finally {
                    // The stream is closed before the connection is disconnected, whatever
                    // happened while parsing.
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Namespace URI compared with getNamespace() to mark iTunes elements.
         */
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        private void parseFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
            // item is null outside an item element, and inImage is true between an image start tag
            // and its end tag. The channel slots are 0 description, 1 author, 2 genre, 3 artwork
            // and 4 title, matching the first() calls at the end.
            AudioItem item = null;
            String[] channel = new String[5];
            boolean inImage = false;
            // cancelled is checked before each event, so a cancel mid-feed drops the item being
            // read and keeps the episodes already added.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                 event = parser.next()) {
                // "itunes:" names the iTunes namespace whether or not the parser resolves prefixes
                String tag = (ITUNES.equals(parser.getNamespace()) ? "itunes:" : "") + parser.getName();
                // An item is kept only when an enclosure gave it a uri; episodes without one are
                // dropped.
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(tag)) {
                        if (item.uri != null)
                            tracks.add(item);
                        item = null;
                    } else if ("image".equals(tag)) {
                        inImage = false;
                    }
                    continue;
                }
                // Text and other events carry nothing used here, because element text is pulled by
                // nextText() inside the start-tag branches.
                if (event != XmlPullParser.START_TAG)
                    continue;
                if ("item".equals(tag)) {
                    // Each item starts as a FILE track with no uri, and the enclosure url becomes
                    // its uri.
                    item = new AudioItem(null, null, null, AudioItem.TrackType.FILE);
                } else if ("enclosure".equals(tag) && item != null) {
                    item.uri = parser.getAttributeValue(null, "url");
                } else if ("itunes:image".equals(tag)) {
                    String href = parser.getAttributeValue(null, "href");
                    // itunes:image overwrites the channel artwork outright, while an image url
                    // only fills it when empty, so the iTunes artwork wins in either order.
                    if (item != null) item.artwork = href; else channel[3] = href;
                } else if ("image".equals(tag)) {
                    inImage = true;
                } else if ("url".equals(tag) && inImage && item == null) {
                    channel[3] = text(parser, channel[3]);
                } else if ("itunes:category".equals(tag) && item == null) {
                    channel[2] = first(channel[2], parser.getAttributeValue(null, "text"));
                } else if ("title".equals(tag) && !inImage) {
                    if (item != null) item.title = parser.nextText(); else channel[4] = text(parser, channel[4]);
                } else if ("description".equals(tag) || "itunes:summary".equals(tag)) {
                    if (item != null) item.description = text(parser, item.description);
                    else channel[0] = text(parser, channel[0]);
                } else if ("itunes:author".equals(tag)) {
                    // Author uses nextText() directly, so a later itunes:author replaces an
                    // earlier one.
                    if (item != null) item.artist = parser.nextText(); else channel[1] = parser.nextText();
                } else if ("category".equals(tag)) {
                    // An item's genre and the channel's genre both keep the first category seen.
                    if (item != null) item.genre = text(parser, item.genre);
                    else channel[2] = text(parser, channel[2]);
                }
            }
            // Channel values only fill header fields still null, so values set before expansion,
            // or taken from an earlier feed in the same addTracks call, are kept. This also runs
            // after a cancel, with what was read so far.
            description = first(description, channel[0]);
            author = first(author, channel[1]);
            genre = first(genre, channel[2]);
            artwork = first(artwork, channel[3]);
            title = first(title, channel[4]);
        }

        // the element's text, unless a value is there already
        private static String text(XmlPullParser parser, String value) throws XmlPullParserException, IOException {
            // nextText() is called even when the old value is kept, because it also moves the
            // parser past the element's end tag.
            String text = parser.nextText();
            return value != null ? value : text;
        }

        private static String first(String value, String other) {
            return value != null ? value : other;
        }

        /**
         * Null arrays and indices past the end give null, so arrays shorter than files are
         * allowed.
         */
        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : null;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory. timestamp is the write
     * time of the file. state may be set to CANCELLED from another thread; a cancelled load stops
     * before reading and a cancelled save before the file is replaced.
     */
    public static class PlaylistFile {

        /**
         * IDLE until the first call, LOADING or SAVING while working, then DONE or FAILED;
         * CANCELLED, set from outside, is final.
         */
        public enum LoadState {
            IDLE,
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so a CANCELLED set by another thread is seen at the next check.
         */
        public volatile LoadState state = LoadState.IDLE;
        /**
         * Stays 0 until a load or save sets it; a load sets it before parsing, so a malformed file
         * still updates it.
         */
        public long timestamp;
        /**
         * playlist is what save() writes; json is what load() read, and toPlaylist() turns it into
         * a new Playlist on each call.
         */
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; an unreadable or malformed
         * one an IOException.
         */
        public void load(Context ctx, String filename) throws IOException {
            // A cancelled load returns without throwing and leaves json as it was, so toPlaylist()
            // then gives the earlier result or null.
            if (!setState(LoadState.LOADING))
                return;
            try {
                File file = ctx.getFileStreamPath(filename);
                InputStream in = new FileInputStream(file);
                byte[] bytes;
                try {
                    // The whole file goes into one array sized from its length; read() may return
                    // fewer bytes than asked, so the loop repeats until the array is full or the
                    // stream ends.
                    bytes = new byte[(int) file.length()];
                    int read = 0;
                    while (read < bytes.length) {
                        int count = in.read(bytes, read, bytes.length - read);
                        if (count < 0)
                            break;
                        read += count;
                    }
                } finally {
                    in.close();
                }
                timestamp = file.lastModified();
                // A JSONException becomes an IOException so callers handle one type; a missing
                // file's FileNotFoundException is caught as an IOException too, setting FAILED
                // first.
                json = new JSONObject(new String(bytes, "UTF-8"));
                // If a cancel came in meanwhile, the state stays CANCELLED although json is
                // already set.
                setState(LoadState.DONE);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException("Bad playlist file " + filename, e);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
        }

        // The playlist read by load; null before a successful load.
        public Playlist toPlaylist(Context ctx) throws IOException {
            // Each call builds a new Playlist with no current track from the stored JSON.
            if (json == null)
                return null;
            try {
                // The items key and each item's type are required: a missing one throws
                // JSONException and an unknown enum name IllegalArgumentException, both turned
                // into IOException below.
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(str(o, "uri"), str(o, "title"), str(o, "description"),
                            AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = str(o, "artist");
                    item.album = str(o, "album");
                    item.year = str(o, "year");
                    item.genre = str(o, "genre");
                    item.artwork = str(o, "artwork");
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                result.id = str(json, "id");
                result.name = str(json, "name");
                result.folder = str(json, "folder");
                result.ownerClass = str(json, "ownerClass");
                if (json.has("kind"))
                    result.kind = PlaylistKind.valueOf(json.getString("kind"));
                // A file without modes keeps the defaults; the activity applies its own anyway.
                if (json.has("repeatMode"))
                    result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                if (json.has("shuffleMode"))
                    result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.description = str(json, "description");
                result.author = str(json, "author");
                result.genre = str(json, "genre");
                result.artwork = str(json, "artwork");
                result.title = str(json, "title");
                result.files = strings(json, "files");
                result.descriptions = strings(json, "descriptions");
                result.types = strings(json, "types");
                result.header = str(json, "header");
                result.settings = str(json, "settings");
                result.metadata = str(json, "metadata");
                result.options = str(json, "options");
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist data", e);
            }
        }

        /**
         * Writes the playlist to a temporary file and renames it over the old one, so a load
         * never sees a half-written file. A cancelled save throws and leaves the old file.
         */
        public void save(Context ctx, String filename) throws IOException {
            // Unlike load, a cancelled save throws, so the caller knows nothing was written.
            if (!setState(LoadState.SAVING))
                throw new IOException("Save cancelled");
            File file = ctx.getFileStreamPath(filename);
            // The temporary file sits beside the target with .tmp appended, so renameTo moves it
            // over the old file within one directory.
            File temp = new File(file.getPath() + ".tmp");
            try {
                // The JSON is built before the temporary file is opened, so a JSONException here
                // leaves the old file untouched.
                byte[] bytes = toJson(playlist).toString().getBytes("UTF-8");
                OutputStream out = new FileOutputStream(temp);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                // Cancel is checked once more after writing, the last point before the old file is
                // replaced.
                if (isCancelled())
                    throw new IOException("Save cancelled");
                if (!temp.renameTo(file))
                    throw new IOException("Cannot replace " + file);
                timestamp = file.lastModified();
                setState(LoadState.DONE);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException("Cannot write playlist", e);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            } finally {
                // After a successful rename the temp file no longer exists; after any failure this
                // removes the partial copy.
                temp.delete();
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        // Moves to the given state unless cancelled, which no later state replaces.
        private synchronized boolean setState(LoadState next) {
            if (state == LoadState.CANCELLED)
                return false;
            state = next;
            return true;
        }

        /**
         * put drops null strings, kind is written only when set and null header arrays are
         * skipped, so each absence reads back as null through str(), strings() and the kind check.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("ownerClass", playlist.ownerClass);
            if (playlist.kind != null)
                json.put("kind", playlist.kind.name());
            // Both modes are always written, so a saved file restores them.
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("genre", playlist.genre);
            json.put("artwork", playlist.artwork);
            json.put("title", playlist.title);
            putStrings(json, "files", playlist.files);
            putStrings(json, "descriptions", playlist.descriptions);
            putStrings(json, "types", playlist.types);
            json.put("header", playlist.header);
            json.put("settings", playlist.settings);
            json.put("metadata", playlist.metadata);
            json.put("options", playlist.options);
            JSONArray items = new JSONArray();
            // Items are written in row order; the play order and current index are not saved.
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.getItem(i);
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("type", item.type.name());
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                o.put("genre", item.genre);
                o.put("artwork", item.artwork);
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private static void putStrings(JSONObject json, String key, String[] values) throws JSONException {
            if (values != null)
                json.put(key, new JSONArray(Arrays.asList(values)));
        }

        private static String[] strings(JSONObject json, String key) throws JSONException {
            // A missing key or a value that is not an array gives null, matching the null arrays
            // putStrings leaves out.
            JSONArray array = json.optJSONArray(key);
            if (array == null)
                return null;
            String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++)
                values[i] = array.getString(i);
            return values;
        }

        // JSONObject.put drops null values, so a missing key reads back as null.
        private static String str(JSONObject json, String key) {
            // isNull is true for a missing key and for a JSON null, so optString only runs on a
            // present value.
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
