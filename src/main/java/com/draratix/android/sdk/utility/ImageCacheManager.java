/*
 * Loads images by URL through two cache levels: bitmaps held in memory through soft references,
 * and PNG files in a storage cache directory. Images missing from both are fetched over HTTP.
 * fetchAndNotify answers at once when the URL is in either cache; otherwise it adds the listener
 * to a queued request for the same URL or queues a new one and starts any loader thread not yet
 * started. The loader threads wait on the shared queue, load the head request from a cache or the
 * network, store the result and notify the request's listeners on the loader thread. getInstance()
 * returns null until getInstance(Context) has created the single instance.
 */
package com.draratix.android.sdk.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageCacheManager {

	/**
	 * Download attempts fetchBitmap makes per request; with 3, a URL that fails every time is
	 * fetched 3 times before the request is reported as a failure.
	 */
	private static final int MAX_RETRIES = 3;
	/**
	 * Size of the loader pool; the threads are created in the constructor but started only when
	 * fetchAndNotify queues its first new request.
	 */
	private static final int N_THREADS = 3;
	protected static final int BIND_FROM_CACHE_MSG = 0;
	protected static final int BIND_DRAWABLE_MSG = 1;
	private static final String TAG = "ImageCacheManager";
	
	/**
	 * Callback for fetchAndNotify, run on a loader thread for queued requests or on the caller's
	 * thread when the image is already cached; opaqueData comes back unchanged.
	 */
	public static interface OnImageLoadedListener {
		
		public void onImageLoaded(String imageSource, Object opaqueData);
		
		public void onLoadFailure(String imageSource, Object opaqueData);
		
	}
	
	/**
	 * Pairs a listener with its caller's data so one request can notify several callers, each with
	 * their own data; a null listener is skipped when notifying.
	 */
	private static class PhotoListener {
		private final OnImageLoadedListener _listener;
		private final Object _opaqueData;
		
		public PhotoListener(OnImageLoadedListener listener, Object opaqueData) {
			this._listener = listener;
			this._opaqueData = opaqueData;
		}
		
		public OnImageLoadedListener getListener() {
			return this._listener;
		}
		
		public Object getOpaqueData() {
			return this._opaqueData;
		}
	}
	/**
	 * One pending download and every listener waiting for it; the listener list is guarded by its
	 * own monitor, while membership in the queue is guarded by the queue's monitor.
	 */
	private class PhotoToLoad {
		public final String url;
		/**
		 * Always true here, so fetchBitmap takes the branch that fills both caches.
		 */
		public final boolean canCacheFile = true;
		
		private final List<PhotoListener> _listeners = new ArrayList<PhotoListener>();
		
		public PhotoToLoad(String url, PhotoListener listener) {
			this.url = url;
			this._listeners.add(listener);
		}
		
		public void addListener(PhotoListener l) {
			synchronized (_listeners) {
				this._listeners.add(l);
			}
		}
		
		public boolean hasListeners() {
			return !this._listeners.isEmpty();
		}
		
		/**
		 * Notifies each listener of success and then empties the list, so a second call notifies
		 * nobody.
		 */
		public void onImageLoaded() {
			synchronized (_listeners) {
				for (PhotoListener l : this._listeners) {
					Log.v(TAG, "Listener [" + l + "]");
					if (l.getListener() != null) {
						l.getListener().onImageLoaded(this.url, l.getOpaqueData());
					}
				}
				
				this._listeners.clear();	
			}
			
		}
		
		public void onLoadFailure() {
			synchronized (_listeners) {
				for (PhotoListener l : this._listeners) {
					if (l.getListener() != null) {
						l.getListener().onLoadFailure(this.url, l.getOpaqueData());
					}
				}
				
				this._listeners.clear();	
			}
		}
		
		/**
		 * Matches by identity, not equals, and removes only the first matching entry; the result
		 * tells unbindListener whether to check if the request has any listeners left.
		 */
		public boolean removeListener(OnImageLoadedListener l) {
			synchronized (_listeners) {
				PhotoListener listenerToBeRemoved = null;
				for (PhotoListener pl : this._listeners) {
					if (pl.getListener() == l) {
						listenerToBeRemoved = pl;
						break;
					}
				}
				
				if (listenerToBeRemoved != null) {
					this._listeners.remove(listenerToBeRemoved);
					return true;
				}
				return false;
			}
		}
	}
	/**
	 * The queue object is also the monitor for wait and notifyAll between fetchAndNotify and the
	 * loaders, and for compound steps such as the duplicate-URL scan.
	 */
	class PhotosQueue {
		
		private final ConcurrentLinkedQueue<PhotoToLoad> photosToLoad = new ConcurrentLinkedQueue<PhotoToLoad>();
		
	}

	/**
	 * Volatile, so a thread that reads a non-null instance sees the object fully constructed.
	 */
	private static volatile ImageCacheManager instance = null;
	
	public static ImageCacheManager getInstance() {
		return instance;
	}
	
	public static ImageCacheManager getInstance(Context context) {
		if (instance == null) {
			// Only the application context is kept, so the singleton holds no reference to the
			// component that was passed in.
			instance = new ImageCacheManager(context.getApplicationContext());
		}
		
		return instance;
	}
	
	private final Context context;
	private final MemoryCache memoryCache = new MemoryCache();
	private final PhotosQueue photoQueue = new PhotosQueue();
	private final PhotosLoader[] photoLoaderThreads = new PhotosLoader[N_THREADS];
	
	private ImageCacheManager(Context context) {
		this.context = context;
		
		for (int i = 0; i < N_THREADS; i++) {
			photoLoaderThreads[i] = new PhotosLoader();
			// Loaders idle one step below normal priority; PhotosLoader raises them to _priority
			// while downloading and drops them to MIN_PRIORITY afterwards.
			photoLoaderThreads[i].setPriority(Thread.NORM_PRIORITY - 1);
		}
	}
	
	private void createFile(final String filename) {
		File f;
		try {
			f = this.openImageFile(filename);
			f.createNewFile();
		} catch (IOException e) {
			// file not created
			Log.e(TAG, "File creation failed: " + e);
		}
	}
	
	private void createFileIfNonexistent(final String filename) {
		File f;
		try {
			f = this.openImageFile(filename);
			f.exists();
		} catch (FileNotFoundException e) {
			this.createFile(filename);
		}
	}
	
	/**
	 * On OutOfMemoryError it logs, requests a garbage collection and returns null, so callers
	 * treat memory exhaustion as a missing image.
	 */
	private Bitmap decodeBitmap(final InputStream is) {
		Bitmap retVal = null;
				
		try {
			retVal = BitmapFactory.decodeStream(new FlushedInputStream(is));
		} catch (OutOfMemoryError err) {
			Log.w(TAG, "Out of memory while decoding bitmap stream");
			System.gc();
		}
		
		return retVal;
	}

	/**
	 * The stream is closed whether or not decoding succeeds; a missing file reaches the caller as
	 * FileNotFoundException, while undecodable data yields null.
	 */
	private Bitmap decodeBitmap(String filename)
	throws FileNotFoundException {
		FileInputStream is = new FileInputStream(filename);
		try {
			return this.decodeBitmap(is);
		} finally {
			try { is.close(); } catch (IOException e) { }
		}
	}
	
	/**
	 * Tries up to MAX_RETRIES downloads and stops at the first non-null bitmap; any exception just
	 * counts as a failed attempt. Example: two failures and then a success return the bitmap after
	 * three fetches, while three failures return null.
	 */
	private Bitmap fetchBitmap(final PhotoToLoad ptl) {
		int retryAttempts = MAX_RETRIES;
		Bitmap retVal = null;
		InputStream inputStream = null;
		
        do {
        	try {
        		
        		inputStream = this.fetch(ptl.url);
                if (ptl.canCacheFile) {
                	try {
                		this.putBitmapToCaches(inputStream, ptl.url);
                	} catch (Exception e) {
                		e.printStackTrace();
                	}
                	// Read back from the memory cache that putBitmapToCaches just filled; held by
                	// a soft reference, it can already be null, which leads to another attempt.
                	retVal = this.memoryCache.get(ptl.url);
        			this.getBitmapFromCache(ptl.url);
                } else {
                	retVal = BitmapFactory.decodeStream(inputStream);
                }
        	} catch (Exception e) {
            	Log.v(TAG, "fetchDrawable - Exception: " + ptl.url);
        		e.printStackTrace();
        	}

            // Closed after every attempt, so a retry starts from a fresh request.
            if (inputStream != null) {
            	try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }

        	retryAttempts--;
		} while (retryAttempts > 0 && retVal == null);
      
    
        return retVal;
	}
	
	/**
	 * Returns null when no cache directory is available, the file is absent or its contents do not
	 * decode.
	 */
	private Bitmap getBitmapFromFileCache(String url)  {
		Bitmap retVal = null;
	
		try {
			retVal = this.decodeBitmap(this.openImageFileByUrl(url).getAbsolutePath());
		} catch (FileNotFoundException e) {
			// do nothing
		}
		
		return retVal;
	}
	
	/**
	 * Looks only at the file cache, not at memory.
	 */
	private boolean isCached(String photoUrl)  {
		boolean retVal = false;
		
		try {
			File imgFile = this.openImageFileByUrl(photoUrl);
			retVal = imgFile.exists();
		} catch (FileNotFoundException e) {
			// do nothing
		}
		
		return retVal;
	}
	
	/**
	 * The returned file need not exist; FileNotFoundException here means no cache directory is
	 * available, which callers treat as not cached.
	 */
	private File openImageFile(String imgName)  throws FileNotFoundException {
		File cacheDir = ExternalStorageHelper.getCacheDir(this.context);
	
		if (cacheDir == null) {
			throw new FileNotFoundException();
		}
		
		return new File(cacheDir, imgName);
	}
	
	/**
	 * Decodes the stream once, keeps the bitmap in memory and writes it as a PNG to the file named
	 * after the URL, then closes both streams.
	 */
	private void putBitmapToCaches(InputStream inputStream, String photoUrl)
	throws IOException {
		// wrap with FlushedInputStream
        FlushedInputStream fs = new FlushedInputStream(inputStream);
        Bitmap decodedBitmap = null;
        
        try {
	    	decodedBitmap = BitmapFactory.decodeStream(fs);
	    	this.memoryCache.put(photoUrl, decodedBitmap);
		} catch (OutOfMemoryError err) {
			Log.v(TAG, "writeToExternalStorage - Out of memory");
			System.gc();
		}

		
		// A null result from decoding, including after running out of memory, writes nothing, so
		// only decoded images reach the file cache.
		if (decodedBitmap != null) { 
			String name = ExternalStorageHelper.UrlToFilename(photoUrl);
			this.createFileIfNonexistent(name);
	    	BufferedOutputStream s = new  BufferedOutputStream(
						new FileOutputStream(
							this.openImageFile(name)
						),
						65535
					);
			
    		// PNG is lossless, so the quality argument 0 has no effect.
    		decodedBitmap.compress(Bitmap.CompressFormat.PNG, 0 , s);

    		
    		s.flush();
    		s.close();
		} 
       fs.close();
       
       inputStream.close();
	}
	
	public void clearFileCache() {
		File cacheDir = ExternalStorageHelper.getCacheDir(this.context);
		// No cache directory, or none readable, leaves nothing to clear.
		File[] cached = cacheDir == null ? null : cacheDir.listFiles();
		if (cached == null) return;
        for (File f : cached) {
        	f.delete();
        }
	}
	
	/**
	 * Only memory is cleared; cache files remain, so isMapped still reports those URLs as present.
	 */
	public void clearMemoryCache() {
		this.memoryCache.clear();
	}
	
	/**
	 * Blocking GET; any status above 299 throws HttpResponseException with the status and reason.
	 * BufferedHttpEntity reads the body into memory, so the returned stream no longer depends on
	 * the open connection.
	 */
	InputStream fetch(String urlString) throws IOException {
	    DefaultHttpClient client = new DefaultHttpClient();
	    HttpResponse httpResponse = client.execute(new HttpGet(urlString));

	    int status = httpResponse.getStatusLine().getStatusCode();
	    String statusText = httpResponse.getStatusLine().getReasonPhrase();
	    
	    if (status > 299) {
	    	throw new HttpResponseException(status, statusText);
	    }
	    
	 	return new BufferedHttpEntity(httpResponse.getEntity()).getContent();
	}
	
	/**
	 * Runs on the calling thread; failures are printed and swallowed.
	 */
	void fetchAndCache(String urlString) {
		InputStream inputStream = null;
		
		try {
			inputStream = this.fetch(urlString);
	        this.putBitmapToCaches(inputStream, urlString);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * A URL already in a cache triggers the listener at once without loading the bitmap, and the
	 * caller then reads it with getBitmapFromCache.
	 */
	public void fetchAndNotify(String photoUrl, OnImageLoadedListener listener, Object opaqueData) {
		Log.v(TAG, "fetching [" + photoUrl + "]");
		if (!this.isMapped(photoUrl)) {
				boolean found = false;
			// Loaders remove requests under this same lock, so a matched request stays queued
			// while the listener is added.
			synchronized (this.photoQueue.photosToLoad) {
				Iterator<PhotoToLoad> queueIterator = this.photoQueue.photosToLoad.iterator();
				while(queueIterator.hasNext()) {
					PhotoToLoad photoToLoad = queueIterator.next();
					if (photoToLoad.url.equals(photoUrl)) {
						Log.v(TAG, " - already queued, adding listener");
						found = true;
						photoToLoad.addListener(new PhotoListener(listener, opaqueData));
					}
				}
			}
			if (!found) {
				Log.v(TAG, " - new request");
				PhotoToLoad photoToLoad = new PhotoToLoad(photoUrl, new PhotoListener(listener, opaqueData));
				synchronized (this.photoQueue.photosToLoad) {
					this.photoQueue.photosToLoad.add(photoToLoad);
					// Wakes loaders waiting in PhotosLoader.run on the empty queue.
					this.photoQueue.photosToLoad.notifyAll();
				}
				for (int i = 0; i < N_THREADS; i++) {
					// Starting a thread twice throws IllegalThreadStateException, so only threads
					// still in state NEW are started.
					if (this.photoLoaderThreads[i].getState() == Thread.State.NEW) {
						this.photoLoaderThreads[i].start();
					}
				}
			}
		} else {
			if (listener != null) {
				listener.onImageLoaded(photoUrl, opaqueData);
			}
			
			
		}
	}
	
	/**
	 * Memory is tried before the file; a file hit is decoded but not stored in memory here, which
	 * PhotosLoader does with putIfAbsent.
	 */
	public Bitmap getBitmapFromCache(String photoUrl)  {
		Bitmap retVal = null;
		
		if ((retVal = this.memoryCache.get(photoUrl)) == null) {
			retVal = this.getBitmapFromFileCache(photoUrl);
		}
	
		return retVal;
	}
	
	/**
	 * A memory entry whose bitmap has been collected counts as absent, but an existing cache file
	 * still makes the URL mapped.
	 */
	boolean isMapped(String url) {
		File img = null;
		try {
			img = this.openImageFileByUrl(url);
		} catch (FileNotFoundException e) {
			// do nothing
		}
		
		return this.memoryCache.contains(url) || (img != null && img.exists());
	}
	
	File openImageFileByUrl(final String photoUrl) throws FileNotFoundException {
		return this.openImageFile(ExternalStorageHelper.UrlToFilename(photoUrl));
	}
	
	/**
	 * Downloads on the calling thread when no cache file exists for the URL; the memory cache is
	 * not consulted.
	 */
	public void pleaseCacheDrawable(final String photoUrl)
	{
		if (!this.isCached(photoUrl)) {
			this.fetchAndCache(photoUrl);
		}
	}
	
	/**
	 * Priority the loaders use while downloading; a change applies to downloads started
	 * afterwards.
	 */
	private int _priority = Thread.NORM_PRIORITY;
	
	public void setPriority(int priority) {
		this._priority = priority;
	}
	
	/**
	 * A request that loses its last listener is dropped, so no loader downloads it; requests that
	 * still have listeners stay queued.
	 */
	public void unbindListener(OnImageLoadedListener listener) {
		synchronized (this.photoQueue.photosToLoad) {
			List<PhotoToLoad> removeList = new ArrayList<ImageCacheManager.PhotoToLoad>();
			for (PhotoToLoad ptl : this.photoQueue.photosToLoad) {
				if (ptl.removeListener(listener)) {
					if (!ptl.hasListeners()) {
						removeList.add(ptl);
					}
				}
			}
			
			for (PhotoToLoad ptl : removeList) {
				this.photoQueue.photosToLoad.remove(ptl);
			}
		}
	}
	
	/**
	 * Reports success when a bitmap arrived and failure otherwise, and does nothing when no
	 * listener remains; PhotosLoader calls run directly, so listeners run on the loader thread.
	 */
	class ImageViewUpdater implements Runnable {
		final Bitmap bitmap;
		final PhotoToLoad photoToLoad;

		public ImageViewUpdater(Bitmap bitmap, PhotoToLoad photoToLoad) {
			this.bitmap = bitmap;
			this.photoToLoad = photoToLoad;
		}

		@Override
		public void run() {
			if (this.photoToLoad.hasListeners()) {
				if (bitmap != null) {
					this.photoToLoad.onImageLoaded();
				} else {
					this.photoToLoad.onLoadFailure();
				}
			}
		}
	}


	/**
	 * Worker loop. It waits while the queue is empty and peeks at the head without removing it, so
	 * the request stays visible to fetchAndNotify and can still collect listeners. It then serves
	 * the image from a cache or the network, removes the request, and notifies its listeners.
	 */
	private class PhotosLoader extends Thread {
		@Override
		public void run() {
			try {
				while(true) {
					// Checked under the lock, so a request added and notified before wait() is not
					// missed.
					synchronized(photoQueue.photosToLoad) {
						if (photoQueue.photosToLoad.isEmpty()) {
							photoQueue.photosToLoad.wait();
						}
					}
					// Checked again after waiting, since the queue can be empty when wait returns,
					// for example after another loader finished the request.
					if (!photoQueue.photosToLoad.isEmpty()) {
						PhotoToLoad photoToLoad;
						synchronized(photoQueue.photosToLoad) {
							try {
								photoToLoad = photoQueue.photosToLoad.peek();
							} catch (Exception e) {
								continue;
							}
						}
						// The image may have been cached since the request was queued, so caches
						// are tried before the network.
						Bitmap bm = getBitmapFromCache(photoToLoad.url);
						if (bm == null) {

								Thread.currentThread().setPriority(_priority);
								bm = fetchBitmap(photoToLoad);
								Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

						}

						if (bm != null) {
							// Keeps an existing memory entry; a bitmap that was decoded from its
							// file is stored here.
							memoryCache.putIfAbsent(photoToLoad.url, bm);
						}

						// Removed before notifying: a listener that comes later starts a new request,
						// which the cache serves, instead of joining one whose listeners were called.
						synchronized(photoQueue.photosToLoad) {
							photoQueue.photosToLoad.remove(photoToLoad);
						}
						new ImageViewUpdater(bm, photoToLoad).run();
					}
					
					
					// An interrupt during wait ends the loop through InterruptedException; this
					// check handles one that arrives while a request is processed.
					if (Thread.interrupted()) {
						break;
					}
				}
			} catch (InterruptedException e) {
			}
		}
	}

	
	
}
