/*
 * Shows the songs of one genre, found by name in the app-wide genre map and limited to that
 * genre's media ids. onCreate looks up the genre, trims the trailing comma from its id list and
 * keeps the result. The loader and the title search both put that list into an IN clause. Neither
 * query passes a sort order, so rows come in the provider's default order. onCreateView adds only
 * the header, with the genre name as title.
 */
package com.ixlefen.music_player01.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlefen.music_player01.model.Genre;
import com.ixlefen.music_player01.settings.App;
import com.musicplayerdo.vnm.R;

import java.util.HashMap;

public class GenreSongsFragment extends SongsFragment {

	private String genreName;
	private HashMap<String, Genre> genreMap;
	private String genreTrackIds;

	public static GenreSongsFragment newInstance(String genreName) {
		GenreSongsFragment fragment = new GenreSongsFragment();
		Bundle args = new Bundle();
		args.putString("EXTRA_NAME", genreName);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	Cursor queryMediaByTitle(String titleSearch) {
		// Only the title pattern is bound; the id list is spliced in as text, so it must already
		// be the trimmed comma-separated list built in onCreate.
		String where = MediaStore.Audio.Media.TITLE
				+ " LIKE ? AND _id IN ("
				+ this.genreTrackIds + ")";

		String[] whereVal = { "%" + titleSearch + "%" };
		return getActivity().getContentResolver().query(
				android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, where, whereVal, null);
	}

	@Override
	protected android.support.v4.content.Loader<Cursor> createLoader(int id, Bundle args) {
		// Same id list as the search, with a null projection, so every column comes back.
		String where = "_id IN (" + this.genreTrackIds + ")";

		return new android.support.v4.content.CursorLoader(
				getActivity(),
				android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				where, null, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			this.genreName = args.getString("EXTRA_NAME");
		}

		// The lookup uses the genre name read from the arguments just above, so it has to come
		// after that read.
		genreMap = App.getInstance().getGenres();

		this.genreTrackIds = genreMap.get(this.genreName).getTrackIds();
		// drop the trailing separator of the id list
		if (this.genreTrackIds.endsWith(",")) {
			// Example: "3,8,15," becomes "3,8,15", and "2," becomes "2".
			this.genreTrackIds = this.genreTrackIds.substring(0,
					this.genreTrackIds.length() - 1);
		}

		layoutId = R.layout.fragment_current;
		setRetainInstance(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		View header = v.findViewById(R.id.header);
		header.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		View backBtn = v.findViewById(R.id.headerBack);
		((ImageView) backBtn).setImageResource(R.drawable.r_menu_genre);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		// An empty or missing name leaves the layout's own title text in place.
		if (!TextUtils.isEmpty(this.genreName)) {
			((TextView) v.findViewById(R.id.headerTitle))
					.setText(this.genreName);
		}
		return v;
	}

}
