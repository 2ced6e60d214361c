/*
 * Binds a Playlist to RecyclerView rows. Each row's title comes from the playlist item at its
 * position, and only the row at the playlist's current index shows its indicator. Taps and
 * context-menu requests go to the two listeners along with the row's adapter position. setPlaylist
 * swaps the data and redraws every row, and a null playlist shows no rows.
 */
package com.rennonor.lagubarat.terbaruoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** One row per track of a playlist, the current track marked; rows answer taps and long presses. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final View indicator;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            indicator = row.findViewById(R.id.row_indicator);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Layout resource inflated for each row; it must contain the row_title and row_indicator views
     * that TrackHolder looks up.
     */
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row, because the new list may differ in size and in
        // its current track.
        notifyDataSetChanged();
    }

    /** The track at the index, or null if there is none. */
    public AudioItem getItem(int index) {
        return playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist yields zero rows, so onBindViewHolder, which calls playlist directly,
        // only runs while a playlist is set.
        return playlist != null ? playlist.getSize() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder rather than at bind time. They read the position
        // when the event fires, so a recycled row reports the position it now shows.
        // getAdapterPosition gives NO_POSITION (-1) if the row has left the adapter.
        final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View row) {
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View row, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        // INVISIBLE rather than GONE keeps the indicator's space, so titles stay aligned whichever
        // row is current.
        holder.indicator.setVisibility(position == playlist.getCurrentIndex() ? View.VISIBLE : View.INVISIBLE);
    }
}
