package audia.rap.noizy.musk;

final class Audio572618$17 implements AssetRetrievalListener
{
  final Audio572618 outerThis;
  final AudioItem item;

  Audio572618$17(final Audio572618 activity, final AudioItem v)
  {
    outerThis = activity;
    item = v;
  }

  @Override
  public final void onTrackInfoReceived(final TrackInfo ti)
  {
    // Dialog 3 is removed and the wait dialog dismissed before dialog 2 is shown.
    outerThis.removeDialog(3);
    outerThis.dismissWaitDialog();
    outerThis.trackInfoTitle = item.title;

    // A null result still opens the dialog, with artist, album and year blank.
    if (ti != null)
    {
      outerThis.trackInfoArtist = ti.artist;
      outerThis.trackInfoAlbum = ti.album;
      outerThis.trackInfoYear = ti.year;
    }
    else
    {
      outerThis.trackInfoArtist = "";
      outerThis.trackInfoAlbum = "";
      outerThis.trackInfoYear = "";
    }

    outerThis.trackInfoShoutcast = "";
    outerThis.trackInfoDescription = item.description;

    // The fields are assigned first so the dialog is filled with this item's values.
    outerThis.fillTrackInfoFields();
    outerThis.showingTrackInfo = true;
    outerThis.prepareTrackInfoDialog();
    outerThis.showDialog(2);
  }
}
