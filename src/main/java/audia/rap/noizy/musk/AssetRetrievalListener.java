package audia.rap.noizy.musk;

/**
 * Receives, on the main thread, the tags an AssetInfoTask or RemoteTrackInfoTask read. It is not
 * called once the task is cancelled.
 */
interface AssetRetrievalListener {

    /**
     * info is never null from the tasks; its fields are null where the file has no such tag or
     * could not be read.
     */
    void onTrackInfoReceived(TrackInfo info);
}
