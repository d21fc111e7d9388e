/*
 * Tests both home-screen widget providers through Robolectric's ShadowAppWidgetManager. The shared
 * check method creates a widget, plays the first song from MainActivity's song list and clicks the
 * widget's buttons, fetching the widget's views again after each step. The WidgetHost shadow,
 * registered in the class's Config, passes updates sent by ComponentName on to each widget of that
 * provider; without it the text checks would see no change.
 */
package com.ixlefen.music_player01.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.ixlefen.music_player01.activity.MainActivity;
import com.ixlefen.music_player01.media.player.PlaybackState;
import com.ixlefen.music_player01.settings.App;
import com.musicplayerdo.vnm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import stubs.host.AppHost;

/** Job 17: both home-screen widgets show the current track and drive the player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp", shadows = WidgetTest.WidgetHost.class)
public class WidgetTest {

    /** Robolectric's widget host leaves out updates addressed to a provider's ComponentName. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Looks up the provider's widget ids and uses the per-id update; with no widget
            // created, the id array is empty and nothing is updated.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    public void oneWidgetShowsTheTrackAndSendsItsButtonsToThePlayer() {
        check(OneWidget.class, R.layout.one_widget);
    }

    @Test
    public void twoWidgetShowsTheTrackAndSendsItsButtonsToThePlayer() {
        check(TwoWidget.class, R.layout.two_widget);
    }

    private void check(Class<? extends AppWidgetProvider> provider, int layout) {
        ShadowAppWidgetManager widgets = shadowOf(
                AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // createWidget returns the new widget's id, and getViewFor gives the views shown for it.
        int id = widgets.createWidget(provider, layout);
        View widget = widgets.getViewFor(id);
        // Before anything has played, the no-songs label is visible and the play button is gone.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.noSongs).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.play_pause).getVisibility());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idle();
        ListView songs = main.findViewById(R.id.grid);
        // Clicks the first row of the song list, which starts playback of that song's queue.
        songs.performItemClick(songs.getChildAt(0), 0, songs.getItemIdAtPosition(0));
        AppHost.idle();
        PlaybackState player = App.getInstance().getPlayer();
        String first = player.getController().getCurrentTrack().getTitle();

        // Fetched again so the assertions see the views as they are after playback started.
        widget = widgets.getViewFor(id);
        assertEquals(View.GONE, widget.findViewById(R.id.noSongs).getVisibility());
        assertEquals(first, ((TextView) widget.findViewById(R.id.trackName)).getText());
        assertEquals(player.getController().getCurrentTrack().getArtist(),
                ((TextView) widget.findViewById(R.id.artistName)).getText());

        // Playback was running after the list click, so the first press pauses and the second
        // resumes.
        click(widgets, id, R.id.play_pause);
        assertFalse(player.isPlaying());
        click(widgets, id, R.id.play_pause);
        assertTrue(player.isPlaying());
        // next moves to index 1, and the widget's track name follows the new track.
        click(widgets, id, R.id.next);
        assertEquals(1, player.getController().getCurrentIndex());
        assertEquals(player.getController().getCurrentTrack().getTitle(),
                ((TextView) widgets.getViewFor(id).findViewById(R.id.trackName)).getText());
        click(widgets, id, R.id.previous);
        assertEquals(first, player.getController().getCurrentTrack().getTitle());
    }

    private static void click(ShadowAppWidgetManager widgets, int id, int button) {
        // The views are fetched fresh for each click, then AppHost.idle is called so the player
        // has acted before the caller asserts.
        widgets.getViewFor(id).findViewById(button).performClick();
        AppHost.idle();
    }
}
