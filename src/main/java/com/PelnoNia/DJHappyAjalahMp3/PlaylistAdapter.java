/*
 * Binds each position of a Playlist to a row inflated from the layout id given to the constructor,
 * and reads the playlist again on every bind, so replacing it through setPlaylist redraws all
 * rows. Each ViewHolder registers itself as its row's click and context-menu listener. It turns
 * the row's adapter position into a call on the adapter's listeners. When the context menu is
 * built, the screen's listener adds its entries first, and then addCacheItems appends entries
 * chosen from the shared cache map. A null playlist counts as zero rows.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's row layout: title, description and a mark on the track
 * being played. A tap plays the track; a long press opens the row's context menu, which the
 * screen fills and the adapter ends with the row's download entries.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    /**
     * Receives the adapter position of a tapped row; it is not called while the row has no
     * position.
     */
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * Not final and may be null: getItemCount then reports 0 and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId)
    {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // The new playlist may differ in size and order, so every row and the count are
        // invalidated rather than single items.
        this.notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        // Returns null only for a missing playlist; the position is passed on unchecked.
        return (this.playlist != null) ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return (this.playlist != null) ? this.playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ViewHolder(this.inflater.inflate(this.rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        AudioItem item = this.getItem(position);
        // Paused counts as playing, so the marker stays on the current track while it is paused.
        // The bind reads playlist without a null check, because with a null playlist the count is
        // 0 and no row is bound.
        boolean playing = (this.playlist.playerState == AudioService.PlaybackState.Playing)
                || (this.playlist.playerState == AudioService.PlaybackState.Paused);

        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // INVISIBLE rather than GONE keeps the marker's space, so titles do not shift when the
        // current track changes.
        holder.nowPlaying.setVisibility((playing && this.playlist.isCurrentIndex(position)) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A downloadable row offers the cache entries its state allows, under the group ids the screens'
     * onContextItemSelected handles: 11 download and play, 12 download, 13 cancel, 19 delete.
     */
    private void addCacheItems(ContextMenu menu, int position)
    {
        AudioItem item = this.getItem(position);

        // Missing, unplayable and live items get no cache entries, so their menu holds only the
        // screen's entries.
        if((item == null) || !item.isPlayable() || item.source.isLive())
        {
            return;
        }

        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // Without a cache map, the empty cache item decides which branch is taken.
        CacheItem cacheItem = (cache != null) ? cache.getItem(item.uri) : CacheItem.empty();

        // The item id is the row position, so the handler knows which track the entry is for. For
        // example, a queued track at row 3 gets only group 13 with id 3.
        if((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING))
        {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        else if(cacheItem.downloaded)
        {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
        else
        {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final View nowPlaying;

        ViewHolder(View itemView)
        {
            super(itemView);
            this.title = (TextView)itemView.findViewById(R.id.title);
            this.description = (TextView)itemView.findViewById(R.id.description);
            this.nowPlaying = itemView.findViewById(R.id.now_playing);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // Is NO_POSITION while the row is being removed or the data change is not yet laid
            // out; taps then do nothing.
            int position = this.getAdapterPosition();

            if((position != RecyclerView.NO_POSITION) && (PlaylistAdapter.this.itemClickListener != null))
            {
                PlaylistAdapter.this.itemClickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            int position = this.getAdapterPosition();

            if((position != RecyclerView.NO_POSITION) && (PlaylistAdapter.this.contextMenuListener != null))
            {
                PlaylistAdapter.this.contextMenuListener.onCreateContextMenu(menu, position);
                // Cache entries are appended only after the screen's entries, and only when a
                // screen listener is set.
                PlaylistAdapter.this.addCacheItems(menu, position);
            }
        }
    }
}
