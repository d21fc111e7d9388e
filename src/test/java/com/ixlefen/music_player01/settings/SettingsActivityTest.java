/*
 * Tests SettingsActivity end to end. MainActivity is launched, the settings screen is opened from
 * it, and choices are made through the settings views. A fresh MainActivity is then checked for
 * the new layout, colour, screen-on flag and orientation. The choices are also read back through
 * PlayerSettings' static fields after loadSettings. A lyrics folder saved in settings must be the
 * one the lyrics page lists.
 */
package com.ixlefen.music_player01.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.ixlefen.music_player01.activity.MainActivity;
import com.ixlefen.music_player01.model.LyricsFile;
import com.musicplayerdo.vnm.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.host.AppHost;

/** Job 16: the settings screen and what its choices change on the screens created after it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void menuKeyOpensSettingsWhoseChoicesApplyToNewScreens() {
        MainActivity main = launchMain();
        // Before any change, the screen is kept on and orientation is locked to portrait.
        assertTrue(keepsScreenOn(main));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // Robolectric only records the activity the menu key starts. The test checks that intent
        // and then builds SettingsActivity from it itself.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();

        // Checking radio id 3 is expected to select THEME_COLORS[2], and radio id 4 selects
        // mini-bar layout 4 (activity_main_4).
        int green = SettingsActivity.THEME_COLORS[2];
        ((RadioGroup) settings.findViewById(R.id.themeColors)).check(3);
        ((RadioGroup) settings.findViewById(R.id.miniBarLayouts)).check(4);
        // Each click turns its option off, so the next MainActivity neither keeps the screen on
        // nor locks portrait.
        settings.findViewById(R.id.keepScreenOn).performClick();
        settings.findViewById(R.id.lockPortrait).performClick();
        settings.finish();

        MainActivity again = launchMain();
        // layoutResId is a private field of MainActivity, so it is read by reflection.
        assertEquals(R.layout.activity_main_4, (int) ReflectionHelpers.getField(again, "layoutResId"));
        assertEquals(green, ((ColorDrawable) again.findViewById(R.id.topMenu).getBackground()).getColor());
        assertFalse(keepsScreenOn(again));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, again.getRequestedOrientation());

        // kept for the next start of the app
        PlayerSettings.themeColor = 0;
        PlayerSettings.miniBar = 1;
        PlayerSettings.sleepModeOff = true;
        PlayerSettings.instance.loadSettings(App.getInstance());
        assertEquals(green, PlayerSettings.themeColor);
        assertEquals(4, PlayerSettings.miniBar);
        assertFalse(PlayerSettings.sleepModeOff);
    }

    @Test
    public void lyricsFolderChosenInSettingsIsWhatTheLyricsPageLists() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getExternalFilesDir("my-lyrics");
        // The file is written in UTF-16; the lyrics page is expected to list it without the .txt
        // extension.
        Files.write(new File(folder, "Other Band_Night Drive.txt").toPath(), "x".getBytes("UTF-16"));

        MainActivity main = launchMain();
        main.findViewById(R.id.menuSettings).performClick();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) settings.findViewById(R.id.lyricsFolder)).setText(folder.getPath());
        settings.findViewById(R.id.saveLyricsFolder).performClick();

        main.findViewById(R.id.menuLyrics).performClick();
        AppHost.idle();
        ListView list = main.getSupportFragmentManager().findFragmentById(R.id.containerMain)
                .getView().findViewById(R.id.grid);
        // Exactly one entry shows, named after the file in the chosen folder.
        assertEquals(1, list.getCount());
        assertEquals("Other Band_Night Drive", ((LyricsFile) list.getItemAtPosition(0)).getName());
    }

    private static MainActivity launchMain() {
        // setup takes the activity through create, start and resume; the idle call then runs its
        // queued work.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idle();
        return main;
    }

    private static boolean keepsScreenOn(Activity a) {
        // Tests only the keep-screen-on bit of the window's flags.
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
