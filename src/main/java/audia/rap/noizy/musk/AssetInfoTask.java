/*
 * Reads a bundled asset's tags on a worker and hands them to the listener once the task finishes.
 * The caller opens the asset's descriptor and passes it as the single parameter. The task owns
 * that descriptor from then on and closes it after the read, whether or not the read succeeds.
 */
package audia.rap.noizy.musk;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset through its file descriptor, then closes the descriptor. The
 * listener gets the result on the main thread.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final AssetRetrievalListener listener;

    AssetInfoTask(AssetRetrievalListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first parameter is read.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Assets sit inside the package file, so the retriever is given the asset's offset and
            // length within that shared descriptor rather than the whole file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // not a file the platform can read: no tags
            e.printStackTrace();
            // The listener still gets an object, with no tags set, rather than null.
            return new TrackInfo();
        } finally {
            try {
                // The retriever is released before the descriptor is closed, because it reads
                // through that descriptor until released. This runs after both the return and the
                // fallback.
                retriever.release();
                afd.close();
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
