/*
 * Robolectric tests of the Playlists page, reached by the menuFavorite button, built on
 * BrowsePagesTest's static helpers. Playlists are put straight into MediaStore by playlist() and
 * read back by storedNames(), so each test checks both the rows shown and what the store holds.
 * The secondary screens, CreatePlaylistActivity and MenuActivity, are built from the intents
 * MainActivity started for a result, and a result is passed back with receiveResult where the test
 * needs it. Row buttons open AlertDialogs, which press confirms with the positive button and then
 * idles.
 */
package com.ixlefen.music_player01.fragment;

import static com.ixlefen.music_player01.fragment.BrowsePagesTest.grid;
import static com.ixlefen.music_player01.fragment.BrowsePagesTest.header;
import static com.ixlefen.music_player01.fragment.BrowsePagesTest.launch;
import static com.ixlefen.music_player01.fragment.BrowsePagesTest.opened;
import static com.ixlefen.music_player01.fragment.BrowsePagesTest.page;
import static com.ixlefen.music_player01.fragment.BrowsePagesTest.rows;
import static com.ixlefen.music_player01.fragment.BrowsePagesTest.tap;
import static com.ixlefen.music_player01.fragment.BrowsePagesTest.setDateAdded;
import static com.ixlefen.music_player01.fragment.BrowsePagesTest.tapRow;
import static com.ixlefen.music_player01.fragment.BrowsePagesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;

import com.ixlefen.music_player01.activity.CreatePlaylistActivity;
import com.ixlefen.music_player01.activity.MainActivity;
import com.ixlefen.music_player01.activity.MenuActivity;
import com.musicplayerdo.vnm.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.AppHost;

/** Job 7: the Playlists page, its playlist screen and the track menu's remove. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistPagesTest {

    @Test
    public void createPlaylistRefusesAnEmptyNameThenListsTheNewOne() {
        MainActivity a = launch();
        tap(a, R.id.menuFavorite);
        AbsListView list = grid(page(a));
        // addNew starts CreatePlaylistActivity for a result; its intent is taken from the shadow
        // and used to build that screen.
        page(a).getView().findViewById(R.id.addNew).performClick();
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        CreatePlaylistActivity create =
                Robolectric.buildActivity(CreatePlaylistActivity.class, ask).setup().get();

        // Create with an empty field keeps the screen open and shows the msg_empty_field toast.
        create.findViewById(R.id.create).performClick();
        assertFalse(create.isFinishing());
        assertEquals(create.getString(R.string.msg_empty_field), ShadowToast.getTextOfLatestToast());

        ((EditText) create.findViewById(R.id.playlist)).setText("Road Trip");
        create.findViewById(R.id.create).performClick();
        assertTrue(create.isFinishing());
        ShadowActivity done = shadowOf(create);
        // Robolectric does not pass results between activities, so the finished screen's code and
        // intent are handed to MainActivity by hand.
        shadowOf(a).receiveResult(ask, done.getResultCode(), done.getResultIntent());
        // The list refills after the store insert, so the test polls for the new row.
        waitFor(() -> list.getCount() == 1);
        // A playlist row shows its name in the view with id album.
        assertEquals(Arrays.asList("Road Trip"), rows(list, R.id.album));
        assertEquals(Arrays.asList("Road Trip"), storedNames());
    }

    @Test
    public void renameThenDeleteAPlaylist() {
        playlist("Morning");
        MainActivity a = launch();
        tap(a, R.id.menuFavorite);
        AbsListView list = grid(page(a));

        // The edit button opens a dialog whose titleEdit field holds the new name.
        AlertDialog edit = rowButton(list, R.id.edit);
        ((EditText) edit.findViewById(R.id.titleEdit)).setText("Evening");
        press(edit);
        assertEquals(Arrays.asList("Evening"), rows(list, R.id.album));

        // The remove dialog's confirm empties both the list and the store, and the toast uses the
        // name after the rename.
        press(rowButton(list, R.id.remove));
        assertEquals(Collections.emptyList(), rows(list, R.id.album));
        assertEquals(Collections.emptyList(), storedNames());
        assertEquals("Evening has been deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renameRefusesAnUnchangedOrEmptyName() {
        playlist("Morning");
        MainActivity a = launch();
        tap(a, R.id.menuFavorite);
        AbsListView list = grid(page(a));

        AlertDialog edit = rowButton(list, R.id.edit);
        ((EditText) edit.findViewById(R.id.titleEdit)).setText(" Morning ");
        press(edit);
        assertEquals(a.getString(R.string.msg_nothing_update), ShadowToast.getTextOfLatestToast());

        edit = rowButton(list, R.id.edit);
        ((EditText) edit.findViewById(R.id.titleEdit)).setText("  ");
        press(edit);
        assertEquals(a.getString(R.string.msg_cannot_edit_empty_filed),
                ShadowToast.getTextOfLatestToast());
        // Neither refused edit changed the stored name.
        assertEquals(Arrays.asList("Morning"), storedNames());
    }

    @Test
    public void openPlaylistThenRemoveATrackThroughTheTrackMenu() {
        // Night Drive is the newer track, so the expected rows, Test Song first, show the playlist
        // follows the play order given to playlist() and not the date added.
        setDateAdded("Test Song", 1000);
        setDateAdded("Night Drive", 2000);
        playlist("Mix", "Test Song", "Night Drive");
        MainActivity a = launch();
        tap(a, R.id.menuFavorite);
        tapRow(grid(page(a)), 0);
        Fragment mix = opened(a, R.id.fragmentConteinerPlaylist, PlaylistSongsFragment.class);
        assertEquals("Mix", header(mix));
        AbsListView tracks = grid(mix);
        assertEquals(Arrays.asList("1. Test Song", "2. Night Drive"), rows(tracks, R.id.title));

        // The menu button of row 1, Night Drive, starts MenuActivity for a result.
        tracks.getAdapter().getView(1, null, tracks).findViewById(R.id.menuButton).performClick();
        Intent menuIntent = shadowOf(a).getNextStartedActivityForResult().intent;
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get();
        View remove = menu.findViewById(R.id.removeFavoriteSec);
        // The remove-from-playlist entry is asserted visible when the menu is opened from a
        // playlist's track.
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        // The removal finishes the menu after its own work, so the test polls isFinishing.
        waitFor(menu::isFinishing);

        assertTrue(menu.isFinishing());
        assertEquals(menu.getString(R.string.msg_track_was_removed_from_playlists),
                ShadowToast.getTextOfLatestToast());
        // No result is passed back to MainActivity here, yet the row is gone: the playlist's list
        // follows the store change by itself.
        assertEquals(Arrays.asList("1. Test Song"), rows(tracks, R.id.title));

        // Back closes the playlist, and its loader and cursor go with it
        CursorAdapter shown = (CursorAdapter) tracks.getAdapter();
        a.onBackPressed();
        AppHost.idle();
        assertNull(shown.getCursor());
    }

    /** Deleting and creating finish, with their toasts, when the screen is gone before them. */
    @Test
    public void deleteAndCreateFinishAfterTheScreenCloses() {
        playlist("Morning");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.idle();
        MainActivity a = screen.get();
        tap(a, R.id.menuFavorite);
        // Only the main looper is idled, not AppHost.idle, so the delete and the create below are
        // begun before the screen is destroyed.
        rowButton(grid(page(a)), R.id.remove).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        page(a).getView().findViewById(R.id.addNew).performClick();
        // A RESULT_OK carrying EXTRA_ALBUM_TITLE is handed back directly, without building
        // CreatePlaylistActivity.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK,
                new Intent().putExtra(CreatePlaylistActivity.EXTRA_ALBUM_TITLE, "Road Trip"));
        // The screen is destroyed first; AppHost.idle then lets the pending delete and create run.
        screen.pause().stop().destroy();
        AppHost.idle();

        assertEquals(Arrays.asList("Road Trip"), storedNames());
        // showedToast checks every toast shown, not only the latest, because two are expected.
        assertTrue(ShadowToast.showedToast("Morning has been deleted"));
        assertTrue(ShadowToast.showedToast(a.getString(R.string.msg_was_create_playlist)));
    }

    /** Taps a button of the list's first row and returns the dialog it opens. */
    private static AlertDialog rowButton(AbsListView list, int buttonId) {
        // getView builds a fresh first row; clicking its button opens the dialog, which is taken
        // as the latest one shown.
        list.getAdapter().getView(0, null, list).findViewById(buttonId).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /** A playlist put in the store, as another app or an earlier session left it. */
    private static void playlist(String name, String... titles) {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Playlists.NAME, name);
        // The insert returns the new playlist's uri; its last path segment is the playlist id
        // needed for the members uri.
        Uri list = cr.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v);
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external",
                Long.parseLong(list.getLastPathSegment()));
        for (int i = 0; i < titles.length; i++) {
            // Each member is found by exact title, and the first matching track's _id is used.
            try (Cursor c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] {"_id"}, "title = ?", new String[] {titles[i]}, null)) {
                c.moveToFirst();
                ContentValues m = new ContentValues();
                m.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, c.getLong(0));
                // PLAY_ORDER is the argument index, so members keep the order the titles were
                // given in.
                m.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
                cr.insert(members, m);
            }
        }
    }

    private static List<String> storedNames() {
        List<String> out = new ArrayList<>();
        // Reads every playlist name, with no selection or sort order.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[] {"name"}, null, null,
                null)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }
}
