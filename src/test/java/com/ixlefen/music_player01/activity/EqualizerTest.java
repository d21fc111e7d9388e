/*
 * Robolectric tests of the equalizer screens reached from the main screen's menu: choosing a
 * preset, adjusting the custom band sliders, and refusing to open before anything has played. Each
 * test builds MainActivity and, where it needs the equalizer, starts playback by tapping the first
 * song. It then opens screens with MenuActivityTest.startNext and checks the live Equalizer held
 * by App and the saved preferences.
 */
package com.ixlefen.music_player01.activity;

import static com.ixlefen.music_player01.activity.MenuActivityTest.startNext;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.audiofx.Equalizer;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixlefen.music_player01.settings.App;
import com.ixlefen.music_player01.settings.PlayerSettings;
import com.musicplayerdo.vnm.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.host.AppHost;

/** Job 15: the equalizer's presets and custom band sliders, opened from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {
    /**
     * Set by playSomething or by the test itself; openEqualizer clicks the menu entry on it.
     */
    private MainActivity main;

    @Test
    public void presetChosenFromTheListIsAppliedKeptAndMarked() {
        playSomething();
        Activity eq = openEqualizer();
        ListView list = eq.findViewById(R.id.equalizerPreset);
        // Row order of the preset list, with Custom first.
        assertEquals(Arrays.asList("Custom", "Rock", "Pop", "Jazz", "Flat", "Dance", "Classical",
                "Normal"), rows(list));

        int jazz = rows(list).indexOf("Jazz");
        // Choosing a preset closes the list, applies the preset to the live equalizer and saves it
        // under "eq_preset".
        list.performItemClick(list.getChildAt(jazz), jazz, list.getItemIdAtPosition(jazz));
        assertTrue(eq.isFinishing());
        Equalizer live = App.getInstance().getEqualizer();
        assertEquals(4, live.getCurrentPreset());
        assertArrayEquals(new short[] {400, 200, -200, 200, 500}, live.getProperties().bandLevels);
        // The default -9 makes a missing key fail the check instead of matching a real value.
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(main).getInt("eq_preset", -9));

        ListView again = openEqualizer().findViewById(R.id.equalizerPreset);
        int red = main.getResources().getColor(R.color.red);
        // On reopening, the chosen row is drawn red and the others, Custom included, are drawn in
        // the theme colour.
        assertEquals(PlayerSettings.themeColor, color(again, 0));
        assertEquals(red, color(again, rows(again).indexOf("Jazz")));
        assertEquals(PlayerSettings.themeColor, color(again, rows(again).indexOf("Rock")));
    }

    @Test
    public void customSlidersSetAndSaveBandLevels() {
        playSomething();
        Activity eq = openEqualizer();
        ListView list = eq.findViewById(R.id.equalizerPreset);
        list.getChildAt(0).performClick();
        // -1 means no preset, so App.initEqualizer loads the saved band levels instead.
        assertEquals(-1, PlayerSettings.getEqPreset());
        // The Custom row goes on to the slider screen and closes the preset list.
        Activity custom = startNext(eq);
        assertTrue(eq.isFinishing());

        ViewGroup rows = custom.findViewById(R.id.containerRows);
        assertEquals(5, rows.getChildCount());
        assertEquals("60 Hz", ((TextView) rows.getChildAt(0).findViewById(R.id.topText)).getText());
        assertEquals("14000 Hz", ((TextView) rows.getChildAt(4).findViewById(R.id.topText)).getText());
        assertEquals("-15 dB", ((TextView) rows.getChildAt(0).findViewById(R.id.left)).getText());
        assertEquals("15 dB", ((TextView) rows.getChildAt(0).findViewById(R.id.right)).getText());
        SeekBar bass = rows.getChildAt(0).findViewById(R.id.seekBar);
        // Bars run from 0 to 3000 for levels -1500 to 1500, so progress is level + 1500; setting
        // 2100 below gives level 600, which is also saved.
        assertEquals(3000, bass.getMax());
        assertEquals(App.getInstance().getEqualizer().getBandLevel((short) 0) + 1500, bass.getProgress());

        bass.setProgress(2100);
        assertEquals(600, App.getInstance().getEqualizer().getBandLevel((short) 0));
        assertEquals(600, PreferenceManager.getDefaultSharedPreferences(main)
                .getInt("eq_band_level_0", 0));
        SeekBar treble = rows.getChildAt(4).findViewById(R.id.seekBar);
        treble.setProgress(0);
        // For every pair of bars, the thumbs must share bounds exactly when their progress is
        // equal, so each thumb is drawn where its own value puts it.
        for (int i = 0; i < 5; i++) {
            for (int j = i + 1; j < 5; j++) {
                SeekBar a = rows.getChildAt(i).findViewById(R.id.seekBar);
                SeekBar b = rows.getChildAt(j).findViewById(R.id.seekBar);
                assertEquals(a.getProgress() == b.getProgress(),
                        a.getThumb().getBounds().equals(b.getThumb().getBounds()));
            }
        }
    }

    @Test
    public void equalizerBeforeThePlayerHasRunAsksToPlayFirst() {
        // No song is tapped here, so App has no equalizer yet.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idle();
        Activity eq = openEqualizer();
        // The screen closes at once, and the toast asks for the player to be run first.
        assertTrue(eq.isFinishing());
        assertEquals(eq.getString(R.string.msg_run_player_first), ShadowToast.getTextOfLatestToast());
    }

    /** Launches the main screen and taps the first song, so the player runs. */
    private void playSomething() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idle();
        ListView songs = main.findViewById(R.id.grid);
        // Tapping row 0 of the Songs list starts playback, which the equalizer needs for its audio
        // session.
        songs.performItemClick(songs.getChildAt(0), 0, songs.getItemIdAtPosition(0));
        AppHost.idle();
        assertTrue(App.getInstance().getPlayer().isPlaying());
    }

    private Activity openEqualizer() {
        // Opens the equalizer from the main menu and builds whichever screen that click started.
        main.findViewById(R.id.menuEqualizer).performClick();
        return startNext(main);
    }

    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        // Reads only the rows currently laid out as children, so all presets must fit on the
        // screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return out;
    }

    private static int color(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.title)).getCurrentTextColor();
    }
}
