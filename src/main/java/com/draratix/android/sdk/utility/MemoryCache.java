/*
 * Maps URL strings to bitmaps held through soft references, so the garbage collector may drop a
 * bitmap under memory pressure, after which a lookup returns null as if the entry were missing.
 * The map is a ConcurrentHashMap shared by loader threads and callers.
 */
package com.draratix.android.sdk.utility;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

class MemoryCache {
    private final ConcurrentHashMap<String, SoftReference<Bitmap>> cache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
    
    public void clear() {
        cache.clear();
    }
    
    /**
     * A null key and a key whose bitmap was collected both give false.
     */
    public boolean contains(String url) {
    	try {
    		return (get(url) != null);
    	} catch (NullPointerException e) {
    		return false;
    	}
    }
    
    public Bitmap get(String id) {
        try {
            if( !cache.containsKey(id) ) {
            	return null;
            	
            }
            else {
	           	SoftReference<Bitmap> ref = cache.get(id);
	            // The key can remain while its reference is cleared, so null is returned for it.
	            return ref.get();
            }
        } catch (NullPointerException ex) {
        	//
        	// the map throws NullPointerException
        	// if ID is null
            return null;
        }
    }

    /**
     * ConcurrentHashMap rejects null keys, so a null id is logged and ignored.
     */
    public void put(String id, Bitmap bitmap) {
    	try {
    		cache.put(id, new SoftReference<Bitmap>(bitmap));
    	} catch (NullPointerException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * An entry whose bitmap was collected counts as absent and is replaced.
     */
    public void putIfAbsent(String id, Bitmap bitmap) {
    	try {
    		if (!this.contains(id)) {
    			this.put(id, bitmap);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
}
