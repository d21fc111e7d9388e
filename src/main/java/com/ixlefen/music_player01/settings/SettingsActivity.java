/*
 * Builds the settings screen: a close bar, radio groups for theme colour and mini-bar layout
 * created in code, two check boxes and a lyrics-folder field. Each control starts from the current
 * PlayerSettings values, and its listener, attached afterwards, writes any change back straight
 * away. The lyrics folder is the exception: it is written only when its save button is pressed.
 */
package com.ixlefen.music_player01.settings;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.musicplayerdo.vnm.R;

/**
 * Settings screen, opened by the menu key and the menu's settings button. Every change is saved at
 * once through PlayerSettings; the theme colour and mini-bar layout apply to screens created later.
 */
public class SettingsActivity extends Activity {

	/** Theme colours offered; the first one is the default of PlayerSettings.loadSettings. */
	public static final int[] THEME_COLORS = {-15444611, 0xFFC62828, 0xFF2E7D32, 0xFF6A1B9A, 0xFF424242};

	private EditText lyricsFolder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the platform rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_settings);

		RelativeLayout closeSection = (RelativeLayout) findViewById(R.id.closeSec);
		closeSection.setBackgroundColor(PlayerSettings.themeColor);
		closeSection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		RadioGroup themes = (RadioGroup) findViewById(R.id.themeColors);
		for (int i = 0; i < THEME_COLORS.length; i++) {
			RadioButton button = new RadioButton(this);
			// Ids start at 1 so that checkedId - 1 indexes THEME_COLORS; the third button has id 3
			// and maps to THEME_COLORS[2].
			button.setId(i + 1);
			button.setBackgroundColor(THEME_COLORS[i]);
			// Only a button whose colour equals the saved one starts checked; if none matches, the
			// group starts with nothing checked.
			button.setChecked(THEME_COLORS[i] == PlayerSettings.themeColor);
			themes.addView(button);
		}
		// Attached after the buttons are checked, so setting the starting state does not fire a
		// save.
		themes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				PlayerSettings.themeColor = THEME_COLORS[checkedId - 1];
				// The colour goes straight to the "themes_picker" preference and the static field,
				// and the close bar is recoloured at once because this screen was built with the
				// old colour.
				PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit()
						.putInt("themes_picker", PlayerSettings.themeColor).commit();
				findViewById(R.id.closeSec).setBackgroundColor(PlayerSettings.themeColor);
			}
		});

		RadioGroup miniBars = (RadioGroup) findViewById(R.id.miniBarLayouts);
		for (int mode = 1; mode <= 5; mode++) {
			RadioButton button = new RadioButton(this);
			// The id is the mode number itself, 1 to 5, and is passed unchanged to setMiniBar.
			button.setId(mode);
			button.setText(String.valueOf(mode));
			button.setChecked(mode == PlayerSettings.miniBar);
			miniBars.addView(button);
		}
		miniBars.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				PlayerSettings.instance.setMiniBar(SettingsActivity.this, checkedId);
			}
		});

		CheckBox keepScreenOn = (CheckBox) findViewById(R.id.keepScreenOn);
		keepScreenOn.setChecked(PlayerSettings.sleepModeOff);
		// Attached after setChecked, so showing the stored value does not write it back.
		keepScreenOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PlayerSettings.instance.setSleepModeOff(SettingsActivity.this, isChecked);
			}
		});

		CheckBox lockPortrait = (CheckBox) findViewById(R.id.lockPortrait);
		lockPortrait.setChecked(PlayerSettings.portraitModeOff);
		lockPortrait.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PlayerSettings.instance.setPortraitModeOff(SettingsActivity.this, isChecked);
			}
		});

		lyricsFolder = (EditText) findViewById(R.id.lyricsFolder);
		lyricsFolder.setText(PlayerSettings.lyricsFolder);
		findViewById(R.id.saveLyricsFolder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saved only on this button's click; text typed but not saved is not kept when the
				// screen closes.
				PlayerSettings.instance.setLyricsFolder(SettingsActivity.this,
						lyricsFolder.getText().toString());
			}
		});
	}
}
