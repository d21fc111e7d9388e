/*
 * Directory helpers for external storage: creating one folder, listing a folder's subdirectory
 * names in sorted order, and resolving a public directory while creating it if absent. lyricsDir
 * is resolved once, when the class loads, so the lyrics folder under the public downloads
 * directory is created at that moment. A missing or non-directory path gives an empty list, and a
 * listing failure returns whatever names were gathered, still sorted.
 */
package com.ixlefen.music_player01.format.file;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileUtils {

	public static final String lyricsDir = getPublicDirectory(Environment.DIRECTORY_DOWNLOADS+ File.separator +"lyrics_folder");

	/**
	 * Returns false both when creation fails and when the folder already exists; mkdir creates
	 * only the last path element, so a missing parent also gives false.
	 */
	public static boolean createDirectory(String path) {
		File folder = new File(path);
		boolean success = false;
		if (!folder.exists())
			success = folder.mkdir();
		return success;
	}
	
	public static List<String> listSubdirectories(String path) {
		List<String> result = new ArrayList<String>();
		try {
			File folder = new File(path);
			if (!folder.exists() || !folder.isDirectory())
				return result;
			for (File file: folder.listFiles()) {
				if (file.isDirectory())
					result.add(file.getName());
			}
		} catch (Exception e) {}
		Collections.sort(result, new Comparator<String>() {
			public int compareNames(String object1, String object2) {
				return object1.compareTo(object2);
			}

			@Override
			public int compare(String object1, String object2) {
				return compareNames(object1, object2);
			}
		});
		return result;
	}

	public static String getPublicDirectory(String path) {
		File dir = Environment.getExternalStoragePublicDirectory(path);
		if (!dir.exists())
			dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
