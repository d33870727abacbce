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
		owner.removeDialog(3);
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
		owner.showDialog(2);
	}

}
