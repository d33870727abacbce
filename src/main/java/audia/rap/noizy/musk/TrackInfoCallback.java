package audia.rap.noizy.musk;

final class TrackInfoCallback implements AssetRetrievalListener {
	
	final Audio572629 owner;
	final AudioItem item;
	
	TrackInfoCallback(Audio572629 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		owner.removeDialog(Audio572618.MENU_GETTING_INFO_DIALOG);
		owner.dismissWaitDialog();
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
		owner.fillTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio572618.MENU_TRACKINFO_DIALOG);
	}

	/**
	 * Callback of the HTTP metadata task that fills in the track
	 * information dialog of a stream
	 */
	static final class ShoutcastCallback implements ShoutCastListener {
		final Audio572632 owner;
		final AudioItem item;
		
		ShoutcastCallback(Audio572632 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public void onMetadataReceived(ShoutcastMetadata metadata) {
			owner.onTrackInfoReady(item, metadata);
		}
		
		@Override
		public void onError(String uri, int error) {
			// remember the most recent bad stream uri for these errors
			switch (error) {
				// For these two errors the uri is remembered so later requests for a matching URI
				// are not fetched again.
				case HttpMetadataTask.ERROR_HTTP_STATUS:
				case HttpMetadataTask.ERROR_NOT_STATUS_PAGE: {
					owner.lastBadHtml = uri;
					break;
				}
			}
		}
	}
}
