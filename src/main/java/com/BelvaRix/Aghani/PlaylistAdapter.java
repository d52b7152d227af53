package com.BelvaRix.Aghani;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A screen's track list: one row a playlist item, made from the screen's row layout. A row shows
 * the item's title (R.id.audio_title), its description (R.id.audio_description) and, in
 * R.id.audio_state, the state that the running AudioCacheService keeps for the item's URI:
 * playing, paused, downloading or cached. A row layout may leave out any of these views.
 */
final class PlaylistAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final int rowLayout;
    private Playlist playlist;

    PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Shows another playlist in the same list, which keeps its scroll state.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
        AudioItem item = playlist.getItem(position);
        TextView title = (TextView) row.findViewById(R.id.audio_title);
        if (title != null) {
            title.setText(item.getTitle());
        }
        TextView description = (TextView) row.findViewById(R.id.audio_description);
        if (description != null) {
            description.setText(item.getDescription());
            description.setVisibility(TextUtils.isEmpty(item.getDescription()) ? View.GONE : View.VISIBLE);
        }
        ImageView state = (ImageView) row.findViewById(R.id.audio_state);
        if (state != null) {
            int icon = stateIcon(AudioCacheService.running, item.getUri());
            if (icon != 0) {
                state.setImageResource(icon);
                state.setVisibility(View.VISIBLE);
            } else {
                state.setVisibility(View.INVISIBLE);
            }
        }
        return row;
    }

    /**
     * The icon for an entry's cache state, or 0 for none (no cache service, no entry, stopped,
     * cancelled or failed and not cached).
     */
    static int stateIcon(CacheStore cache, String uri) {
        if (cache == null || !cache.hasItem(uri)) {
            return 0;
        }
        switch (cache.getStatus(uri)) {
        case PLAYING:
        case STREAMING:
            return android.R.drawable.ic_media_play;
        case PAUSED:
            return android.R.drawable.ic_media_pause;
        case QUEUED:
        case DOWNLOADING:
            return android.R.drawable.stat_sys_download;
        case DOWNLOADED:
        case READY:
            return android.R.drawable.stat_sys_download_done;
        default:
            return cache.isCached(uri) ? android.R.drawable.stat_sys_download_done : 0;
        }
    }
}
