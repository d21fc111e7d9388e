/*
 * Robolectric tests that drive MainActivity with real touch and key events sent through its
 * window, then check the shared PlaybackState taken from App. Each test starts from a freshly
 * built activity. The helpers turn view-relative points into window coordinates: `press` holds a
 * finger by moving the clock between down and up, and `tap` lands at a fraction of a view's padded
 * width. `expandPanel` and `settle` draw frames until the sliding panel stops moving. `waitFor`
 * polls for up to ten seconds for work the activity runs on its own thread pool, so the art and
 * screen-launch checks call it before they assert.
 */
package com.ixlefen.music_player01.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixlefen.music_player01.format.cache.ArtworkCache;
import com.ixlefen.music_player01.media.player.PlaybackController.PlaybackMode;
import com.ixlefen.music_player01.media.player.PlaybackState;
import com.ixlefen.music_player01.model.Track;
import com.ixlefen.music_player01.settings.App;
import com.musicplayerdo.vnm.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.host.AppHost;
import stubs.web.WebStandIn;

/** Jobs 8 (play from the Songs page), 10 (player panel), 18 (storage shared) and their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PlayerActivityTest {
    /**
     * Rebuilt by `launch` before every test, so no view state carries over between tests.
     */
    private MainActivity main;
    private PlaybackState player;

    @Before
    public void launch() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs pending work before the player is read, so the tests see the activity fully set up.
        AppHost.idle();
        player = App.getInstance().getPlayer();
    }

    @Test
    public void tappingASongQueuesTheListFromItAndPlays() {
        List<String> songs = songTitles();
        int at = songs.indexOf("Night Drive");
        tapSong("Night Drive");

        // The expected queue is the Songs list rotated to start at the tapped row: with [A, B,
        // Night Drive, C] and at = 2 it is [Night Drive, C, A, B].
        List<String> expected = new ArrayList<>(songs.subList(at, songs.size()));
        expected.addAll(songs.subList(0, at));
        assertEquals(expected, queueTitles());
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, main.findViewById(R.id.playerBar).getVisibility());
        assertEquals("Night Drive", text(R.id.titleSong));
        assertEquals("Other Band", text(R.id.titleArtist));
        // `secondTime` shows the track's length (5 s as "0:05"), and after 1000 ms of clock
        // `firstTime` shows the elapsed "0:01".
        assertEquals("0:05", text(R.id.secondTime));
        AppHost.advance(1000);
        assertEquals("0:01", text(R.id.firstTime));

        // A press of 0 ms is a plain tap, and each tap toggles play and pause.
        press(R.id.play_pause, 0);
        assertFalse(player.isPlaying());
        press(R.id.play_pause, 0);
        assertTrue(player.isPlaying());
    }

    @Test
    public void nextAndPreviousMoveOnATapAndSeekWhileHeldAndTheSeekBarSeeks() {
        tapSong("Night Drive");
        press(R.id.previous, 0); // first in the queue, no repeat: stays
        assertEquals(0, player.getController().getCurrentIndex());

        // Night Drive lasts 5 s: a tap at 60 % of the bar seeks to 3 s
        expandPanel();
        SeekBar bar = main.findViewById(R.id.seekBar);
        // A maximum of 5 means the bar counts whole seconds, so 0.6 × 5 = 3 gives 3000 ms, within
        // 150 ms.
        assertEquals(5, bar.getMax());
        tap(bar, 0.6f);
        assertEquals(3000, player.getPosition(), 150);

        press(R.id.next, 0);
        assertEquals(1, player.getController().getCurrentIndex());
        player.seekTo(1500);
        // From 1500 ms, seeking back 5 s would go below zero, so the position ends under 500 ms.
        press(R.id.previous, 600); // held: seeks back 5 s (to 0) instead of changing track
        assertEquals(1, player.getController().getCurrentIndex());
        assertTrue(player.getPosition() < 500);
        assertTrue(player.isPlaying());
        // A plain tap now, away from the start of the queue, changes track back to index 0.
        press(R.id.previous, 0);
        assertEquals("Night Drive", player.getController().getCurrentTrack().getTitle());
    }

    @Test
    public void shuffleAndRepeatButtonsToggleTheirHalfOfTheMode() {
        tapSong("Test Song");
        expandPanel();
        View shuffle = main.findViewById(R.id.shuffle);
        View repeat = main.findViewById(R.id.repeat);
        List<String> before = queueTitles();
        // Each row is the button tapped and the mode expected after it. The eight rows reach every
        // mode through both buttons and end at NORMAL, so the later checks start from the normal
        // mode.
        Object[][] steps = {
            {repeat, PlaybackMode.REPEAT}, {shuffle, PlaybackMode.SHUFFLE_AND_REPEAT},
            {repeat, PlaybackMode.SHUFFLE}, {shuffle, PlaybackMode.NORMAL},
            {shuffle, PlaybackMode.SHUFFLE}, {repeat, PlaybackMode.SHUFFLE_AND_REPEAT},
            {shuffle, PlaybackMode.REPEAT}, {repeat, PlaybackMode.NORMAL},
        };
        for (Object[] step : steps) {
            tap((View) step[0], 0.5f);
            assertEquals(step[1], player.getPlaybackMode());
        }
        // Toggling the modes must not close the panel.
        assertTrue(((SlidingUpPanelLayout) main.findViewById(R.id.sliding_panel)).isExpanded());
        // turning shuffle on restarts at the start of the (same tracks) queue
        player.getController().moveTo(2);
        tap(shuffle, 0.5f);
        assertEquals(0, player.getController().getCurrentIndex());
        assertTrue(player.isPlaying());
        List<String> after = queueTitles();
        // Sorting both lists compares only their contents, so the shuffled queue must hold the
        // same titles in any order.
        after.sort(null);
        before.sort(null);
        assertEquals(before, after);

        // repeat on: next after the last track wraps to the first
        tap(repeat, 0.5f);
        player.getController().moveTo(2);
        press(R.id.next, 0);
        assertEquals(0, player.getController().getCurrentIndex());
        tap(repeat, 0.5f);
        player.getController().moveTo(2);
        press(R.id.next, 0);
        assertEquals(2, player.getController().getCurrentIndex());
    }

    @Test
    public void volumeSliderSetsAndSavesTheVolumeAndTheToggleMutes() {
        tapSong("Test Song");
        expandPanel();
        // The slider is tapped only after the sound button has been tapped.
        tap(main.findViewById(R.id.sound), 0.5f);
        SeekBar volume = main.findViewById(R.id.soundSeekBar);
        tap(volume, 0.4f);
        // A tap at 0.4 of the track gives about 40, with a tolerance of 2 for the rounding of the
        // touch point.
        assertEquals(40, volume.getProgress(), 2);
        // "player_volum" is the preference key as stored; the default of -1 makes a missing value
        // fail the next check.
        int saved = PreferenceManager.getDefaultSharedPreferences(main).getInt("player_volum", -1);
        assertEquals(volume.getProgress(), saved);
        // The saved 0–100 value reaches the MediaPlayer as a fraction, so 40 gives 0.40.
        assertEquals(saved / 100f, shadowOf(mediaPlayer()).getLeftVolume(), 0.001);

        // The first tap on `soundImage` mutes to 0, and the second restores the saved volume.
        tap(main.findViewById(R.id.soundImage), 0.5f);
        assertEquals(0f, shadowOf(mediaPlayer()).getLeftVolume(), 0.001);
        tap(main.findViewById(R.id.soundImage), 0.5f);
        assertEquals(saved / 100f, shadowOf(mediaPlayer()).getLeftVolume(), 0.001);

        // A new activity must read the saved preference back into its slider.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(saved, ((SeekBar) again.findViewById(R.id.soundSeekBar)).getProgress());
    }

    @Test
    public void backClosesThePanelAndLeavesTheMainScreenWhole() {
        View bar = main.findViewById(R.id.playerBar);
        int height = main.getWindow().getDecorView().getHeight();
        // A touch near the bottom of the panel while nothing plays must leave it collapsed.
        touch(main.findViewById(R.id.sliding_panel), 10, height - 10, 0); // nothing plays yet
        settle();
        assertFalse(((SlidingUpPanelLayout) main.findViewById(R.id.sliding_panel)).isExpanded());

        tapSong("Test Song");
        expandPanel();
        // Back is sent as a down and up pair, as a real key press arrives.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
        assertFalse(((SlidingUpPanelLayout) main.findViewById(R.id.sliding_panel)).isExpanded());
        assertTrue(main.findViewById(R.id.grid).isShown());
        // After the panel closes, the top menu must sit at y 0 and the bar's bottom at the window
        // height, so the main screen keeps its full layout.
        int[] at = new int[2];
        main.findViewById(R.id.topMenu).getLocationInWindow(at);
        assertEquals(0, at[1]);
        bar.getLocationInWindow(at);
        assertEquals(height, at[1] + bar.getHeight());
        expandPanel();
    }

    @Test
    public void expandingThePanelLoadsAlbumArtElseTheArtistImage() throws Exception {
        // Serves canned web answers from stubs/web-data for the art and image lookups.
        WebStandIn.start(new File("stubs/web-data"));
        moveToAlbum("Loud and Short", "B-Sides"); // an album without art
        tapSong("Test Song");
        expandPanel();
        Bitmap art = waitForCover();
        assertEquals(600, art.getHeight()); // album art (one pixel narrower, as loadArtwork makes it)

        playTitle("Loud and Short");
        Bitmap image = waitForCover();
        // An identity check: the artist image must be a different bitmap object from the album
        // art.
        assertTrue(image != art);
        assertEquals(600, image.getWidth());

        playTitle("Night Drive"); // no art, and Other Band has no image
        // Only the loader bar is awaited here, since no bitmap is expected.
        waitFor(() -> main.findViewById(R.id.loaderBar).getVisibility() == View.GONE);
        assertNull(coverBitmap());

        // Test Song's art still loading when Loud and Short's cached image is shown: it stays
        ((LruCache<?, ?>) ReflectionHelpers.getStaticField(ArtworkCache.class, "lruCache")).evictAll();
        playTitle("Loud and Short");
        Bitmap cached = waitForCover();
        player.getController().moveTo(queueTitles().indexOf("Test Song"));
        // Each `moveTo` is followed by a TRACK event so the activity reacts to the change.
        App.getInstance().notifyEvent(App.AppEventType.TRACK);
        player.getController().moveTo(queueTitles().indexOf("Loud and Short"));
        App.getInstance().notifyEvent(App.AppEventType.TRACK);
        Set<?> loading = ReflectionHelpers.getField(main, "mLoadingSet");
        waitFor(loading::isEmpty);
        assertSame(cached, coverBitmap());
    }

    @Test
    public void panelButtonsOpenTheirScreensForTheCurrentTrack() throws Exception {
        WebStandIn.start(new File("stubs/web-data"));
        tapSong("Test Song");
        expandPanel();
        Track track = player.getController().getCurrentTrack();

        tap(main.findViewById(R.id.lyrics), 0.5f);
        // `nextStarted` waits, because the screens are started from background work.
        Intent lyrics = nextStarted();
        assertEquals(DialogActivity.class.getName(), lyrics.getComponent().getClassName());
        assertTrue(lyrics.getStringExtra("EXTRA_TEXT").length() > 0);
        assertEquals("Test Song", lyrics.getStringExtra("EXTRA_TRACK_NAME"));

        tap(main.findViewById(R.id.bio), 0.5f);
        Intent bio = nextStarted();
        assertEquals(BioActivity.class.getName(), bio.getComponent().getClassName());
        assertTrue(bio.getStringExtra("EXTRA_TEXT").contains("indie rock band"));

        tap(main.findViewById(R.id.info), 0.5f);
        Intent info = nextStarted();
        assertEquals(DetailsActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(track.getPath(), info.getStringExtra("track_path"));

        tap(main.findViewById(R.id.share), 0.5f);
        // Share starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Comparing as File objects checks that the stream URI's path names the track's file.
        assertEquals(new File(track.getPath()),
                new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));

        tap(main.findViewById(R.id.favorite), 0.5f);
        Intent add = nextStarted();
        assertEquals(AddToPlaylistActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(track.getPath(), add.getStringExtra("track_paths"));
    }

    @Test
    public void aTrackWhoseFileIsGoneShowsAnError() {
        // The assertion also confirms the file existed before the tap.
        assertTrue(new File(AppHost.musicDir(), "other/night-drive.mp3").delete());
        tapSong("Night Drive");
        assertFalse(player.isPlaying());
        assertEquals(main.getString(R.string.msg_stream_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storageSharedStopsPlayback() {
        tapSong("Test Song");
        assertTrue(player.isPlaying());
        main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SHARED, Uri.parse("file:///sdcard")));
        AppHost.idle();
        assertFalse(player.isPlaying());
        // The position is back at 0, so playback is stopped, not just paused.
        assertEquals(0, player.getPosition());
    }

    // helpers

    private List<String> songTitles() {
        // Titles come from the adapter's cursor rows, so rows not laid out on screen are included
        // too.
        ListView songs = main.findViewById(R.id.grid);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < songs.getCount(); i++) {
            Cursor c = (Cursor) songs.getItemAtPosition(i);
            titles.add(c.getString(c.getColumnIndex("title")));
        }
        return titles;
    }

    private void tapSong(String title) {
        ListView songs = main.findViewById(R.id.grid);
        int at = songTitles().indexOf(title);
        if (at < 0) fail("no song " + title);
        // `getChildAt(at)` takes row `at` as the child at the same index, which holds only while
        // the list is unscrolled and the row is laid out; the tall h1000dp screen is set for this.
        songs.performItemClick(songs.getChildAt(at), at, songs.getItemIdAtPosition(at));
        AppHost.idle();
    }

    private List<String> queueTitles() {
        List<String> titles = new ArrayList<>();
        for (Track t : player.getController().getTracks()) titles.add(t.getTitle());
        return titles;
    }

    private void moveToAlbum(String title, String album) {
        ContentValues v = new ContentValues();
        v.put("album", album);
        // Rewrites the album of every MediaStore row with that title; the idle lets the activity
        // take up the change.
        main.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v,
                "title = ?", new String[] {title});
        AppHost.idle();
    }

    private void playTitle(String title) {
        // Plays by position in the current queue, not in the Songs list.
        player.playIndex(queueTitles().indexOf(title));
        AppHost.idle();
    }

    private String text(int id) {
        // Searches only inside `rootPlayer`.
        return ((TextView) main.findViewById(R.id.rootPlayer).findViewById(id)).getText().toString();
    }

    /** A finger on a player button, held for ms. */
    private void press(int id, long ms) {
        View button = main.findViewById(R.id.rootPlayer).findViewById(id);
        touch(button, button.getWidth() / 2f, button.getHeight() / 2f, ms);
    }

    /** A finger at a fraction of a view's track (its width less padding). */
    private void tap(View view, float fraction) {
        // Example: width 200 with 10 px of padding on each side and fraction 0.6 gives x = 10 +
        // 0.6 × 180 = 118.
        float x = view.getPaddingLeft()
                + fraction * (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight());
        touch(view, x, view.getHeight() / 2f, 0);
    }

    /** A finger at (x, y) in a view, held for ms, arriving through the activity's window. */
    private void touch(View view, float x, float y, long ms) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Both events share one down time; the up event's time is later by the held ms.
        long down = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN,
                at[0] + x, at[1] + y, 0));
        // Moving the clock between down and up is what turns a tap into a hold.
        AppHost.advance(ms);
        main.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
        AppHost.idle();
    }

    private MediaPlayer mediaPlayer() {
        // Read by reflection so its shadow can report the applied volume.
        return ReflectionHelpers.getField(player, "mediaPlayer");
    }

    /** Opens the panel with a finger on the mini bar's titles, and lets it settle. */
    private void expandPanel() {
        tap(main.findViewById(R.id.barTitles), 0.5f);
        settle();
        assertTrue(((SlidingUpPanelLayout) main.findViewById(R.id.sliding_panel)).isExpanded());
    }

    /** Draws frames, as the library slides the panel while drawing, until it has stopped. */
    private void settle() {
        // A 1×1 canvas is enough, since drawing is what advances the slide. 100 frames of 20 ms
        // give 2 s of looper time.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 100; i++) {
            main.getWindow().getDecorView().draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private Bitmap coverBitmap() {
        Drawable d = ((ImageView) main.findViewById(R.id.rootPlayer).findViewById(R.id.image))
                .getDrawable();
        // Null when the image holds no bitmap drawable.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private Bitmap waitForCover() {
        waitFor(() -> main.findViewById(R.id.loaderBar).getVisibility() == View.GONE
                && coverBitmap() != null);
        return coverBitmap();
    }

    private Intent nextStarted() {
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    /** The panel's workers run on the activity's own thread pool, which AppHost.idle does not see. */
    private static void waitFor(BooleanSupplier done) {
        // The deadline is 10 s of wall-clock time. Each pass runs posted work, then sleeps 20 ms
        // so pool threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            AppHost.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of ending the wait quietly.
                throw new AssertionError(e);
            }
        }
        // Checked once more so a timeout fails with "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }
}
