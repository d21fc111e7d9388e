/*
 * Shows details of one audio file: artist and album from the intent, plus year, length, size and
 * quality read from the file with jaudiotagger. onCreate finishes when no path was given;
 * otherwise it reads the file, keeps its header in a field, wires the close button and calls
 * populateTags, which reads the tag and calls showLength and showAudioInfo. Any exception from
 * reading or filling the views shows a toast and finishes before tintLabels, which colours the
 * value views and shadows the close button.
 */
package com.ixlefen.music_player01.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlefen.music_player01.settings.PlayerSettings;
import com.ixlefen.music_player01.format.file.FileSizeFormat;
import com.musicplayerdo.vnm.R;

import java.io.File;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class DetailsActivity extends FragmentActivity {
	private String trackPath, trackName, album, artist;
	private TextView artistView, albumView, yearView, lengthView, fileSizeView,
			qualityView, closeButton;
	private File file;
	private AudioFile audioFile;
	private AudioHeader audioHeader;
	private Tag tag;
	private RelativeLayout closeSection;

	/** This method changes some texts colors as application theme color */
	private void tintLabels() {
		int themeColor = PlayerSettings.themeColor;
		artistView.setTextColor(themeColor);
		albumView.setTextColor(themeColor);
		yearView.setTextColor(themeColor);
		lengthView.setTextColor(themeColor);
		fileSizeView.setTextColor(themeColor);
		qualityView.setTextColor(themeColor);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			applyShadow(closeButton);
		}
	}

	/**
	 * Populate information if available
	 * 
	 */
	private void populateTags() {
		// Files without a tag give null, leaving year null so the year view shows "---".
		tag = audioFile.getTag();
		String year = null;
		if (tag != null) {
			year = tag.getFirst(FieldKey.YEAR);
		}

		// The check is case-sensitive: "<unknown>" is shown as "---" but "Unknown Artist" is shown
		// as is.
		if (!TextUtils.isEmpty(artist) && !artist.contains("unknown")) {
			artistView.setText(artist);
		} else {
			artistView.setText("---");
		}

		if (!TextUtils.isEmpty(album) && !album.contains("unknown")) {
			albumView.setText(album);
		} else {
			albumView.setText("---");
		}

		// "1999" is shown; "0" parses but falls outside 1001 to 9998 and "abc" throws, and both
		// leave the year view with its layout text; only an empty year gives "---".
		try {
			/** check if year is correct */
			if (!TextUtils.isEmpty(year)) {
				int yr = Integer.valueOf(year);
				if (yr > 1000 && yr < 9999) {
					yearView.setText(year);
				}
			} else {
				// no year
				yearView.setText("---");
			}
		} catch (NumberFormatException nfe) {
		}

		showLength();

		if (file.exists()) {
			// Track file size
			String fileSize = FileSizeFormat.formatSize(file.length());
			fileSizeView.setText(fileSize);

			/* Show information about track quality */
			showAudioInfo();
		}
	}

	/** Shows track length from file */
	private void showLength() {
		// Length is in seconds: 185 gives 3 minutes and 5 seconds, shown as "3:05"; zero or less
		// leaves the view unchanged.
		int lengthInSecs = audioHeader.getTrackLength();
		Log.d("DetailsActivity", "lenght " + lengthInSecs);
		if (lengthInSecs > 0) {
			int lengthInMins = lengthInSecs / 60;
			lengthInSecs = lengthInSecs % 60;
			String lengthString = ":"
					+ (lengthInSecs < 10 ? ("0" + lengthInSecs)
							: lengthInSecs);
			lengthView.setText(lengthInMins + lengthString);
		}
	}

	/** Show quality information */
	private void showAudioInfo() {
		/* Show rate */
		int sampleRate = audioHeader.getSampleRateAsNumber();
		String sampleRateString = "";
		// 44100 becomes "44100 Hz"; an unknown rate of 0 leaves the part empty.
		if (sampleRate > 0) {
			sampleRateString += sampleRate + " Hz";
		}

		/* Show bit rate */
		String bitRate = audioHeader.getBitRate();
		String channels = audioHeader.getChannels();
		// "Joint Stereo" is shown as plain stereo; any other channel text is appended after a
		// comma.
		if (channels.equalsIgnoreCase("Joint Stereo")) {
			channels = ", Stereo";
		} else {
			channels = ", " + channels;
		}

		if (!TextUtils.isEmpty(bitRate))
			bitRate += " kbps, ";
		// For "320", 44100 and "Stereo" this gives "320 kbps, 44100 Hz, Stereo"; without a bit
		// rate it gives "44100 Hz, Stereo".
		String info = bitRate + sampleRateString + channels;
		qualityView.setText(info);
	}

	private void setupCloseButton() {
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/*
	 * Apply shadow around a textview
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void applyShadow(TextView textView) {
		textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		textView.setShadowLayer(1, 1, 1, Color.BLACK);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// set activity properties
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Working with intent
		Intent intent = getIntent();
		// Only the path is required; the name, album and artist may be absent.
		trackPath = intent.getStringExtra("track_path");
		trackName = intent.getStringExtra("track_name");
		album = intent.getStringExtra("ALBUM_NAME");
		artist = intent.getStringExtra("ARTIST_NAME");

		// If path is empty finish activity
		if (trackPath == null) {
			finish();
		} else {
			file = new File(trackPath);
			Log.d("DetailsActivity", trackPath);
			// The layout is set only when there is a path, so the early finish never shows an
			// empty screen.
			setContentView(R.layout.activity_info);
			// show track name (title)
			if (trackName != null) {
				((TextView) findViewById(R.id.title)).setText(trackName);
			}

			// find views
			artistView = (TextView) findViewById(R.id.artist);
			albumView = (TextView) findViewById(R.id.album);
			yearView = (TextView) findViewById(R.id.year);
			lengthView = (TextView) findViewById(R.id.lenght);
			fileSizeView = (TextView) findViewById(R.id.fileSize);
			qualityView = (TextView) findViewById(R.id.quality);
			closeButton = (TextView) findViewById(R.id.close);
			closeSection = (RelativeLayout) findViewById(R.id.closeSec);
			closeSection.setBackgroundColor(PlayerSettings.themeColor);
			// start reading audio file
			try {
				// Reading both the file and its header inside the try means a file jaudiotagger
				// cannot parse leads to the toast and finish below.
				audioFile = AudioFileIO.read(file);
				audioHeader = audioFile.getAudioHeader();
				setupCloseButton();
				populateTags();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.msg_cannot_read_audio_file, Toast.LENGTH_SHORT).show();
				finish();
				// Returning skips tintLabels, whose views would be styled for a screen that is
				// closing.
				return;
			}
			tintLabels();
		}
	}
}
