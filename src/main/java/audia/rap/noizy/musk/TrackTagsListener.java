/*
 * Turns a file's tags into the track info dialog on Audio572618. It clears the waiting dialogs,
 * takes the title and description from the item and the artist, album and year from the tags, and
 * then shows MENU_TRACKINFO_DIALOG.
 */
package audia.rap.noizy.musk;

final class TrackTagsListener implements AssetRetrievalListener
{
  final Audio572618 activity;
  final AudioItem item;

  TrackTagsListener(final Audio572618 activity, final AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoReceived(final TrackInfo info)
  {
    // Dialog 3 is removed and the wait dialog dismissed before dialog 2 is shown.
    activity.removeDialog(Audio572618.MENU_GETTING_INFO_DIALOG);
    activity.dismissWaitDialog();
    activity.trackInfoTitle = item.title;

    // A null result still opens the dialog, with artist, album and year blank.
    if (info != null)
    {
      // A non-null result is copied as it is, so a tag the file lacks stays null rather than
      // blank.
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }

    // A file has no stream status, so the SHOUTcast field is blanked here.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;

    // The fields are assigned first so the dialog is filled with this item's values.
    activity.fillTrackInfoFields();
    activity.showingTrackInfo = true;
    activity.prepareTrackInfoDialog();
    activity.showDialog(Audio572618.MENU_TRACKINFO_DIALOG);
  }
}
