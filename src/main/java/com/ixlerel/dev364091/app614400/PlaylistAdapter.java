package com.ixlerel.dev364091.app614400;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist, each from the screen's row layout. A tap on a row goes
 * to the screen's item click. A long-press opens the row's context menu: the screen adds its own
 * entries, then the adapter adds the track-info, cache and playback entries that the screens
 * handle in onContextItemSelected, with the action as the group and the row as the item id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Gets the adapter position, which is -1 for a row that is not laid out yet.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * description is null when the row layout has no row_description, so binding checks it.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title, description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Null gives no rows: getItemCount is 0, so onBindViewHolder, which reads this without a null
     * check, is not reached.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist,
                           int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Refreshes every row, since the new list may differ in size and order.
        notifyDataSetChanged();
    }

    /** Null outside the list. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The RecyclerView attaches the row itself, so attachToRoot is false; the parent still
        // supplies the layout params.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        // A row that is not laid out yet reports -1, which the screens ignore.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // The listeners are set once per holder and read the position when they fire, so a
        // recycled holder reports the row it now shows.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                createContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    /**
     * The current row is marked; while its list plays or is paused, its icon shows which. The
     * state is the playlist's, which the service keeps up to date on the list it plays.
     */
    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        if (holder.description != null) {
            holder.description.setText(item != null ? item.description : "");
        }
        boolean current = playlist.isCurrent(position);
        // Marks the current row, stopped or not, for the layout's activated state.
        holder.itemView.setActivated(current);
        AudioService.PlayerState state = playlist.playerState;
        if (current && state != AudioService.PlayerState.Stopped) {
            holder.state.setImageResource(state == AudioService.PlayerState.Paused
                    ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so titles line up across rows.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * After the screen's own entries, in the groups that the screens' onContextItemSelected
     * handles: play (14), or for the current row of a playing list pause (16; resume, 15, when
     * paused), stop (17) and restart (18); download and play (11), download (12), cancel download
     * (13) and delete (19) for a track the cache can hold, whose cache state the screens' handlers
     * check; track info (6) unless the screen added it.
     */
    void createContextMenu(ContextMenu menu, int position) {
        // The screen's entries go first so that hasGroup can see a track-info entry the screen
        // added.
        contextMenuListener.onCreateItemContextMenu(menu, position);
        AudioItem item = getItem(position);
        // With no item (position -1 or out of range), only the screen's entries remain.
        if (item == null) {
            return;
        }
        AudioService.PlayerState state = playlist.playerState;
        boolean active = playlist.isCurrent(position) && state != AudioService.PlayerState.Stopped;
        if (!active) {
            // The item id is the row position, which the handlers use to find the track.
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        } else {
            if (state == AudioService.PlayerState.Paused) {
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
            } else {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        if (item.isCacheable()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
        // Keeps the menu from showing track info twice.
        if (!hasGroup(menu, 6)) {
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    private static boolean hasGroup(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return true;
            }
        }
        return false;
    }
}
