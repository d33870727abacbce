package audia.rap.noizy.musk;

/**
 * Callback of the HTTP metadata task that fills in the track
 * information dialog of a stream
 */
final class TrackInfoCallback implements HttpMetadataTask.LoadCallback {
	final Audio572632 owner;
	final AudioItem item;
	
	TrackInfoCallback(Audio572632 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onMetadataLoaded(ShoutcastMetadata metadata) {
		owner.onTrackInfoReady(item, metadata);
	}
	
	@Override
	public void onError(String html, int error) {
		// remember the most recent bad HTML for these errors
		switch (error) {
			// For errors -1 and -3, the HTML is remembered so later requests for a matching URI
			// are not fetched again.
			case -3:
			case -1: {
				owner.lastBadHtml = html;
				break;
			}
		}
	}
}
