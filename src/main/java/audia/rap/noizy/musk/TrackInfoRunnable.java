/*
 * When run, swaps the getting-info dialog for the track info dialog, taking title and description
 * from item and clearing artist, album, year and shoutcast before fillTrackInfoFields copies them.
 */
package audia.rap.noizy.musk;

final class TrackInfoRunnable implements Runnable {
	
	final Audio572629 owner;
	final AudioItem item;
	
	TrackInfoRunnable(Audio572629 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio572618.MENU_GETTING_INFO_DIALOG);
		owner.dismissWaitDialog();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.fillTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio572618.MENU_TRACKINFO_DIALOG);
	}

}
