/*
 * Wraps the media store's audio-playlist operations behind static helpers that each take a Context
 * and talk to the ContentResolver. addToPlaylist turns a track title into an audio id and scans
 * the playlist's member rows to reject duplicates. It then hands off to appendToPlaylist, which
 * counts the members to pick the play order before inserting. createPlaylist asks getPlaylistId,
 * which goes through query and queryLimited, whether the name exists, and either clears that list
 * or inserts a new one. getGenres groups music track ids by genre name and then broadcasts an
 * update action.
 */
package com.ixlefen.music_player01.loader;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Audio.Playlists;
import android.text.TextUtils;
import android.util.Log;

import com.ixlefen.music_player01.model.Genre;
import com.musicplayerdo.vnm.R;

import java.util.HashMap;

/*
 * PlaylistManager.java
 *
 *function:to control some playlist
 *
 */
public class PlaylistManager {

	/**
	 * Returns a string resource id rather than a boolean, so callers can show the message
	 * directly; the member count read here becomes the new row's play order.
	 */
	private static int appendToPlaylist(Context context,int id, long playlistId) {
		//先查询播放列表是否有数据
		String[] projection = new String[] {"count(*)"};
		//根据playlistid获取指定的playlist Uri
		Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
		// A count(*) projection yields one row with one column, the number of members already in
		// the playlist.
		Cursor cur = context.getContentResolver().query(uri, projection, null, null, null);
		if (null == cur) {
			return  R.string.msg_cannot_insert_into_playlist;//如果没有就插入失败
		}
		// A cursor with no rows is treated as a failed insert, and it is closed before returning.
		if (!cur.moveToFirst()) {
			cur.close();
			return  R.string.msg_cannot_insert_into_playlist;
		}
		
		//如果有
		cur.moveToFirst();
		int base = cur.getInt(0);//播放列表现有条目数
		cur.close();
		ContentValues values = new ContentValues();//传数据用的map，也可以用hashmap
		// Sets the play order to the existing count, so the track goes at the end. For example, 3
		// members give 3.
		values.put(Playlists.Members.PLAY_ORDER, base);//播放顺序
		values.put(Playlists.Members.AUDIO_ID, id);//歌曲id
		ContentResolver resolver = context.getContentResolver();
		// The resolver returns a null Uri when the row was not inserted, which maps to the failure
		// message.
		if(null != resolver.insert(uri, values)){//插入成功
			return  R.string.msg_insert_into_playlist;
		}else {
			return  R.string.msg_cannot_insert_into_playlist;//插入失败
		}
	
	}

/*
描述：向播放列表添加音乐
参数：上下文，歌曲标题，播放列表id
返回:提示信息的字符串资源id,失败有原因
*/
	public static int addToPlaylist(Context context,String name, long playlistId) {
		//根据name在媒体数据库中查询音频
		
		Log.d("|||", "addToPlaylist " + name);
		// Every branch below overwrites this value, so zero is never returned.
		int ret = 0;
		String[] cols = new String[] { Media._ID,Media.DATA };
		// Matches the title exactly; if several tracks share it, only the first row's id is used.
		Cursor c = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, cols, Media.TITLE + "=?",
				new String[] { name }, null);
		if (c != null && c.moveToFirst()) {
			int id = c.getInt(c.getColumnIndex(Media._ID));
			c.close();
			Log.d("|||", "addToPlaylist " + id);
			//根据playlistid获取指定的playlist
			String[] ct = new String[] { Playlists.Members.AUDIO_ID };
			Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
			// Only the audio id of each member is read, because that is all the duplicate check
			// needs.
			Cursor cs = context.getContentResolver().query(uri, ct, null, null, null);
			Log.d("|||", "addToPlaylist " + (cs==null));
			if (cs != null && cs.moveToFirst()) {
				do{
					int audio_id = cs.getInt(cs.getColumnIndex(Playlists.Members.AUDIO_ID));
					// An id already present stops the scan at once and returns the "already
					// exists" message without inserting.
					if(audio_id == id)
					{
						ret = R.string.msg_cannot_insert_into_playlist_already_exist;//已存在
						cs.close();
						return ret;
					}
				}while (cs.moveToNext());
				cs.close();
				ret =  appendToPlaylist(context,id, playlistId);//不重复的,添加
			}else{
				if (cs != null) cs.close();
				ret =  appendToPlaylist(context,id, playlistId);//列表为空的
				Log.d("|||", "addToPlaylist cursor 2 null");
			}
		}else{
			// Reached when the title query gives a null or empty cursor.
			ret = R.string.msg_cannot_insert_into_playlist;
			Log.d("|||", "addToPlaylist cursor 1 null");//没有找到该歌曲
		}
		return ret;
	}
/*
描述：按照选择条件从指定的数据库或列表中查询
参数：（指定列，查询条件，排序条件）
参数：此文件本身对象，要操作的Uri对象
列对象，查询条件，查询参数
对查询结果进行排序的条件
返回:指定的数据库和数据表组成的游标
*/
	public static Cursor query(Context context,Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// A limit of zero tells queryLimited to send the query without a limit parameter.
		return queryLimited(context, uri, projection, selection, selectionArgs, sortOrder, 0);
	}
/*
描述：限定返回结果（第7个参数）,
参数：此文件本身对象，要操作的Uri对象
列对象，查询条件，查询参数
对查询结果进行排序的条件，限定条目数（0表示不限）
返回:指定的数据库和数据表组成的游标
*/
	//限制条目的查询
	public static Cursor queryLimited(Context context,Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder, int limit) {
		Cursor c = null;
		try {
			ContentResolver cr = context.getContentResolver();
			if (cr != null) {
				// A positive limit is passed as a "limit" query parameter on the Uri; for example,
				// limit 5 turns the Uri into one ending in "?limit=5".
				if (limit > 0) {
					Uri ul = uri.buildUpon().appendQueryParameter("limit", "" + limit).build();
					c = cr.query(ul, projection, selection, selectionArgs, sortOrder);
				} else {
					c = cr.query(uri, projection, selection, selectionArgs, sortOrder);
				}
			}
		} catch (UnsupportedOperationException ex) {
		}
		// Null when the resolver is missing or the query threw; callers must check before using
		// the cursor.
		return c;
	}
	
	/**
	 * Runs one genre query per music track, so the cost grows with the size of the library; any
	 * exception is printed and the map built so far is returned.
	 */
	public static HashMap<String, Genre> getGenres(Context context){
		HashMap<String, Genre> genreHashMap = new HashMap<>();
		Cursor cursor = null;
		try{
			String[] GENRE_PROJECTIONS = { BaseColumns._ID, MediaStore.Audio.GenresColumns.NAME};
			cursor = context.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Media._ID },
					MediaStore.Audio.Media.IS_MUSIC + " != 0",
					null, null);
			if(null != cursor && cursor.moveToFirst()) {
				do{
					// The id column is read as text and parsed; a non-numeric value throws and
					// ends the whole scan through the catch below.
					int id = Integer.parseInt(cursor.getString(cursor.getColumnIndex(BaseColumns._ID)));
					
					Uri uri = MediaStore.Audio.Genres.getContentUriForAudioId("external", id);
					Cursor cursorG = context.getContentResolver().query(uri, GENRE_PROJECTIONS, null, null, null);
					int genreColumn = cursorG.getColumnIndexOrThrow(MediaStore.Audio.GenresColumns.NAME);
					// Only the first genre row for a track is counted, so a track listed under
					// several genres is filed under one.
					if(cursorG != null && cursorG.moveToFirst()){
						String genreName = cursorG.getString(genreColumn);
						
						if(!TextUtils.isEmpty(genreName)){
							// Trimming makes names that differ only by edge spaces share one key;
							// for example, "Rock " and "Rock" both go under "Rock".
							genreName = genreName.trim();
							
							if(genreHashMap.containsKey(genreName)){
								Genre genre = genreHashMap.get(genreName);
								if(genre != null){
									genre.addTrackId(String.valueOf(id));
								}
							}else{
								Genre genre = new Genre();
								genre.setName(genreName);
								genre.addTrackId(String.valueOf(id));
								genreHashMap.put(genreName, genre);
							}
						}
					}
					if (cursorG != null) cursorG.close();
				}while (cursor.moveToNext());
			}
			
			// Sent after the loop, even when the map is empty, but skipped if an exception ended
			// the scan early.
			context.sendBroadcast(new Intent("ACTION_UPDATE_MAIN_GENRES"));
		}catch (Exception ex){
			ex.printStackTrace();
		}finally{
			// The outer cursor is closed here on every path, including after an exception.
			if (cursor != null) cursor.close();
		}
		return genreHashMap;
	}
	
/*
描述：清空指定的播放列表
参数：此文件本身，要清空的播放列表id
返回:
*/
	public static void clearPlaylist(Context context,int playlistId) {
		// With no selection, every member row is deleted; the playlist row itself stays, so the
		// list keeps its id and name.
		Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
		context.getContentResolver().delete(uri, null, null);
	}
	
/*
描述 ：更改指定播放列表名
参数：此文件，要操作的播放列表id，新列表名
返回:新列表名是否有效
*/
	public static boolean renamePlaylist(Context context,Integer id, String name) {
		// A null or empty name returns false without touching the store; otherwise true is
		// returned whatever the update changed.
		if (name != null && name.length() > 0) {
			Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id);
			ContentResolver resolver = context.getContentResolver();
			ContentValues values = new ContentValues(1);
			values.put(MediaStore.Audio.Playlists.NAME, name);
			resolver.update(uri, values, null, null);
			return true;
		}else
			return false;

	}
/*
描述：从数据库中删除指定的id音乐
参数：此文件本身，要删除的音乐标识id
返回:是否删除成功
*/
	public static boolean deleteTrack(Context context,String id) {

		// The result counts deleted media rows, so an unknown id gives zero and false.
		int i = context.getContentResolver().delete(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Audio.Media._ID + "=?",
				new String[] { String.valueOf(id) });
		Log.d("SqlRequest", "media delete track " + i);
		if(i > 0){
			return true;
		}else 
			return false;
	}
	
	/*
	描述：从指定播放列表中删除指定音乐
	参数：此文件本身对象，要删除音乐id，指定播放列表id
	返回: 是否删除成功
	*/
		public static boolean removeTrackFromPlaylist(Context context,String id,Long playlistId) {
			Log.i("deleteTrackFromPlaylist", "id "+id+" pl id " + playlistId);
			// Every member entry with this audio id is removed.
			Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
			
			// True when at least one member row matched; a track not in the list gives false.
			int i = context.getContentResolver().delete(uri,
					Playlists.Members.AUDIO_ID + " = ?",
					new String[] { String.valueOf(id) });
			Log.i("SqlRequest", "media remove song from palylist " + i);
			if(i > 0){
				return true;
			}else 
				return false;
		}
/*
描述：删除指定名字的播放列表
参数：此文件本身，要删除列表名称
返回：是否删除成功
*/
	public static boolean deletePlaylist(Context context,String name) {

		// Deletes every playlist carrying this name, and returns true if at least one row went.
		int i = context.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				MediaStore.Audio.PlaylistsColumns.NAME + "=?", new String[] { name });
		Log.d("SqlRequest", "media delete plylist " + i);
		if(i > 0)
			return true;
		else 
			return false;
	}


/*
描述：创建指定名字的播放列表，已存在时清空该列表
参数：此文件本身，要创建列表名称
返回：列表名称是否有效
*/
	public static boolean createPlaylist(Context context,String name) {
		if (name != null && name.length() > 0) {
			ContentResolver resolver = context.getContentResolver();
			Uri uri;
			int id = getPlaylistId(context,name);
			// A non-negative id means a playlist with this name was found, so its members are
			// cleared instead of creating a second list with the same name.
			if (id >= 0) {
				uri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id);
				clearPlaylist(context,id);
			} else {
				ContentValues values = new ContentValues(1);
				values.put(MediaStore.Audio.Playlists.NAME, name);
				// True is returned whenever the name is non-empty, whichever branch ran.
				uri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
			}
			return true;
		}else{
			return false;
		}

	}


/*
描述：通过列表名称获取播放列表的id
参数：此文件本身，播放列表名称
返回：播放列表id，不存在时为-1
*/
	private static int getPlaylistId(Context context,String listname){
		// Minus one marks "not found"; createPlaylist tests for a value of zero or more.
		int id=-1;
		Cursor cursor = query(context,MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Playlists._ID },
				MediaStore.Audio.PlaylistsColumns.NAME + "=?",//要查询纪录条件
				new String[] { listname },//查询纪录参数
				MediaStore.Audio.PlaylistsColumns.NAME);//排序条件
		
		 if (cursor != null) {
		      // On an empty cursor moveToFirst leaves it after the last row, so the check below
		      // keeps the id at minus one.
		      cursor.moveToFirst();
		      if(!cursor.isAfterLast()){
		    	 id = cursor.getInt(0); 
		      }
		      
		      cursor.close();
		    }
		 
		return id;
	}

}
