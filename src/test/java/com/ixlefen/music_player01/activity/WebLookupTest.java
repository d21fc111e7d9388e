/*
 * Robolectric tests of the artist bio and lyrics screens opened from the track menu. A WebStandIn
 * started before each test serves canned answers from stubs/web-data and is stopped after it.
 * `openMenu`, `startNext` and `text` come from MenuActivityTest. Other tests call LastFmArtist and
 * LyricsFetcher directly with null, unknown or decorated input and count the web requests they
 * make. `sharedText` opens the chooser a share button started and returns its plain-text payload.
 */
package com.ixlefen.music_player01.activity;

import static com.ixlefen.music_player01.activity.MenuActivityTest.openMenu;
import static com.ixlefen.music_player01.activity.MenuActivityTest.startNext;
import static com.ixlefen.music_player01.activity.MenuActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import com.ixlefen.music_player01.media.lookup.LastFmArtist;
import com.ixlefen.music_player01.media.lookup.LyricsFetcher;
import com.ixlefen.music_player01.settings.PlayerSettings;
import com.musicplayerdo.vnm.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowClipboardManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.host.AppHost;
import stubs.web.WebStandIn;

/** Jobs 12 and 13: the artist bio and the lyrics looked up from the track menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class WebLookupTest {
    /**
     * Kept so a test can count the requests it served and stop it afterwards.
     */
    private WebStandIn web;

    @Before
    public void startWeb() throws Exception {
        web = WebStandIn.start(new File("stubs/web-data"));
    }

    @After
    public void stopWeb() {
        web.stop();
    }

    @Test
    public void bioFromMenuSharesAndReadsMoreOnLastFm() {
        MenuActivity menu = openMenu("Test Song");
        menu.findViewById(R.id.bioSec).performClick();
        AppHost.idle();
        // `startNext` returns the bio screen the menu launched, and the menu must finish once it
        // has.
        Activity bio = startNext(menu);
        assertTrue(menu.isFinishing());

        assertEquals("Test Artist", text(bio, R.id.title));
        String shown = text(bio, R.id.descApp);
        assertTrue(shown, shown.startsWith("Test Artist is an invented four-piece indie rock band"));
        assertTrue(shown, shown.contains("\"Quiet Rooms\", was recorded live"));
        // The shown bio must have had its "Read more" and licence text removed.
        assertFalse(shown, shown.contains("Read more") || shown.contains("Creative Commons"));

        bio.findViewById(R.id.share).performClick();
        assertTrue(sharedText(bio).contains("released two albums of loud, short songs."));

        View readMore = bio.findViewById(R.id.linkButton);
        assertEquals(View.VISIBLE, readMore.getVisibility());
        readMore.performClick();
        Activity page = startNext(bio);
        assertEquals(LastFmActivity.class, page.getClass());
        // The link's artist name has its space encoded as '+'.
        assertEquals("http://www.last.fm/music/Test+Artist",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void lyricsFromMenuShareAndSaveAsUtf16() throws Exception {
        // the default folder on this test's storage (FileUtils fixes it once per process)
        File folder = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS + "/lyrics_folder");
        // The folder is created and set as the lyrics folder before the save, so the file is
        // written there.
        folder.mkdirs();
        PlayerSettings.instance.setLyricsFolder(RuntimeEnvironment.getApplication(), folder.getPath());
        MenuActivity menu = openMenu("Test Song");
        menu.findViewById(R.id.lyricsSec).performClick();
        AppHost.idle();
        Activity dialog = startNext(menu);
        assertTrue(menu.isFinishing());

        assertEquals("Test Song", text(dialog, R.id.title));
        String lyrics = text(dialog, R.id.descApp);
        assertTrue(lyrics, lyrics.startsWith("Here is the first line of the test song\n"
                + "And here is the second, a little longer\n"));
        assertTrue(lyrics, lyrics.endsWith("Café lights & quiet rooms"));

        dialog.findViewById(R.id.share).performClick();
        assertEquals(lyrics, sharedText(dialog));

        // The file is named after the artist and title, joined by an underscore.
        File saved = new File(folder, "Test Artist_Test Song.txt");
        dialog.findViewById(R.id.save).performClick();
        AppHost.idle();
        byte[] bytes = Files.readAllBytes(saved.toPath());
        // FE FF is a big-endian UTF-16 byte order mark. Java's UTF_16 decoder reads and drops it,
        // so the decoded text must equal the shown lyrics.
        assertEquals((byte) 0xFE, bytes[0]);
        assertEquals((byte) 0xFF, bytes[1]);
        assertEquals(lyrics, new String(bytes, StandardCharsets.UTF_16));
    }

    /** A clip without text is no copied text, and a closed screen stops listening to the clipboard. */
    @Test
    public void textScreensShareTheWholeTextAfterAUriClipAndLetGoOfTheClipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The shadow's static listener list shows whether each screen unregistered from the
        // clipboard.
        Collection<?> listeners = ReflectionHelpers.getStaticField(ShadowClipboardManager.class,
                "listeners");
        for (Class<? extends Activity> screen : Arrays.asList(BioActivity.class,
                DialogActivity.class, LyricsActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen,
                    new Intent().putExtra("EXTRA_TEXT", "The whole text")).setup();
            // A clip holding only a URI is set before sharing, yet the shared text must still be
            // the whole given text.
            clipboard.setPrimaryClip(ClipData.newRawUri("", Uri.parse("content://media/external/audio/media/1")));
            controller.get().findViewById(R.id.share).performClick();
            assertEquals(screen.getName(), "The whole text", sharedText(controller.get()));
            // After the full lifecycle the listener list must be empty again.
            controller.pause().stop().destroy();
            assertTrue(screen.getName(), listeners.isEmpty());
        }
    }

    @Test
    public void lastFmArtistOnMissingData() {
        // A baseline count: null and "<unknown>" must give null without any web request.
        int asked = web.requests().size();
        assertNull(LastFmArtist.getArtistBio(null));
        assertNull(LastFmArtist.getArtistBio("<unknown>"));
        assertNull(LastFmArtist.getArtistImage("<unknown>"));
        assertEquals("asked the web about an unknown artist", asked, web.requests().size());

        assertNull(LastFmArtist.getArtistBio("Nobody Recorded This"));
        assertNull(LastFmArtist.getArtistImage("Nobody Recorded This"));
        // A known artist without an image gives an empty string, while an unknown one gives null.
        assertEquals("", LastFmArtist.getArtistImage("Other Band"));
        assertTrue(LastFmArtist.getArtistImage("Test Artist").endsWith("/serve/252/test-artist.png"));
    }

    @Test
    public void lyricsFetcherOnMissingDataAndDecoratedTitles() {
        assertNull(LyricsFetcher.fetchLyrics(null, "Test Song"));
        assertNull(LyricsFetcher.fetchLyrics("Test Artist", ""));
        assertNull(LyricsFetcher.fetchLyrics("Test Artist", "No Such Song"));
        // A title with "(Live)" and "feat. Guest" must still find the plain song's lyrics.
        assertTrue(LyricsFetcher.fetchLyrics("Test Artist", "Test Song (Live) feat. Guest")
                .startsWith("Here is the first line"));

        MenuActivity menu = openMenu("Night Drive");
        menu.findViewById(R.id.lyricsSec).performClick();
        AppHost.idle();
        // When no lyrics are found, a toast is shown, the menu stays open and no screen starts.
        assertEquals(menu.getString(R.string.msg_lyrics_not_found), ShadowToast.getTextOfLatestToast());
        assertFalse(menu.isFinishing());
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    /** The text of the share chooser the screen opened last. */
    private static String sharedText(Activity a) {
        // Taking the next started activity removes it, so each call reads a new share.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
