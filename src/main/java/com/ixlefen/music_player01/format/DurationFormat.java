/*
 * Turns a count of seconds into minutes:seconds text with seconds padded to two digits, so 125
 * gives "2:05".
 */
package com.ixlefen.music_player01.format;

public class DurationFormat {

    public static String formatDuration(int seconds) {
        String timeString = seconds / 60 + ":";
        seconds = seconds % 60;
        timeString += (seconds < 10) ? ("0" + seconds) : seconds;
       return timeString;
    }
}
