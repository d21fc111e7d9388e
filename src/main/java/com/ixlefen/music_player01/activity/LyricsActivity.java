/*
 * Shows a text passed in the launching intent under a cleaned track title, with buttons to close
 * the screen or share the text. onCreate finishes at once with a message when the text is empty;
 * otherwise it fills the views and wires the buttons. On Honeycomb and later it registers a
 * clipboard listener that keeps the latest copied text. The share button sends that copied text
 * instead of the full one when present, then clears it, and onDestroy removes the listener.
 */
package com.ixlefen.music_player01.activity;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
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

public class LyricsActivity extends FragmentActivity {

    private TextView closeButton;
    private ImageView shareButton;
    private RelativeLayout closeSection;
    private TextView descriptionView;
    private TextView titleView;

    /**
     * Full text from EXTRA_TEXT; displayed, and shared when nothing was copied while the screen
     * was open.
     */
    private String text;
    /**
     * Replaced by its cleaned form in onCreate when present; stays null when the extra is missing
     * and the title view keeps its layout text.
     */
    private String trackName;

    /**
     * Set together with clipListener in registerClipListener; both stay null before Honeycomb or
     * after an early finish.
     */
    private ClipboardManager clipboard;
    private LyricsClipListener clipListener;

    private RotateAnimation spinAnimation;

    /**
     * The greedy pattern removes from the first '(' to the last ')', so "Song (a) x (b)" becomes
     * "Song", and "Hey-Jude" becomes "Hey Jude".
     */
    private String cleanTitle(String s) {
        return s.replaceAll("\\(.*\\)", "").replaceAll("-", " ").trim();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void registerClipListener() {
        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipListener = new LyricsClipListener(clipboard);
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
        setContentView(R.layout.activity_lyrics);

        text = getIntent().getStringExtra("EXTRA_TEXT");
        trackName = getIntent().getStringExtra("EXTRA_TRACK_NAME");

        // An empty or missing text ends the screen before any view or listener is set up.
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
                    // Reports RESULT_CANCELED to a caller that started this screen for a result.
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });

            shareButton = (ImageView) findViewById(R.id.share);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String clipString = null;

                    // prefer the text the user copied while the screen was open
                    if (clipListener != null && !TextUtils.isEmpty(clipString = clipListener.getClipText())) {
                        // Clearing both the system clip and the stored copy makes the next share
                        // fall back to the full text unless something new is copied.
                        clipListener.clearClip();
                    } else {
                        clipString = text;
                    }

                    Log.i("DialogActivity", clipString);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, clipString);
                    // Wrapping the send intent in a chooser shows the app picker each time instead
                    // of a remembered default.
                    startActivity(Intent.createChooser(shareIntent, ""));
                }
            });

            // The clipboard listener and setLayerType both need Honeycomb, so older devices get
            // neither copy-aware sharing nor the shadow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                registerClipListener();
                applyShadow(closeButton);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // clipListener is non-null only when registerClipListener ran, which also guarantees
        // clipboard is set.
        if (clipListener != null) {
            clipboard.removePrimaryClipChangedListener(clipListener);
        }
    }

    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
    class LyricsClipListener implements ClipboardManager.OnPrimaryClipChangedListener {
        private ClipboardManager clipboardManager;
        private String clipText;

        public LyricsClipListener(ClipboardManager clipboardManager) {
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
