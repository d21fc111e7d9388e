/*
 * Formats a byte count with binary prefixes: below 1024 it is plain bytes, otherwise one decimal
 * place, so 1536 gives exp 1, prefix 'K' and "1.5 Kb".
 */
package com.ixlefen.music_player01.format.file;

public class FileSizeFormat {
	private static final int BYTE_COEF = 1024;

	public static String formatSize(long size) {
		if (size < BYTE_COEF)
			return size + " B";

		int exp = (int) (Math.log(size) / Math.log(BYTE_COEF));

		String unit_prefix = "";
		unit_prefix += "KMGTPE".charAt(exp - 1);
		return String.format("%.1f %sb", size / Math.pow(BYTE_COEF, exp),
				unit_prefix);
	}
	
}
