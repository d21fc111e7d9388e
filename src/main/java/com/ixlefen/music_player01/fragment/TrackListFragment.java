/*
 * Abstract base for fragments that show a media-store cursor of tracks, play from it and offer a
 * per-track menu. Each subclass supplies createLoader; onCreateLoader delegates to it, and
 * onLoadFinished and onLoaderReset move the loaded cursor into and out of the adapter field.
 * playFromCursor turns the whole cursor into a list of Track objects for the player. TrackAdapter
 * draws each row with numbering, duration, artwork, a menu button and a now-playing marker, and
 * uses the _ID column as the track id.
 */
package com.ixlefen.music_player01.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlefen.music_player01.activity.MenuActivity;
import com.ixlefen.music_player01.format.DurationFormat;
import com.ixlefen.music_player01.format.cache.ArtworkCache;
import com.ixlefen.music_player01.media.player.PlaybackController;
import com.ixlefen.music_player01.model.Track;
import com.ixlefen.music_player01.settings.App;
import com.ixlefen.music_player01.settings.PlayerSettings;
import com.musicplayerdo.vnm.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public abstract class TrackListFragment extends BaseSearchFragment implements
		android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor> {

	protected static int baseLoaderId = 3242;

	/**
	 * Named after the runtime subclass, for example "FolderSongsFragment", and used as the log
	 * tag.
	 */
	protected final String tag = this
			.getClass().getSimpleName();
	protected Class<?> fragmentClass = getClass();
	protected AbsListView listView;
	protected boolean loadOnStart = true;
	/**
	 * Written by subclasses when a row is tapped.
	 */
	protected int selectedPosition;

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return createLoader(id, args);
	}

	protected void playFromCursor(int position, Cursor c) {
		ArrayList<Track> trackList = new ArrayList<Track>();

		// Reads every row from the first, so the queue is the full list and position chooses the
		// starting track; _ID serves as each track's id.
		if (c.moveToFirst()) {
			do {
				Track t = new Track();
				String title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
				String data = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
				String trackId = c.getString(c.getColumnIndex(BaseColumns._ID));

				String albumName = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
				String albumId = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
				String artistId = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
				String artistName = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));

				int duration = c.getInt(c.getColumnIndex(MediaStore.Audio.Media.DURATION));

				t.setId(trackId);
				t.setAlbumId(albumId);
				t.setArtistId(artistId);
				t.setTitle(title);
				t.setAlbumName(albumName);
				t.setArtistName(artistName);
				t.setPath(data);
				// Converts milliseconds to whole seconds; for example 183900 becomes 183.
				t.setDuration(duration / 1000);
				trackList.add(t);
			} while (c.moveToNext());
		}

		getPlayerActivity().playTracks(getActivity(), trackList, position, TrackListFragment.this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
	}

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is recreated rather than kept across configuration changes.
		setRetainInstance(false);
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> arg0) {
		if (adapter != null) {
			adapter.swapCursor(null);
		}
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> arg0, Cursor c) {
		// A null cursor is ignored, so the adapter keeps its previous rows; onLoaderReset clears
		// them.
		if (adapter != null && c != null) {
			adapter.swapCursor(c);
		}
	}

	/**
	 * Reached through onCreateLoader when the loader manager has no loader for an id yet; each
	 * subclass decides which rows, and in which order, the list shows.
	 */
	protected abstract android.support.v4.content.Loader<Cursor> createLoader(int id, Bundle args);

	/**
	 * Row adapter that adds a menu button, duration, artwork and a
	 * now-playing marker to each track.
	 */
	protected class TrackAdapter extends android.support.v4.widget.SimpleCursorAdapter {

		private int layoutResId;
		private Context context;
		protected LayoutInflater inflater;
		/**
		 * One listener for every row's menu button; the tapped row is found from the position
		 * stored in the button's tag.
		 */
		private View.OnClickListener clickListener;

		public TrackAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags,
				int defaultAlbumArtId) {
			super(context, layout, c, from, to, flags);

			this.layoutResId = layout;
			this.context = context;

			inflater = LayoutInflater.from(context);
			clickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The tag is the position stored in bindView; getItem moves the adapter's
					// cursor to that row, and a null result ends the click.
					int position = ((Integer) v
							.getTag()).intValue();
					Cursor c = (Cursor) getItem(position);
					if (c != null) {

						String trackPath = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
						String trackTitle = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
						String albumName = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
						String albumId = c
								.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
						String artistName = c
								.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
						// The media _ID is sent as a string extra, and the menu is started with
						// request code 0.
						int trackId = c.getInt(c.getColumnIndex(MediaStore.Audio.Media._ID));

						Log.d(tag, trackId + " " + trackTitle + " " + trackPath);

						Intent it = new Intent(getActivity(), MenuActivity.class);
						it.putExtra("track_path", trackPath);
						it.putExtra("track_name", trackTitle);
						it.putExtra("ALBUM_NAME", albumName);
						it.putExtra("ALBUM_ID", albumId);
						it.putExtra("ARTIST_NAME", artistName);
						it.putExtra("track_id", String.valueOf(trackId));
						startActivityForResult(it, 0);
					}
				}
			};

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return inflater.inflate(layoutResId, null);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The superclass binds the from/to columns first; the title is then replaced by a
			// numbered one, so for example position 2 shows "3. " and the title.
			super.bindView(view, context, cursor);
			ImageButton btnMenu = (ImageButton) view
					.findViewById(R.id.menuButton);
			ImageView playImage = (ImageView) view
					.findViewById(R.id.playImage);
			TextView title = (TextView) view
					.findViewById(R.id.title);
			title.setTextColor(PlayerSettings.themeColor);
			String trackTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
			title.setText((cursor.getPosition() + 1) + ". " + trackTitle);
			if (btnMenu != null) {
				btnMenu.setOnClickListener(clickListener);
				// Rewritten on every bind, because rows are recycled across positions.
				btnMenu.setTag(cursor.getPosition());

			}
			// duration
			int duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
			TextView timeView = (TextView) view
					.findViewById(R.id.time);

			if (timeView != null) {
				// DURATION is in milliseconds; only whole seconds go to the formatter.
				timeView.setText(DurationFormat.formatDuration(duration / 1000));
			}

			String artworkId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
			String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));

			ImageView imageView = (ImageView) view
					.findViewById(R.id.image);

			// Artwork is resolved from artist and album id, and Picasso loads it into the row
			// image asynchronously.
			String artworkPath = ArtworkCache.getFileUri(artist, artworkId);
			Picasso.with(mContext).load(artworkPath)
					.into(imageView);

			// mark the row of the track that is currently playing
			String trackId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
			// Both branches set the marker's visibility, so a recycled row does not keep a stale
			// marker; the match uses _ID, the same id that playFromCursor stores in each Track.
			PlaybackController playbackController = App.getInstance().getPlayer().getController();
			if (playbackController != null) {
				String songId = playbackController.getCurrentTrack().getId();
				if (songId.equals(trackId)) {
					playImage.setVisibility(View.VISIBLE);
				} else {
					playImage.setVisibility(View.GONE);
				}

			} else {
				playImage.setVisibility(View.GONE);
			}

		}

	}

}
