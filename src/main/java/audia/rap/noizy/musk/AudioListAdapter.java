/*
 * Backs the RecyclerView of a player screen. It takes rows from the current Playlist and creates
 * one RowHolder per row view. Row taps and long presses are forwarded to the screen's two listener
 * interfaces with the row's adapter position. setPlaylist swaps the data and redraws every row.
 */
package audia.rap.noizy.musk;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row per item, in the row layout the screen names. A tap reports
 * the row to the click listener; a long press builds the row's context menu through the context
 * menu listener, and the menu's items go to the activity's onContextItemSelected. The current
 * track's row is drawn activated.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null, which gives zero rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist,
                            int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also refreshes which row is drawn activated.
        notifyDataSetChanged();
    }

    // The AudioItem at the position, or null without a playlist or for a position outside it.
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        if (item == null)
            return;
        // A track without a title shows its uri.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        // The activated state is set only while binding, so rows change their highlight only when
        // the adapter is told to rebind.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Reports the adapter's position at tap time, not the position the row was bound at,
            // so it reflects later inserts and removals.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            // Passes the adapter position for the same reason as onClick. The screen builds the
            // menu for that row.
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
