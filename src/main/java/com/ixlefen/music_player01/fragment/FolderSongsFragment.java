/*
 * Shows the songs whose media ids are given as a comma-separated list, newest first, with a title
 * search over the same ids. newInstance stores the id list and a folder name in the arguments, and
 * onCreate reads them back. The loader splices the list into an IN clause, while queryMediaByTitle
 * binds each id as its own argument. onCreateView only adds the header: the back button, its icon
 * and the folder name as title.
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

import com.musicplayerdo.vnm.R;

public class FolderSongsFragment extends SongsFragment {

	private String trackIds;
	private String folderName;

	public static FolderSongsFragment newInstance(String folderName, String trackIds) {
		FolderSongsFragment fragment = new FolderSongsFragment();
		Bundle args = new Bundle();
		args.putString("EXTRA_INDEX", trackIds);
		args.putString("EXTRA_NAME", folderName);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected android.support.v4.content.Loader<Cursor> createLoader(int id, Bundle args) {
		// trackIds is inserted directly into the IN list. It must be a comma-separated list of
		// numeric ids, e.g. "12,40,41".
		String where = "_id IN (" + this.trackIds + ")";

		return new android.support.v4.content.CursorLoader(
				getActivity(),
				android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				where, null, MediaStore.Audio.Media.DATE_ADDED + " DESC");
	}

	/**
	 * Title search limited to this folder's ids, newest first, like the loader.
	 */
	@Override
	Cursor queryMediaByTitle(String titleSearch) {
		// For trackIds "12,40,41" and a search of "rock", args becomes ["%rock%", "12", "40",
		// "41"] and marks becomes "?,?,?", one placeholder per id, in the same order as the
		// arguments after the title pattern.
		String[] ids = this.trackIds.split(",");
		String[] args = new String[ids.length + 1];
		args[0] = "%" + titleSearch + "%";
		System.arraycopy(ids, 0, args, 1, ids.length);
		String marks = TextUtils.join(",", java.util.Collections.nCopies(ids.length, "?"));
		return getActivity().getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Audio.Media.TITLE + " LIKE ? AND _id IN (" + marks + ")", args,
				MediaStore.Audio.Media.DATE_ADDED + " DESC");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// Without arguments both fields stay null.
		if (args != null) {
			this.trackIds = args.getString("EXTRA_INDEX");
			this.folderName = args.getString("EXTRA_NAME");
		}

		layoutId = R.layout.fragment_current;
		// The fragment is recreated rather than kept across configuration changes, so onCreate
		// reads the arguments again each time.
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
		((ImageView) backBtn).setImageResource(R.drawable.r_menu_folder);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		// An empty or missing name leaves the layout's own title text in place.
		if (!TextUtils.isEmpty(this.folderName)) {
			((TextView) v.findViewById(R.id.headerTitle)).setText(this.folderName);
		}
		return v;
	}

}
