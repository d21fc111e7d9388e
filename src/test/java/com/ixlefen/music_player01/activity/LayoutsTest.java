/*
 * Inflates every layout resource found by reflection, then checks that the main screen contains
 * the player bar's views.
 */
package com.ixlefen.music_player01.activity;

import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.musicplayerdo.vnm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Every layout inflates, and the main screen holds the player bar's views.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflatesAndMainShowsPlayerBar() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Each public field of R.layout is a layout id; it is inflated against a FrameLayout
        // parent without attaching, and the field name labels any failure.
        for (Field layout : R.layout.class.getFields()) {
            assertNotNull(layout.getName(),
                    inflater.inflate(layout.getInt(null), new FrameLayout(activity), false));
        }
        // All of these ids must be present once MainActivity is set up.
        for (int id : new int[] {R.id.sliding_panel, R.id.main, R.id.playerBar, R.id.titleSong,
                R.id.titleArtist, R.id.play_pause, R.id.next, R.id.previous, R.id.seekBar}) {
            assertNotNull(activity.findViewById(id));
        }
    }
}
