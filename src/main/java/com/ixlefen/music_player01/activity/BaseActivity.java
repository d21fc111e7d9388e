/*
 * Sets up the window for the player's screens: on creation it removes the title bar, optionally
 * fixes portrait orientation and keeps the screen on, according to static PlayerSettings flags. It
 * also routes the hardware menu key to the settings screen. Subclasses reach the shared playback
 * state through getMediaPlayer and can read isLandscape, which configuration changes keep up to
 * date.
 */
package com.ixlefen.music_player01.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.ixlefen.music_player01.media.player.PlaybackState;
import com.ixlefen.music_player01.settings.App;
import com.ixlefen.music_player01.settings.PlayerSettings;
import com.ixlefen.music_player01.settings.SettingsActivity;

public abstract class BaseActivity extends FragmentActivity {

	public static int topPadding = 0;
	protected boolean isLandscape;

	protected PlaybackState getMediaPlayer() {
		return App.getInstance().getPlayer();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// isLandscape starts false and is only updated here, when a configuration change is
		// delivered to the activity.
		isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title-bar request must come before any content view is set, so it runs ahead of
		// super.onCreate and any subclass setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		if (PlayerSettings.portraitModeOff) {

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		if (PlayerSettings.sleepModeOff) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			startActivity(new Intent(this, SettingsActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		// The menu key still falls through to the default handling after settings is launched;
		// CLEAR_TOP reuses a settings activity already in the task instead of stacking another.
		return super.onKeyDown(keyCode, event);
	}

}
