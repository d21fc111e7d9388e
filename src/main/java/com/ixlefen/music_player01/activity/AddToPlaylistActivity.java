/*
 * Shows the device's playlists from the media store and adds the tracks named in the launching
 * intent to whichever playlist the user taps. onCreate reads the intent extras and wires the new
 * and close buttons, then setupList attaches the adapter and starts a loader whose callbacks swap
 * the playlist cursor into it. A tap runs PlaylistManager.addToPlaylist on a background thread,
 * then posts the toast and finish back to the main thread through the shared handler. The new
 * button opens CreatePlaylistActivity with request code 340, and onActivityResult creates the
 * named playlist in the same background-then-handler way.
 */
package com.ixlefen.music_player01.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlefen.music_player01.loader.PlaylistManager;
import com.ixlefen.music_player01.settings.PlayerSettings;
import com.musicplayerdo.vnm.R;

public class AddToPlaylistActivity extends FragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {
	private ListView listView;
	protected PlaylistAdapter adapter;
	private String trackNames, trackPaths;
	private TextView closeButton;
	/**
	 * Built in a field initializer, so it belongs to the main thread and runnables posted from
	 * worker threads run there.
	 */
	private Handler handler = new Handler();
	private ImageView newButton;

	/** Initialize list view */
	private void setupList() {
		// The playlist "name" column fills R.id.title in each row; the adapter starts with no
		// cursor until the loader delivers one.
		String[] from = { "name" };
		int[] to = { R.id.title };
		adapter = new PlaylistAdapter(this, R.layout.row_add_to_playlist, null,
				from, to, 0);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id1) {
				// The adapter's item for a position is its cursor moved to that row, so the _ID
				// read next is the tapped playlist's id.
				final Cursor cursor = (Cursor) parent.getItemAtPosition(pos);
				if (cursor != null) {
					String playlistId = cursor.getString(cursor
							.getColumnIndex(MediaStore.Audio.Playlists._ID));
					addToPlaylist(playlistId);
				}
			}
		});
		// The loader manager calls back into onCreateLoader and later onLoadFinished on this
		// activity.
		getSupportLoaderManager().initLoader(12345, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id,
			Bundle args) {
		// Queries all columns of every playlist on external storage with no selection or sort
		// order, so rows come in the provider's default order.
		Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		return new CursorLoader(
				this, uri, null, null, null,
				null);
	}

	@Override
	public void onLoaderReset(
			Loader<Cursor> loader) {
		// Drops the cursor so the adapter stops using the one the loader is about to release.
		if (adapter != null)
			adapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(
			Loader<Cursor> loader, Cursor cursor) {
		// A null cursor is ignored and the adapter keeps showing its previous rows.
		if (adapter != null && cursor != null)
			adapter.swapCursor(cursor);
	}

	/** Adapter for playlist list view */
	protected class PlaylistAdapter extends
			android.support.v4.widget.SimpleCursorAdapter {

		public PlaylistAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			LayoutInflater mInflater = LayoutInflater.from(context);
			mInflater.inflate(layout, null);
		}

		@Override
		public void bindView(View view,
				Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
		}
	}

	/** Add selected track to a playlist */
	private void addToPlaylist(final String playlistId) {
		new Thread(new Runnable() {
			public void run() {
				// Returns a string resource id for the outcome message; playlistId must parse as a
				// long or Long.valueOf throws on this thread.
				final int resId = PlaylistManager.addToPlaylist(
						getApplicationContext(), trackNames,
						Long.valueOf(playlistId));
				handler.post(new Runnable() {
					public void run() {
						// Toasts must run on the main thread, hence handler.post; the message is
						// the track names, a space, then the resource text, and the screen closes
						// after it.
						Toast.makeText(
								AddToPlaylistActivity.this,
								trackNames
										+ " "
										+ getResources()
												.getString(resId),
								Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 340 is the code used by the new button; data is read only on RESULT_OK, which
		// CreatePlaylistActivity sets along with the EXTRA_ALBUM_TITLE extra.
		if (resultCode == RESULT_OK && requestCode == 340) {
			String name = data
							.getStringExtra(CreatePlaylistActivity.EXTRA_ALBUM_TITLE);
			final Context activity = this;
			new Thread(new Runnable() {			
				@Override
				public void run() {
					// createPlaylist reports success as a boolean, chosen on the worker thread and
					// turned into one of two toasts on the main thread.
					final boolean result = PlaylistManager.createPlaylist(
							getApplicationContext(),name);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (result) {
								Toast.makeText(activity,
										R.string.msg_was_create_playlist,
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(activity,
										R.string.msg_cannot_create_playlist,
										Toast.LENGTH_LONG).show();

							}
						}
					});
				}
			}).start();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before setContentView, which comes a few lines later.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Both extras come from the caller; trackNames is what addToPlaylist and its toast use.
		trackNames = getIntent().getStringExtra("track_names");
		trackPaths = getIntent().getStringExtra("track_paths");
		setContentView(R.layout.activity_add_to_playlist);
		listView = (ListView) findViewById(R.id.grid);

		newButton = (ImageView)findViewById(R.id.newButton);
		newButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(AddToPlaylistActivity.this, CreatePlaylistActivity.class);
				startActivityForResult(intent, 340);
			}
		});

		closeButton = (TextView) findViewById(R.id.closeButton);
		// The theme colour is read once here, so later changes to PlayerSettings do not recolour
		// an open screen.
		closeButton.setBackgroundColor(PlayerSettings.themeColor);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Runs last because setupList needs listView, found above.
		setupList();
	}
	
}
