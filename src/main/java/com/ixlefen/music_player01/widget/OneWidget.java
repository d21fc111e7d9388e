/*
 * Draws a home screen widget that shows the current track with previous, play/pause and next
 * buttons. onUpdate gathers state from the running PlayerService, restores a playback controller
 * through App when none is loaded, and passes the playing flag, current track and an
 * empty-playlist flag to updateWidget. updateWidget is public and static so code outside the
 * update broadcast can call it. It builds one RemoteViews in one of three states (no songs, no
 * current track, full track info), wires the buttons to service intents and pushes the result to
 * the widget. The static widgetEnabled flag gates all drawing.
 */
package com.ixlefen.music_player01.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.ixlefen.music_player01.activity.MainActivity;
import com.ixlefen.music_player01.media.player.PlaybackController;
import com.ixlefen.music_player01.media.player.PlaybackState;
import com.ixlefen.music_player01.media.player.PlayerService;
import com.ixlefen.music_player01.model.Track;
import com.ixlefen.music_player01.settings.App;
import com.ixlefen.music_player01.format.cache.ArtworkCache;
import com.musicplayerdo.vnm.R;

public class OneWidget extends AppWidgetProvider {
	/**
	 * Starts false in each new process, so updateWidget draws nothing until onEnabled or onUpdate
	 * has run in that process; onDisabled, sent when the last instance is removed, clears it
	 * again.
	 */
	private static boolean widgetEnabled;
	public static String switchAction = "MainActivity.Switch";

	@Override
	public void onDisabled(Context context) {
		widgetEnabled = false;
	}

	@Override
	public void onEnabled(Context context) {
		widgetEnabled = true;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// With these defaults, a missing service yields the no-songs layout with a play icon.
		boolean isPlaying = false;
		Track track = null;
		boolean isPlaylistEmpty = true;
		// getInstance may return null; the whole block is then skipped and isPlaylistEmpty stays
		// true.
		PlayerService service = PlayerService.getInstance(context);
		if (service != null) {
			PlaybackState state = service.getPlaybackState();
			isPlaying = state.isPlaying();
			PlaybackController controller = state.getController();
			if (controller == null) {
				// Storing the restored controller in the shared state lets later updates find it
				// and skip the restore. If the restore also returns null, the playlist counts as
				// empty.
				controller = App.restoreController(context);
				if (controller != null) {
					isPlaylistEmpty = false;
					state.setController(controller);
				}
				Log.i("FourWhiteWidget", "restorePlaylist " + (controller == null));
			} else {
				isPlaylistEmpty = false;
			}
			if (controller != null) {
				track = controller.getCurrentTrack();
			}
		}
		// Set here as well because onUpdate can arrive in a process where onEnabled never ran, and
		// updateWidget would otherwise do nothing.
		widgetEnabled = true;
		updateWidget(context, appWidgetManager, isPlaylistEmpty, track, service,
				isPlaying);
	}

	/**
	 * The player argument is not read. track is dereferenced only in the third branch, so null is
	 * accepted whenever the playlist is empty or no track is current.
	 */
	public static void updateWidget(Context context,
			AppWidgetManager appWidgetManager, boolean isPlaylistEmpty,
			Track track, PlayerService player, boolean isPlaying) {

		if (widgetEnabled) {
			RemoteViews widgetView = new RemoteViews(context.getPackageName(),
					R.layout.one_widget);
			// Case trace: a service whose controller exists but has no current track takes the
			// second branch, which shows the buttons but no text or cover; a null service takes
			// this first branch.
			if (isPlaylistEmpty) {

				widgetView.setViewVisibility(R.id.play_pause, View.GONE);
				widgetView.setViewVisibility(R.id.previous, View.GONE);
				widgetView.setViewVisibility(R.id.next, View.GONE);
				widgetView.setViewVisibility(R.id.trackName, View.GONE);
				widgetView.setViewVisibility(R.id.artistName, View.GONE);
				widgetView.setViewVisibility(R.id.cover, View.GONE);
				widgetView.setViewVisibility(R.id.noSongs, View.VISIBLE);

			} else if (track == null) {

				widgetView.setViewVisibility(R.id.play_pause, View.VISIBLE);
				widgetView.setViewVisibility(R.id.previous, View.VISIBLE);
				widgetView.setViewVisibility(R.id.next, View.VISIBLE);
				widgetView.setViewVisibility(R.id.trackName, View.GONE);
				widgetView.setViewVisibility(R.id.artistName, View.GONE);
				widgetView.setInt(R.id.artistName, "setText",
						R.string.app_name);
				widgetView.setViewVisibility(R.id.cover, View.GONE);
				widgetView.setViewVisibility(R.id.noSongs, View.GONE);
			} else {

				widgetView.setViewVisibility(R.id.noSongs, View.GONE);
				widgetView.setViewVisibility(R.id.play_pause, View.VISIBLE);
				widgetView.setViewVisibility(R.id.previous, View.VISIBLE);
				widgetView.setViewVisibility(R.id.next, View.VISIBLE);
				widgetView.setViewVisibility(R.id.trackName, View.VISIBLE);
				widgetView.setViewVisibility(R.id.artistName, View.VISIBLE);
				widgetView.setTextViewText(R.id.trackName, track.getTitle());
				widgetView.setTextViewText(R.id.artistName, track.getArtist());
				// Cover cache key is artist + "_" + album id, for example "Artist_5", as
				// SetupService saves it; the launcher icon is used when nothing is cached.
				Bitmap bitmap = ArtworkCache.loadBitmap(track.getArtist() + "_" + track.getAlbumId());
				widgetView.setViewVisibility(R.id.cover, View.VISIBLE);
				if (bitmap == null) {
                    widgetView.setImageViewResource(R.id.cover, R.drawable.ic_launcher);
				} else {
					widgetView.setImageViewBitmap(R.id.cover, bitmap);
				}

			}
			Log.d("FourWhiteWidget", "update isPlaying " + isPlaying);
            // Set after the branch so the icon follows isPlaying in every state, including the
            // empty one where the button is hidden.
            widgetView.setImageViewResource(R.id.play_pause, isPlaying ? R.drawable.widget_pause : R.drawable.widget_play);

			ComponentName serviceComponent = new ComponentName(context,
					PlayerService.class);

			// With an empty playlist, a tap anywhere on root opens the app. Otherwise only the
			// cover and the text area do, and the buttons go to the service intents.
			if (isPlaylistEmpty) {
				Intent showLauncher = new Intent(context, MainActivity.class);
				showLauncher.setAction(Intent.ACTION_MAIN);
				showLauncher.addCategory(Intent.CATEGORY_LAUNCHER);

				// Both activity intents in this method are identical, so with request code 0 they
				// resolve to the same PendingIntent.
				PendingIntent pendingLauncher = PendingIntent.getActivity(
						context, 0, showLauncher, 0);
				widgetView.setOnClickPendingIntent(R.id.root,
						pendingLauncher);
			} else {
				Intent i = new Intent(context, MainActivity.class);
				i.setAction(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_LAUNCHER);
				PendingIntent pendingIntent = PendingIntent.getActivity(
						context, 0, i, 0);
				widgetView.setOnClickPendingIntent(R.id.cover,
						pendingIntent);
				widgetView.setOnClickPendingIntent(R.id.text_layout,
						pendingIntent);
			}

			// The three service intents share request code 0 and flags 0; their different actions
			// keep them as separate PendingIntents, so one does not overwrite another.
			Intent intentPlay = new Intent("com.acmesoft.com.emoji.music_player01.toggle_play")
					.setComponent(serviceComponent);
			PendingIntent pendingPlay = PendingIntent.getService(context, 0,
					intentPlay, 0);
			widgetView.setOnClickPendingIntent(R.id.play_pause, pendingPlay);

			Intent intentNext = new Intent("com.acmesoft.com.emoji.music_player01.next")
					.setComponent(serviceComponent);
			PendingIntent pendingNext = PendingIntent.getService(context, 0,
					intentNext, 0);
			widgetView.setOnClickPendingIntent(R.id.next, pendingNext);

			Intent intentPrev = new Intent("com.acmesoft.com.emoji.music_player01.prev")
					.setComponent(serviceComponent);
			PendingIntent pendingPrev = PendingIntent.getService(context, 0,
					intentPrev, 0);
			widgetView.setOnClickPendingIntent(R.id.previous, pendingPrev);

			ComponentName me = new ComponentName(context, OneWidget.class);
			// Updating by ComponentName applies these views to every placed instance of this
			// provider, not only the ids passed to onUpdate.
			appWidgetManager.updateAppWidget(me, widgetView);
		}
	}

}
