package com.ixlefen.music_player01.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.ixlefen.music_player01.activity.MainActivity;
import com.ixlefen.music_player01.format.cache.ArtworkCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.AppHost;
import stubs.web.WebStandIn;

/** Job 19: the start-up service that caches a cover per track. */
@RunWith(RobolectricTestRunner.class)
public class SetupServiceTest {
    /**
     * Matched exactly against the action of every broadcast the application sent.
     */
    private static final String UPDATE_ROW =
            "com.tricode.com.emoji.music_player01.media.player.ACTION_UPDATE_PLAYING_ROW";

    @Test
    public void savesA250CoverPerTrackFromAlbumArtElseTheLastFmImage() throws Exception {
        // Serves canned replies from stubs/web-data and keeps a list of every request, which the
        // second half of the test slices by count.
        WebStandIn web = WebStandIn.start(new File("stubs/web-data"));
        // Loud and Short moves to an album of its own, which has no art
        ContentValues v = new ContentValues();
        // With only the album column changed, this track now has an album with no art, so its 250
        // cover has to come from the image lookup instead.
        v.put("album", "B-Sides");
        RuntimeEnvironment.getApplication().getContentResolver().update(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v, "title = ?",
                new String[] {"Loud and Short"});

        Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.idle();
        Map<String, File> covers = coverFiles();
        for (String title : new String[] {"Test Song", "Loud and Short"}) {
            BitmapFactory.Options size = new BitmapFactory.Options();
            // inJustDecodeBounds reads only the image header, so outWidth and outHeight give the
            // saved size without decoding pixels.
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(covers.get(title).getPath(), size);
            assertEquals(title, 250, size.outWidth);
            assertEquals(title, 250, size.outHeight);
        }
        assertFalse(covers.get("Night Drive").exists()); // no art, no artist image
        assertTrue(sentRowUpdate());

        // a second run looks up only what is still missing
        int seen = web.requests().size();
        // The image host appears among the requests, which shows the first run downloaded at least
        // one image.
        assertTrue(web.requests().toString().contains(WebStandIn.IMAGE_HOST));
        RuntimeEnvironment.getApplication().startService(
                new Intent(RuntimeEnvironment.getApplication(), SetupService.class));
        AppHost.idle();
        // Only the requests made after the first run's count are kept, so earlier lookups do not
        // count.
        List<String> again = web.requests().subList(seen, web.requests().size());
        // Artist names appear URL-encoded, spaces as +. Test Artist's covers now exist, so it must
        // not be looked up again, while Other Band is still asked for.
        assertFalse(again.toString(), again.toString().contains("Test+Artist"));
        assertTrue(again.toString(), again.toString().contains("Other+Band"));
    }

    /** The cache file each track's cover is kept in, by title. */
    private static Map<String, File> coverFiles() {
        Map<String, File> files = new HashMap<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                // The key is artist, underscore, album id, for example "Test Artist_7" for album
                // id 7. Because Loud and Short moved to B-Sides, its album id differs from Test
                // Song's and it gets its own file.
                String key = c.getString(c.getColumnIndex("artist")) + "_"
                        + c.getString(c.getColumnIndex("album_id"));
                files.put(c.getString(c.getColumnIndex("title")),
                        new File(ArtworkCache.getCacheDir(), ArtworkCache.toFileName(key)));
            }
        }
        return files;
    }

    private static boolean sentRowUpdate() {
        // Copies every intent the application has broadcast so far, then scans them for the
        // row-update action.
        List<Intent> sent = new ArrayList<>(
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
        for (Intent i : sent) if (UPDATE_ROW.equals(i.getAction())) return true;
        return false;
    }
}
