package com.ixlefen.music_player01.media.player;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.ixlefen.music_player01.media.player.PlaybackController.PlaybackMode;
import com.ixlefen.music_player01.model.Track;
import com.ixlefen.music_player01.settings.App;
import com.ixlefen.music_player01.settings.PlayerSettings;
import com.ixlefen.music_player01.widget.OneWidget;
import com.ixlefen.music_player01.widget.TwoWidget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The one player of the app, over a single MediaPlayer that is created when the first track
 * starts. Its callbacks, and those of the listener, run on the main thread.
 */
public class PlaybackState implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnBufferingUpdateListener {

	private static final String ACTION_UPDATE_PLAYING_ROW = "com.tricode.com.emoji.music_player01.media.player.ACTION_UPDATE_PLAYING_ROW";
	/**
	 * Preference keys of the saved queue, read back by App.restoreController.
	 */
	public static final String KEY_QUEUE_IDS = "queue_track_ids";
	public static final String KEY_QUEUE_INDEX = "queue_index";

	private Context context;
	private MediaPlayer mediaPlayer;
	private boolean prepared;
	private PlaybackController controller;
	private PlaybackMode playbackMode = PlaybackMode.NORMAL;
	private PlayerListener listener;
	/**
	 * 0..100; starts at the saved player volume.
	 */
	private int volume;
	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (isPlaying()) {
				if (listener != null) {
					listener.onPositionChanged(mediaPlayer.getCurrentPosition() / 1000);
				}
				handler.postDelayed(this, 1000);
			}
		}
	};

	public PlaybackState(Context context) {
		this.context = context;
		this.volume = PlayerSettings.getPlayerVolume();
	}

	public void setPlayerListener(PlayerListener listener) {
		this.listener = listener;
	}

	/**
	 * Replays the current track to the listener.
	 */
	public void notifyTrackChanged() {
		if (listener != null && controller != null) {
			listener.onTrackChanged(controller.getCurrentTrack());
		}
	}

	public boolean isPlaying() {
		return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
	}

	/**
	 * Resumes a paused track, or starts the queue's current track.
	 */
	public void play() {
		if (controller == null) {
			return;
		}
		if (prepared) {
			mediaPlayer.start();
			onStarted();
		} else {
			startTrack();
		}
	}

	public void pause() {
		if (isPlaying()) {
			mediaPlayer.pause();
			handler.removeCallbacks(positionUpdater);
			if (listener != null) {
				listener.onPaused();
			}
			sendUpdate();
		}
	}

	public void stop() {
		handler.removeCallbacks(positionUpdater);
		prepared = false;
		if (mediaPlayer != null) {
			// reset also drops a track that is still being prepared
			mediaPlayer.reset();
		}
		if (listener != null) {
			listener.onStopped();
		}
		sendUpdate();
	}

	public void playIndex(int index) {
		controller.moveTo(index);
		startTrack();
	}

	public void next() {
		if (controller != null && controller.moveToNext()) {
			startTrack();
		}
	}

	public void previous() {
		if (controller != null && controller.moveToPrevious()) {
			startTrack();
		}
	}

	/**
	 * @param position in milliseconds
	 */
	public void seekTo(int position) {
		if (prepared) {
			mediaPlayer.seekTo(position);
		}
	}

	/**
	 * @return the playback position in milliseconds
	 */
	public int getPosition() {
		return prepared ? mediaPlayer.getCurrentPosition() : 0;
	}

	/**
	 * @param volume 0..100
	 */
	public void setVolume(int volume) {
		this.volume = volume;
		if (mediaPlayer != null) {
			mediaPlayer.setVolume(volume / 100f, volume / 100f);
		}
	}

	public PlaybackMode getPlaybackMode() {
		return playbackMode;
	}

	public void setPlaybackMode(PlaybackMode playbackMode) {
		this.playbackMode = playbackMode;
	}

	public PlaybackController getController() {
		return controller;
	}

	/**
	 * Takes the queue, with the repeat half of the current mode, and starts its current track.
	 */
	public void setController(PlaybackController controller) {
		this.controller = controller;
		controller.setRepeat(playbackMode == PlaybackMode.REPEAT
				|| playbackMode == PlaybackMode.SHUFFLE_AND_REPEAT);
		startTrack();
	}

	/**
	 * 0 until the first track has started.
	 */
	public int getAudioSessionId() {
		return mediaPlayer == null ? 0 : mediaPlayer.getAudioSessionId();
	}

	private void startTrack() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnBufferingUpdateListener(this);
			App.getInstance().initEqualizer();
		}
		handler.removeCallbacks(positionUpdater);
		prepared = false;
		mediaPlayer.reset();
		saveController();
		try {
			mediaPlayer.setDataSource(controller.getCurrentTrack().getPath());
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onError();
			}
		}
	}

	private void onStarted() {
		if (listener != null) {
			listener.onPlaying();
		}
		handler.removeCallbacks(positionUpdater);
		handler.post(positionUpdater);
		if (PlayerService.getInstance(context) == null) {
			context.startService(new Intent(context, PlayerService.class));
		}
		sendUpdate();
	}

	/**
	 * Saves the queue as its track ids and the current index.
	 */
	private void saveController() {
		List<String> ids = new ArrayList<String>();
		for (Track track : controller.getTracks()) {
			ids.add(track.getId());
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString(KEY_QUEUE_IDS, TextUtils.join(",", ids))
				.putInt(KEY_QUEUE_INDEX, controller.getCurrentIndex()).commit();
	}

	/**
	 * Refreshes the playing row of the lists and the home-screen widgets.
	 */
	private void sendUpdate() {
		context.sendBroadcast(new Intent(ACTION_UPDATE_PLAYING_ROW));
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		boolean isPlaylistEmpty = controller == null;
		Track track = isPlaylistEmpty ? null : controller.getCurrentTrack();
		PlayerService service = PlayerService.getInstance(context);
		OneWidget.updateWidget(context, manager, isPlaylistEmpty, track, service, isPlaying());
		TwoWidget.updateWidget(context, manager, isPlaylistEmpty, track, service, isPlaying());
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		mp.setVolume(volume / 100f, volume / 100f);
		mp.start();
		if (listener != null) {
			listener.onTrackChanged(controller.getCurrentTrack());
		}
		onStarted();
	}

	/**
	 * Goes on with the next track; after the last one playback stops unless repeat is on.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (controller.moveToNext()) {
			startTrack();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		handler.removeCallbacks(positionUpdater);
		prepared = false;
		mp.reset();
		if (listener != null) {
			listener.onError();
		}
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (listener != null) {
			listener.onBufferProgress(percent);
		}
	}
}
