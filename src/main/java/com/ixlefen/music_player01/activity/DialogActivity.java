/*
 * Shows a text passed in the launching intent under a cleaned track title, with buttons to close
 * it, share it, or save it as a UTF-16 file in the lyrics folder. onCreate reads the extras, fills
 * the views and wires the buttons. The save file's name comes from the artist and the cleaned
 * track name, and an existing file starts the save button in its checked state. Saving runs on a
 * new thread that posts its icon changes back through a main-thread Handler. On Honeycomb and
 * later, a clipboard listener keeps text copied while the dialog is open, and sharing prefers it.
 */
package com.ixlefen.music_player01.activity;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlefen.music_player01.settings.PlayerSettings;
import com.musicplayerdo.vnm.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class DialogActivity extends FragmentActivity {

	private TextView closeButton;
	private ImageView shareButton;
	private ImageView saveButton;
	private RelativeLayout closeSection;
	private TextView descriptionView;
	private TextView titleView;

	/**
	 * Full text from the EXTRA_TEXT extra; it is displayed, shared when nothing was copied, and
	 * written by the save button.
	 */
	private String text;
	/**
	 * Overwritten with its cleaned form in onCreate before buildFileName reads it, so the saved
	 * file name uses the cleaned title.
	 */
	private String trackName;
	private String artistName;

	private ClipboardManager clipboard;
	private DialogClipListener clipListener;
	private RotateAnimation spinAnimation;

	/**
	 * Created on the main thread only when the file does not exist yet; the save thread posts
	 * every UI change through it.
	 */
	private Handler handler;

	/**
	 * The greedy pattern removes everything from the first '(' to the last ')', then hyphens
	 * become spaces and the result is trimmed: "Back-In (Live Mix)" gives "Back-In ", then "Back
	 * In ", then "Back In".
	 */
	private String cleanTitle(String s) {
		return s.replaceAll("\\(.*\\)", "").replaceAll("-", " ").trim();
	}

	/**
	 * Builds "artist_track.txt" after removing file-name characters, turning underscores into
	 * spaces and unescaping XML entities; "AC/DC" and "Back_In_Black" give "ACDC_Back In
	 * Black.txt". The isEmpty checks keep replaceAll off a null name.
	 */
	private String buildFileName() {
		// characters that are not allowed in file names
		String[] forbiddenChars = { "<", ">", ":", "\"", "/", "\\", "|", "?", "*" };

		String track = trackName;
		for (String character : forbiddenChars) {
			track = StringUtils.replace(track, character, "");
		}
		track = !TextUtils.isEmpty(track) ? track.replaceAll("_", " ") : track;
		track = StringEscapeUtils.unescapeXml(track);

		String artist = artistName;
		for (String character : forbiddenChars) {
			artist = StringUtils.replace(artist, character, "");
		}
		artist = !TextUtils.isEmpty(artist) ? artist.replaceAll("_", " ") : artist;
		artist = StringEscapeUtils.unescapeXml(artist);
		return artist + "_" + track + ".txt";
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void registerClipListener() {
		// clipboard and clipListener are set together here, which lets onDestroy use clipListener
		// alone as its check.
		clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipListener = new DialogClipListener(clipboard);
		clipboard.addPrimaryClipChangedListener(clipListener);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void applyShadow(TextView... views) {
		for (TextView v : views) {
			v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			v.setShadowLayer(1f, 1f, 1f, Color.BLACK);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dialog);

		text = getIntent().getStringExtra("EXTRA_TEXT");
		trackName = getIntent().getStringExtra("EXTRA_TRACK_NAME");
		artistName = getIntent().getStringExtra("EXTRA_ARTIST_NAME");

		// With no text the activity finishes before any view or listener is set up, so
		// clipListener stays null and onDestroy leaves the clipboard alone.
		if (TextUtils.isEmpty(text)) {
			Toast.makeText(this, R.string.msg_nothing_found, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			spinAnimation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotate);
			descriptionView = (TextView) findViewById(R.id.descApp);
			titleView = (TextView) findViewById(R.id.title);
			descriptionView.setText(text);

			if (trackName != null) {
				trackName = cleanTitle(trackName);
				titleView.setText(trackName);
			}

			closeSection = (RelativeLayout) findViewById(R.id.closeSec);
			closeSection.setBackgroundColor(PlayerSettings.themeColor);

			closeButton = (TextView) findViewById(R.id.close);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});

			shareButton = (ImageView) findViewById(R.id.share);
			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String clipString = null;

					// prefer the text the user copied while the dialog was open
					if (clipListener != null && !TextUtils.isEmpty(clipString = clipListener.getClipText())) {
						// Clears both the system clipboard and the stored copy, so the next share
						// falls back to the full text unless something new is copied.
						clipListener.clearClip();
					} else {
						clipString = text;
					}

					Log.i("DialogActivity", clipString);
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, clipString);
					startActivity(Intent.createChooser(shareIntent, ""));
				}
			});

			saveButton = (ImageView) findViewById(R.id.save);
			// Depends on the cleaned trackName assigned above, so it has to come after cleanTitle.
			final File file = new File(PlayerSettings.lyricsFolder, buildFileName()).getAbsoluteFile();

			// An existing file counts as already saved: the check icon is shown and taps do
			// nothing.
			if (file.exists()) {
				saveButton.setImageResource(R.drawable.r_check_on);
				saveButton.setOnClickListener(null);
			} else {
				handler = new Handler();
				saveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						saveButton.setImageResource(R.drawable.ic_rest_white);
						saveButton.startAnimation(spinAnimation);
						// Disabled while writing so a second tap cannot start another writer on
						// the same file; only the failure path enables it again.
						saveButton.setClickable(false);
						new Thread(new Runnable() {
							@Override
							public void run() {
								BufferedWriter fout = null;
								try {
									// Java's UTF-16 encoder writes a byte order mark before the
									// text.
									fout = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),
											"utf-16"));
									fout.write(text);
									fout.flush();
									// The icon change is posted because this code runs on the
									// background thread, not the UI thread.
									handler.post(new Runnable() {
										@Override
										public void run() {
											saveButton.clearAnimation();
											saveButton.setImageResource(R.drawable.r_check_on);
										}
									});
								} catch (Exception ignored) {
									// a partly written file would count as saved next time
									file.delete();
									handler.post(new Runnable() {
										@Override
										public void run() {
											saveButton.clearAnimation();
											saveButton.setClickable(true);
											saveButton.setImageResource(R.drawable.r_download_white);
											Toast.makeText(DialogActivity.this, R.string.msg_cannot_save_file,
													Toast.LENGTH_SHORT).show();
										}
									});
								} finally {
									try {
										if (fout != null) {
											// Close errors are swallowed; the success or failure
											// update has already been posted by this point.
											fout.close();
										}
									} catch (Exception ignored) {
									}
								}
							}
						}).start();
					}
				});
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				registerClipListener();
				applyShadow(closeButton);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// clipListener is non-null only when registerClipListener ran, which skips the early
		// finish and pre-Honeycomb cases.
		if (clipListener != null) {
			clipboard.removePrimaryClipChangedListener(clipListener);
		}
	}

	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	class DialogClipListener implements ClipboardManager.OnPrimaryClipChangedListener {
		private ClipboardManager clipboardManager;
		private String clipText;

		public DialogClipListener(ClipboardManager clipboardManager) {
			this.clipboardManager = clipboardManager;
		}

		public String getClipText() {
			return clipText;
		}

		public void clearClip() {
			// Replaces the system clip with an empty plain-text clip and drops the stored text, so
			// one copy is not shared twice.
			ClipData clip = ClipData.newPlainText("", "");
			clipboardManager.setPrimaryClip(clip);
			clipText = null;
		}

		@Override
		public void onPrimaryClipChanged() {
			ClipData clip = clipboardManager.getPrimaryClip();
			CharSequence itemText = clip != null && clip.getItemCount() > 0 ? clip.getItemAt(0).getText() : null;
			clipText = itemText != null ? itemText.toString() : null;
		}
	}
}
