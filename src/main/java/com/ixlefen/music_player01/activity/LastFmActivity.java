/*
 * Shows a web page in a WebView, loading the EXTRA_URL extra or the Last.fm home page when that
 * extra is empty. Back steps through the page history and only closes the screen, returning
 * RESULT_OK with the launching intent, once there is no page to go back to. The close button
 * finishes without setting a result, and a progress bar is visible while each page loads.
 */
package com.ixlefen.music_player01.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ixlefen.music_player01.settings.PlayerSettings;
import com.musicplayerdo.vnm.R;

public class LastFmActivity extends Activity {
	private WebView webView;
	private ProgressBar progressBar;
	private String homeUrl = "http://www.last.fm/home";

	@Override
	public void onBackPressed() {
		if (!webView.canGoBack()) {
			setResult(RESULT_OK, getIntent());
			finish();
		} else {
			webView.goBack();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Keeps the screen on only when the sleepModeOff setting is on.
		if (PlayerSettings.sleepModeOff) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		String url = getIntent().getStringExtra("EXTRA_URL");
		if (TextUtils.isEmpty(url)) {
			url = homeUrl;
		}
		setContentView(R.layout.activity_lastfm);

		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		webView = (WebView) findViewById(R.id.webview);
		WebSettings set = webView.getSettings();
		set.setJavaScriptEnabled(true);
		set.setUseWideViewPort(true);

		// Together with the wide viewport, an initial scale of 1 percent opens the page fully
		// zoomed out.
		webView.setInitialScale(1);

		progressBar = (ProgressBar) findViewById(R.id.progress);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}
		});
		webView.loadUrl(url);
	}
}
