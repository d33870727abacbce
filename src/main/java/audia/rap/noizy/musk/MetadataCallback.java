/*
 * Takes tag metadata for a non-stream track, fills the owner's track-info fields (empty artist,
 * album and year when the result is null) and replaces progress dialog 3 with info dialog 2.
 */
package audia.rap.noizy.musk;

final class MetadataCallback implements AssetRetrievalListener {
	final Audio572632 owner;
	final AudioItem item;
	MetadataCallback(Audio572632 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onTrackInfoReceived(TrackInfo metadata) {
		owner.removeDialog(3);
		owner.pendingItem = null;
		
		owner.trackTitle = item.title;
		if (metadata != null) {
			owner.trackArtist = metadata.artist;
			owner.trackAlbum = metadata.album;
			owner.trackYear = metadata.year;
		}
		else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTask = null;
		owner.showDialog(2);
	}
}
