/*
 * Lists every MediaStore audio entry flagged as music, newest first, and plays the tapped track.
 * onCreate picks the layout. onCreateView gets the preferences and list view, creates and loads an
 * interstitial, then calls setupListView, which installs a TrackAdapter, a title filter backed by
 * queryMediaByTitle and a loader from createLoader. AlbumSongsFragment overrides those three
 * methods to narrow the rows to one album. After a tap starts playback, an interstitial shows if
 * enough time has passed since the time stored under "last_ads_time", the same key
 * MainMenuFragment writes.
 */
package com.ixlefen.music_player01.fragment;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.musicplayerdo.vnm.R;

public class SongsFragment extends TrackListFragment {
    private InterstitialAd interstitialAd;
    private AdRequest adRequest;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    private void requestAd() {
        this.adRequest = new AdRequest.Builder().build();
        this.interstitialAd.loadAd(this.adRequest);
    }

    private void showAd() {
        if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
            this.interstitialAd.show();
        }
    }

    /**
     * Package-private, so only subclasses in this package can override it. The filter keeps music
     * rows whose title contains the query; for example, "abc" becomes "%abc%".
     */
    Cursor queryMediaByTitle(String query) {
        return getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
          "_id",
          "artist",
          "artist_id",
          "title",
          "album",
          "album_id",
          "_data",
          "duration"
        }, "is_music != 0 AND title LIKE ? ", new String[]{
        "%" + query + "%"
        }, "date_added DESC");
    }

    @Override
    protected android.support.v4.content.Loader<Cursor> createLoader(int id, Bundle args) {
        // A null projection returns all columns; only rows with a nonzero is_music flag are
        // loaded.
        return new android.support.v4.content.CursorLoader(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "is_music != 0", null, "date_added DESC");
    }

    protected void setupListView() {
        // The artist goes to R.id.album and the album goes to R.id.desc, the reverse of
        // AlbumSongsFragment.
        adapter = new TrackAdapter(getActivity(), R.layout.row_music, null, new String[]{
                "title",
                "artist",
                "album"
        }, new int[]{
                R.id.title,
                R.id.album,
                R.id.desc
        }, 0, 5);
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                return queryMediaByTitle(constraint != null ? constraint.toString() : "");
            }
        });
        ((ListView) listView).setAdapter(adapter);
        listView.setTextFilterEnabled(true);
        // baseLoaderId is incremented before use, so each setup asks for a new loader id.
        getLoaderManager().initLoader(++baseLoaderId, null, this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectedPosition = position;
                Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
                // Playback starts before the ad check, so an ad never delays the track.
                playFromCursor(selectedPosition, cursor);
                // show an interstitial at most once every 15 minutes
                if (System.currentTimeMillis() - preferences.getLong("last_ads_time", 0) >= 900000) {
                    showAd();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A subclass that assigns layoutId after calling super.onCreate replaces this value.
        layoutId = R.layout.fragment_songs;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The preferences are assigned before setupListView, because its click handler reads them.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        this.preferencesEditor = this.preferences.edit();
        listView = (AbsListView) view.findViewById(R.id.grid);
        // The interstitial must exist before requestAd, which loads into it.
        this.interstitialAd = new InterstitialAd(getActivity());
        this.interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        requestAd();
        this.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                preferencesEditor.putLong("last_ads_time", System.currentTimeMillis());
                preferencesEditor.commit();
                super.onAdClosed();
                requestAd();
            }
        });
        setupListView();
        return view;
    }
}
