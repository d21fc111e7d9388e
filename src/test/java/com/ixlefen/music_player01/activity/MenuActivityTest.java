/*
 * Robolectric tests of the track menu opened by a Songs row's menu button, and of the screens it
 * leads to: editing tags, adding to a new playlist, details, delete and share. openMenu builds
 * MainActivity and clicks the matching row. startNext builds the started activity with its own
 * intent, and track reads a row back from the media store so each test can check what was written.
 * A tall-screen qualifier keeps all Songs rows laid out for the title search.
 */
package com.ixlefen.music_player01.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlefen.music_player01.format.file.FileSizeFormat;
import com.musicplayerdo.vnm.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.AppHost;

/** Job 11: the track menu opened from a Songs row, and its edit, playlist, details, delete, share. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MenuActivityTest {

    @Test
    public void editWritesChangedFieldsToMediaStore() {
        MenuActivity menu = openMenu("Test Song");
        menu.findViewById(R.id.editSec).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.titleEdit)).setText("Renamed Song");
        ((EditText) dialog.findViewById(R.id.albumEdit)).setText("  New Album ");
        // Confirming writes only the changed fields: the album's spaces are trimmed to "New
        // Album", and the artist stays as stored.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        assertTrue(menu.isFinishing());
        String[] row = track("Renamed Song");
        assertEquals("Test Artist", row[1]);
        assertEquals("New Album", row[2]);
    }

    @Test
    public void editWithNothingChangedWritesNothingAndDoesNotFail() {
        List<Throwable> failures = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions left uncaught on any thread are collected instead of lost; the old handler is
        // restored in finally before the list is checked.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failures.add(e));
        try {
            MenuActivity menu = openMenu("Test Song");
            menu.findViewById(R.id.editSec).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppHost.idle();
            assertTrue(menu.isFinishing());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(Collections.emptyList(), failures);
        // Confirming an unchanged dialog still closes the menu and leaves the album as stored.
        assertEquals("Quiet Rooms", track("Test Song")[2]);
    }

    @Test
    public void addToPlaylistCreatesOneAndAddsTheTrack() {
        MenuActivity menu = openMenu("Test Song");
        menu.findViewById(R.id.favoriteSec).performClick();
        // The playlist choice screen takes over, and the menu finishes.
        AddToPlaylistActivity add = (AddToPlaylistActivity) startNext(menu);
        assertTrue(menu.isFinishing());

        add.findViewById(R.id.newButton).performClick();
        Intent createIntent = shadowOf(add).getNextStartedActivity();
        Activity create = Robolectric.buildActivity(CreatePlaylistActivity.class, createIntent)
                .setup().get();
        ((EditText) create.findViewById(R.id.playlist)).setText("Road Trip");
        create.findViewById(R.id.create).performClick();
        // The new-playlist screen's result is passed back to the add screen by hand, as the
        // platform would do.
        shadowOf(add).receiveResult(createIntent, shadowOf(create).getResultCode(),
                shadowOf(create).getResultIntent());
        AppHost.idle();
        assertEquals(add.getString(R.string.msg_was_create_playlist), ShadowToast.getTextOfLatestToast());

        ListView list = add.findViewById(R.id.grid);
        // The list then holds only the new playlist.
        assertEquals(1, list.getCount());
        assertEquals("Road Trip", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText());
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        AppHost.idle();
        assertEquals("Test Song " + add.getString(R.string.msg_insert_into_playlist),
                ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
        // The track must now be the single member of playlist 1 in the store.
        try (Cursor c = add.getContentResolver().query(Uri.parse(
                "content://media/external/audio/playlists/1/members"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Test Song", c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE)));
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void detailsShowTagsLengthSizeAndQuality() {
        MenuActivity menu = openMenu("Test Song");
        menu.findViewById(R.id.detailsSec).performClick();
        Activity details = startNext(menu);

        assertEquals("Test Song", text(details, R.id.title));
        assertEquals("Test Artist", text(details, R.id.artist));
        assertEquals("Quiet Rooms", text(details, R.id.album));
        // The length is shown as minutes and two-digit seconds.
        assertEquals("0:04", text(details, R.id.lenght));
        File file = new File(track("Test Song")[3]);
        // The size must match the same formatter applied to the file on disk.
        assertEquals(FileSizeFormat.formatSize(file.length()), text(details, R.id.fileSize));
        // Quality reads as bit rate, sample rate and channel mode, for example "128 kbps, 44100
        // Hz, Stereo"; the text itself is the failure message.
        assertTrue(text(details, R.id.quality), text(details, R.id.quality).matches(
                "\\d+ kbps, \\d+ Hz, (Mono|Stereo)"));
    }

    @Test
    public void deleteRemovesTrackFromStoreAndDisk() {
        MenuActivity menu = openMenu("Loud and Short");
        // The path is read before deleting, because the store row disappears with the track.
        File file = new File(track("Loud and Short")[3]);
        menu.findViewById(R.id.deleteSec).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(menu.isFinishing());

        assertFalse(file.exists());
        assertEquals(null, track("Loud and Short"));
        // Other tracks are left untouched.
        assertNotNull(track("Test Song"));
    }

    @Test
    public void shareSendsTheAudioFile() {
        MenuActivity menu = openMenu("Night Drive");
        menu.findViewById(R.id.shareSec).performClick();
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("file", stream.getScheme());
        assertEquals(new File(track("Night Drive")[3]), new File(stream.getPath()));
    }

    @Test
    public void menuWithoutTrackIdClosesAndUnknownArtistHidesLookups() {
        Activity bare = Robolectric.buildActivity(MenuActivity.class,
                new Intent().putExtra("track_name", "Test Song")).setup().get();
        assertTrue(bare.isFinishing());
        // Without "track_id" the menu finishes and shows none of its views.
        assertEquals(null, bare.findViewById(R.id.editSec));

        MenuActivity unknown = Robolectric.buildActivity(MenuActivity.class, new Intent()
                .putExtra("track_id", "1").putExtra("track_name", "Some Track")
                .putExtra("track_path", "/nowhere/some.mp3")
                .putExtra("ARTIST_NAME", "<unknown>")).setup().get();
        assertFalse(unknown.isFinishing());
        // An artist of "<unknown>" hides the biography and lyrics entries, while details stay
        // available.
        assertEquals(View.GONE, unknown.findViewById(R.id.bioSec).getVisibility());
        assertEquals(View.GONE, unknown.findViewById(R.id.lyricsSec).getVisibility());
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.detailsSec).getVisibility());
    }

    @Test
    public void detailsOnUnreadableFileToastsAndCloses() throws Exception {
        File bad = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.mp3");
        // A file holding text bytes under an .mp3 name cannot be read as audio, so the details
        // screen shows a toast and closes.
        Files.write(bad.toPath(), "not audio at all".getBytes("UTF-8"));
        Activity details = Robolectric.buildActivity(DetailsActivity.class, new Intent()
                .putExtra("track_path", bad.getPath()).putExtra("track_name", "Broken")).setup().get();
        assertTrue(details.isFinishing());
        assertEquals(details.getString(R.string.msg_cannot_read_audio_file),
                ShadowToast.getTextOfLatestToast());

        Activity missing = Robolectric.buildActivity(DetailsActivity.class,
                new Intent().putExtra("track_name", "No Path")).setup().get();
        assertTrue(missing.isFinishing());
    }

    /** Opens MainActivity's Songs page and taps the menu button of the row with this title. */
    static MenuActivity openMenu(String title) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idle();
        ListView list = main.findViewById(R.id.grid);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Matches a title by its end after a space, so any prefix before the title in the row
            // text is ignored; every matching row's button is clicked, and if none matches,
            // startNext fails.
            if (((TextView) row.findViewById(R.id.title)).getText().toString().endsWith(" " + title)) {
                row.findViewById(R.id.menuButton).performClick();
            }
        }
        return (MenuActivity) startNext(main);
    }

    /** Builds the activity that the given one started last. */
    static Activity startNext(Activity from) {
        // Fails with "no screen was started" when nothing was started.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        try {
            // The class comes from the intent's component; asSubclass throws if it is not an
            // Activity, and an unknown name becomes an AssertionError.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // Built with the same intent, so the new screen sees the extras that were sent.
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** title, artist, album, path of the stored track with this title, or null. */
    private static String[] track(String title) {
        // Queries the media store by exact title, passed as a bound argument, and uses the first
        // match.
        try (Cursor c = AppHost.mediaStore().getContext().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.TITLE + "=?", new String[] {title}, null)) {
            if (!c.moveToFirst()) return null;
            // Columns are read by their raw store names; tests use index 2 for the album and index
            // 3 for the file path.
            return new String[] {c.getString(c.getColumnIndex("title")),
                    c.getString(c.getColumnIndex("artist")), c.getString(c.getColumnIndex("album")),
                    c.getString(c.getColumnIndex("_data"))};
        }
    }
}
