package com.ixlefen.music_player01.model;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A folder of tracks. The tracks keep the order they were added in.
 */
public class Album {

	private String name;
	private String path;
	private Map<String, String> tracks = new LinkedHashMap<String, String>();

	public void addTrack(String id, String path) {
		tracks.put(id, path);
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getTrackCount() {
		return tracks.size();
	}

	/**
	 * The track ids joined by commas, e.g. "12,40,41".
	 */
	public String getTrackIds() {
		return TextUtils.join(",", tracks.keySet());
	}

	/**
	 * The adapter's filter matches on this text.
	 */
	@Override
	public String toString() {
		return name;
	}
}
