/*
 * RecyclerView adapter that shows a Playlist, which may be null and then shows no rows. Binding
 * copies each AudioItem's title and description into a TrackHolder and marks the playlist's
 * current index as selected. Each holder forwards taps to the TrackClickListener. On a long press
 * it first lets the TrackMenuListener add the screen's items. It then adds playback items, chosen
 * from playlist.playerState, and cache items, chosen from the shared AudioCacheMap entry of the
 * track's url.
 */
package com.dorrivan.aghani7;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track, with its title and description. A tap plays the track; a long press opens the
 * row's context menu, which the screen fills and to which this adapter adds the playback and cache
 * items that can act on the row. The group of an item selects the action and its id is the row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface TrackClickListener {
        void onItemClick(int index);
    }

    public interface TrackMenuListener {
        void addTrackMenuItems(ContextMenu menu, int index);
    }

    /**
     * Package-private and nullable: getItemCount reads null as an empty list, and the menu code
     * checks for null before reading it.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                           Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ from the old one, so every row is rebound and its selection
        // recomputed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no playlist there are no rows, so onBindViewHolder never reads a null playlist.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The highlight changes only when a row is bound again, so a new current track shows only
        // after the rows are refreshed.
        holder.itemView.setSelected(playlist.isCurrentIndex(position));
    }

    private void addPlaybackItems(ContextMenu menu, int row) {
        AudioService.PlaybackState state = playlist.playerState;
        // Play alone is added when the row is not the current track or the player is stopped. For
        // example, row 2 while row 0 plays offers only Play. The current row offers Resume when
        // paused and Pause otherwise, each followed by Stop and Rewind.
        if (!playlist.isCurrentIndex(row) || state == AudioService.PlaybackState.Stopped) {
            menu.add(14, row, 0, R.string.audio_context_menu_play);
            return;
        }
        if (state == AudioService.PlaybackState.Paused) {
            menu.add(15, row, 0, R.string.audio_context_menu_resume);
        } else {
            menu.add(16, row, 0, R.string.audio_context_menu_pause);
        }
        menu.add(17, row, 0, R.string.audio_context_menu_stop);
        menu.add(18, row, 0, R.string.audio_context_menu_rewind);
    }

    private void addCacheItems(ContextMenu menu, int row) {
        AudioItem item = playlist.getItem(row);
        // Tracks that are not cacheable and live sources get no cache items at all.
        if (!item.isCacheable() || item.source.isLive()) {
            return;
        }
        AudioCacheMap map = AudioCacheService.getMap(AudioCacheMap.SHARED_FILE);
        // Without a map, or for an url the map does not track, the entry is CacheItem.empty(), so
        // untracked tracks are judged like that empty item.
        CacheItem cached = map != null && map.isTracked(item.url) ? map.getItem(item.url) : CacheItem.empty();
        // A queued or running download offers only Cancel. A kept file offers only Delete.
        // Anything else offers Download and play together with Download.
        if (cached.status == CacheItem.Status.QUEUED || cached.status == CacheItem.Status.DOWNLOADING) {
            menu.add(13, row, 0, R.string.audio_context_menu_cancel_download);
        } else if (cached.kept) {
            menu.add(19, row, 0, R.string.audio_context_menu_delete_download);
        } else {
            menu.add(11, row, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, row, 0, R.string.audio_context_menu_download);
        }
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is changing,
            // and it is passed on unchecked.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int row = getAdapterPosition();
            // The screen's items are added for any row, even an invalid one. The adapter's own
            // items read the playlist's item, so they need a valid index.
            menuListener.addTrackMenuItems(menu, row);
            if (playlist != null && playlist.isValidIndex(row)) {
                addPlaybackItems(menu, row);
                addCacheItems(menu, row);
            }
        }
    }
}
