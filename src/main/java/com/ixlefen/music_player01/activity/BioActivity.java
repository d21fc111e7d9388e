/*
 * Shows a biography text passed in the intent after removing a fixed license sentence and a "Read
 * more" link, and lets the user open that link or share the text. onCreate finishes at once with a
 * toast when the text is empty; otherwise it cleans the text, renders it as HTML and wires close,
 * share and, if a link was found, a link button that opens LastFmActivity. From Honeycomb on it
 * registers ClipboardListener, so text copied to the clipboard while the screen is open is shared
 * instead of the whole bio; onDestroy unregisters it.
 */
package com.ixlefen.music_player01.activity;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ClipboardManager.OnPrimaryClipChangedListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlefen.music_player01.settings.PlayerSettings;
import com.musicplayerdo.vnm.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BioActivity extends FragmentActivity {
	private TextView descView, titleView, closeButton;
	private String text, trackName, linkUrl;
	private ImageView shareButton;
	private ClipboardManager clipboard;
	private ClipboardListener clipListener;
	private RelativeLayout closeSection;

	/*
	 * Remove parenthesized parts and dashes from a track title
	 */
	private String cleanTitle(String oldTitle) {
		// The greedy pattern spans from the first "(" to the last ")" on a line: "Song (Live) -
		// Remix (2)" loses "(Live) - Remix (2)", and trimming leaves "Song".
		oldTitle = oldTitle.replaceAll("\\(.*\\)", "");
		oldTitle = oldTitle.replaceAll("-", " ");
		return oldTitle.trim();
	}

	/**
	 * Starts listening for clipboard changes
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void registerClipListener() {
		clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// Kept in a field so onDestroy can remove it and the share button can read the last copied
		// text.
		clipboard
				.addPrimaryClipChangedListener(clipListener = new ClipboardListener(
						clipboard));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// clipListener stays null below Honeycomb and when onCreate finished early on empty text,
		// and then clipboard was never fetched either.
		if (clipListener != null) {
			clipboard.removePrimaryClipChangedListener(clipListener);
		}
	}

	/**
	 * Class for capturing new clips in clipboard
	 * 
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	class ClipboardListener implements OnPrimaryClipChangedListener {
		private String clipText;
		private ClipboardManager clipboard;

		public ClipboardListener(ClipboardManager clipboard) {
			super();
			this.clipboard = clipboard;
		}

		public String getClipText() {
			return clipText;
		}

		public void clearClip() {
			// clearing clipboard
			ClipData clip = ClipData.newPlainText("", "");
			clipboard.setPrimaryClip(clip);
			clipText = null;
		}

		@Override
		public void onPrimaryClipChanged() {
			// Runs on every clipboard change while registered. Only the first item's text is kept;
			// a clip without text, such as a URI, leaves clipText null.
			CharSequence itemText = clipboard.getPrimaryClip().getItemAt(0).getText();
			clipText = itemText != null ? itemText.toString() : null;
		}
	}

	/*
	 * Apply shadow around a textview
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void applyShadow(TextView... textViews) {
		for (TextView textView : textViews) {
			textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			textView.setShadowLayer(1, 1, 1, Color.BLACK);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bio);

		// The bio text may contain HTML; it is rendered with Html.fromHtml further down.
		text = getIntent().getStringExtra("EXTRA_TEXT");// get the text

		trackName = getIntent().getStringExtra("EXTRA_TRACK_NAME");

		// If no bio has been fetched, finish activity
		if (TextUtils.isEmpty(text)) {
			// finish does not end onCreate, so the else branch is what keeps the view setup from
			// running on empty text.
			Toast.makeText(this, R.string.msg_nothing_found, Toast.LENGTH_SHORT)
					.show();
			finish();
		} else {
			// show the text
			descView = (TextView) findViewById(R.id.descApp);
			titleView = (TextView) findViewById(R.id.title);

			try {
				// Removes that exact attribution sentence; any difference in wording leaves it in
				// the shown text.
				text = text
						.replace(
								"User-contributed text is available under the Creative Commons By-SA License and may also be available under the GNU FDL.",
								"");
				StringBuilder tempString = new StringBuilder(text);
				
				Pattern pattern = Pattern
						.compile("<a href=\"(http://www.last.fm/music/(.*?))\">Read more(.*?)</a>.");
				Matcher matcher = pattern.matcher(tempString);

				if (matcher.find()) {

					linkUrl = matcher.group(1);
					Log.i("bio link", linkUrl);

					// Removes the whole first match, the anchor and its trailing period; only the
					// first occurrence is handled.
					tempString = tempString.replace(matcher.start(0),
							matcher.end(0), "");
					text = tempString.toString();
					Log.i("bio text", text);

                    // The link button becomes visible only when a link was found.
                    TextView linkButton = (TextView) findViewById(R.id.linkButton);
                    linkButton.setVisibility(View.VISIBLE);
                    linkButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passes the captured URL under "EXTRA_URL" and closes the bio, so
                            // going back does not return here.
                            startActivity(new Intent(BioActivity.this, LastFmActivity.class)
                                    .putExtra("EXTRA_URL", linkUrl));
                            finish();
                        }
                    });
				}
			} catch (Exception e) {
			}

			// Without a track name the title view keeps its layout text.
			if (trackName != null) {
				trackName = cleanTitle(trackName);
				titleView.setText(trackName);
			}

			descView.setText(Html.fromHtml(text));

			closeSection = (RelativeLayout) findViewById(R.id.closeSec);
			closeSection.setBackgroundColor(PlayerSettings.themeColor);

			// Close button
			closeButton = (TextView) findViewById(R.id.close);
			closeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});

			// Share button
			shareButton = (ImageView) findViewById(R.id.share);
			shareButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// The condition assigns the clip text to bioText; when that is empty, the else
					// branch restores the full bio.
					String bioText = text;
					// Is a clip available and not empty ?
					if ((clipListener != null && !TextUtils
							.isEmpty((bioText = clipListener.getClipText())))) {
						clipListener.clearClip();
					} else {
						bioText = text;
					}

					// Open sharing chooser
					Log.i("DialogActivity", bioText);
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("text/plain");
					share.putExtra(Intent.EXTRA_TEXT, bioText);
					// The chooser gets an empty title.
					startActivity(Intent.createChooser(share, ""));
				}
			});

			// Clipboard change listeners and setLayerType need API 11, so both calls are limited
			// to it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				registerClipListener();
				applyShadow(closeButton);
			}
		}
	}

}
