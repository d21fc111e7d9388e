package com.ixlefen.music_player01.media.player;

import com.ixlefen.music_player01.model.Track;

/**
 * Callbacks of the player, all on the main thread.
 */
public interface PlayerListener {

	void onTrackChanged(Track track);

	/**
	 * @param position playback position in seconds
	 */
	void onPositionChanged(int position);

	/**
	 * @param progress buffered part in percent
	 */
	void onBufferProgress(int progress);

	boolean onPlaying();

	void onPaused();

	void onStopped();

	void onError();
}
