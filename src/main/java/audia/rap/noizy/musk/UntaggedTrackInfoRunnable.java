/*
 * Shows the track info dialog for an item without reading any tags. It closes the waiting dialogs,
 * fills the fields from the item with blank tags and opens MENU_TRACKINFO_DIALOG.
 */
package audia.rap.noizy.musk;

final class UntaggedTrackInfoRunnable implements Runnable
{
  final Audio572618 activity;
  final AudioItem item;

  UntaggedTrackInfoRunnable(final Audio572618 activity, final AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This path has no metadata, so only the item's title and description are shown.
    activity.removeDialog(Audio572618.MENU_GETTING_INFO_DIALOG);
    activity.dismissWaitDialog();
    // The dialog is prepared before the fields are filled, the reverse of the callback path.
    activity.prepareTrackInfoDialog();
    activity.trackInfoTitle = item.title;
    // The fields live on the activity, so blanks replace any values left over from the previous
    // item.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.fillTrackInfoFields();
    activity.showingTrackInfo = true;
    activity.showDialog(Audio572618.MENU_TRACKINFO_DIALOG);
  }
}
