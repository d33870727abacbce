/*
 * Closes MENU_GETTING_INFO_DIALOG on Audio572618 and shows a long toast when track info cannot be
 * had.
 */
package audia.rap.noizy.musk;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable
{
  final Audio572618 activity;

  TrackInfoUnavailableRunnable(final Audio572618 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is closed and failure is reported by toast; dialog 2 is not opened.
    activity.removeDialog(Audio572618.MENU_GETTING_INFO_DIALOG);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
