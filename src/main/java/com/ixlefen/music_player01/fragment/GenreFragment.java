/*
 * Lists music genres taken from the application-wide genre map in App, sorted by name. If the map
 * is still empty when the view is built, a please-wait toast appears, and the list fills later
 * when the main-genres update broadcast arrives. Tapping a genre pushes a GenreSongsFragment for
 * its name above the list.
 */
package com.ixlefen.music_player01.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ixlefen.music_player01.adapter.GenreAdapter;
import com.ixlefen.music_player01.model.Genre;
import com.ixlefen.music_player01.settings.App;
import com.musicplayerdo.vnm.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class GenreFragment extends BaseSearchFragment {
	private GenreAdapter genreAdapter;
	private ListView genreList;
	/**
	 * Latest snapshot of the App's map, keyed by string; it is refreshed when the view is created
	 * and on each broadcast.
	 */
	private HashMap<String, Genre> genres;
	private IntentFilter genreFilter = new IntentFilter("ACTION_UPDATE_MAIN_GENRES");

	/**
	 * Registered in onCreate and unregistered in onDestroy, alongside the base class's receiver.
	 */
	private BroadcastReceiver genreReceiver = new BroadcastReceiver() {
		public void onReceive(Context arg0, Intent arg1) {
			FragmentActivity context = getActivity();
			if (context != null) {
				genres = App.getInstance().getGenres();
				// A broadcast with no genres yet shows "nothing found" and leaves the list as it
				// was.
				if (genres == null || genres.isEmpty()) {
					Toast.makeText(context, R.string.msg_nothing_found, Toast.LENGTH_SHORT).show();
				} else {
					populateGenres();
				}
			}
		};
	};

	/**
	 * Requires genres to be non-null and genreAdapter to exist from onCreateView. String.compareTo
	 * is case-sensitive, so "Zouk" sorts before "ambient".
	 */
	private void populateGenres() {

		ArrayList<Genre> genreList = new ArrayList<Genre>(genres.values());
		Collections.sort(genreList, new Comparator<Genre>() {
			public int compare(Genre genre1, Genre genre2) {
				return genre1.getName().compareTo(genre2.getName());
			}
		});

		// Cleared first, so a repeat broadcast replaces the list instead of adding duplicates.
		genreAdapter.clear();
		for (int i = 0; i < genreList.size(); i++) {
			Genre genre = genreList.get(i);
			genreAdapter.add(genre);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(false);
		layoutId = R.layout.fragment_genres;
		getActivity().registerReceiver(genreReceiver, genreFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set again before super.onCreateView, which inflates layoutId.
		layoutId = R.layout.fragment_genres;
		View v = super.onCreateView(inflater, container, savedInstanceState);
		genres = App.getInstance().getGenres();
		genreList = (ListView) v.findViewById(R.id.grid);
		genreAdapter = new GenreAdapter(getActivity());
		genreList.setAdapter(genreAdapter);

		genreList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

				Genre genre = (Genre) arg0.getItemAtPosition(arg2);
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				// The back stack name uses the genre object's string form.
				ft.addToBackStack("GenreCurrent" + genre);
				ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
				// Concatenating with "" turns a null name into the text "null" instead of passing
				// null.
				ft.add(R.id.fragmentConteinerGenres, GenreSongsFragment.newInstance("" + genre.getName())).commit();
			}
		});

		if (genres == null || genres.isEmpty()) {
			Toast.makeText(getActivity(), R.string.msg_please_wait_genres, Toast.LENGTH_LONG).show();
		} else {
			populateGenres();
		}

		return v;
	}

	@Override
	public void onDestroy() {
		// Unregisters this receiver before super.onDestroy removes the base receiver, while the
		// activity is still attached.
		getActivity().unregisterReceiver(genreReceiver);
		super.onDestroy();
	}
}
