/*
 * Keeps up to ten strings and evicts the earliest-added key once an eleventh put arrives; putting
 * the same key twice records it twice in the order list.
 */
package com.ixlefen.music_player01.format.net;

import java.util.Hashtable;
import java.util.LinkedList;

public class StringCache {
    private Hashtable<String, String> values = new Hashtable<String, String>();
    private LinkedList<String> keys = new LinkedList<String>();
    private static int maxSize = 10;

    public StringCache() {
		
    }
    
    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        keys.add(key);
        if ( keys.size() > maxSize ) {
            String eldest = keys.poll();
            values.remove(eldest);
        }
        values.put(key, value);
    }
}
