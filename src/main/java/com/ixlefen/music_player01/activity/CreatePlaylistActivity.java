/*
 * Dialog-style screen that asks for a playlist name and hands it back to the caller. A non-empty
 * name is returned under EXTRA_ALBUM_TITLE with RESULT_OK and the screen closes; an empty field
 * shows a toast and stays open, and cancel finishes without setting a result.
 */
package com.ixlefen.music_player01.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.musicplayerdo.vnm.R;

public class CreatePlaylistActivity extends Activity {

	/**
	 * Key under which the name is returned; AddToPlaylistActivity.onActivityResult reads it.
	 */
	public static String EXTRA_ALBUM_TITLE = "ALBUM_TITLE";
	private Button createButton;
	private EditText playlistName;
	private TextView promptView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// While open, the volume keys change the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_create_playlist);
		// The window spans the screen width and only as tall as its content.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		promptView = (TextView) findViewById(R.id.prompt);
		playlistName = (EditText) findViewById(R.id.playlist);
		// The soft keyboard is requested 200 ms later, from the EditText's message queue, rather
		// than during onCreate.
		playlistName.postDelayed(new Runnable() {

			@Override
			public void run() {
				InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				mgr.showSoftInput(playlistName, 0);
			}

		}, 200);

		createButton = (Button) findViewById(R.id.create);
		createButton.setOnClickListener(createClickListener);

		((Button) findViewById(R.id.cancel)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Set prompt text
		String prompt = String.format(getString(R.string.create_new_playlist),
				"");
		promptView.setText(prompt);
	}

	private View.OnClickListener createClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			String name = playlistName.getText().toString();
			// The text is not trimmed, so a name of only spaces is accepted; only an empty field
			// is refused.
			if (name != null && name.length() > 0) {
				setResult(
						RESULT_OK,
						new Intent().putExtra(EXTRA_ALBUM_TITLE, name));
				finish();
			} else {
				Toast.makeText(CreatePlaylistActivity.this, R.string.msg_empty_field,
						Toast.LENGTH_LONG).show();
			}
		}
	};

}
