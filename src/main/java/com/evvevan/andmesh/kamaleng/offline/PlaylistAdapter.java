/*
 * Binds a Playlist to recycled rows inflated from the row layout. Each bind sets the title, makes
 * it bold when the row is the current index, sets the description, and looks up a cache label in
 * the shared audio cache map. Click and context-menu callbacks are set on every bind. They read
 * the row's position when the event fires and pass it to the two listeners given at construction.
 * setPlaylist swaps the backing list and redraws every row; a null playlist shows no rows.
 */
package com.evvevan.andmesh.kamaleng.offline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

/**
 * The audio screen's list: a row a track with its title and description, the current track in
 * bold, and the track's audio-cache state when it has one. A tap plays the track; a long press
 * opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface PlaylistItemListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    /**
     * May be null, which gives a count of zero; it is replaced through setPlaylist.
     */
    Playlist playlist;
    private final Context context;
    private final PlaylistItemListener itemListener;
    private final ContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener,
                           ContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.itemListener = itemListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new list may differ in size, order and current index.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // A null typeface keeps the view's font family and changes only the style. NORMAL is set
        // explicitly because a recycled row may still be bold from an earlier track.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        int status = cacheStatus(item.uri);
        // GONE rather than INVISIBLE collapses the label's space, and it must be reset on recycled
        // rows that showed a label before.
        holder.status.setVisibility(status != 0 ? View.VISIBLE : View.GONE);
        // status is a string resource id, so the int overload of setText resolves it.
        if (status != 0) holder.status.setText(status);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind, so it stays
                // correct after items move without a rebind; it can be RecyclerView.NO_POSITION
                // while the row is being removed.
                itemListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
    }

    /**
     * The row's cache text from the shared audio cache, or 0 when the track has no cache state.
     */
    private static int cacheStatus(String link) {
        // Looked up on every bind, so the label reflects the cache at the time the row is drawn. A
        // missing map, a null link or an unknown link gives 0.
        AudioCacheMap map = AudioCacheService.findCache("audio_cache.dat");
        if (map == null || link == null || !map.contains(link)) return 0;
        CacheItem.CacheState state = map.getStatus(link);
        if (state == CacheItem.CacheState.QUEUED) return R.string.status_queued;
        if (state == CacheItem.CacheState.DOWNLOADING) return R.string.status_downloading;
        // The downloaded label needs both the map's cached flag and the file still on disk; an
        // entry whose file is gone shows no label.
        if (map.isCached(link) && new File(map.getPath(link)).exists()) return R.string.status_downloaded;
        return 0;
    }

    /**
     * Holds the three views so findViewById runs once per inflated row, not on every bind.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            status = (TextView) itemView.findViewById(R.id.row_status);
        }
    }
}
