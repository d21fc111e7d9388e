/*
 * Prefetches artwork for every music track on a worker thread and stores it in the ArtworkCache
 * file cache under an artist_albumId key. Tracks are visited newest first. Each track without a
 * cached file tries the media store's album art, then an artist image URL from LastFmArtist
 * downloaded over the network. Each image found is scaled to 250x250 and saved, and an update
 * broadcast goes out after every fifth save and once at the end. A static flag turns away a new
 * intent while a scan is in progress.
 */
package com.ixlefen.music_player01.loader;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.ixlefen.music_player01.format.cache.ArtworkCache;
import com.ixlefen.music_player01.media.lookup.LastFmArtist;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public class SetupService extends IntentService {

	/**
	 * Shared by all instances; it is reset in onDestroy and after each scan so that a later intent
	 * can run.
	 */
	private static AtomicBoolean running = new AtomicBoolean();
	
	public SetupService(String name) {
		super("SetupService");
	}
	
	public SetupService() {
		super("SetupService");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		running.set(false);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(running.get()) return;
		running.set(true);
		Cursor songsCursor = null;
		try {
			ContentResolver resolver = getContentResolver();
			songsCursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.ARTIST,
			}, "is_music != 0", null, MediaStore.Audio.Media.DATE_ADDED + " DESC");
			int count = 0;
			if(songsCursor != null && songsCursor.moveToFirst()) {
				do {
					String artist = songsCursor.getString(songsCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
					long albumId = songsCursor.getLong(songsCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
					// Tracks by the same artist on the same album share one key and one file, so
					// once one is saved the rest are skipped by the exists check.
					final String key = artist + "_" + albumId;
					String fileName = ArtworkCache.toFileName(key); 
					String path = ArtworkCache.getCacheDir() + File.separator + fileName;
					Log.i("SetupService",""+path);
					boolean existing = (new File(path)).exists();
					if(!existing) {
						Bitmap bm = null;

						try {
							bm = ArtworkCache.loadArtwork(this, albumId,250,250);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The network lookup is skipped for empty artist names and for any name
						// containing "unknown".
						if (bm == null && !TextUtils.isEmpty(artist) && !artist.contains("unknown")) {
							try {
								final String lastImage = LastFmArtist.getArtistImage(artist);
								if (lastImage != null) {
									InputStream is = null;
									try {
										URL url = new URL(lastImage);
										is = url.openStream();
										bm = BitmapFactory.decodeStream(is);
									} catch (Exception e1) {
										e1.printStackTrace();
									} finally {
										if(is != null) {
											try {
												is.close();
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if(bm != null) {
							try {
								// Every saved image is forced to 250x250, ignoring aspect ratio,
								// whatever its source.
								Bitmap cacheBm =  Bitmap.createScaledBitmap(bm, 250, 250, false);
									ArtworkCache.saveBitmap(cacheBm,key);
								count++;
								// Refresh the playing row after every fifth saved artwork
								if(count >= 5) {
									count = 0;
									sendBroadcast(new Intent("com.tricode.com.emoji.music_player01.media.player.ACTION_UPDATE_PLAYING_ROW"));
								}
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					}
				} while (songsCursor.moveToNext());
			}
			// The final broadcast covers saves left over after the last group of five, and it also
			// fires when nothing was saved.
			sendBroadcast(new Intent("com.tricode.com.emoji.music_player01.media.player.ACTION_UPDATE_PLAYING_ROW"));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (songsCursor != null) songsCursor.close();
		}
		running.set(false);
	}

}
