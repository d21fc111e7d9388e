/*
 * Keeps user preferences in static fields that mirror the default SharedPreferences. loadSettings
 * reads each key the setters write, plus themes_picker, into the statics in one pass. Each setter
 * writes one key with a synchronous commit and also updates its static, so getMiniBarLayout,
 * getPlayerVolume and getEqPreset read memory rather than storage. Code that reads the statics
 * before loadSettings runs gets the field initializers instead.
 */
package com.ixlefen.music_player01.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixlefen.music_player01.format.file.FileUtils;
import com.musicplayerdo.vnm.R;

/**
 * Contains user preferences.
 */
public class PlayerSettings {
    /**
     * Shared handle for calling the instance setters; the private constructor stops other classes
     * from creating more, though all state sits in static fields.
     */
    public static PlayerSettings instance = new PlayerSettings();
    public static int themeColor;
    private static int playerVolume;
    public static int unsetMiniBarMode = -1;
    /**
     * Mini bar layout choice. Values 2 to 5 pick a matching layout in getMiniBarLayout, and any
     * other value, including the initial 1, falls back to the first.
     */
    public static int miniBar = 1;
    public static int unsetNotificationMode = -1;
    public static int notificationMiniBar = 2;
    public static String lyricsFolder;
    public static int coverSize = 600;
    public static boolean sleepModeOff;
    public static boolean portraitModeOff;
    private static int eqPreset;

    private PlayerSettings() {
    }

    /**
     * Get View (mini bar) layout resource id by custom preference
     * @param context
     * @return layout resource id
     */
    public static int getMiniBarLayout(Context context) {
        // The context argument is not read. Example: miniBar 3 selects activity_main_3, while 0, 6
        // or -1 land in default and give activity_main_1.
        int miniBarLayout;
        switch (miniBar) {
            case 2:
                miniBarLayout = R.layout.activity_main_2;
                break;
            case 3:
                miniBarLayout = R.layout.activity_main_3;
                break;
            case 4:
                miniBarLayout = R.layout.activity_main_4;
                break;
            case 5:
                miniBarLayout = R.layout.activity_main_5;
                break;
            default:
                miniBarLayout = R.layout.activity_main_1;
                break;
        }
        return miniBarLayout;
    }

    public static int getPlayerVolume() {
        return playerVolume;
    }

    public static int getEqPreset() {
        return eqPreset;
    }

    /**
     * Fetches the default preferences each time; callers do this once per key rather than keeping
     * the object.
     */
    private SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setMiniBar(Activity context, int mode) {
        // commit writes synchronously and blocks the calling thread until the value is stored; the
        // static changes only after the write returns.
        getPreferences(context).edit().putInt("mini_bar", mode).commit();
        miniBar = mode;
    }

    public void setEqPreset(Context context, int preset) {
        eqPreset = preset;
        getPreferences(context).edit().putInt("eq_preset", preset).commit();
    }

    public void setSleepModeOff(Context context, Boolean sleepModeOff) {
        this.sleepModeOff = sleepModeOff;
        getPreferences(context.getApplicationContext()).edit().putBoolean("sleep_mode_off",
                sleepModeOff).commit();
    }

    public void setLyricsFolder(Context context, String folder) {
        lyricsFolder = folder;
        getPreferences(context).edit().putString("lyrics_folder", folder).commit();
    }

    /**
     * These values replace the field initializers. Defaults apply only to keys never written: mini
     * bar and notification mini bar 1, both mode flags true, eq preset -1, volume 100 and lyrics
     * folder FileUtils.lyricsDir. So on a fresh install notificationMiniBar becomes 1, not the
     * initial 2.
     */
    public void loadSettings(App context) {
        themeColor = getPreferences(context).getInt(
                "themes_picker", -15444611);
        miniBar = getPreferences(context).getInt("mini_bar", 1);
        notificationMiniBar = getPreferences(context).getInt("notification_mini_bar", 1);
        sleepModeOff = getPreferences(context).getBoolean("sleep_mode_off", true);
        portraitModeOff = getPreferences(context).getBoolean("portrait_mode_off", true);
        eqPreset = getPreferences(context).getInt("eq_preset", -1);
        // The key spelling player_volum must match the one in setPlayerVolume, or the stored
        // volume is never read back.
        playerVolume = getPreferences(context).getInt("player_volum", 100);
        lyricsFolder = getLyricsFolder(context);
    }

    /**
     * Reads storage directly rather than the static, so it returns the last committed folder even
     * before loadSettings has run.
     */
    public String getLyricsFolder(Context context) {
        return getPreferences(context).getString("lyrics_folder", FileUtils.lyricsDir);
    }

    public void setNotificationMiniBar(Activity context, int mode) {
        getPreferences(context).edit().putInt("notification_mini_bar", mode).commit();
        notificationMiniBar = mode;
    }

    public void setPlayerVolume(Context context, int volume) {
        this.playerVolume = volume;
        getPreferences(context.getApplicationContext()).edit().putInt("player_volum", volume).commit();
    }

    public void setPortraitModeOff(Context context, Boolean portraitModeOff) {
        this.portraitModeOff = portraitModeOff;
        getPreferences(context.getApplicationContext()).edit().putBoolean("portrait_mode_off",
                portraitModeOff).commit();
    }
}
