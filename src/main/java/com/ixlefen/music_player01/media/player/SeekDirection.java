/*
 * Names the two ways a seek can move: forward or rewind.
 */
package com.ixlefen.music_player01.media.player;

public enum SeekDirection {
	EForward, ERewind
}
