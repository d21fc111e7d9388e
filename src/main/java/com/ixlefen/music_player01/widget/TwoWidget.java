/*
 * Runs the same flow as the first widget provider but inflates two_widget. onUpdate asks
 * PlayerService for its playback state, restores a controller through App when none is loaded, and
 * derives the playing flag, current track and whether any playlist exists. updateWidget turns
 * those into one RemoteViews showing either a no-songs message, bare controls, or title, artist
 * and cached cover. It then binds taps to the main activity and to service actions and pushes the
 * views to the widget. A static enabled flag decides whether anything is drawn at all.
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

public class TwoWidget extends AppWidgetProvider {
	/**
	 * Resets to false whenever the process restarts; onEnabled and onUpdate set it and onDisabled
	 * clears it, and updateWidget returns silently while it is false.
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
		// Starting values produce the no-songs state when no service instance is available.
		boolean isPlaying = false;
		Track track = null;
		boolean isPlaylistEmpty = true;
		// A null result from getInstance leaves track null and isPlaylistEmpty true.
		PlayerService service = PlayerService.getInstance(context);
		if (service != null) {
			PlaybackState state = service.getPlaybackState();
			isPlaying = state.isPlaying();
			PlaybackController controller = state.getController();
			if (controller == null) {
				// When restore succeeds, the controller is saved into the shared PlaybackState, so
				// the next update takes the else branch. A null restore leaves the playlist marked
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
		// Forced true because an update can come to a process that never received onEnabled.
		widgetEnabled = true;
		updateWidget(context, appWidgetManager, isPlaylistEmpty, track, service,
				isPlaying);
	}

	/**
	 * player is unused here. A null track is only safe when isPlaylistEmpty is true or when the
	 * no-track branch is taken, since only the last branch reads it.
	 */
	public static void updateWidget(Context context,
			AppWidgetManager appWidgetManager, boolean isPlaylistEmpty,
			Track track, PlayerService player, boolean isPlaying) {

		if (widgetEnabled) {
			RemoteViews widgetView = new RemoteViews(context.getPackageName(),
					R.layout.two_widget);
			// Example: service present and isPlaying true with a current track takes the last
			// branch and later gets the pause icon; no controller after restore takes this branch.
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
				// Artwork is looked up as artist + "_" + album id, the key SetupService saves it
				// under; on a cache miss the cover falls back to ic_launcher.
				Bitmap bitmap = ArtworkCache.loadBitmap(track.getArtist() + "_" + track.getAlbumId());
				widgetView.setViewVisibility(R.id.cover, View.VISIBLE);
				if (bitmap == null) {
                    widgetView.setImageViewResource(R.id.cover, R.drawable.ic_launcher);
				} else {
					widgetView.setImageViewBitmap(R.id.cover, bitmap);
				}

			}
			Log.d("FourWhiteWidget", "update isPlaying " + isPlaying);
            // Applied after all three branches so the play/pause image always reflects isPlaying,
            // even when the button is gone.
            widgetView.setImageViewResource(R.id.play_pause, isPlaying ? R.drawable.widget_pause : R.drawable.widget_play);

			ComponentName serviceComponent = new ComponentName(context,
					PlayerService.class);

			// An empty playlist makes the whole root launch the app. With songs, only the cover
			// and text_layout launch it, so button taps reach the service instead.
			if (isPlaylistEmpty) {
				Intent showLauncher = new Intent(context, MainActivity.class);
				showLauncher.setAction(Intent.ACTION_MAIN);
				showLauncher.addCategory(Intent.CATEGORY_LAUNCHER);

				PendingIntent pendingLauncher = PendingIntent.getActivity(
						context, 0, showLauncher, 0);
				widgetView.setOnClickPendingIntent(R.id.root,
						pendingLauncher);
			} else {
				Intent i = new Intent(context, MainActivity.class);
				i.setAction(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_LAUNCHER);
				// Matches the intent built for the empty case; with the same request code the
				// system hands back one shared PendingIntent.
				PendingIntent pendingIntent = PendingIntent.getActivity(
						context, 0, i, 0);
				widgetView.setOnClickPendingIntent(R.id.cover,
						pendingIntent);
				widgetView.setOnClickPendingIntent(R.id.text_layout,
						pendingIntent);
			}

			// The toggle, next and prev intents all use request code 0. Because their actions
			// differ, each keeps its own PendingIntent rather than being replaced by the last one
			// created.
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

			ComponentName me = new ComponentName(context, TwoWidget.class);
			// Pushing by ComponentName refreshes every instance of this widget at once, whatever
			// ids onUpdate received.
			appWidgetManager.updateAppWidget(me, widgetView);
		}
	}

}
