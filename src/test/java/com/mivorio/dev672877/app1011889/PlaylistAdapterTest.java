/*
 * Checks PlaylistAdapter on a real RecyclerView. A two-track playlist with its current index at 1
 * is laid out in a plain activity, and its second row is clicked and then long-clicked. The test
 * expects each gesture to reach its listener with that row's position. It also expects the current
 * track's title to be bold while the other row's title is not. Both listeners write into one list,
 * so the order of its entries is the order of the callbacks.
 */
package com.mivorio.dev672877.app1011889;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    /**
     * Both listeners share this list, so one assertion checks which callbacks fired and in what
     * order. JUnit makes a new instance for each test method, so the list starts empty every time.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void tapSelectsTheRowsTrackLongPressOpensItsMenuAndTheCurrentTrackIsBold() {
        Playlist playlist = new Playlist.PlaylistExpander("screen", "Tones").expand(
                new String[]{"tone_a.mp3", "tone_b.mp3"}, new String[]{"Tone A", "Tone B"},
                new String[]{"", ""}, new String[]{"asset", "asset"}).build();
        // Index 1 is Tone B, the row the test clicks, so the bold check below lands on the current
        // track.
        playlist.setCurrentIndex(1);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.OnTrackListener() {
            @Override
            public void onTrackSelected(int position) {
                calls.add("selected " + position);
            }
        }, new PlaylistAdapter.OnContextMenuListener() {
            @Override
            public void onCreateTrackContextMenu(ContextMenu menu, int position) {
                calls.add("menu " + position);
            }
        }, playlist, R.layout.audio_list_row_audio572330));
        activity.setContentView(recycler);
        // Measuring and laying out by hand at 480 by 800 pixels gives the RecyclerView its child
        // rows now, without waiting for a layout pass.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        // Child 1 is the second track here because the list is unscrolled and both rows fit in 800
        // pixels.
        View row = recycler.getChildAt(1);
        row.performClick();
        row.performLongClick();

        assertEquals("[selected 1, menu 1]", calls.toString());
        TextView title = (TextView) row.findViewById(R.id.row_title);
        assertEquals("Tone B", title.getText().toString());
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        Typeface other = ((TextView) recycler.getChildAt(0).findViewById(R.id.row_title)).getTypeface();
        // A TextView with no typeface set can return null, which counts as normal here.
        assertEquals(Typeface.NORMAL, other == null ? Typeface.NORMAL : other.getStyle());
    }
}
