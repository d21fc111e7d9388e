/*
 * Robolectric tests that drive MainActivity through its main menu and check each browse page's
 * rows against the media store tracks AppHost provides. After each launch, click or broadcast,
 * AppHost.idle runs the pending work so loaders have filled the lists before anything is read. The
 * static helpers find fragments by container id, build rows through the adapter to read their
 * text, tap rows with performItemClick and poll for the filter's own thread; they are
 * package-private so PlaylistPagesTest can use them. Tests that depend on row order set DATE_ADDED
 * through setDateAdded before launching.
 */
package com.ixlefen.music_player01.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.AbsListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.ixlefen.music_player01.activity.MainActivity;
import com.ixlefen.music_player01.loader.SetupService;
import com.musicplayerdo.vnm.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.AppHost;

/**
 * Jobs 1 to 6: the start screen and the browse pages of the main menu. The static helpers are
 * shared with PlaylistPagesTest.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowsePagesTest {

    @Test
    public void startShowsMenuAndSongsThenRestoresLastPage() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // peekNextStartedService shows that launching started SetupService without taking it off
        // the queue.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(SetupService.class.getName(), started.getComponent().getClassName());
        AppHost.idle();
        assertTrue(first.getSupportFragmentManager().findFragmentById(R.id.main)
                instanceof MainMenuFragment);
        // With no earlier choice, the page container opens on SongsFragment.
        assertEquals(SongsFragment.class, page(first).getClass());

        tap(first, R.id.menuAlbum);
        // A second MainActivity instance opens on the album page chosen in the first, so the last
        // page is kept across activities.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idle();
        assertEquals(AlbumFragment.class, page(second).getClass());
    }

    @Test
    public void songsPageListsNewestFirstAndSearchFiltersByTitle() {
        // Dates of 3000, 2000 and 1000 give the newest-first order Night Drive, Loud and Short,
        // Test Song, with 1-based row numbers in front of each title.
        setDateAdded("Night Drive", 3000);
        setDateAdded("Loud and Short", 2000);
        setDateAdded("Test Song", 1000);
        MainActivity a = launch();
        Fragment songs = page(a);
        AbsListView list = grid(songs);
        assertEquals(Arrays.asList("1. Night Drive", "2. Loud and Short", "3. Test Song"),
                rows(list, R.id.title));

        // "test" is in one title and in the artist of two tracks: only the title counts
        search(songs, "test");
        // The filter runs on its own thread, so the test polls until the row count settles.
        waitFor(() -> list.getCount() == 1);
        assertEquals(Arrays.asList("1. Test Song"), rows(list, R.id.title));

        // a sound that is not music (a ringtone) stays out of the search too
        ContentValues ringtone = new ContentValues();
        // IS_MUSIC set to 0 marks "Test Song" as a non-music sound; the search for "song" below
        // must then find nothing, although the title still matches.
        ringtone.put(MediaStore.Audio.Media.IS_MUSIC, 0);
        a.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ringtone,
                "title = ?", new String[] {"Test Song"});
        search(songs, "song");
        waitFor(() -> list.getCount() == 0);
        assertEquals(0, list.getCount());
    }

    @Test
    public void artistsGridOpensTheArtistsSongs() {
        MainActivity a = launch();
        tap(a, R.id.menuArtist);
        AbsListView artists = grid(page(a));
        assertEquals(Arrays.asList("Other Band", "Test Artist"), rows(artists, R.id.artistId));

        // Position 1 is "Test Artist"; its songs open in fragmentConteinerMedia.
        tapRow(artists, 1);
        Fragment songs = opened(a, R.id.fragmentConteinerMedia, ArtistSongsFragment.class);
        assertEquals("Test Artist", header(songs));
        assertEquals(Arrays.asList("Loud and Short", "Test Song"), titles(grid(songs)));
    }

    @Test
    public void albumsGridOpensTheAlbumsSongs() {
        MainActivity a = launch();
        tap(a, R.id.menuAlbum);
        AbsListView albums = grid(page(a));
        assertEquals(Arrays.asList("Quiet Rooms", "Signals"), rows(albums, R.id.albumId));

        tapRow(albums, 1);
        Fragment songs = opened(a, R.id.fragmentConteinerMedia, AlbumSongsFragment.class);
        assertEquals("Signals", header(songs));
        assertEquals(Arrays.asList("Night Drive"), titles(grid(songs)));

        // Back closes the album's songs, and their loader and cursor go with them
        CursorAdapter shown = (CursorAdapter) grid(songs).getAdapter();
        a.onBackPressed();
        AppHost.idle();
        assertNull(shown.getCursor());
    }

    @Test
    public void genresListOpensTheGenresSongs() {
        MainActivity a = launch();
        tap(a, R.id.menuGenre);
        AbsListView genres = grid(page(a));
        assertEquals(Arrays.asList("Electronic", "Rock"), rows(genres, R.id.title));
        // The size column shows each genre's track count: one for Electronic, two for Rock.
        assertEquals(Arrays.asList("1", "2"), rows(genres, R.id.size));
        // the scan's broadcast arriving after the page was filled adds no second copy
        a.sendBroadcast(new Intent("ACTION_UPDATE_MAIN_GENRES"));
        // Idling lets the broadcast receiver run before the rows are read again.
        AppHost.idle();
        assertEquals(Arrays.asList("Electronic", "Rock"), rows(genres, R.id.title));

        tapRow(genres, 1);
        Fragment songs = opened(a, R.id.fragmentConteinerGenres, GenreSongsFragment.class);
        assertEquals("Rock", header(songs));
        assertEquals(Arrays.asList("Loud and Short", "Test Song"), titles(grid(songs)));
    }

    /** A genre of one track with a one-digit id has the id list "2,": its comma must go too. */
    @Test
    public void genreOfOneTrackListsIt() {
        MainActivity a = launch();
        tap(a, R.id.menuGenre);
        // Row 0 is Electronic, the genre with a single track.
        tapRow(grid(page(a)), 0);
        Fragment songs = opened(a, R.id.fragmentConteinerGenres, GenreSongsFragment.class);
        assertEquals(Arrays.asList("Night Drive"), titles(grid(songs)));
    }

    @Test
    public void foldersListOpensTheFoldersSongs() {
        MainActivity a = launch();
        tap(a, R.id.menuFolder);
        AbsListView folders = grid(page(a));
        // The first folder is AppHost's music directory, shown by its own name, with two tracks;
        // "other" has one.
        assertEquals(Arrays.asList(AppHost.musicDir().getName(), "other"),
                rows(folders, R.id.title));
        assertEquals(Arrays.asList("2", "1"), rows(folders, R.id.size));

        tapRow(folders, 1);
        // Folder songs open in the same fragmentConteinerGenres container as genre songs.
        Fragment songs = opened(a, R.id.fragmentConteinerGenres, FolderSongsFragment.class);
        assertEquals("other", header(songs));
        assertEquals(Arrays.asList("Night Drive"), titles(grid(songs)));
    }

    /** The search bar of a folder's list looks in that folder only. */
    @Test
    public void folderSearchFindsOnlyThatFoldersTracks() {
        MainActivity a = launch();
        tap(a, R.id.menuFolder);
        tapRow(grid(page(a)), 1);
        Fragment songs = opened(a, R.id.fragmentConteinerGenres, FolderSongsFragment.class);
        AbsListView list = grid(songs);
        // "test" matches the title "Test Song", which is in the music directory and not in
        // "other", so no row may remain.
        search(songs, "test");
        waitFor(() -> list.getCount() == 0);
        assertEquals(0, list.getCount());
    }

    static void setDateAdded(String title, long seconds) {
        // Matches on the exact title in the external audio table; used before launch to fix the
        // newest-first order.
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.DATE_ADDED, seconds);
        RuntimeEnvironment.getApplication().getContentResolver().update(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v, "title = ?", new String[] {title});
    }

    /** Opens the page's search bar and types the text. */
    private static void search(Fragment page, String text) {
        // The search button must be clicked first to show the SearchView; setQuery with submit
        // false types the text without submitting it.
        page.getView().findViewById(R.id.searchButton).performClick();
        ((SearchView) page.getView().findViewById(R.id.searchView)).setQuery(text, false);
    }

    static MainActivity launch() {
        // setup takes the activity through create, start and resume; AppHost.idle then lets the
        // pages load.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idle();
        return a;
    }

    static void tap(MainActivity a, int id) {
        a.findViewById(id).performClick();
        AppHost.idle();
    }

    static Fragment page(MainActivity a) {
        // containerMain holds the page the main menu currently shows.
        return a.getSupportFragmentManager().findFragmentById(R.id.containerMain);
    }

    static Fragment opened(MainActivity a, int container, Class<?> expected) {
        Fragment f = a.getSupportFragmentManager().findFragmentById(container);
        // Compares classes, with null for an empty container, so a missing fragment fails with a
        // readable message instead of a NullPointerException.
        assertEquals(expected, f == null ? null : f.getClass());
        return f;
    }

    static AbsListView grid(Fragment f) {
        return (AbsListView) f.getView().findViewById(R.id.grid);
    }

    static String header(Fragment f) {
        return ((TextView) f.getView().findViewById(R.id.headerTitle)).getText().toString();
    }

    /** The text each row of the list shows in its view textId. */
    static List<String> rows(AbsListView list, int textId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // getView with a null convertView builds a fresh row for each position, whether or not
            // the list has laid it out.
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return out;
    }

    /** Track titles without their row numbers, sorted (tracks added in the same second). */
    static List<String> titles(AbsListView list) {
        List<String> out = new ArrayList<>();
        // The regex strips the leading row number: "2. Night Drive" becomes "Night Drive".
        for (String row : rows(list, R.id.title)) out.add(row.replaceFirst("^\\d+\\. ", ""));
        Collections.sort(out);
        return out;
    }

    static void tapRow(AbsListView list, int position) {
        // performItemClick with the row view, position and id calls the list's item click listener
        // as a tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getItemIdAtPosition(position));
        AppHost.idle();
    }

    /** Waits for work the host does not track (the list filter's own thread). */
    static void waitFor(BooleanSupplier done) {
        // At most 200 idle rounds with no sleep; it returns silently when they run out, so callers
        // assert the result themselves.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            AppHost.idle();
        }
    }
}
