/*
 * Shows music folders, which a loader returns as a list of Album items, in a grid through
 * FolderAdapter. The loader starts in onCreateView with a fixed id and is forced to load. Its
 * result either shows a "nothing found" toast or replaces the grid's adapter. Search text goes to
 * the FolderAdapter's own filter rather than to the base cursor adapter.
 */
package com.ixlefen.music_player01.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.ixlefen.music_player01.adapter.FolderAdapter;
import com.ixlefen.music_player01.loader.AlbumLoader;
import com.ixlefen.music_player01.model.Album;
import com.musicplayerdo.vnm.R;

import java.util.ArrayList;

/**
 * Lists folders loaded as Album items through FolderAdapter. Tapping one opens
 * FolderSongsFragment for that folder.
 */
public class FolderFragment extends BaseSearchFragment {
    private FolderAdapter folderAdapter;
    private AbsListView gridView;
    /**
     * Loader callbacks kept in a field, so the same object serves each initLoader call.
     */
    private LoaderManager.LoaderCallbacks<ArrayList<Album>> loaderCallbacks = new LoaderManager.LoaderCallbacks<ArrayList<Album>>() {

        @Override
        public void onLoadFinished(Loader<ArrayList<Album>> arg0, ArrayList<Album> arg1) {

            FragmentActivity context = getActivity();
            // Results may arrive after the fragment has left its activity, and are then dropped.
            if (context != null) {
                if (arg1.isEmpty()) {
                    Toast.makeText(context, R.string.msg_nothing_found, Toast.LENGTH_SHORT).show();
                } else {
                    // A new adapter is built for each result, so filtering applies to the latest
                    // list.
                    showFolders(context, arg1);
                }
            }
        }

        @Override
        public Loader<ArrayList<Album>> onCreateLoader(int arg0, Bundle arg1) {
            return AlbumLoader.loadAlbums(getActivity());
        }

        @Override
        public void onLoaderReset(Loader<ArrayList<Album>> arg0) {
        }
    };

    private void showFolders(Activity context, ArrayList<Album> folders) {
        folderAdapter = new FolderAdapter(context, folders);
        gridView.setAdapter(folderAdapter);
    }

    @Override
    public void applyFilter(String newText) {
        // Overrides the base version, whose cursor adapter stays null in this fragment; before the
        // first load finishes there is nothing to filter.
        if (folderAdapter != null) {
            folderAdapter.getFilter().filter(newText);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before super.onCreateView, which inflates layoutId; the genres layout is reused
        // here.
        layoutId = R.layout.fragment_genres;
        View v = super.onCreateView(inflater, container, savedInstanceState);
        gridView = (AbsListView) v.findViewById(R.id.grid);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                Album folder = (Album) arg0.getItemAtPosition(arg2);
                String folderName = folder.getName();
                String trackIds = folder.getTrackIds();

                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                // Back stack names include the folder's track ids, so each opened folder gets its
                // own entry name.
                ft.addToBackStack("FolderCurrent" + trackIds);
                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                // Added over the grid in the genres container; back removes it.
                ft.add(R.id.fragmentConteinerGenres, FolderSongsFragment.newInstance(folderName, trackIds)).commit();

            }
        });

        // A fixed id from the string's hash lets the LoaderManager hand back the same loader when
        // the view is recreated, and forceLoad makes it load again even then.
        getLoaderManager().initLoader("BaseFolders".hashCode(), savedInstanceState, loaderCallbacks).forceLoad();

        return v;
    }
}
