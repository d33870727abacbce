/*
 * Holds the title, artist, album and year as plain strings, set all at once by read or left null
 * by the default constructor.
 */
package audia.rap.noizy.musk;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. A field is null where the file has no such tag or could not be read.
 */
final class TrackInfo {

    String title;
    String artist;
    String album;
    String year;

    /**
     * Reads the tags of the retriever's data source.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // Each key is queried on its own, so a tag the source lacks comes back null without
        // affecting the others.
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
