/*
 * Base for the library pages that can be searched: subclasses set layoutId before onCreateView,
 * which inflates it and wires a collapsible SearchView whose text changes reach applyFilter. By
 * default the filter goes to the shared cursor adapter, and pages with other adapters override
 * applyFilter. A receiver registered in onCreate and removed in onDestroy redraws that adapter
 * when the play-row update broadcast arrives. onCreate also saves which page class is showing to
 * default shared preferences under "currentPage".
 */
package com.ixlefen.music_player01.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import com.ixlefen.music_player01.activity.PlayerActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.musicplayerdo.vnm.R;

abstract public class BaseSearchFragment extends Fragment implements SearchView.OnQueryTextListener {

    /**
     * Layout resource that onCreateView inflates; subclasses assign it before that call.
     */
    protected int layoutId;
    /**
     * Cursor adapter used by applyFilter and the update receiver; it stays null in subclasses that
     * use their own adapter, and both callers check for that.
     */
    protected SimpleCursorAdapter adapter;

    private IntentFilter playingFilter = new IntentFilter("com.tricode.com.emoji.music_player01.media.player.ACTION_UPDATE_PLAYING_ROW");

    protected PlayerActivity getPlayerActivity() {
        return (PlayerActivity) getActivity();
    }


    /**
     * Does nothing if the view has no banner container; without a connection the container is
     * hidden instead. Each call made with a connection adds a new smart banner ad view.
     */
    protected void setupBanner(View v, String adUnitId, boolean isConnected) {
        FrameLayout banner = (FrameLayout) v.findViewById(R.id.banner);
        if (banner != null) {
            if (isConnected) {
                AdView bannerAd = new AdView(getActivity());
                bannerAd.setAdUnitId(adUnitId);
                bannerAd.setAdSize(AdSize.SMART_BANNER);
                bannerAd.loadAd(new AdRequest.Builder()
                        .build());
                banner.addView(bannerAd);
                banner.setVisibility(View.VISIBLE);
            } else {
                banner.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // Returning true marks the submit as handled, so the SearchView takes no default action;
        // filtering already follows each keystroke.
        return true;
    }


    @Override
    public boolean onQueryTextChange(String newText) {

        // Only a visible page filters, so a hidden page ignores text changes.
        if (isVisible()) {
            applyFilter(newText);
        }
        return true;
    }

    public void applyFilter(String newText) {
        if (adapter != null) {
            // The filter runs asynchronously; for a cursor adapter it calls the
            // FilterQueryProvider the subclass set.
            adapter.getFilter().filter(newText);
        }
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only redraws rows from the current data; nothing is queried again.
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; registering goes through the activity, so the
        // fragment must be attached here.
        getActivity().registerReceiver(updateReceiver, playingFilter);

        // Remember which page is shown so it can be restored later
        int currentPage = 0;
        Class<?> cv = this.getClass();
        // Exact class match: ArtistFragment stores 2, while a subclass of a listed class matches
        // none and stores nothing.
        if (cv==SongsFragment.class)
            currentPage = 1;
        else if (cv==ArtistFragment.class)
            currentPage = 2;
        else if (cv==AlbumFragment.class)
            currentPage = 3;

        else if (cv==GenreFragment.class)
            currentPage = 4;
        else if (cv == FolderFragment.class)
            currentPage = 5;
        else if (cv == PlaylistFragment.class)
            currentPage = 6;
        else if (cv == LyricsFragment.class)
            currentPage = 7;

        if (currentPage > 0) {
            // commit writes synchronously, so the page is saved before onCreate returns.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("currentPage", currentPage).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base Fragment creates no view here, so its result is ignored.
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(layoutId, container, false);

        final ImageView searchButton = (ImageView) v.findViewById(R.id.searchButton);
        final ImageView closeButton = (ImageView) v.findViewById(R.id.searchClose);
        final RelativeLayout filterSection = (RelativeLayout) v.findViewById(R.id.filterSec);

        // Search wiring happens only when the layout has a filter section; the search view, search
        // button and close button are then expected to exist too.
        if (filterSection != null) {
            // An empty listener makes the section clickable, so taps on it are consumed and do not
            // fall through to views underneath.
            filterSection.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                }
            });

            final SearchView searchView = (SearchView) v.findViewById(R.id.searchView);
            searchView.setOnQueryTextListener(this);

            searchView.setOnSearchClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    filterSection.setVisibility(View.VISIBLE);
                    searchButton.setVisibility(View.GONE);
                }
            });

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                public boolean onClose() {

                    filterSection.setVisibility(View.GONE);
                    searchButton.setVisibility(View.VISIBLE);
                    // Returning false lets SearchView also run its default close, clearing the
                    // query and collapsing.
                    return false;
                }
            });

            searchButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    searchView.onActionViewExpanded();
                }
            });

            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // After collapsing, the section and the search button are reset here directly.
                    searchView.onActionViewCollapsed();
                    filterSection.setVisibility(View.GONE);
                    searchButton.setVisibility(View.VISIBLE);
                }
            });
        }
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy while the activity is still available, removing the receiver
        // registered in onCreate.
        getActivity().unregisterReceiver(updateReceiver);
    }

}
