/*
 * Lists the songs of one artist from the device's shared audio store, newest first, and lets the
 * user narrow the list by title or start playback from a tapped row. newInstance packs the artist
 * id and name into the arguments, and onCreate reads them back. onCreateView builds the header and
 * then calls setupListView, which attaches the row adapter, its title filter, the loader and the
 * tap handler. Both the loader and the filter restrict rows to artistId, so it has to be read in
 * onCreate before either of them runs.
 */
package com.ixlefen.music_player01.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.musicplayerdo.vnm.R;

public class ArtistSongsFragment extends SongsFragment {

	/**
	 * Shared by all instances and bumped before each use, so the first list set up gets id 24335
	 * and each later one a new id, which keeps initLoader from handing back an earlier loader.
	 */
	private static int loaderId = 24334;
	protected String artistId;
	protected String artistName;

	public ArtistSongsFragment() {
	}

	public static ArtistSongsFragment newInstance(String artistId, String artistName) {
		Bundle args = new Bundle();
		args.putString("Songs_id", artistId);
		args.putString("Songs_name", artistName);
		ArtistSongsFragment frag = new ArtistSongsFragment();
		frag.setArguments(args);
		return frag;
	}

	@Override
	Cursor queryMediaByTitle(String titleSearch) {
		// Both the title pattern and the artist id are bound through placeholders; an empty search
		// becomes "%%", which matches every titled song of the artist.
		String where = MediaStore.Audio.Media.TITLE
				+ " LIKE ? AND " + android.provider.MediaStore.Audio.Media.ARTIST_ID + " = ?";
		String[] whereVal = { "%" + titleSearch + "%", artistId };
		// Holds every column that playFromCursor and the row binding read, so filtered rows can
		// still be played and drawn like loaded ones.
		String[] columns = { BaseColumns._ID, MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION,
		};

		return getActivity().getContentResolver().query(
				android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, where, whereVal,
				MediaStore.Audio.Media.DATE_ADDED + " DESC");

	}

	@Override
	protected android.support.v4.content.Loader<Cursor> createLoader(int id, Bundle args) {
		// Unlike the title search, the loader passes a null projection, so every column comes
		// back; rows are limited only by the artist id.
		String[] whereVal = { artistId };
		String where = android.provider.MediaStore.Audio.Media.ARTIST_ID + " = ?";

		return new android.support.v4.content.CursorLoader(
				getActivity(), android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				where, whereVal, MediaStore.Audio.Media.DATE_ADDED + " DESC");
	}

	@Override
	protected void setupListView() {

		String[] cols = new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ARTIST };
		int[] to = new int[] { R.id.title, R.id.desc, R.id.album };

		adapter = new TrackAdapter(
				getActivity(),
				R.layout.row_music, null, cols, to, 0, 5);

		adapter.setFilterQueryProvider(new android.widget.FilterQueryProvider() {

			@Override
			public Cursor runQuery(CharSequence constraint) {
				String title = "";
				if (constraint != null) {
					title = constraint.toString();
				}

				return queryMediaByTitle(title);
			}

		});

		((android.widget.ListView) listView).setAdapter(adapter);

		listView.setTextFilterEnabled(true);

		// The loader starts only after the adapter exists and has been attached to the list.
		getLoaderManager().initLoader(++loaderId, null, this);

		listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
				selectedPosition = position;

				// The item is the adapter's cursor itself, moved to the tapped row; it is handed
				// on together with the tapped position.
				Cursor c = (Cursor) parent.getItemAtPosition(position);

				playFromCursor(selectedPosition, c);
			}
		});
	}

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();

		// The keys match those written by newInstance; artistId feeds both the loader and the
		// title search.
		artistId = args.getString("Songs_id");
		artistName = args.getString("Songs_name");

		layoutId = R.layout.fragment_current;
		setRetainInstance(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		View header = v.findViewById(R.id.header);
		// An empty listener still makes the header clickable, so taps on it stop at the header.
		header.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		View backBtn = v.findViewById(R.id.headerBack);
		((ImageView) backBtn).setImageResource(R.drawable.r_menu_artist);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		// The list must be found before setupListView, which casts it to ListView and attaches the
		// adapter.
		listView = (AbsListView) v.findViewById(R.id.grid);

		if (!TextUtils.isEmpty(artistName)) {
			((TextView) v.findViewById(R.id.headerTitle)).setText(artistName);
		}
		setupListView();
		return v;
	}

}
