/*
 * Data holder for one audio track, filled one field at a time through setters, as App.readTrack
 * does from a media-store cursor row.
 */
package com.ixlefen.music_player01.model;

/**
 * One audio track of the media store. Ids are kept as the store's strings; the duration is in
 * whole seconds.
 */
public class Track {

	/**
	 * Kept as the store's string, because App.restoreController compares it as a string with the
	 * saved queue ids.
	 */
	private String id;
	private String albumId;
	private String artistId;
	private String title;
	private String albumName;
	private String artistName;
	private String path;
	/**
	 * Whole seconds: App.readTrack divides the store's milliseconds by 1000 and drops the rest, so
	 * 4999 ms is stored as 4.
	 */
	private int duration;
	private String imageUrl;
	private boolean expanded;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAlbumId() {
		return albumId;
	}

	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}

	public void setArtistId(String artistId) {
		this.artistId = artistId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * getAlbum and getArtist return the names stored by setAlbumName and setArtistName, not the
	 * ids.
	 */
	public String getAlbum() {
		return albumName;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public String getArtist() {
		return artistName;
	}

	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
}
