/*
 * Builds one slider per band of the device equalizer and saves the levels the user picks through
 * App. buildBandSliders creates a temporary Equalizer only to read the band count, level range and
 * centre frequencies, then releases it; each slider starts from App's saved settings. A slider
 * change goes to the live equalizer when App has one, saving its properties, and otherwise edits
 * the saved settings object. applyDrawables styles the sliders collected in seekBars, so it must
 * run after buildBandSliders.
 */
package com.ixlefen.music_player01.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Equalizer.Settings;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.ixlefen.music_player01.settings.App;
import com.ixlefen.music_player01.settings.PlayerSettings;
import com.musicplayerdo.vnm.R;

import java.util.ArrayList;
import java.util.List;

public class CustomEqualizerActivity extends Activity {

	private LinearLayout bandContainer;
	private List<SeekBar> seekBars = new ArrayList<SeekBar>();
	private RelativeLayout closeSection;

	/**
	 * Create a slider row for each equalizer band and add it
	 */
	private void buildBandSliders() {
		// Priority 0 on audio session 0, the global output mix; it is used here only for querying
		// and is released at the end.
		Equalizer eq = new Equalizer(0, 0);

		final Settings settings = App.getInstance().getEqualizerSettings();
		short bands = eq.getNumberOfBands();

		// Levels are in millibels: with a range of [-1500, 1500] the labels read -15 dB and 15 dB,
		// the slider max is 3000, and a saved level of 300 gives progress 1800.
		final short minEQLevel = eq.getBandLevelRange()[0];
		short maxEQLevel = eq.getBandLevelRange()[1];

		for (short i = 0; i < bands; i++) {
			final short bandIndex = i;
			View bandRow = getLayoutInflater().inflate(
					R.layout.row_custom_equalizer, null);

			TextView topText = (TextView) bandRow.findViewById(R.id.topText);
			TextView leftText = (TextView) bandRow.findViewById(R.id.left);
			TextView rightText = (TextView) bandRow.findViewById(R.id.right);
			SeekBar seekBar = (SeekBar) bandRow.findViewById(R.id.seekBar);

			// Centre frequencies are in milliHertz, so dividing by 1000 gives Hz.
			topText.setText((eq.getCenterFreq(i) / 1000) + " Hz");
			leftText.setText((minEQLevel / 100) + " dB");
			rightText.setText((maxEQLevel / 100) + " dB");

			seekBar.setMax(maxEQLevel - minEQLevel);
			// Assumes the saved bandLevels holds an entry for every band the device reports; the
			// listener is attached after this call, so this initial setProgress saves nothing.
			seekBar.setProgress(settings.bandLevels[i] - minEQLevel);
			seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Called for any progress change, not only user drags, since fromUser is not
					// checked.
					App app = App.getInstance();
					if (app.hasEqualizer()) {
						Equalizer liveEqualizer = app.getEqualizer();
						liveEqualizer.setBandLevel(bandIndex,
								(short) (minEQLevel + progress));
						app.saveEqualizerSettings(liveEqualizer.getProperties());
					} else {
						// All listeners share the same settings object, so each change keeps the
						// other bands' saved levels.
						settings.bandLevels[bandIndex] = (short) (minEQLevel + progress);
						app.saveEqualizerSettings(settings);
					}
				}
			});
			seekBars.add(seekBar);
			bandContainer.addView(bandRow);
		}
		// The sliders keep only the band index and minimum, not this equalizer, so it can be
		// released once the rows exist.
		eq.release();
	}

	private void applyDrawables() {
		// Each slider gets its own two Drawable instances, since a SeekBar sets its thumb's bounds.
		for (SeekBar seekBar : seekBars) {
			Drawable seekBarDrawable = getResources().getDrawable(
					R.drawable.blue_scrubber_progress_horizontal_holo_light);
			Drawable seekDrawable = getResources().getDrawable(
					R.drawable.blue_scrubber_control_selector_holo_light);
			seekBar.setProgressDrawable(seekBarDrawable);
			seekBar.setThumb(seekDrawable);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// set activity properties
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Hides the status bar while the equalizer is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_custom_equalizer);
		closeSection = (RelativeLayout) findViewById(R.id.closeSec);
		closeSection.setBackgroundColor(PlayerSettings.themeColor);
		closeSection.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		bandContainer = (LinearLayout) findViewById(R.id.containerRows);
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		// bandContainer must be assigned before this call, which adds the rows to it.
		buildBandSliders();
		applyDrawables();
	}
}
