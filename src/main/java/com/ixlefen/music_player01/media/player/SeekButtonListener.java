package com.ixlefen.music_player01.media.player;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener of the next and previous buttons: a tap moves to the next or previous track,
 * holding the button seeks forward or back until it is released.
 */
public class SeekButtonListener implements View.OnTouchListener {

	/**
	 * How long a press lasts before it counts as holding, in milliseconds.
	 */
	private static final int HOLD_DELAY = 500;
	private static final int SEEK_INTERVAL = 250;
	private static final int SEEK_STEP = 5000;

	private PlaybackState player;
	private SeekDirection direction;
	private Handler handler = new Handler();
	private boolean seeking;

	private Runnable seekRunnable = new Runnable() {
		@Override
		public void run() {
			seeking = true;
			if (direction == SeekDirection.EForward) {
				player.seekTo(player.getPosition() + SEEK_STEP);
			} else {
				player.seekTo(Math.max(0, player.getPosition() - SEEK_STEP));
			}
			handler.postDelayed(this, SEEK_INTERVAL);
		}
	};

	public SeekButtonListener(PlaybackState player, SeekDirection direction) {
		this.player = player;
		this.direction = direction;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			seeking = false;
			handler.postDelayed(seekRunnable, HOLD_DELAY);
			break;
		case MotionEvent.ACTION_UP:
			handler.removeCallbacks(seekRunnable);
			// a press released before any seek is a tap
			if (!seeking) {
				if (direction == SeekDirection.EForward) {
					player.next();
				} else {
					player.previous();
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			handler.removeCallbacks(seekRunnable);
			break;
		}
		// The button still handles the touch itself, so it shows as pressed.
		return false;
	}
}
