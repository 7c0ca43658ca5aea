package com.ixlerel.dev364091.app614400;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /** The groups of a row's context menu, whose items all carry the row as their id. */
    private static List<Integer> groups(RecyclerView recycler, int position) {
        View row = recycler.getChildAt(position);
        ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
        row.createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
            assertEquals(position, menu.getItem(i).getItemId());
        }
        return groups;
    }

    /**
     * After the screen's own entries (here share, 4), a row offers play, or pause or resume with
     * stop and restart while it is the playing list's current track; a remote file adds the cache
     * entries; track info comes last. The item id is the row.
     */
    @Test
    public void aLongPressOffersTheEntriesThatFitTheTrackAndThePlayback() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Playlist playlist = new Playlist.PlaylistBuilder("Audioplayer_1586397157_3523e616ae/playlist_2", null)
                .addTracks(new String[]{"http://feeds.example.com/a.mp3", "http://radio.example.net/live"},
                        new String[]{"Episode", "Radio"}, new String[]{"", ""},
                        new String[]{"file", "live_stream"}).build();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra("com.ixlerel.dev364091.app614400.extra.TRACK_INDEX", 0), 0, 1);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> clicks = new ArrayList<>();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, clicks::add,
                (ContextMenu menu, int position) -> menu.add(4, position, 0, "Share"),
                playlist, R.layout.audio_list_row_audioplayer_1586397157_3523e616ae));
        activity.setContentView(recycler);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(4, 16, 17, 18, 11, 12, 13, 19, 6), groups(recycler, 0));
        assertEquals(List.of(4, 14, 6), groups(recycler, 1));
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 2);
        assertEquals(List.of(4, 15, 17, 18, 11, 12, 13, 19, 6), groups(recycler, 0));
        service.onStartCommand(new Intent(service.getStopAction()), 0, 3);
        assertEquals(List.of(4, 14, 11, 12, 13, 19, 6), groups(recycler, 0));

        recycler.getChildAt(1).performClick();
        assertEquals(List.of(1), clicks);
    }
}
