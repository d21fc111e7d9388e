/*
 * Lists the members of one media-store playlist in the order they were added, lets the user search
 * them by title and play from a tapped row, and opens a per-track menu. onCreateView reads the
 * playlist id and name and fills in the header. setupList then attaches PlaylistTrackAdapter, its
 * title filter, the tap handler and the loader. The loader and searchTracks both query the
 * playlist's members table, oldest member first. Members are identified by AUDIO_ID, both in the
 * play queue and when marking the playing row.
 */
package com.ixlefen.music_player01.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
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

public class PlaylistSongsFragment extends BaseSearchFragment implements
		android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Set from R.id.grid in onCreateView before setupList casts it to ListView.
	 */
	protected AbsListView listView;
	/**
	 * Shared by all instances and read before it is bumped, so the first list uses loader id 100,
	 * the next 101, and so on.
	 */
	private static int nextLoaderId = 100;
	/**
	 * Must hold a number, because both queries parse it with Long.valueOf to build the members
	 * URI.
	 */
	private String playlistId;

	private String playlistName;

	public static PlaylistSongsFragment newInstance(String playlistId, String playlistName) {
		PlaylistSongsFragment f = new PlaylistSongsFragment();

		Bundle args = new Bundle();
		args.putString("playlist_id", playlistId);
		args.putString("playlist_name", playlistName);

		f.setArguments(args);

		return f;
	}

	public PlaylistSongsFragment() {
	}

	private void setupList() {
		String[] cols = new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ARTIST };
		int[] to = new int[] { R.id.title, R.id.desc, R.id.album };

		adapter = new PlaylistTrackAdapter(
				getActivity(),
				R.layout.row_music, null, cols, to, 0, 5);

		// A null constraint counts as an empty search, which yields the pattern "%%" and keeps
		// every titled member.
		adapter.setFilterQueryProvider(new android.widget.FilterQueryProvider() {

			@Override
			public Cursor runQuery(CharSequence constraint) {
				String title = "";
				if (constraint != null) {
					title = constraint.toString();
				}

				return searchTracks(title);
			}

		});

		((ListView) listView).setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor c = (Cursor) parent.getItemAtPosition(position);
				playFromCursor(position, c);
			}
		});
		// Started last, once the adapter exists, so onLoadFinished has an adapter to give the
		// cursor to.
		getLoaderManager().initLoader(nextLoaderId++, null, this);
	}

	Cursor searchTracks(String titleSearch) {
		String where = MediaStore.Audio.Media.TITLE
				+ " LIKE ? ";
		String[] whereVal = { "%" + titleSearch + "%" };
		// Includes AUDIO_ID and every column that playFromCursor and bindView read, so filtered
		// rows can be played and drawn like loaded ones.
		String[] cols = { BaseColumns._ID, MediaStore.Audio.Playlists.Members.AUDIO_ID,
				MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.DURATION };

		// Points to this playlist's members URI on the external volume; the sort order matches
		// createLoader, so a search keeps the playlist's order.
		Uri playlist = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.valueOf(playlistId));

		return getActivity().getContentResolver().query(
				playlist, cols, where, whereVal, MediaStore.Audio.Playlists.Members.DATE_ADDED + " ASC");
	}

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return createLoader(id, args);
	}

	protected void playFromCursor(int position, Cursor c) {
		ArrayList<Track> trackList = new ArrayList<Track>();

		// Reads the whole cursor from its first row, so the queue holds every listed member and
		// position picks the one to start at; the cursor is left on its last row.
		if (c.moveToFirst()) {
			do {
				Track t = new Track();
				String title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
				String data = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
				// AUDIO_ID, not _ID, becomes the track id, because in a members table _ID numbers
				// the membership row while AUDIO_ID is the song's own id.
				String trackId = c.getString(c.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));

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
				// DURATION is in milliseconds; for example 215400 becomes 215 seconds, with the
				// remainder dropped by integer division.
				t.setDuration(duration / 1000);
				trackList.add(t);
			} while (c.moveToNext());
		}

		getPlayerActivity().playTracks(getActivity(), trackList, position, PlaylistSongsFragment.this);
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> arg0) {
		if (adapter != null) {
			adapter.swapCursor(null);
		}
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> arg0, Cursor c) {
		// A null cursor is ignored, so the adapter keeps its previous rows; a reset clears them.
		if (adapter != null && c != null) {
			adapter.swapCursor(c);
		}
	}

	protected android.support.v4.content.Loader<Cursor> createLoader(int id, Bundle args) {
		// A null projection returns every members column, including the AUDIO_ID and media columns
		// that bindView and playFromCursor read.
		Uri playlist = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.valueOf(playlistId));

		return new android.support.v4.content.CursorLoader(
				getActivity(), playlist, null,
				null, null, MediaStore.Audio.Playlists.Members.DATE_ADDED + " ASC");
	}

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Chooses the layout id in onCreate, which the fragment lifecycle runs before
		// onCreateView.
		layoutId = R.layout.fragment_current;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		// Read here rather than in onCreate; this has to happen before setupList, whose loader and
		// filter build URIs from playlistId.
		playlistId = getArguments().getString("playlist_id");
		playlistName = getArguments().getString("playlist_name");

		if (!TextUtils.isEmpty(playlistName)) {
			((TextView) v.findViewById(R.id.headerTitle)).setText(playlistName);
		}

		View backBtn = v.findViewById(R.id.headerBack);
		((ImageView) backBtn).setImageResource(R.drawable.r_menu_favorite);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		listView = (AbsListView) v.findViewById(R.id.grid);
		setupList();
		return v;

	}

	/**
	 * Row adapter that adds a menu button, duration, artwork and a
	 * now-playing marker to each playlist track.
	 */
	protected class PlaylistTrackAdapter extends android.support.v4.widget.SimpleCursorAdapter {

		private int layoutResId;
		private Context context;
		protected LayoutInflater inflater;
		/**
		 * One listener shared by every row's menu button; the tapped row is told apart by the
		 * position stored in the button's tag.
		 */
		private View.OnClickListener clickListener;

		public PlaylistTrackAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags,
				int defaultAlbumArtId) {
			super(context, layout, c, from, to, flags);

			this.layoutResId = layout;
			this.context = context;

			inflater = LayoutInflater.from(context);
			clickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The tag is the cursor position set in bindView; getItem moves the adapter's
					// cursor to that row before its columns are read.
					int position = (Integer) v
							.getTag();

					Cursor c = (Cursor) getItem(position);
					if (c != null) {

						String trackPath = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
						String trackTitle = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
						String albumName = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
						String albumId = c
								.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
						String artist = c
								.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
						int trackId = c
								.getInt(c.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));

						Intent it = new Intent(getActivity(), MenuActivity.class);
						it.putExtra("track_path", trackPath);
						it.putExtra("track_name", trackTitle);
						it.putExtra("ALBUM_NAME", albumName);
						it.putExtra("ALBUM_ID", albumId);
						it.putExtra("ARTIST_NAME", artist);
						it.putExtra("track_id", String.valueOf(trackId));
						// The playlist id is sent too, which the menu intent built by
						// TrackListFragment's adapter does not carry.
						it.putExtra("PLAYLIST_ID", playlistId);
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
			// The superclass first fills title, desc and album from the from/to columns; the title
			// is then overwritten below with a numbered form.
			super.bindView(view, context, cursor);
			ImageButton btnMenu = (ImageButton) view
					.findViewById(R.id.menuButton);
			ImageView playImage = (ImageView) view
					.findViewById(R.id.playImage);
			TextView title = (TextView) view
					.findViewById(R.id.title);
			title.setTextColor(PlayerSettings.themeColor);

			if (btnMenu != null) {
				btnMenu.setOnClickListener(clickListener);
				// Rows are recycled, so the tag is rewritten on every bind to the current cursor
				// position.
				btnMenu.setTag(cursor.getPosition());

			}

			String artworkId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
			String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
			String trackTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
			// Numbered from one: cursor position 0 shows as "1. " followed by the title.
			title.setText((cursor.getPosition() + 1) + ". " + trackTitle);
			// duration
			int duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
			TextView timeView = (TextView) view
					.findViewById(R.id.time);

			if (timeView != null) {
				timeView.setText(DurationFormat.formatDuration(duration / 1000));
			}

			ImageView imageView = (ImageView) view
					.findViewById(R.id.image);

			// Artwork is looked up by artist and album id, and Picasso loads it into the row image
			// asynchronously.
			String artworkPath = ArtworkCache.getFileUri(artist, artworkId);
			Picasso.with(mContext).load(artworkPath)
					.into(imageView);

			// mark the row of the track that is currently playing
			String trackId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));
			// Every branch sets the marker's visibility, since a recycled row may still show it
			// from an earlier bind.
			PlaybackController playbackController = App.getInstance().getPlayer().getController();
			if (playbackController != null) {
				String songId = playbackController.getCurrentTrack().getId();
				// Compared with the member's AUDIO_ID, the same id that playFromCursor gives each
				// queued Track.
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
