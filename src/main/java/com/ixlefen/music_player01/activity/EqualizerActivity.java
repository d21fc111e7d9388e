/*
 * Lists the platform equalizer's presets under a leading custom row and applies the one the user
 * picks. onCreate finishes at once when App holds no equalizer. Otherwise it marks the custom row
 * red for preset -1, attaches the adapter and fills it through setupPresets. Picking a preset
 * applies it to the live equalizer and saves its properties when the equalizer is enabled, or
 * otherwise hands it to App; either way it is stored in PlayerSettings and the screen closes. The
 * custom row stores -1 and opens CustomEqualizerActivity.
 */
package com.ixlefen.music_player01.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlefen.music_player01.adapter.EqualizerAdapter;
import com.ixlefen.music_player01.model.EqualizerItem;
import com.ixlefen.music_player01.settings.App;
import com.ixlefen.music_player01.settings.PlayerSettings;
import com.musicplayerdo.vnm.R;

import java.util.ArrayList;
import java.util.List;

public class EqualizerActivity extends Activity {
	private EqualizerAdapter presetAdapter;
	private ListView presetList;

	private RelativeLayout closeSection;

	private PlayerSettings prefs;

	/**
	 * Preset index read from the live equalizer when the screen opens; it is passed to the adapter
	 * and -1 colours the custom row.
	 */
	private short currentPreset;

	private void setupPresets() {
		// A temporary equalizer with priority 0 on audio session 0, used only to read preset count
		// and names and released at the end of this method.
		Equalizer dynamicEq = new Equalizer(0, 0);
		Log.i(App.TAG, "setupEqualizerFxAndUI " + dynamicEq.getNumberOfPresets());
		String selectPreset = getString(R.string.equalizer);
		App.getInstance().initEqualizer();
		List<EqualizerItem> list = new ArrayList<EqualizerItem>();
		// Counts down from the last index to 0, so the list shows presets in reverse index order;
		// an item is marked active when its index equals the stored preset.
		for (short i = (short) (dynamicEq.getNumberOfPresets() - 1); i >= 0; i--) {
			String name = dynamicEq.getPresetName(i);
			boolean active = false;
			if (PlayerSettings.getEqPreset() == i) {
				selectPreset = selectPreset + " (" + name + ")";
				active = true;
			}
			list.add(new EqualizerItem(name, 0, i, active));
		}
		for (EqualizerItem item : list) {
			presetAdapter.add(item);
		}
		presetAdapter.notifyDataSetChanged();
		dynamicEq.release();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// presetAdapter is null when onCreate finished early; otherwise the list is redrawn when a
		// started activity returns.
		if (presetAdapter != null) {
			presetAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.activity_equalizer);

		closeSection = (RelativeLayout) findViewById(R.id.closeSec);
		closeSection.setBackgroundColor(PlayerSettings.themeColor);
		closeSection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		prefs = PlayerSettings.instance;
		findViewById(R.id.rootView).setPadding(0, BaseActivity.topPadding, 0, 0);

		Equalizer eqHandle = App.getInstance().getEqualizer();
		if (eqHandle == null) {
			Toast.makeText(this, R.string.msg_run_player_first, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			currentPreset = eqHandle.getCurrentPreset();

			final TextView customItem = (TextView) LayoutInflater.from(this).inflate(R.layout.row_equalizer,
					null);
			customItem.setText(R.string.equalizer_custom);
			customItem.setTextColor(PlayerSettings.themeColor);
			customItem.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			customItem.setShadowLayer(1f, 1f, 1f, Color.BLACK);

			customItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					customItem.setTextColor(getResources().getColor(R.color.red));
					// -1 is stored before opening the custom screen, the same value that colours
					// this row when the screen opens next.
					prefs.setEqPreset(EqualizerActivity.this, -1);
					startActivityForResult(
							new Intent(EqualizerActivity.this, CustomEqualizerActivity.class),
							1234);
					finish();
				}
			});

			// -1 means the custom equalizer is in use
			if (currentPreset == -1) {
				customItem.setTextColor(getResources().getColor(R.color.red));
			}

			presetList = (ListView) findViewById(R.id.equalizerPreset);
			presetList.addHeaderView(customItem);

			presetAdapter = new EqualizerAdapter(this, presetList, currentPreset);
			presetList.setAdapter(presetAdapter);
			presetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Resets the custom row's colour, since a preset now replaces the custom
					// settings.
					customItem.setTextColor(PlayerSettings.themeColor);
					// Read through parent rather than presetAdapter because the header view shifts
					// list positions by one.
					EqualizerItem item = (EqualizerItem) parent.getItemAtPosition(position);
					if (App.getInstance().isEqualizerEnabled()) {
						Equalizer eq = App.getInstance().getEqualizer();
						// With the equalizer enabled the preset takes effect immediately, and the
						// band settings it produces are saved.
						eq.usePreset(item.getPreset());
						App.getInstance().saveEqualizerSettings(eq.getProperties());
					} else {
						App.getInstance().setEqualizerPreset(item.getPreset());
					}
					prefs.setEqPreset(EqualizerActivity.this, item.getPreset());
					finish();
				}
			});
			// Runs after setAdapter, so the items it adds show up through its notifyDataSetChanged
			// call.
			setupPresets();
		}
	}
}
