package audia.rap.noizy.musk;

import android.widget.Toast;

final class Audio572618$19 implements Runnable
{
  final Audio572618 outerThis;

  Audio572618$19(final Audio572618 activity)
  {
    outerThis = activity;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is closed and failure is reported by toast; dialog 2 is not opened.
    outerThis.removeDialog(3);
    Toast.makeText(outerThis, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
