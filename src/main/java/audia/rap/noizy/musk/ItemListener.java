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
	public final void onError(String uri, int type) {
		// Only these two errors keep the stream uri on the owner; other errors are dropped.
		if (type == HttpMetadataTask.ERROR_HTTP_STATUS || type == HttpMetadataTask.ERROR_NOT_STATUS_PAGE) {
			owner.lastBadHtml = uri;
		}
	}

}
