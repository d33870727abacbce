/*
 * Routes a live stream's status task back to Audio572618: failed status pages are noted on the
 * activity, and the final metadata, null included, goes to showTrackInfo with the stored item.
 */
package audia.rap.noizy.musk;

final class StreamInfoListener implements ShoutCastListener
{
  final Audio572618 activity;
  final AudioItem item;

  StreamInfoListener(final Audio572618 activity, final AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(final String uri, int errorCode)
  {
    // Only these two errors keep the stream uri; all other errors are ignored.
    if ((errorCode != HttpMetadataTask.ERROR_HTTP_STATUS) && (errorCode != HttpMetadataTask.ERROR_NOT_STATUS_PAGE))
      return;

    // Each call overwrites the field, so it holds only the latest such uri.
    activity.lastBadHtml = uri;
  }

  @Override
  public final void onMetadataReceived(final ShoutcastMetadata metadata)
  {
    // Track info for a stream is shown for the item this listener was created with.
    activity.showTrackInfo(item, metadata);
  }
}
