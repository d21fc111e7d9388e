/*
 * Builds the album list for a support-library loader by treating each folder that holds audio
 * files as an album. The background query reads every audio row's id and path from external media
 * and groups the tracks in a map keyed by parent folder path. Each album is then named after its
 * last folder segment, and the albums are sorted by name ignoring case. Rows that fail to parse
 * are printed and skipped, and an empty or null cursor yields an empty list.
 */
package com.ixlefen.music_player01.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.ixlefen.music_player01.model.Album;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class AlbumLoader {
	public static android.support.v4.content.Loader<ArrayList<Album>> loadAlbums(final Context context) {
        return new android.support.v4.content.AsyncTaskLoader<ArrayList<Album>>(context) {
            @Override
            public ArrayList<Album> loadInBackground() {
                return buildAlbumList();
            }

            public ArrayList<Album> buildAlbumList() {
                ContentResolver cr = context.getContentResolver();                
                String[] projection = new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA};

            	// No selection is passed, so every external audio row is included, not only music.
            	Cursor allSongsCursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
	            								projection, null, null, null);
                // Keyed by folder path, so tracks in the same directory share one Album, and the
                // first track seen in a folder creates it.
                Map<String,Album> individualAlbumsTracks = new HashMap<String,Album>();
                if(allSongsCursor != null && allSongsCursor.moveToFirst()) {
                	do {
                		try {
							// A path with no separator makes the substring below throw; the catch
							// skips that row and the scan goes on.
							String path = allSongsCursor.getString(allSongsCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
							String id = allSongsCursor.getString(allSongsCursor.getColumnIndex(MediaStore.Audio.Media._ID));
							
							// For "/sdcard/Music/Rock/a.mp3" the folder key is
							// "/sdcard/Music/Rock".
							int lastSlash = path.lastIndexOf(File.separator);
							String folder = path.substring(0, lastSlash);
							
							if(individualAlbumsTracks.containsKey(folder)) {
								individualAlbumsTracks.get(folder).addTrack(id,path);
							} else {
								Album album = new Album();
								album.addTrack(id,path);
								individualAlbumsTracks.put(folder, album);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
                	} while(allSongsCursor.moveToNext());
                }
                if (allSongsCursor != null) allSongsCursor.close();
                ArrayList<Album> albums = new ArrayList<Album>();
                Set<Entry<String, Album>> entries = individualAlbumsTracks.entrySet();
                Iterator<Entry<String, Album>> iterator = entries.iterator();
                while(iterator.hasNext()) {
                	Entry<String, Album> entry = iterator.next();
                	Album album = entry.getValue();
                	String albumPath = entry.getKey();
                	album.setPath(albumPath);
                	// The name is the text after the last separator, so that folder becomes
                	// "Rock".
                	String albumName = albumPath.substring(albumPath.lastIndexOf(File.separator)+1, albumPath.length());
                	album.setName(albumName);
                	albums.add(album);
                }
                
                try{
		            // The HashMap gives no order, so the list only becomes ordered here, with
		            // "abba" and "ABBA Gold" sorting together whatever their case.
		            Collections.sort(albums, new Comparator<Album>() {
		            	public int compareAlbums(Album album1, Album album2) {
		            		return album1.getName().compareToIgnoreCase(album2.getName());
		            	}
		              	public int compare(Album arg0, Album arg1) {
		            		return compareAlbums(arg0, arg1);
		            	}
		            });
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                return albums;
            }
        };
    }
}
