package com.ixlefen.music_player01.model;

import com.ixlefen.music_player01.format.file.FileSizeFormat;

import java.io.File;

/**
 * A saved lyrics file named "<artist>_<track>.txt".
 */
public class LyricsFile {

	private File file;

	public LyricsFile(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	/**
	 * The file name without ".txt".
	 */
	public String getName() {
		String name = file.getName();
		return name.substring(0, name.length() - ".txt".length());
	}

	/**
	 * The part of the name after the first "_".
	 */
	public String getTrackName() {
		String name = getName();
		return name.substring(name.indexOf('_') + 1);
	}

	public String getDescription() {
		return FileSizeFormat.formatSize(file.length());
	}
}
