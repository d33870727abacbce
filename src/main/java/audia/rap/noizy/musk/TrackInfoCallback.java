package audia.rap.noizy.musk;

final class TrackInfoCallback implements TrackInfoListener {
	
	final Audio572629 owner;
	final AudioItem item;
	
	TrackInfoCallback(Audio572629 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.protectTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year rather than
		// nulls.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared here, whatever earlier metadata set.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
