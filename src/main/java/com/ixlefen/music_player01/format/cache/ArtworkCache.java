/*
 * Keeps album artwork in three places: an in-memory LRU of bitmaps keyed by album id, JPEG files
 * under the app cache directory keyed by a string, and the media store's album-art provider, which
 * loadArtwork decodes and scales from. init must run before getArtworkFromCache, because the LRU,
 * request map and lock are only created there, and putArtwork quietly does nothing until then.
 * Every file name passes through toFileName, so saveBitmap, loadBitmap, getFileUri and callers
 * that build paths by hand agree on names.
 */
package com.ixlefen.music_player01.format.cache;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.ixlefen.music_player01.settings.App;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;

public class ArtworkCache {
	public static int version = 1;
	public static String cacheDir = "";
	
	private static BitmapLruCache lruCache;
	private static ConcurrentHashMap<String,Object> requests;
	
	private static Object lock;
	
	private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");
	private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	
	/**
	 * Repeated calls refresh cacheDir but keep the existing LRU, map and lock; the LRU gets a 10
	 * MiB budget counted in bitmap bytes.
	 */
	public static void init(App app) {
                Log.i("cach init","");
		cacheDir = app.getCacheDir().getAbsolutePath();
		if(lruCache == null)
			lruCache = new BitmapLruCache(app,10*1024*1024,250,250);
		if(requests == null)
			requests = new ConcurrentHashMap<String, Object>();
		if(lock == null)
			lock = new Object();
	}
	
	/**
	 * Throws NullPointerException if init has not run, because lruCache is still null.
	 */
	public static Bitmap getArtworkFromCache(long id) {
		return lruCache.get(Long.valueOf(id));
	}
	
	public static void putArtwork(long id, Bitmap artwork) {
		if(lruCache != null)
			lruCache.put(Long.valueOf(id),artwork);
	}
	
    public static Bitmap loadArtwork(Context context, long album_id, int max_w, int max_h) {
        Bitmap bm = null;
        Log.d("|||", "getArtwork  "+max_w+" "+max_h);  
        // The target width is one less than the requested width, so a 250 request is rescaled to
        // 249 pixels wide.
        int targetWidth = max_w - 1;
        Uri uri = ContentUris.withAppendedId(ALBUM_ART_URI, album_id);
        if (uri != null) {
            ParcelFileDescriptor fd = null;
            try {
                
            	ContentResolver res = context.getContentResolver();
                fd = res.openFileDescriptor(uri, "r");
                int sampleSize = 1;

                // Compute the closest power-of-two scale factor 
                // and pass that to decodeOptions.inSampleSize, which will
                // result in faster decoding and better quality
                decodeOptions.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, this pass only reads the image dimensions into
                // decodeOptions and returns no bitmap.
                BitmapFactory.decodeFileDescriptor(
                        fd.getFileDescriptor(), null, decodeOptions);
                int nextWidth = decodeOptions.outWidth >> 1; 
                int nextHeight = decodeOptions.outHeight >> 1;
                // The sample size doubles while both halved dimensions still exceed the target.
                // For a 1000x1000 source and a 249x250 target, the halves go 500 then 250, and 250
                // is not above 250, so sampleSize ends at 2 and the decode is 500x500 before
                // rescaling.
                while (nextWidth>targetWidth && nextHeight>max_h) {
                    sampleSize = sampleSize << 1;
                    nextWidth = nextWidth >> 1;
                    nextHeight = nextHeight >> 1;
                }
                decodeOptions.inSampleSize = sampleSize;
                // The flag must be cleared before the second decode, or it would again yield no
                // bitmap.
                decodeOptions.inJustDecodeBounds = false;
                bm = BitmapFactory.decodeFileDescriptor(
                        fd.getFileDescriptor(), null, decodeOptions);
                // After decoding, outWidth and outHeight hold the subsampled size. Any mismatch is
                // rescaled to exactly targetWidth x max_h, ignoring aspect ratio.
                if (bm != null && (decodeOptions.outWidth != targetWidth || decodeOptions.outHeight != max_h)) {
                    Bitmap tmp = Bitmap.createScaledBitmap(bm, targetWidth, max_h, true);
                    if (tmp != bm) bm.recycle();
                    bm = tmp;
                }
            } catch (FileNotFoundException e) {}
            	finally {
	                if (fd != null)
						try {
							fd.close();
						} catch (IOException e) {}
            	}
        }
        // bm stays null when the album has no art entry, because FileNotFoundException is
        // swallowed above.
        return bm;
    }
    
    /**
     * Writes the bitmap as a quality-100 JPEG under toFileName(key) in cacheDir; a null bitmap is
     * ignored, and failures are printed rather than thrown.
     */
    public static void saveBitmap(Bitmap bitmap,String key) {
		if(bitmap == null) return;
		String fileName = toFileName(key);
		String fileCacheDir = getCacheDir();

		File file = new File(fileCacheDir + File.separator +fileName);
		Log.i("saveBmpToSd",""+file.getAbsolutePath());
	    OutputStream outStream = null;
	    try {
	    	file.createNewFile();
			outStream = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			outStream.flush();
			outStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (outStream != null) outStream.close();
			} catch (IOException ignored) {
			}
		}
	}
	
	/**
	 * Returns null when no cached file exists for the key or decoding fails.
	 */
	public static Bitmap loadBitmap(String key) {
		
		Log.i("getBitmap",""+key);
		Bitmap result= null;
		try {
			String fileName = toFileName(key);
			String path = getCacheDir() + "/" + fileName;
			File file = new File(path);
			if(file.exists())
				result = BitmapFactory.decodeFile(path);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static String getCacheDir() {
		return cacheDir;
	}
	public static String getFileUri(String key,String size) {
		return "file:///" + getCacheDir()+ File.separator + toFileName(key+"_"+size);
	}
	
	/**
	 * Slashes become dots, question marks become underscores, and ".dat" is appended, so "x/y?z"
	 * becomes "x.y_z.dat".
	 */
	public static String toFileName(String uri) {
		return uri.replaceAll("/", ".").replaceAll("\\?", "_") + ".dat";
	}

}
