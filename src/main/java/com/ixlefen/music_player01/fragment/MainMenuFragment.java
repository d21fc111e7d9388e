/*
 * Runs the main menu: a row of image buttons that swap the page shown in R.id.containerMain or
 * open the equalizer or settings activity, plus an interstitial ad that a tap may show.
 * onCreateView inflates the layout, applies the theme color, sets up the banner and interstitial,
 * binds the buttons, loads the preferences, and then fires a simulated click chosen by the stored
 * "currentPage" value. Because that click runs onClick during view creation, both the buttons and
 * the preferences must be assigned before it. The ad's close listener stores its close time under
 * "last_ads_time", and onClick compares the current time against that value.
 */
package com.ixlefen.music_player01.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixlefen.music_player01.activity.EqualizerActivity;
import com.ixlefen.music_player01.settings.PlayerSettings;
import com.ixlefen.music_player01.settings.SettingsActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.musicplayerdo.vnm.R;

public class MainMenuFragment extends BaseSearchFragment implements View.OnClickListener {
    private ImageView artistButton;
    private ImageView albumButton;
    private ImageView songsButton;
    private ImageView favoriteButton;
    private ImageView lyricsButton;
    private ImageView settingsButton;
    private ImageView equalizerButton;
    private ImageView genreButton;
    private ImageView folderButton;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    private InterstitialAd interstitialAd;
    private AdRequest adRequest;

    /**
     * All nine buttons send their clicks to this fragment's onClick. That method changes images on
     * these fields, so they must be bound before any click, including the simulated one in
     * onCreateView.
     */
    private void bindViews(View view) {
        this.songsButton = (ImageView) view.findViewById(R.id.menuSongs);
        this.artistButton = (ImageView) view.findViewById(R.id.menuArtist);
        this.albumButton = (ImageView) view.findViewById(R.id.menuAlbum);
        this.favoriteButton = (ImageView) view.findViewById(R.id.menuFavorite);
        this.lyricsButton = (ImageView) view.findViewById(R.id.menuLyrics);
        this.settingsButton = (ImageView) view.findViewById(R.id.menuSettings);
        this.equalizerButton = (ImageView) view.findViewById(R.id.menuEqualizer);
        this.genreButton = (ImageView) view.findViewById(R.id.menuGenre);
        this.folderButton = (ImageView) view.findViewById(R.id.menuFolder);
        this.genreButton.setOnClickListener(this);
        this.folderButton.setOnClickListener(this);
        this.equalizerButton.setOnClickListener(this);
        this.songsButton.setOnClickListener(this);
        this.albumButton.setOnClickListener(this);
        this.artistButton.setOnClickListener(this);
        this.favoriteButton.setOnClickListener(this);
        this.lyricsButton.setOnClickListener(this);
        this.settingsButton.setOnClickListener(this);
    }

    /**
     * Each load builds a fresh request. It runs once when the view is created and again after
     * every close, so a new ad is loading after each one is shown.
     */
    private void requestAd() {
        this.adRequest = new AdRequest.Builder().build();
        this.interstitialAd.loadAd(this.adRequest);
    }

    /**
     * An ad is shown only when a load has finished; otherwise the tap carries on without one.
     */
    private void showAd() {
        if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
            this.interstitialAd.show();
        }
    }

    @Override
    public void onClick(View view) {
        // This stays null for the equalizer and settings cases, so no fragment transaction is
        // committed for them.
        BaseSearchFragment fragment = null;
        // The ad check below runs before the switch, so any menu tap can show an ad, including
        // equalizer and settings. With no stored time, the default 0 makes the difference the full
        // current epoch time, so the first tap qualifies.
        android.support.v4.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // show an interstitial at most once every 15 minutes
        if (System.currentTimeMillis() - this.preferences.getLong("last_ads_time", 0) >= 900000) {
            showAd();
        }
        // Each page case picks its fragment, sets its own button to the selected image and resets
        // the other six page buttons. The equalizer and settings buttons are never swapped.
        switch (view.getId()) {
            case R.id.menuSongs:
                fragment = new SongsFragment();
                this.songsButton.setImageResource(R.drawable.r_menu_all_songs_selected);
                this.artistButton.setImageResource(R.drawable.r_menu_artist);
                this.albumButton.setImageResource(R.drawable.r_menu_albums);
                this.genreButton.setImageResource(R.drawable.r_menu_genre);
                this.folderButton.setImageResource(R.drawable.r_menu_folder);
                this.favoriteButton.setImageResource(R.drawable.r_menu_favorite);
                this.lyricsButton.setImageResource(R.drawable.r_menu_lyrics);
                break;
            case R.id.menuArtist:
                fragment = new ArtistFragment();
                this.songsButton.setImageResource(R.drawable.r_menu_all_songs);
                this.artistButton.setImageResource(R.drawable.r_menu_artist_selected);
                this.albumButton.setImageResource(R.drawable.r_menu_albums);
                this.genreButton.setImageResource(R.drawable.r_menu_genre);
                this.folderButton.setImageResource(R.drawable.r_menu_folder);
                this.favoriteButton.setImageResource(R.drawable.r_menu_favorite);
                this.lyricsButton.setImageResource(R.drawable.r_menu_lyrics);
                break;
            case R.id.menuAlbum:
                fragment = new AlbumFragment();
                this.songsButton.setImageResource(R.drawable.r_menu_all_songs);
                this.artistButton.setImageResource(R.drawable.r_menu_artist);
                this.albumButton.setImageResource(R.drawable.r_menu_albums_selected);
                this.genreButton.setImageResource(R.drawable.r_menu_genre);
                this.folderButton.setImageResource(R.drawable.r_menu_folder);
                this.favoriteButton.setImageResource(R.drawable.r_menu_favorite);
                this.lyricsButton.setImageResource(R.drawable.r_menu_lyrics);
                break;
            case R.id.menuGenre:
                fragment = new GenreFragment();
                this.songsButton.setImageResource(R.drawable.r_menu_all_songs);
                this.artistButton.setImageResource(R.drawable.r_menu_artist);
                this.albumButton.setImageResource(R.drawable.r_menu_albums);
                this.genreButton.setImageResource(R.drawable.r_menu_genre_selected);
                this.folderButton.setImageResource(R.drawable.r_menu_folder);
                this.favoriteButton.setImageResource(R.drawable.r_menu_favorite);
                this.lyricsButton.setImageResource(R.drawable.r_menu_lyrics);
                break;
            case R.id.menuFolder:
                fragment = new FolderFragment();
                this.songsButton.setImageResource(R.drawable.r_menu_all_songs);
                this.artistButton.setImageResource(R.drawable.r_menu_artist);
                this.albumButton.setImageResource(R.drawable.r_menu_albums);
                this.genreButton.setImageResource(R.drawable.r_menu_genre);
                this.folderButton.setImageResource(R.drawable.r_menu_folder_selected);
                this.favoriteButton.setImageResource(R.drawable.r_menu_favorite);
                this.lyricsButton.setImageResource(R.drawable.r_menu_lyrics);
                break;
            case R.id.menuFavorite:
                fragment = new PlaylistFragment();
                this.songsButton.setImageResource(R.drawable.r_menu_all_songs);
                this.artistButton.setImageResource(R.drawable.r_menu_artist);
                this.albumButton.setImageResource(R.drawable.r_menu_albums);
                this.genreButton.setImageResource(R.drawable.r_menu_genre);
                this.folderButton.setImageResource(R.drawable.r_menu_folder);
                this.favoriteButton.setImageResource(R.drawable.r_menu_favorite_selected);
                this.lyricsButton.setImageResource(R.drawable.r_menu_lyrics);
                break;
            case R.id.menuLyrics:
                fragment = new LyricsFragment();
                this.songsButton.setImageResource(R.drawable.r_menu_all_songs);
                this.artistButton.setImageResource(R.drawable.r_menu_artist);
                this.albumButton.setImageResource(R.drawable.r_menu_albums);
                this.genreButton.setImageResource(R.drawable.r_menu_genre);
                this.folderButton.setImageResource(R.drawable.r_menu_folder);
                this.favoriteButton.setImageResource(R.drawable.r_menu_favorite);
                this.lyricsButton.setImageResource(R.drawable.r_menu_lyrics_selected);
                break;
            // The equalizer and settings open separate activities and leave the page and highlight
            // unchanged.
            case R.id.menuEqualizer:
                getActivity().startActivity(new Intent(getActivity(), EqualizerActivity.class));
                break;
            case R.id.menuSettings:
                getActivity().startActivity(new Intent(getActivity(), SettingsActivity.class));
                break;
        }
        // No back-stack entry is added, so Back does not return to the page that was replaced.
        if (fragment != null) {
            // replace the main container with a fade transition
            fragmentManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).replace(R.id.containerMain, fragment).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View layout = inflater.inflate(R.layout.fragment_main, container, false);
        // PlayerSettings.themeColor is read once here, so a later theme change shows only when the
        // view is created again.
        layout.findViewById(R.id.topMenu).setBackgroundColor(PlayerSettings.themeColor);
        setupBanner(layout, "YOUR_BANNER_AD_UNIT_ID", true);
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        requestAd();
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                preferencesEditor.putLong("last_ads_time", System.currentTimeMillis());
                // commit writes the timestamp synchronously, so the next onClick reads the updated
                // value.
                preferencesEditor.commit();
                super.onAdClosed();
                requestAd();
            }
        });
        bindViews(layout);
        // This must come before the simulated click below, because onClick reads preferences right
        // away.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferencesEditor = preferences.edit();
        // restore the last opened page
        switch (PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("currentPage", 0)) {
            case 1:
                // performClick calls onClick synchronously, so the page fragment is committed
                // before this method returns.
                this.songsButton.performClick();
                break;
            case 2:
                this.artistButton.performClick();
                break;
            case 3:
                this.albumButton.performClick();
                break;
            case 4:
                this.genreButton.performClick();
                break;
            case 5:
                this.folderButton.performClick();
                break;
            case 6:
                this.favoriteButton.performClick();
                break;
            case 7:
                this.lyricsButton.performClick();
                break;
            default:
                this.songsButton.performClick();
                break;
        }
        return layout;
    }
}
