/*
 * Bounds an LRU of bitmaps by their pixel-byte size rather than by entry count, so the budget
 * given to the constructor is a byte total.
 */
package com.ixlefen.music_player01.format.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class BitmapLruCache extends LruCache<Long, Bitmap> {
	private final Context context;
	private int thumbHeight;
	private int thumbWidth;

	public BitmapLruCache(Context context, int memoryCacheByteSize, int thumbWidth, int thumbHeight) {
		super(memoryCacheByteSize);
		this.context = context;
		this.thumbWidth = thumbWidth;
		this.thumbHeight = thumbHeight;
	}

	/**
	 * Row bytes times height, so a 250x250 ARGB_8888 bitmap counts 1000 * 250 = 250000 bytes.
	 */
	protected int bitmapSize(Long name, Bitmap bitmap) {
		return bitmap.getRowBytes() * bitmap.getHeight();
	}
	@Override
	protected int sizeOf(Long key, Bitmap value) {
		return bitmapSize(key,value);
	}

}
