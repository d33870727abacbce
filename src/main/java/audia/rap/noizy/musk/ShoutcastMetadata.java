/*
 * Holds one status snapshot in fields that never change, with a single shared empty instance that
 * stands for no data.
 */
package audia.rap.noizy.musk;

/**
 * The status of a SHOUTcast (v1) server, the seven fields of its /7.html page:
 * current listeners, stream status (0 = offline), peak, max and unique listeners, bitrate (kbps)
 * and the title of the song on air.
 */
final class ShoutcastMetadata {

    /**
     * All counts are zero, so status reads as offline, and the title is "", which keeps
     * getSongTitle non-null for the empty instance.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    /**
     * Stores the values as given, with no range or null checks; the parameters follow the order of
     * the status page fields.
     */
    ShoutcastMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                      int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The shared "no metadata" instance; callers compare against it by reference.
     */
    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when the server names no song.
     */
    String getSongTitle() {
        return songTitle;
    }
}
