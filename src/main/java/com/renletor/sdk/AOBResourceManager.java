/*
 * Keeps a JSON index, saved as resources.json, that maps remote URLs to locally cached files. It
 * also downloads files that are not yet cached into AOB's media folder, with a limit on how many
 * run at once. cache() is the main entry point: it loads the index on first use and returns the
 * existing entry for a URL, or creates one with a generated filename and queues it. checkDownloads
 * moves entries from pendingDownloads to activeDownloads and calls itself again from each
 * download's finish callback. validate drops entries whose file size no longer matches and deletes
 * media files the index does not list. deleteUnusedResources evicts the oldest ready entries while
 * the byte total is over a fixed limit. Shared static state is guarded by lock, and icon() serves
 * images through iconCache, filling placeholders in place when their file arrives.
 */
package com.renletor.sdk;

import java.io.File;
import java.util.HashMap;

class AOBResourceManager {

    /**
     * Set by the first configure() so the file is loaded once. reconfigure() then runs validate()
     * instead of loading again.
     */
    static boolean isConfigured;
    /**
     * Dirty flag, cleared by save(). validate() and checkDownloads() write the file only when it
     * is set.
     */
    static boolean isModified;
    /**
     * Byte total of ready entries. validate() rebuilds it, each successful download adds to it,
     * and eviction subtracts from it. deleteUnusedResources compares it against its limit.
     */
    static int totalSize;
    /**
     * Counter used to generate filenames. save() copies it into info under "nextId", and
     * configure() reads it back.
     */
    static int nextId;
    /**
     * Root table loaded from FILENAME. resourceList is its "resources" list, so changes to the
     * list are written out by save().
     */
    static JValue info;
    static JValue resourceList;
    /**
     * Index from URL to entry, rebuilt by validate() from entries that pass its checks. It is not
     * written to disk itself.
     */
    static JValue resourceLookup = JValue.table();
    static JValue pendingDownloads = JValue.list();
    /**
     * URL to entry for downloads in flight. Its count is kept at or below
     * AOB.CONCURRENT_DOWNLOAD_LIMIT by checkDownloads().
     */
    static JValue activeDownloads = JValue.table();
    /**
     * new String yields a distinct object to synchronize on, rather than the interned "lock"
     * literal that other code could also lock.
     */
    static String lock = new String("lock");
    /**
     * Images by URL. An entry may be a blank image of the requested size that checkDownloads later
     * fills with the downloaded pixels.
     */
    static HashMap<String, AOBImage> iconCache = new HashMap<>();

    static final String FILENAME = "resources.json";

    /**
     * Returns the tracking entry for a resource URL, creating it and queueing a download if it is not tracked yet.
     * @param url
     * @return The resource entry
     */
    static JValue cache(String url) {
        configure();
        synchronized (lock) {
            // For a known URL, the timestamp is refreshed (eviction treats it as last use). A
            // pending download starts if a slot is free.
            if (resourceLookup.contains(url)) {
                JValue resource = resourceLookup.get(url);
                resource.set("timestamp", AOB.time());
                if (pendingDownloads.count() > 0 && activeDownloads.count() < AOB.CONCURRENT_DOWNLOAD_LIMIT) {
                    checkDownloads();
                }
                return resource;
            }
        }
        JValue resource = JValue.table();
        resource.set("url", url);
        int dot = url.lastIndexOf('.');
        if (dot != -1 && url.length() - dot <= 6 && url.length() - dot > 1) {
            resource.set("filename", "" + (nextId++) + "." + url.substring(dot + 1));
        } else {
            resource.set("filename", ""+(nextId++));
        }
        // The new entry is added to the list, the lookup and the pending queue under a single lock
        // hold, so other threads see all three or none.
        synchronized (lock) {
            if (AOB.logTrace()) AOB.logTrace("Caching " + url + " -> " + resource.get("filename"));
            resourceList.add(resource);
            resourceLookup.set(url, resource);
            pendingDownloads.add(resource);
            resource.set("timestamp", AOB.time());
        }
        // Starts the new entry at once if a download slot is free. Otherwise it waits for a
        // running download to finish and chain on.
        checkDownloads();
        return resource;
    }

    static void reconfigure() {
        // The first call loads the index from disk. Later calls only recheck entries and files.
        if (isConfigured) validate(); else configure();
    }

    static void configure() {
        if (isConfigured) return;
        isConfigured = true;
        if (AOB.logTrace()) AOB.logTrace("Configuring AOBResourceManager");
        if (AOB.logTrace()) AOB.logTrace("Loading ", FILENAME);
        info = JValue.table(AOB.dataFile(FILENAME));
        if (AOB.logDebug()) AOB.logTrace(info.toString());
        // ensureList makes sure a "resources" list is present in info.
        resourceList = info.ensureList("resources");
        nextId = info.get("nextId").toInt();
        // resourceLookup and totalSize are filled in only here, from entries that pass validation.
        validate();
    }

    /**
     * Called to return the image at a specific URL
     * @param url : Resource URL
     * @param size : the specific size to resize to
     * @return: return resource AOBImage
     */
    static AOBImage icon(String url, int size) {
        // The whole lookup runs under lock. Nested calls to cache() take the same monitor again,
        // which Java allows for the thread that already holds it.
        synchronized (lock) {
            AOBImage image = iconCache.get(url);
            if (image != null) {
                if (image.isLoaded) {
                    // Resizing happens only when the width differs, and the requested size is used
                    // for both dimensions.
                    if (image.width != size) image.resize(size, size);
                    return image;
                }
                // An unloaded image stays in the cache as the placeholder, and cache() makes sure
                // a download entry exists for it.
                cache(url); // Re-cache in case loading failed initially
            } else {
                // resourceFilepath goes through cache(), so the first request for an unknown URL
                // queues its download and gets null here.
                String filepath = resourceFilepath(url);
                if (filepath != null) {
                    if (new File(filepath).exists()) {
                        image = new AOBImage(filepath, size, size);
                    } else {
                        // The entry claims a ready file that is gone from disk. The whole index is
                        // reset through onMissingMedia and the URL is queued again.
                        removeResource(url);
                        onMissingMedia();
                        cache(url);
                    }
                }
                // A blank image of the requested size is stored, so the finish callback in
                // checkDownloads can copy pixels into it later.
                if (image == null || !image.isLoaded) image = new AOBImage(size, size);
                iconCache.put(url, image);
            }
            return image;
        }
    }

    static void onMissingMedia() {
        synchronized(lock) {
            // Recreates the media folder before the index is rebuilt from nothing.
            AOB.mediaFolder.mkdirs();
            // Replaces info, the list, the lookup and the pending queue with empty ones.
            // activeDownloads, iconCache and nextId are left as they are.
            info = JValue.table();
            resourceList = info.ensureList("resources");
            resourceLookup = JValue.table();
            pendingDownloads = JValue.list();
            totalSize = 0;
            isModified = true;
            AOB.refreshPlaylist();
        }
    }

    static void validate() {
        try {
            // The total is rebuilt from scratch, counting only the entries this pass keeps.
            totalSize = 0;
            if (AOB.logDebug()) AOB.logDebug("AOBResourceManager.validate() resource list count: "+resourceList.count());
            // Check for validity of cached resources
            JValue filenames = JValue.table();
            boolean hasChanged = false;
            // Iterating backward keeps indices of unvisited entries stable when
            // removeResourceAt(i) removes one.
            for (int i = resourceList.count() - 1; i >= 0; --i) {
                JValue resource = resourceList.get(i);
                String filename = resource.get("filename").toString();
                // Valid means marked ready with an on-disk length equal to the recorded size. An
                // entry recording 2048 bytes whose file holds 1000 is removed, and a missing file
                // has length 0.
                boolean isValid = resource.get("isReady").toLogical() && AOB.mediaFile(filename).length() == resource.get("size").toInt();
                if (isValid) {
                    resourceLookup.set(resource.get("url"), resource);
                    // Names of kept entries, used below to find files that no entry tracks.
                    filenames.set(resource.get("filename"), true);
                    totalSize += resource.get("size").toInt();
                } else {
                    AOB.logInfo("Removing invalid resource entry: " + filename);
                    removeResourceAt(i);
                    hasChanged = true;
                }
            }
            if (AOB.logDebug()) AOB.logDebug(totalSize + " total bytes in cached resources");
            // Check for untracked media files
            for (String filename : AOB.mediaFolder.list()) {
                if (!filenames.contains(filename)) {
                    AOB.logWarning("Removing untracked media file " + filename);
                    try {
                        AOB.mediaFile(filename).delete();
                    } catch (SecurityException e) {
                        AOB.logError("Unable to delete "+filename);
                        AOB.logError(e.toString());
                    }
                }
            }
            // Save any changes
            if (isModified) save();
            // The playlist listener is notified only when entries were dropped.
            if (hasChanged) AOB.updatePlaylistListener();
        } catch(RuntimeException exception) {
            // A runtime failure anywhere above sets isPossiblyMissingData instead of propagating
            // to the caller.
            AOB.isPossiblyMissingData = true;
            AOB.logError(exception.toString());
        }
    }

    static void checkDownloads() {
        final JValue resource;
        synchronized (lock) {
            // Starts at most one download per call. Further starts come from each finish callback
            // calling this method again.
            if (pendingDownloads.count() > 0 && activeDownloads.count() < AOB.CONCURRENT_DOWNLOAD_LIMIT) {
                resource = pendingDownloads.remove(0);
                // When offline, the taken entry is removed from tracking rather than requeued. A
                // later cache() of that URL creates a new entry with a new filename.
                if (!AOBNetwork.isConnected()) {
                    AOB.isPossiblyMissingData = true;
                    removeResource(resource);
                    return;
                }
                // The entry is registered as active before the lock is released, so concurrent
                // callers count it against the limit.
                activeDownloads.set(resource.get("url"), resource);
            } else {
                resource = null;
            }
        }
        if (resource != null) {
                final String url = resource.get("url").toString();
                final String filename = resource.get("filename").toString();
                if (AOB.logDebug()) AOB.logDebug("Downloading " + url + " -> " + filename);
                final AOBDownloader downloader = new AOBDownloader(url, AOB.mediaFile(filename));
                downloader.onFinish(new Runnable() {
                    public void run() {
                        synchronized (lock) {
                            JValue url = resource.get("url");
                            activeDownloads.remove(url);
                            isModified = true; // Always save because isReady field may have changed
                            if (downloader.success()) {
                                if (AOB.logTrace()) AOB.logTrace("Downloaded  " + resource.get("filename"));
                                // The recorded size is what validate() later compares with the
                                // file's length.
                                int size = (int)downloader.toFile.length();
                                resource.set("size", size);
                                resource.set("isReady", true);
                                // A fresh timestamp makes the file just downloaded the newest
                                // candidate for eviction.
                                resource.set("timestamp", AOB.time());
                                totalSize += size;
                                // If icon() handed out a placeholder for this URL, the file is
                                // decoded at that placeholder's size and its pixels are copied
                                // into the existing bitmap, so holders of that AOBImage see the
                                // picture.
                                if (iconCache.containsKey(url.toString())) {
                                    AOBImage icon = iconCache.get(url.toString());
                                    AOBImage placeholder = new AOBImage(AOB.mediaFilepath(resource.get("filename").toString()), icon.width, icon.height);
                                    if (placeholder.isLoaded) {
                                        int[] pixels = new int[placeholder.width * placeholder.height];

                                        placeholder.bitmap.getPixels(pixels, 0, icon.width, 0, 0, icon.width, icon.height);
                                        icon.bitmap.setPixels(pixels, 0, icon.width, 0, 0, icon.width, icon.height);
                                        AOB.updatePlaylistListener();
                                    } else {
                                        AOB.isPossiblyMissingData = true;
                                    }
                                }
                                AOB.updatePlaylistListener();
                            } else {
                                // Failed downloads of URLs containing "video.mp4" or
                                // "segments.json" are not logged. Every failure drops the entry,
                                // so the next cache() call starts over.
                                boolean isVideo = url.contains("video.mp4") || url.contains("segments.json");
                                if (AOB.logDebug() && !isVideo) AOB.logError("Error downloading " + url);
                                removeResource(resource);
                                activeDownloads.remove(url);
                                if (!AOBNetwork.isConnected()) AOB.isPossiblyMissingData = true;
                            }
                        }
                        // Runs outside the lock and starts the next pending entry, keeping
                        // download slots filled.
                        checkDownloads();
                    }
                });
                downloader.start();
        } else if (isModified) {
            save();
        }
    }

    static void markResourcesAsPossiblyMissing() {
        if (AOB.logDebug()) AOB.logDebug("markResourcesAsPossiblyMissing()");
        synchronized (lock) {
            for (int i = resourceList.count() - 1; i >= 0; --i) {
                JValue resource = resourceList.get(i);
                // Only ready entries that are not yet flagged are changed, but the file is saved
                // either way.
                if (resource.get("isReady").toLogical() && !resource.get("isPossiblyMissing").toLogical()) {
                    resource.set("isPossiblyMissing", true);
                    isModified = true;
                }
            }
            save();
        }
    }

    static void save() {
        synchronized (lock) {
            // nextId lives in its own field and is copied into info before each write.
            isModified = false;
            if (AOB.logTrace()) AOB.logTrace("Saving ", FILENAME);
            info.set("nextId", nextId);
            info.save(AOB.dataFile(FILENAME));
            if (AOB.logDebug()) AOB.logDebug(totalSize + " total bytes in cached resources");
        }
    }

    static void deleteUnusedResources() {
        if (AOB.logDebug()) AOB.logDebug("Deleting unused resources");
        synchronized (lock) {
            // The limit of 62914560 is compared with totalSize, a sum of file lengths in bytes.
            if (totalSize >= 62914560) {
                if (AOB.logDebug()) AOB.logDebug("Cache limit exceeded (" + totalSize + "/62914560)");
                while (totalSize >= 62914560) {
                    JValue removeResource = null;
                    double removeTimestamp = 0;
                    // Picks the ready entry with the smallest timestamp. Because the scan runs
                    // backward with a strict '<', ties keep the entry with the higher index.
                    for (int i = resourceList.count() - 1; i >= 0; --i) {
                        JValue resource = resourceList.get(i);
                        double timestamp = resource.get("timestamp").toDouble();
                        if (resource.get("isReady").toLogical() && (removeResource == null || timestamp < removeTimestamp)) {
                            removeResource = resource;
                            removeTimestamp = timestamp;
                        }
                    }
                    // Abort if no ready resource remains
                    if (removeResource == null) break;
                    // Abort if all remaining resources are necessary for current playlist
                    if (AOB.playlist == null || removeTimestamp >= AOB.playlist.timestamp) {
                        // Eviction stops at the first oldest entry that is not older than the
                        // playlist. With a playlist timestamp of 500, an entry at 480 is deleted
                        // but one at 520 stops the loop.
                        if (AOB.logDebug()) AOB.logDebug("All resources necessary for current playlist; aborting cleanup.");
                        break;
                    }
                    // Delete the resource
                    String filename = removeResource.get("filename").toString();
                    JValue url = removeResource.get("url");
                    int size = removeResource.get("size").toInt();
                    if (AOB.logDebug()) AOB.logDebug("Deleting " + filename + " (" + size + " bytes)");
                    // The total drops even if the delete below fails. Any file left behind is
                    // untracked and is deleted by the next validate() sweep.
                    totalSize -= size;
                    resourceList.remove(removeResource);
                    resourceLookup.remove(url);
                    try {
                        AOB.mediaFile(filename).delete();
                    } catch (SecurityException e) {
                        AOB.logError("Unable to delete "+filename);
                        AOB.logError(e.toString());
                    }
                }
            }
        }
    }

    static boolean isCached(String url) {
        configure();
        synchronized (lock) {
            // A URL that is not indexed returns false without queueing anything. An indexed one
            // gets its timestamp refreshed through cache().
            if (!resourceLookup.contains(url)) return false;
            else return cache(url).get("isReady").toLogical();
        }
    }

    static void removeResource(String url) {
        synchronized (lock) {
            // URLs that are not indexed are ignored.
            if (resourceLookup.contains(url)) {
                JValue resource = resourceLookup.get(url);
                removeResource(resource);
            }
        }
    }

    static void removeResource(JValue resource) {
        // Untrack the resource
        synchronized (lock) {
            // Entries are matched by object identity. If the entry is found, removeResourceAt
            // clears the lookup and marks the index dirty.
            for (int i = resourceList.count() - 1; i >= 0; --i) {
                if (resourceList.get(i) == resource) {
                    removeResourceAt(i);
                    return;
                }
            }
            // Reached when the entry is no longer in resourceList, for example after
            // onMissingMedia replaced the list, and then only the lookup key is removed.
            resourceLookup.remove(resource.get("url"));
            isModified = true;
        }
    }

    static void removeResourceAt(int i) {
        synchronized (lock) {
            // The index must be within resourceList.
            JValue resource = resourceList.get(i);
            resourceList.remove(i);
            resourceLookup.remove(resource.get("url"));
            isModified = true;
        }
    }

    static File resourceFile(String url) {
        // cache() creates and queues an entry for an unknown URL, so null means the file is not
        // ready yet and a download may now be pending.
        JValue resource = cache(url);
        synchronized (lock) {
            if (resource.get("isReady").toLogical()) {
                return AOB.mediaFile(resource.get("filename").toString());
            } else {
                return null;
            }
        }
    }

    static String resourceFilepath(String url) {
        // Same lookup as resourceFile, but it returns the media path as a string.
        JValue resource = cache(url);
        synchronized (lock) {
            if (resource.get("isReady").toLogical()) {
                String filename = resource.get("filename").toString();
                return AOB.mediaFilepath(filename);
            } else {
                return null;
            }
        }
    }
}
