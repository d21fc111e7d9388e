/*
 * Holds one equalizer preset row exactly as passed to the constructor; there are no setters, and
 * only the name, preset number and selection are read back.
 */
package com.ixlefen.music_player01.model;

/**
 * One equalizer preset row.
 */
public class EqualizerItem {

	private String name;
	private int id;
	private short preset;
	private boolean selected;

	public EqualizerItem(String name, int id, short preset, boolean selected) {
		this.name = name;
		this.id = id;
		this.preset = preset;
		this.selected = selected;
	}

	public String getName() {
		return name;
	}

	public short getPreset() {
		return preset;
	}

	public boolean isSelected() {
		return selected;
	}
}
