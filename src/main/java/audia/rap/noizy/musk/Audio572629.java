/*
 * Adds a second player screen: all behaviour is inherited and only the data sources are swapped.
 * The constructor points the inherited resource and playlist fields at this screen's own arrays,
 * file and playlist name. The playlist overrides route every status query and the load intent to
 * the static state of Audio572629_PlaylistManager. onPrepareDialog takes over the info dialog so
 * the fetch reports back through this screen's own listener objects.
 */
package audia.rap.noizy.musk;

import android.app.Dialog;
import android.content.Intent;

import java.io.IOException;

/**
 * The music player screen of Audio572618 under another name, with its own title, tracks, playlist
 * and playlist manager. Its track-info fetch runs through its own helpers: ItemListener,
 * TrackInfoCallback, TrackInfoRunnable and TrackInfoErrorRunnable.
 */
public class Audio572629 extends Audio572618 {

    public Audio572629() {
        // Set in the constructor, so the inherited fields already hold these values when the first
        // lifecycle callback runs.
        playlistFilename = "Audio572629_playlist.json";
        titleResId = R.string.Audio572629_activity_title;
        filesResId = R.array.Audio572629_track_files;
        titlesResId = R.array.Audio572629_track_titles;
        descriptionsResId = R.array.Audio572629_track_descriptions;
        typesResId = R.array.Audio572629_track_types;
        playlistName = "Audio572629/playlist_1012497_794668_572629";
    }

    @Override
    Class<?> getPlaylistManagerClass() {
        return Audio572629_PlaylistManager.class;
    }

    @Override
    String getActionPrefix() {
        return Audio572629_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio572629_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio572629_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    PlaylistStatus readStatus() {
        return Audio572629_PlaylistManager.getStatus(this);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audio572629_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isExpanding() {
        return Audio572629_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isSavingOrExpanding() {
        return Audio572629_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio572629_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * Preparing progress dialog 3 starts the fetch for pendingTrackItem, also after recreation,
     * through this screen's helpers. A live stream whose uri equals lastBadHtml is shown at once
     * without metadata. Other dialogs are prepared as in Audio572618.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Every dialog but the info dialog goes to the base preparation unchanged.
        if (id != MENU_GETTING_INFO_DIALOG) {
            super.onPrepareDialog(id, dialog);
            return;
        }
        // what Activity.onPrepareDialog does; Audio572618's would start its own fetch
        dialog.setOwnerActivity(this);

        // Copied once, so each branch below works on the same item.
        final AudioItem item = pendingTrackItem;
        if (item == null) {
            // posted, so dialog 3 has finished preparing before it is removed
            handler.post(new TrackInfoErrorRunnable(this));
        }
        else if (item.type.isLiveStream()) {
            if (hasNewHtml(item.uri)) {
                HttpMetadataTask task = new HttpMetadataTask(new ItemListener(this, item));
                // The screen keeps the running task in metadataTask before it starts.
                metadataTask = task;
                task.execute(item.uri);
            }
            else {
                // No request is made here; the empty metadata goes straight to showTrackInfo.
                showTrackInfo(item, ShoutcastMetadata.empty());
            }
        }
        else if (item.isAsset()) {
            // Bundled tracks are read from the asset's descriptor; all other non-stream tracks go
            // to RemoteTrackInfoTask with their uri.
            AssetInfoTask task = new AssetInfoTask(new TrackInfoCallback(this, item));
            metadataTask = task;
            try {
                // A folder prefixes the asset path: folder "songs" and uri "a.mp3" open "songs/a.mp3".
                String folder = playlist != null ? playlist.folder : null;
                // An empty or null folder leaves the uri as the whole asset path.
                task.execute(getAssets().openFd(folder != null && !"".equals(folder)
                        ? folder + "/" + item.uri : item.uri));
            } catch (IOException e) {
                e.printStackTrace();
                // openFd failed, so the task is never started. The wait dialog is dismissed and
                // the item is handed to TrackInfoRunnable, posted like the null-item case.
                dismissWaitDialog();
                handler.post(new TrackInfoRunnable(this, item));
            }
        }
        else {
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(new TrackInfoCallback(this, item));
            metadataTask = task;
            task.execute(item.uri);
        }
    }
}
