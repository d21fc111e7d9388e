package com.ixlefen.music_player01.loader;

import static org.junit.Assert.assertEquals;

import android.support.v4.content.AsyncTaskLoader;

import com.ixlefen.music_player01.model.Album;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.AppHost;

/** The Folders page's grouping: one entry per folder holding tracks, by name ignoring case. */
@RunWith(RobolectricTestRunner.class)
public class AlbumLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void groupsTracksByTheirFolderAndSortsFoldersByNameIgnoringCase() throws Exception {
        File song = new File(AppHost.musicDir(), "test-song.mp3");
        for (String path : new String[] {"alpha/a.mp3", "alpha/b.mp3", "alpha/Live/a.mp3",
                "Zeta/a.mp3", "Zeta/Live/a.mp3"}) {
            File to = new File(tmp.getRoot(), path);
            // Files.copy does not create missing parent folders, so each nested folder is made
            // first.
            to.getParentFile().mkdirs();
            Files.copy(song.toPath(), to.toPath());
        }
        AppHost.mediaStore().scan(tmp.getRoot());

        List<String> folders = new ArrayList<>();
        AsyncTaskLoader<ArrayList<Album>> loader = (AsyncTaskLoader<ArrayList<Album>>)
                AlbumLoader.loadAlbums(RuntimeEnvironment.getApplication());
        for (Album album : loader.loadInBackground()) {
            folders.add(album.getName() + " " + album.getTrackCount());
        }
        // alpha holds a.mp3 and b.mp3 (2), and each Live folder holds one file; the two Live
        // folders stay separate entries. The music folder and other are not created here, so they
        // come from tracks the store already knows. Sorting ignores case, so alpha comes before
        // Live and Zeta comes last.
        assertEquals(Arrays.asList("alpha 2", "Live 1", "Live 1",
                AppHost.musicDir().getName() + " 2", "other 1", "Zeta 1"), folders);
    }
}
