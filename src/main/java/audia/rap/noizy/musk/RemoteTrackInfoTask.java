/*
 * Reads a remote file's tags with MediaMetadataRetriever on the worker thread and hands them to
 * the listener. A failed read yields a TrackInfo with every tag null, not a null result.
 */
package audia.rap.noizy.musk;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL. The listener gets the result on the main
 * thread.
 */
class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final AssetRetrievalListener listener;

    RemoteTrackInfoTask(AssetRetrievalListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // params[0] is the URL, and the empty header map adds no request headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // unreachable, or not a file the platform can read: no tags
            e.printStackTrace();
            return new TrackInfo();
        } finally {
            try {
                // The retriever is released on every path, including after a failed setDataSource.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoReceived(info);
    }
}
