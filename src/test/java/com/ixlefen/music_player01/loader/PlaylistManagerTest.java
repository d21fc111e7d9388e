/*
 * Tests PlaylistManager against the media store seen through the app's content resolver. Each test
 * creates playlists and adds tracks through the manager, then reads the playlists and members
 * tables back to check names, ids, member titles and play order. All the helpers at the bottom go
 * through column, which returns one column of a query as strings. The tests rely on the titles
 * Test Song and Night Drive already being in the store.
 */
package com.ixlefen.music_player01.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.musicplayerdo.vnm.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist rules under the Playlists page, the track menu and AddToPlaylistActivity. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void addToPlaylistRefusesATrackAlreadyInItOrNotInTheStore() {
        PlaylistManager.createPlaylist(context, "Mix");
        long mix = id("Mix");
        // The first two adds return the success message. Adding Test Song again returns the
        // already-exists message, and a title not in the store returns the cannot-insert message,
        // so only two members remain.
        assertEquals(R.string.msg_insert_into_playlist,
                PlaylistManager.addToPlaylist(context, "Test Song", mix));
        assertEquals(R.string.msg_insert_into_playlist,
                PlaylistManager.addToPlaylist(context, "Night Drive", mix));
        assertEquals(R.string.msg_cannot_insert_into_playlist_already_exist,
                PlaylistManager.addToPlaylist(context, "Test Song", mix));
        assertEquals(R.string.msg_cannot_insert_into_playlist,
                PlaylistManager.addToPlaylist(context, "No Such Song", mix));
        assertEquals(Arrays.asList("Night Drive", "Test Song"), members(mix));
        // each track goes at the end of the play order
        android.net.Uri order = MediaStore.Audio.Playlists.Members.getContentUri("external", mix);
        // Test Song was added first, so it gets play_order 0 and Night Drive gets 1.
        assertEquals(Arrays.asList("0", "1"), Arrays.asList(
                column(order, "play_order", "title = ?", "Test Song").get(0),
                column(order, "play_order", "title = ?", "Night Drive").get(0)));
    }

    @Test
    public void createPlaylistReusesANameEmptyingItAndRefusesAnEmptyName() {
        assertTrue(PlaylistManager.createPlaylist(context, "Mix"));
        long mix = id("Mix");
        PlaylistManager.addToPlaylist(context, "Test Song", mix);

        // Creating a name that already exists keeps the same playlist id but clears its members.
        assertTrue(PlaylistManager.createPlaylist(context, "Mix"));
        assertEquals(mix, id("Mix"));
        assertEquals(Collections.emptyList(), members(mix));
        // An empty name is refused, and the playlists table still holds the single Mix row.
        assertFalse(PlaylistManager.createPlaylist(context, ""));
        assertEquals(Arrays.asList("Mix"), names());
    }

    @Test
    public void renameRemoveAndDeleteReportWhatTheyCouldNotDo() {
        PlaylistManager.createPlaylist(context, "Mix");
        long mix = id("Mix");
        PlaylistManager.addToPlaylist(context, "Test Song", mix);

        // renamePlaylist takes an int id, hence the cast; an empty new name is refused.
        assertFalse(PlaylistManager.renamePlaylist(context, (int) mix, ""));
        // Night Drive was never added to Mix, so there is nothing to remove.
        assertFalse(PlaylistManager.removeTrackFromPlaylist(context, trackId("Night Drive"), mix));
        // No playlist is named Other, so deletePlaylist reports false and Mix survives.
        assertFalse(PlaylistManager.deletePlaylist(context, "Other"));
        assertEquals(Arrays.asList("Mix"), names());
        assertEquals(Arrays.asList("Test Song"), members(mix));
    }

    /**
     * Takes the first matching row; a name with no row makes get(0) throw
     * IndexOutOfBoundsException.
     */
    private long id(String name) {
        return Long.parseLong(column(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "_id",
                "name = ?", name).get(0));
    }

    private String trackId(String title) {
        return column(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", "title = ?", title).get(0);
    }

    private List<String> names() {
        return column(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name", null);
    }

    private List<String> members(long playlist) {
        List<String> titles = column(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlist), "title", null);
        // Sorted by title, so the comparison does not depend on the play order of the members.
        Collections.sort(titles);
        return titles;
    }

    private List<String> column(android.net.Uri uri, String col, String where, String... args) {
        List<String> out = new ArrayList<>();
        // With no where clause, the selection arguments are passed as null rather than as the
        // empty varargs array. try-with-resources closes the cursor.
        try (Cursor c = context.getContentResolver().query(uri, new String[] {col}, where,
                where == null ? null : args, null)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }
}
