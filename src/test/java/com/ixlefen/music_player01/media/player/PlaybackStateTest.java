/*
 * Tests the shared player (PlaybackState) and its queue (PlaybackController), always through the
 * App singleton's player, so the state one step leaves is what the next step sees. The queue
 * helper builds a queue from titles already in the media store, filling only id, title and path.
 * The playFor helper advances the main looper clock so timed playback events run.
 * App.restoreController and the equalizer checks then read back what the player saved and created
 * while playing.
 */
package com.ixlefen.music_player01.media.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.provider.MediaStore;

import com.ixlefen.music_player01.media.player.PlaybackController.PlaybackMode;
import com.ixlefen.music_player01.model.Track;
import com.ixlefen.music_player01.settings.App;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.AppHost;

/** The player's rules: the ends of the queue, the saved queue, the equalizer's creation. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackStateTest {
    private final App app = App.getInstance();
    private final PlaybackState player = app.getPlayer();

    @Test
    public void theQueueEndsAfterItsLastTrackUnlessRepeatIsOn() {
        // This queue has two tracks and repeat is off.
        PlaybackController q = queue("Test Song", "Loud and Short");
        assertFalse(q.moveToPrevious());
        // At the last index, moveToNext fails and leaves the index at 1.
        q.moveTo(1);
        assertFalse(q.moveToNext());
        assertEquals(1, q.getCurrentIndex());
        q.setRepeat(true);
        // With repeat on, next from index 1 wraps to 0, and previous from 0 wraps back to 1.
        assertTrue(q.moveToNext());
        assertEquals(0, q.getCurrentIndex());
        assertTrue(q.moveToPrevious());
        assertEquals(1, q.getCurrentIndex());

        player.setController(queue("Test Song", "Loud and Short"));
        AppHost.idle();
        playFor(4200); // Test Song ends, Loud and Short follows
        assertEquals("Loud and Short", player.getController().getCurrentTrack().getTitle());
        assertTrue(player.isPlaying());
        // Loud and Short reports a duration of 3 in the restore test, so 3200 ms runs past its
        // end. With repeat off, the player stops and rewinds to position 0.
        playFor(3200);
        assertFalse(player.isPlaying());
        assertEquals(0, player.getPosition());

        // a new queue takes the repeat half of the mode
        player.setPlaybackMode(PlaybackMode.SHUFFLE_AND_REPEAT);
        player.setController(queue("Loud and Short"));
        AppHost.idle();
        playFor(3200);
        assertTrue(player.isPlaying());
        assertTrue(player.getPosition() < 1000);
    }

    @Test
    public void restoreControllerRebuildsTheSavedQueueFromTheTracksStillThere() {
        // Before any queue has played, nothing is saved and restoreController gives null.
        assertNull(App.restoreController(app));
        player.setController(queue("Test Song", "Night Drive", "Loud and Short"));
        // Starts the third track, so the saved state records index 2.
        player.playIndex(2);
        AppHost.idle();

        PlaybackController restored = App.restoreController(app);
        assertEquals(Arrays.asList("Test Song", "Night Drive", "Loud and Short"), titles(restored));
        assertEquals(2, restored.getCurrentIndex());
        Track t = restored.getCurrentTrack();
        // queue() set neither artist nor duration, so Test Artist and 3 show that restoring filled
        // them from the store by path.
        assertEquals(queue("Loud and Short").getCurrentTrack().getPath(), t.getPath());
        assertEquals("Test Artist", t.getArtist());
        assertEquals(3, t.getDuration());

        ContentResolver store = app.getContentResolver();
        // Once Night Drive is deleted, the restored queue drops it. The current index becomes 0
        // rather than following Loud and Short to position 1.
        store.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title = ?",
                new String[] {"Night Drive"});
        restored = App.restoreController(app);
        assertEquals(Arrays.asList("Test Song", "Loud and Short"), titles(restored));
        assertEquals(0, restored.getCurrentIndex());

        // With every track gone, there is nothing to rebuild and restore gives null again.
        store.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);
        assertNull(App.restoreController(app));
    }

    @Test
    public void theEqualizerIsCreatedOnceThePlayerHasRunWithTheSavedBands() {
        Equalizer.Settings saved = app.getEqualizerSettings();
        saved.bandLevels = new short[] {100, -200, 300, 0, 500};
        app.saveEqualizerSettings(saved);
        assertFalse(app.hasEqualizer());

        player.setController(queue("Test Song", "Loud and Short"));
        AppHost.idle();
        Equalizer eq = app.getEqualizer();
        assertTrue(app.isEqualizerEnabled());
        // Once a track has played, the equalizer exists, is enabled and holds the saved band
        // levels.
        for (short i = 0; i < 5; i++) assertEquals(saved.bandLevels[i], eq.getBandLevel(i));

        player.next();
        AppHost.idle();
        // Moving to the next track keeps the same Equalizer instance rather than creating another.
        assertSame(eq, app.getEqualizer());
    }

    @Test
    public void aChosenPresetIsAppliedWhenTheEqualizerIsCreated() {
        // The preset is chosen before any equalizer exists; it must still be in effect once the
        // player creates one.
        app.setEqualizerPreset((short) 4);
        assertFalse(app.hasEqualizer());
        player.setController(queue("Test Song"));
        AppHost.idle();
        assertEquals(4, app.getEqualizer().getCurrentPreset());
    }

    private void playFor(long ms) {
        // idleFor moves the main looper's clock forward by ms and runs what falls due, then
        // AppHost.idle runs anything that follows from it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        AppHost.idle();
    }

    private PlaybackController queue(String... titles) {
        List<Track> tracks = new ArrayList<>();
        for (String title : titles) {
            try (Cursor c = app.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "title = ?",
                    new String[] {title}, null)) {
                // Every title must be in the store; otherwise the cursor is empty and the
                // getString calls fail.
                c.moveToFirst();
                Track t = new Track();
                t.setId(c.getString(c.getColumnIndex("_id")));
                t.setTitle(title);
                t.setPath(c.getString(c.getColumnIndex("_data")));
                tracks.add(t);
            }
        }
        PlaybackController q = new PlaybackController();
        q.addTracks(tracks);
        return q;
    }

    private static List<String> titles(PlaybackController q) {
        List<String> titles = new ArrayList<>();
        for (Track t : q.getTracks()) titles.add(t.getTitle());
        return titles;
    }
}
