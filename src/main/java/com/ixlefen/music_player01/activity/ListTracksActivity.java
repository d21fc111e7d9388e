/*
 * Shows the current playlist's tracks under the playlist name and returns the tapped row's index
 * to the caller as EXTRA_INDEX. onCreate finishes at once when the player has no controller.
 * Otherwise it copies the controller's tracks into the adapter and scrolls to the playing track.
 * While the screen is in the foreground, a receiver listens for the playing-row update action,
 * re-reads the current index and playlist name, scrolls to that row and redraws the list.
 */
package com.ixlefen.music_player01.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlefen.music_player01.adapter.ListTracksAdapter;
import com.ixlefen.music_player01.media.player.PlaybackController;
import com.ixlefen.music_player01.model.Track;
import com.ixlefen.music_player01.settings.App;
import com.musicplayerdo.vnm.R;

public class ListTracksActivity extends Activity {
	private ListView trackList;
	private ImageView closeButton;
	private TextView titleView;

	private ListTracksAdapter trackAdapter;

	/**
	 * Index of the playing track, refreshed on each update broadcast and used only to scroll the
	 * list to it.
	 */
	private int currentIndex;

	private IntentFilter updateFilter = new IntentFilter("com.tricode.com.emoji.music_player01.media.player.ACTION_UPDATE_PLAYING_ROW");

	/**
	 * Registered in onResume and unregistered in onPause, so updates arrive only while the screen
	 * is visible and each registration has a matching removal.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("ListTracksActivity", "onReceive");
			PlaybackController controller = App.getInstance().getPlayer().getController();
			// The controller can be gone by the time a broadcast arrives; the list is then left
			// unchanged.
			if (controller != null) {
				currentIndex = controller.getCurrentIndex();
				titleView.setText(controller.getPlaylist().getName());
				trackList.setSelection(currentIndex);
				trackAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_list_tracks);

		PlaybackController controller = App.getInstance().getPlayer().getController();
		if (controller == null) {
			finish();
		} else {
			currentIndex = controller.getCurrentIndex();

			titleView = (TextView) findViewById(R.id.title);
			titleView.setText(controller.getPlaylist().getName());

			trackList = (ListView) findViewById(R.id.list);
			trackAdapter = new ListTracksAdapter(this, new Handler());

			// Tracks are added in controller order, which the row-to-index mapping in the click
			// handler relies on.
			for (Track track : controller.getTracks()) {
				trackAdapter.addItem(track);
			}
			trackList.setAdapter(trackAdapter);
			trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The row position equals the index in controller.getTracks(), because the adapter
					// is filled in that order and the list has no header.
					setResult(RESULT_OK, new Intent().putExtra("EXTRA_INDEX", position));
					finish();
				}
			});
			trackList.setSelection(currentIndex);

			closeButton = (ImageView) findViewById(R.id.close);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(updateReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		registerReceiver(updateReceiver, updateFilter);

	}
}
