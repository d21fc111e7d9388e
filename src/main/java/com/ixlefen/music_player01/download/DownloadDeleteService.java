/*
 * Deletes a track on a background worker thread, driven by the "trackId", "trackPath" and
 * "track_media_store" extras. The file at trackPath is removed from disk only after
 * PlaylistManager.deleteTrack reports success for a media-store track.
 */
package com.ixlefen.music_player01.download;

import android.app.IntentService;
import android.content.Intent;

import com.ixlefen.music_player01.loader.PlaylistManager;

import java.io.File;

public class DownloadDeleteService extends IntentService {

	public DownloadDeleteService(String name) {
		super("DownloadDeleteService");
	}
	
	public DownloadDeleteService() {
		super("DownloadDeleteService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String trackId = intent.getStringExtra("trackId");
		String trackPath = intent.getStringExtra("trackPath");
		boolean isTrackMediaStore = intent.getBooleanExtra("track_media_store", false);
		boolean deleted = false;
		if (isTrackMediaStore)
			deleted = PlaylistManager.deleteTrack(getApplicationContext(), trackId);
		// A request without the media-store flag leaves deleted false, so no file is touched.
		if (deleted && trackPath != null)
			new File(trackPath).delete();
	}

}
