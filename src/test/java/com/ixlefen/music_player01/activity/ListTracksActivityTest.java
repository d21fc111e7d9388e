/*
 * Robolectric tests of the now-playing list opened from the player panel. Each test plays the
 * first song on the Songs page, which fills the player's queue. The tests then check that the rows
 * mirror the queue and that the playing row is marked and follows the player. They also check that
 * a tapped row is played through the result sent back to MainActivity, and that each row's edit
 * actions open lyrics or add-to-playlist. A tall-screen qualifier keeps every queue row laid out,
 * so rows can be read by index.
 */
package com.ixlefen.music_player01.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlefen.music_player01.media.player.PlaybackState;
import com.ixlefen.music_player01.model.Track;
import com.ixlefen.music_player01.settings.App;
import com.musicplayerdo.vnm.R;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import stubs.host.AppHost;
import stubs.web.WebStandIn;

/** Job 9: the now-playing list opened from the player panel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ListTracksActivityTest {
    private MainActivity main;
    /**
     * The shared player from App, read after the first song has been tapped.
     */
    private PlaybackState player;

    private void playFromTheSongsPage() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idle();
        ListView songs = main.findViewById(R.id.grid);
        songs.performItemClick(songs.getChildAt(0), 0, songs.getItemIdAtPosition(0));
        AppHost.idle();
        player = App.getInstance().getPlayer();
    }

    @Test
    public void listsTheQueueAndPlaysTheTappedRow() {
        playFromTheSongsPage();
        main.findViewById(R.id.listTracks).performClick();
        // The panel opens the list for a result, so the test uses that intent both to build the
        // screen and later to deliver its result.
        IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        ListTracksActivity screen = Robolectric.buildActivity(ListTracksActivity.class, open.intent)
                .setup().get();
        ListView rows = screen.findViewById(R.id.list);
        List<Track> queue = player.getController().getTracks();
        assertEquals(queue.size(), rows.getCount());
        for (int i = 0; i < queue.size(); i++) {
            // Rows are numbered from 1, so queue item 0 reads "1. " plus its title, with the
            // artist below it.
            assertEquals((i + 1) + ". " + queue.get(i).getTitle(), rowText(rows, i, R.id.title));
            assertEquals(queue.get(i).getArtist(), rowText(rows, i, R.id.desc));
        }
        assertEquals(0, markedRow(rows));
        player.next(); // the player's update broadcast moves the mark
        AppHost.idle();
        assertEquals(1, markedRow(rows));

        rows.performItemClick(rows.getChildAt(2), 2, rows.getItemIdAtPosition(2));
        assertTrue(screen.isFinishing());
        // The result is handed back to MainActivity by hand; the player then moves to queue index
        // 2 and plays it.
        shadowOf(main).receiveResult(open.intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        AppHost.idle();
        assertEquals(2, player.getController().getCurrentIndex());
        assertTrue(player.isPlaying());
        assertEquals(queue.get(2).getTitle(),
                ((TextView) main.findViewById(R.id.titleSong)).getText().toString());
    }

    @Test
    public void eachRowOpensItsLyricsAndAddToPlaylist() throws Exception {
        WebStandIn.start(new File("stubs/web-data"));
        playFromTheSongsPage();
        // Built without the panel's intent, and still shows the same queue.
        ListTracksActivity screen = Robolectric.buildActivity(ListTracksActivity.class)
                .setup().get();
        ListView rows = screen.findViewById(R.id.list);
        List<Track> queue = player.getController().getTracks();
        int song = titles(queue).indexOf("Test Song");
        View row = rows.getChildAt(song);
        // The edit button opens the row's action section, which holds the lyrics and favourite
        // buttons.
        row.findViewById(R.id.editButton).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.editSec).getVisibility());

        row.findViewById(R.id.lyrics).performClick();
        AppHost.idle();
        Intent lyrics = shadowOf(screen).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), lyrics.getComponent().getClassName());
        assertEquals("Test Song", lyrics.getStringExtra("EXTRA_TRACK_NAME"));
        // Found lyrics open DialogActivity with the track name and non-empty text.
        assertTrue(lyrics.getStringExtra("EXTRA_TEXT").length() > 0);

        row.findViewById(R.id.favorite).performClick();
        Intent add = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddToPlaylistActivity.class.getName(), add.getComponent().getClassName());
        // The add screen gets the track's file path under "track_paths".
        assertEquals(queue.get(song).getPath(), add.getStringExtra("track_paths"));

        View other = rows.getChildAt(titles(queue).indexOf("Night Drive"));
        other.findViewById(R.id.editButton).performClick();
        other.findViewById(R.id.lyrics).performClick();
        AppHost.idle();
        // Night Drive has no lyrics, so only a toast is shown.
        assertEquals(screen.getString(R.string.msg_lyrics_not_found),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNothingQueuedTheListClosesAtOnce() {
        // Nothing was played, so with an empty queue the screen finishes during create.
        Activity screen = Robolectric.buildActivity(ListTracksActivity.class).create().get();
        assertTrue(screen.isFinishing());
    }

    /** The row drawn as the playing one. */
    private static int markedRow(ListView rows) {
        // Stays -1 when no row is marked; if several rows are marked, the last one wins.
        int marked = -1;
        for (int i = 0; i < rows.getChildCount(); i++) {
            android.graphics.drawable.Drawable bg = rows.getChildAt(i).getBackground();
            // The playing row's background is the drop_shadow_row drawable.
            if (bg != null && shadowOf(bg).getCreatedFromResId() == R.drawable.drop_shadow_row) {
                marked = i;
            }
        }
        return marked;
    }

    private static String rowText(ListView rows, int i, int id) {
        return ((TextView) rows.getChildAt(i).findViewById(id)).getText().toString();
    }

    private static List<String> titles(List<Track> queue) {
        List<String> titles = new java.util.ArrayList<>();
        for (Track t : queue) titles.add(t.getTitle());
        return titles;
    }
}
