package audia.rap.noizy.musk;

final class Audio572618$16 implements ShoutCastListener
{
  final Audio572618 outerThis;
  final AudioItem item;

  Audio572618$16(final Audio572618 activity, final AudioItem v)
  {
    outerThis = activity;
    item = v;
  }

  @Override
  public final void onError(final String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the returned HTML; all other errors are ignored.
    if ((errorCode != -3) && (errorCode != -1))
      return;

    outerThis.lastBadHtml = html;
  }

  @Override
  public final void onMetadataReceived(final ShoutcastMetadata smd)
  {
    // Track info for a stream is shown for the item this listener was created with.
    outerThis.showTrackInfo(item, smd);
  }
}
