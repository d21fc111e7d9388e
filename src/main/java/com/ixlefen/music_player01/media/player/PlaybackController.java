package com.ixlefen.music_player01.media.player;

import com.ixlefen.music_player01.model.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The play queue: its tracks, the current index and the repeat flag.
 */
public class PlaybackController {

	public enum PlaybackMode {
		NORMAL, REPEAT, SHUFFLE, SHUFFLE_AND_REPEAT
	}

	/**
	 * The queue's name, shown above the now-playing list.
	 */
	public static class Playlist {
		private String name = "";

		public String getName() {
			return name;
		}
	}

	private List<Track> tracks = new ArrayList<Track>();
	private Playlist playlist = new Playlist();
	private int currentIndex;
	private boolean repeat;

	public void addTracks(List<Track> newTracks) {
		tracks.addAll(newTracks);
	}

	public List<Track> getTracks() {
		return tracks;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public Track getCurrentTrack() {
		return tracks.get(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void moveTo(int index) {
		currentIndex = index;
	}

	/**
	 * Moves to the next track, wrapping to the first one only while repeat is on.
	 * 
	 * @return false when the last track is current and repeat is off
	 */
	public boolean moveToNext() {
		if (currentIndex < tracks.size() - 1) {
			currentIndex++;
			return true;
		}
		if (repeat) {
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/**
	 * Moves to the previous track, wrapping to the last one only while repeat is on.
	 * 
	 * @return false when the first track is current and repeat is off
	 */
	public boolean moveToPrevious() {
		if (currentIndex > 0) {
			currentIndex--;
			return true;
		}
		if (repeat) {
			currentIndex = tracks.size() - 1;
			return true;
		}
		return false;
	}

	/**
	 * Reorders the tracks at random. The current index is left as it is.
	 */
	public void shuffle() {
		Collections.shuffle(tracks);
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}
}
