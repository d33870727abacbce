package audia.rap.noizy.musk;

import android.os.AsyncTask;

/**
 * A task that gathers the info of one track off the main thread: the status of a live stream
 * (HttpMetadataTask) or the tags of a bundled or remote file (AssetInfoTask, RemoteTrackInfoTask).
 * A screen keeps the running one, so cancelling the progress dialog or leaving can cancel it. Once
 * cancelled, a task calls its listener no more.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
