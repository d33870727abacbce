package audia.rap.noizy.musk;

/**
 * Receives what an HttpMetadataTask found out about a live stream. Neither method is called once
 * the task is cancelled.
 */
interface ShoutCastListener {

    /**
     * Called on the main thread when the task ends: the stream's status, or null when it could not
     * be had (onError was called first).
     */
    void onMetadataReceived(ShoutcastMetadata metadata);

    /**
     * Called on the task's worker thread when the status could not be had. uri is the stream uri
     * whose status page failed; errorCode is one of HttpMetadataTask's ERROR_ codes.
     */
    void onError(String uri, int errorCode);
}
