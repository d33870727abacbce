package audia.rap.noizy.musk;

final class ItemListener implements ShoutCastListener {
	
	final Audio572629 owner;
	final AudioItem item;
	
	ItemListener(Audio572629 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataReceived(ShoutcastMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int type) {
		// Only error types -3 and -1 keep the returned HTML on the owner; other types are dropped.
		if (type == -3 || type == -1) {
			owner.lastBadHtml = html;
		}
	}

}
