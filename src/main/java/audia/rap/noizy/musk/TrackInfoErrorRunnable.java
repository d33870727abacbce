/*
 * When run, removes the getting-info dialog and shows a long toast on the owner, which serves as
 * the Context, saying track info could not be fetched.
 */
package audia.rap.noizy.musk;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio572629 owner;
	
	TrackInfoErrorRunnable(Audio572629 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio572618.MENU_GETTING_INFO_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
