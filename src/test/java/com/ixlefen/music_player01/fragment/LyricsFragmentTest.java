/*
 * Robolectric tests of the saved-lyrics page and of LyricsFile. Each page test writes UTF-16 text
 * files into a folder set as the lyrics folder in PlayerSettings, opens the page from
 * MainActivity's menu and reads the LyricsFile items the list holds. The search bar's filter runs
 * on its own thread, so waitForRows polls the row count before each check. A row tap starts
 * LyricsActivity, whose intent is taken from the shadow activity and used to build that screen.
 */
package com.ixlefen.music_player01.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.ixlefen.music_player01.activity.LyricsActivity;
import com.ixlefen.music_player01.activity.MainActivity;
import com.ixlefen.music_player01.format.file.FileSizeFormat;
import com.ixlefen.music_player01.model.LyricsFile;
import com.ixlefen.music_player01.settings.PlayerSettings;
import com.musicplayerdo.vnm.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.AppHost;

/** Job 14: the saved lyrics page of the main menu. */
@RunWith(RobolectricTestRunner.class)
public class LyricsFragmentTest {

    @Test
    public void listFilterOpenAndDelete() throws Exception {
        File folder = freshLyricsFolder();
        // Three files, two of them by "Other Band", so the searches below can leave one row and
        // then two.
        save(folder, "Test Artist_Test Song.txt", "First line\nSecond line");
        File nightDrive = save(folder, "Other Band_Night Drive.txt", "Drive all night");
        save(folder, "Other Band_Signals.txt", "Beep");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idle();
        main.findViewById(R.id.menuLyrics).performClick();
        AppHost.idle();
        View page = main.getSupportFragmentManager().findFragmentById(R.id.containerMain).getView();
        ListView list = page.findViewById(R.id.grid);
        // Items are named after the file without ".txt"; titles sorts them because the folder
        // listing has no fixed order.
        assertEquals(Arrays.asList("Other Band_Night Drive", "Other Band_Signals",
                "Test Artist_Test Song"), titles(list));

        page.findViewById(R.id.searchButton).performClick();
        SearchView search = page.findViewById(R.id.searchView);
        search.setQuery("test", false);
        waitForRows(list, 1);
        assertEquals(Arrays.asList("Test Artist_Test Song"), titles(list));
        tap(list, "Test Artist_Test Song");
        // The tap started LyricsActivity; building it from the caught intent shows what that
        // screen displays for the file.
        Intent open = shadowOf(main).getNextStartedActivity();
        LyricsActivity lyrics = Robolectric.buildActivity(LyricsActivity.class, open).setup().get();
        // The title shows the track part after the first underscore of "Test Artist_Test Song".
        assertEquals("Test Song", ((TextView) lyrics.findViewById(R.id.title)).getText().toString());
        // The expected text has a newline after its last line, which the file lacks, so each line
        // read is shown followed by "\n".
        assertEquals("First line\nSecond line\n",
                ((TextView) lyrics.findViewById(R.id.descApp)).getText().toString());

        // delete while the list is filtered: the file goes, and so does its row
        search.setQuery("other", false);
        // "other" keeps both Other Band files, so the delete below happens while the list is
        // filtered.
        waitForRows(list, 2);
        row(list, "Other Band_Night Drive").findViewById(R.id.remove).performClick();
        // The remove button opens a confirmation dialog; its positive button does the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertFalse(nightDrive.exists());
        // Only Signals is left, with the "other" filter still applied.
        assertEquals(Arrays.asList("Other Band_Signals"), titles(list));
    }

    @Test
    public void pageListsOnlyTxtFilesAndToastsForAVanishedFile() throws Exception {
        File folder = freshLyricsFolder();
        File gone = save(folder, "Test Artist_Test Song.txt", "Soon gone");
        // Only the lower-case ".txt" file is expected in the list: the ".TXT" file and the JPEG
        // are left out.
        save(folder, "Test Artist_Loud.TXT", "Upper case suffix");
        save(folder, "cover.jpg", "not lyrics");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idle();
        main.findViewById(R.id.menuLyrics).performClick();
        AppHost.idle();
        ListView list = main.getSupportFragmentManager().findFragmentById(R.id.containerMain)
                .getView().findViewById(R.id.grid);
        assertEquals(Arrays.asList("Test Artist_Test Song"), titles(list));

        // The file goes after the list was filled, so its row is still there when tapped.
        gone.delete();
        tap(list, "Test Artist_Test Song");
        assertEquals(main.getString(R.string.msg_cannot_load_lyrics), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void lyricsFileNameIsArtistThenTrackAfterTheFirstUnderscore() throws Exception {
        // The cache directory is enough here: LyricsFile is built straight from files, with no
        // page involved.
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        LyricsFile file = new LyricsFile(save(dir, "Some Artist_Song_Part Two.txt", "x"));
        assertEquals("Some Artist_Song_Part Two", file.getName());
        // Only the first underscore splits artist from track, so "Song_Part Two" keeps its own
        // underscore.
        assertEquals("Song_Part Two", file.getTrackName());
        // The description is the file's length formatted by FileSizeFormat.
        assertEquals(FileSizeFormat.formatSize(file.getFile().length()), file.getDescription());
        // With no underscore the whole name is the track name; this file is never written, so only
        // its name is used.
        assertEquals("No Artist Part", new LyricsFile(new File(dir, "No Artist Part.txt")).getTrackName());
    }

    /** The default lyrics folder on this test's storage (FileUtils fixes it once per process). */
    private static File freshLyricsFolder() {
        File folder = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS + "/lyrics_folder");
        folder.mkdirs();
        // Stored in PlayerSettings so the lyrics page reads this folder.
        PlayerSettings.instance.setLyricsFolder(RuntimeEnvironment.getApplication(), folder.getPath());
        return folder;
    }

    private static File save(File folder, String name, String text) throws Exception {
        File f = new File(folder, name);
        // Java's UTF_16 charset writes big-endian bytes with a byte-order mark, so the page must
        // detect that encoding to show the text.
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_16));
        return f;
    }

    private static void tap(ListView list, String name) {
        int i = indexOf(list, name);
        // No idle follows the tap; the toast or started activity it causes is checked right after.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
    }

    /** The row view of the shown file with this name. */
    private static View row(ListView list, String name) {
        return list.getAdapter().getView(indexOf(list, name), null, list);
    }

    private static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            // Matches on LyricsFile.getName, the file name without ".txt", and fails with an
            // AssertionError if no shown row has it.
            if (((LyricsFile) list.getItemAtPosition(i)).getName().equals(name)) return i;
        }
        throw new AssertionError("no row " + name);
    }

    /** Names the list shows, sorted (the folder listing has no fixed order). */
    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) out.add(((LyricsFile) list.getItemAtPosition(i)).getName());
        Collections.sort(out);
        return out;
    }

    /** The filter runs on its own thread: waits until the list shows n rows. */
    private static void waitForRows(ListView list, int n) throws InterruptedException {
        // At most 300 rounds of idling and a 10 ms sleep, about three seconds, before the assert
        // below.
        for (int i = 0; i < 300 && list.getCount() != n; i++) {
            AppHost.idle();
            Thread.sleep(10);
        }
        assertEquals(n, list.getCount());
    }
}
