package com.ixlefen.music_player01.media.player;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ixlefen.music_player01.settings.App;

/**
 * Runs while the app plays and takes the commands of the widgets and of MainActivity. The player
 * itself is App's.
 */
public class PlayerService extends Service {

	private static final String ACTION_STOP = "com.tricode.com.emoji.music_player01.stop";
	private static final String ACTION_TOGGLE_PLAY = "com.acmesoft.com.emoji.music_player01.toggle_play";
	private static final String ACTION_NEXT = "com.acmesoft.com.emoji.music_player01.next";
	private static final String ACTION_PREV = "com.acmesoft.com.emoji.music_player01.prev";

	private static PlayerService instance;

	/**
	 * @return the running service, or null when it is not running
	 */
	public static PlayerService getInstance(Context context) {
		return instance;
	}

	public PlaybackState getPlaybackState() {
		return App.getInstance().getPlayer();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		PlaybackState state = getPlaybackState();
		if (ACTION_STOP.equals(action)) {
			state.stop();
		} else if (ACTION_TOGGLE_PLAY.equals(action)) {
			if (state.isPlaying()) {
				state.pause();
			} else {
				state.play();
			}
		} else if (ACTION_NEXT.equals(action)) {
			state.next();
		} else if (ACTION_PREV.equals(action)) {
			state.previous();
		}
		// not restarted with a null intent
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
