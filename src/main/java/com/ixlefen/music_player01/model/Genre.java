package com.ixlefen.music_player01.model;

/**
 * A genre with the ids of its tracks.
 */
public class Genre {

	private String name;
	private StringBuilder trackIds = new StringBuilder();
	private int trackCount;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addTrackId(String id) {
		trackIds.append(id).append(",");
		trackCount++;
	}

	/**
	 * Every id is followed by a comma, e.g. "3,8,15,".
	 */
	public String getTrackIds() {
		return trackIds.toString();
	}

	public int getTrackCount() {
		return trackCount;
	}
}
