/*
 * Removes progress dialog 3 and shows the unable_to_get_track_info toast when no item is available
 * to fetch.
 */
package audia.rap.noizy.musk;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	final Audio572632 owner;
	
	UnableToGetInfoRunnable(Audio572632 owner) {
		this.owner = owner;
	}
	
	@Override public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
