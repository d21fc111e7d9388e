package com.ixlefen.music_player01.settings;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.audiofx.Equalizer;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.ixlefen.music_player01.format.cache.ArtworkCache;
import com.ixlefen.music_player01.loader.PlaylistManager;
import com.ixlefen.music_player01.media.player.PlaybackController;
import com.ixlefen.music_player01.media.player.PlaybackState;
import com.ixlefen.music_player01.media.player.PlayerListener;
import com.ixlefen.music_player01.model.Genre;
import com.ixlefen.music_player01.model.Track;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The application: holds the shared player, the genre map and the equalizer. The constructor does
 * nothing, because HttpFetcher extends this class; everything is set up in onCreate.
 */
public class App extends Application {

    public static final String TAG = "MusicPlayer";
    /**
     * Preference key prefix of the saved custom band levels, followed by the band index.
     */
    private static final String KEY_BAND_LEVEL = "eq_band_level_";

    public enum AppEventType {
        TRACK
    }

    private static App instance;
    private PlaybackState player;
    private HashMap<String, Genre> genres = new HashMap<String, Genre>();
    private Equalizer equalizer;

    public static App getInstance() {
        return instance;
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        PlayerSettings.instance.loadSettings(this);
        ArtworkCache.init(this);
        player = new PlaybackState(this);
        // The scan runs one query per track; getGenres broadcasts ACTION_UPDATE_MAIN_GENRES when
        // it is done.
        new Thread(new Runnable() {
            @Override
            public void run() {
                genres = PlaylistManager.getGenres(App.this);
            }
        }).start();
    }

    public PlaybackState getPlayer() {
        return player;
    }

    public HashMap<String, Genre> getGenres() {
        return genres;
    }

    public void setPlayerListener(PlayerListener listener) {
        player.setPlayerListener(listener);
    }

    public void notifyEvent(AppEventType event) {
        switch (event) {
            case TRACK:
                player.notifyTrackChanged();
                break;
        }
    }

    /**
     * Rebuilds the queue that the player saved, from the tracks still in the media store.
     *
     * @return null when no queue was saved or none of its tracks is left
     */
    public static PlaybackController restoreController(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String savedIds = prefs.getString(PlaybackState.KEY_QUEUE_IDS, "");
        if (TextUtils.isEmpty(savedIds)) {
            return null;
        }
        List<String> ids = Arrays.asList(savedIds.split(","));
        Set<String> wanted = new HashSet<String>(ids);
        Map<String, Track> found = new HashMap<String, Track>();
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                String id = c.getString(c.getColumnIndex(MediaStore.Audio.Media._ID));
                if (wanted.contains(id)) {
                    found.put(id, readTrack(c));
                }
            }
            c.close();
        }
        List<Track> tracks = new ArrayList<Track>();
        for (String id : ids) {
            if (found.containsKey(id)) {
                tracks.add(found.get(id));
            }
        }
        if (tracks.isEmpty()) {
            return null;
        }
        PlaybackController controller = new PlaybackController();
        controller.addTracks(tracks);
        int index = prefs.getInt(PlaybackState.KEY_QUEUE_INDEX, 0);
        // tracks deleted since the save make the queue shorter
        controller.moveTo(index < tracks.size() ? index : 0);
        return controller;
    }

    private static Track readTrack(Cursor c) {
        Track t = new Track();
        t.setId(c.getString(c.getColumnIndex(MediaStore.Audio.Media._ID)));
        t.setAlbumId(c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
        t.setArtistId(c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)));
        t.setTitle(c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE)));
        t.setAlbumName(c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
        t.setArtistName(c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
        t.setPath(c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA)));
        // milliseconds to whole seconds
        t.setDuration(c.getInt(c.getColumnIndex(MediaStore.Audio.Media.DURATION)) / 1000);
        return t;
    }

    /**
     * Attaches the equalizer to the player's audio session, so the player must have run. It applies
     * the saved preset, or the saved custom band levels when no preset is chosen (-1).
     */
    public void initEqualizer() {
        if (equalizer == null) {
            equalizer = new Equalizer(0, player.getAudioSessionId());
        }
        short preset = (short) PlayerSettings.getEqPreset();
        if (preset >= 0) {
            equalizer.usePreset(preset);
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
                equalizer.setBandLevel(i, (short) prefs.getInt(KEY_BAND_LEVEL + i, 0));
            }
        }
        equalizer.setEnabled(true);
    }

    /**
     * @return null until the player has run
     */
    public Equalizer getEqualizer() {
        return equalizer;
    }

    public boolean hasEqualizer() {
        return equalizer != null;
    }

    public boolean isEqualizerEnabled() {
        return equalizer != null && equalizer.getEnabled();
    }

    /**
     * The live equalizer's band levels, or the saved ones while there is none.
     */
    public Equalizer.Settings getEqualizerSettings() {
        // A temporary equalizer on session 0 tells the band count when there is no live one.
        Equalizer eq = equalizer != null ? equalizer : new Equalizer(0, 0);
        Equalizer.Settings settings = new Equalizer.Settings();
        settings.numBands = eq.getNumberOfBands();
        settings.bandLevels = new short[settings.numBands];
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        for (short i = 0; i < settings.numBands; i++) {
            settings.bandLevels[i] = equalizer != null ? equalizer.getBandLevel(i)
                    : (short) prefs.getInt(KEY_BAND_LEVEL + i, 0);
        }
        if (eq != equalizer) {
            eq.release();
        }
        return settings;
    }

    /**
     * Applies the band levels to the live equalizer, if any, and saves them. Only levels that
     * differ are set, because setting a band level turns a chosen preset into "custom".
     */
    public void saveEqualizerSettings(Equalizer.Settings settings) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        for (short i = 0; i < settings.bandLevels.length; i++) {
            if (equalizer != null && equalizer.getBandLevel(i) != settings.bandLevels[i]) {
                equalizer.setBandLevel(i, settings.bandLevels[i]);
            }
            editor.putInt(KEY_BAND_LEVEL + i, settings.bandLevels[i]);
        }
        editor.commit();
    }

    /**
     * Keeps the preset, which initEqualizer applies when the equalizer is created.
     */
    public void setEqualizerPreset(short preset) {
        PlayerSettings.instance.setEqPreset(this, preset);
    }
}
