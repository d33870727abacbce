package audia.rap.noizy.musk;

final class Audio572618$18 implements Runnable
{
  final Audio572618 outerThis;
  final AudioItem item;

  Audio572618$18(final Audio572618 activity, final AudioItem v)
  {
    outerThis = activity;
    item = v;
  }

  @Override
  public final void run()
  {
    // This path has no metadata, so only the item's title and description are shown.
    outerThis.removeDialog(3);
    outerThis.dismissWaitDialog();
    // The dialog is prepared before the fields are filled, the reverse of the callback path.
    outerThis.prepareTrackInfoDialog();
    outerThis.trackInfoTitle = item.title;
    outerThis.trackInfoArtist = "";
    outerThis.trackInfoAlbum = "";
    outerThis.trackInfoYear = "";
    outerThis.trackInfoShoutcast = "";
    outerThis.trackInfoDescription = item.description;
    outerThis.fillTrackInfoFields();
    outerThis.showingTrackInfo = true;
    outerThis.showDialog(2);
  }
}
