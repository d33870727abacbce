/*
 * Posted when a track's metadata cannot be read; it replaces progress dialog 3 with info dialog 2,
 * filled only with the item's own title and description.
 */
package audia.rap.noizy.musk;

final class TrackInfoFailureRunnable implements Runnable {
	final Audio572632 owner;
	final AudioItem item;
	
	TrackInfoFailureRunnable(Audio572632 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override public void run() {
		owner.removeDialog(3);
		owner.pendingItem = null;
		owner.pendingTask = null;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
