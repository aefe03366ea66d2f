/*
 * Keeps two in-memory maps: offers keyed by offer id, and video assets keyed by the MD5 of their
 * video URL. It mirrors both maps to JSON journals on disk and drives VAST XML and video downloads
 * from server preload directives. Map access is asserted to happen on the main thread. Disk work
 * runs on a one-thread pausable executor, downloads run on a one-thread pool, and results come
 * back to the main thread through the handler or the task callbacks. The journal load should
 * finish first, because directives that arrive while it runs are dropped. A directive then flows
 * through downloadVastXml, which creates the asset entry and saves the journals, then into
 * cacheVideoAsset, which runs video downloads one at a time from a queue and finally checks
 * whether offers should be refreshed.
 */
package com.draratix.android.sdk;

import android.content.Context;
import android.os.Handler;

import com.draratix.android.sdk.api.data.AssetCacheEntity;
import com.draratix.android.sdk.api.data.OfferCacheEntity;
import com.draratix.android.sdk.api.data.OfferToPreload;
import com.draratix.android.sdk.api.data.VastVideoTracking;
import com.draratix.android.sdk.utility.BaseThreadPoolExecutor;
import com.draratix.android.sdk.utility.CacheSerializer;
import com.draratix.android.sdk.utility.DraraTixErrorType;
import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.PausableExecutor;
import com.draratix.android.sdk.utility.Utils;
import com.draratix.android.sdk.vast.VastVideoDownloadTask;
import com.draratix.android.sdk.vast.VastXMLContent;
import com.draratix.android.sdk.vast.VastXMLDownloadTask;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheManagerImpl implements CacheManager {

    /**
     * Static, so every instance shares it. It is created with one thread, and both the VAST XML
     * tasks and the video tasks are executed on it.
     */
    private static final ExecutorService vastDownloadExecutor = BaseThreadPoolExecutor.newFixedThreadPool("draratix_vast_download_thread",1);
    /**
     * Static and created with one thread, so the journal load, journal saves, asset removals, path
     * lookups and cache wipes run one after another in the order they were submitted. The path
     * lookup calls pause on it, and resumeDiskIOExecutor calls resume.
     */
    private static final PausableExecutor diskIoExecutor = new PausableExecutor("draratix_disk_io_thread",1);

    /**
     * Both maps start empty and are replaced wholesale on the main thread when the journal load
     * finishes. Their insertion order is also the order in which entries are written to the
     * journals.
     */
    Map<String, OfferCacheEntity> offerCache = new LinkedHashMap<>(0);
    Map<String, AssetCacheEntity> assetCache = new LinkedHashMap<>(0);

    /**
     * Each field holds the most recent submission of its kind, and a newer submission overwrites
     * the reference.
     */
    Future<Boolean> journalLoadFuture;
    Future<Boolean> diskInitFuture;
    Future<Boolean> journalSaveFuture;
    Future<Boolean> assetRemovalFuture;
    Future<Boolean> assetPathFuture;
    Future<Boolean> clearCacheFuture;

    private final CacheSerializer<OfferCacheEntity> offerCacheSerializer;
    private final CacheSerializer<AssetCacheEntity> assetCacheSerializer;

    private final Handler mainThreadHandler;

    /**
     * Video tasks waiting for the running one to finish. They are drained in FIFO order by
     * onVastVideoDownloadPostExecute.
     */
    private Queue<VastVideoDownloadTask> pendingVideoDownloads = new LinkedList<>();
    /**
     * Set when a video task is started directly. It is cleared only when the pending queue is
     * found empty after a task finishes, or when the cache is cleared.
     */
    private boolean videoDownloadActive;

    /**
     * True from the start of loadCacheJournalFromDisk until the loaded maps are installed on the
     * main thread. While it is true, preload directives are ignored.
     */
    boolean loadingCacheState;
    
    /**
     * Must run on the main thread. It does no disk work, and the maps stay empty until
     * loadCacheJournalFromDisk completes.
     */
    protected CacheManagerImpl(Handler mainThreadHandler,CacheSerializer<OfferCacheEntity> offerCacheSerializer, CacheSerializer<AssetCacheEntity> assetCacheSerializer) {
        Utils.assertRunningOnMainThread();
        this.mainThreadHandler = mainThreadHandler;
        this.offerCacheSerializer = offerCacheSerializer;
        this.assetCacheSerializer = assetCacheSerializer;
    }

    /**
     *
     * @param context Android application context
     * @param cacheLoadListener A listener to dispatch events based on the status of the cache journal
     *                          loading on disk operation.
     */
    @Override
    public void loadCacheJournalFromDisk( final Context context, final CacheLoadListener cacheLoadListener) {
        Utils.assertRunningOnMainThread();
        loadingCacheState = true;
        // The whole load runs on the disk thread. Only the final map swap and the listener call go
        // back to the main thread.
        journalLoadFuture = diskIoExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return loadJournals();
            }

            private Boolean loadJournals() {
                // The disk cache is initialised before the journals are read, so that its size can
                // be checked further down.
                DiskLruCacheHelper.initDiskCache(context);

                JSONObject offerCacheFile = null;
                JSONObject assetCacheFile = null;

                // The two journals are read independently. A failure in one is logged and leaves
                // only that object null.
                try {
                    offerCacheFile = offerCacheSerializer.loadCacheJournalFromDisk(context);
                } catch (IOException e) {
                    DraraTixLog.e("IOException error in loading LinkedHashMap<String, OfferCacheEntity>.", e);
                } catch (JSONException e) {
                    DraraTixLog.e("JSONException error in loading LinkedHashMap<String, OfferCacheEntity>.", e);
                }
                try {
                    assetCacheFile = assetCacheSerializer.loadCacheJournalFromDisk(context);
                } catch (IOException e) {
                    DraraTixLog.e("IOException error in loading LinkedHashMap<String, AssetCacheEntity>.", e);
                } catch (JSONException e) {
                    DraraTixLog.e("JSONException error in loading LinkedHashMap<String, AssetCacheEntity>.", e);
                }

                // A missing journal is reported with severity 2 and replaced by an empty object,
                // so the parse steps below always get non-null input and yield an empty map.
                if (offerCacheFile == null) {
                    DraraTixLog.e("Error loading offer cache state from disk.");
                    DependencyHolder.getInstance().publisherApi.sendClientError(DraraTixErrorType.HYPRErrorTypeFailureToLoad, "Error loading offer cache state from disk.", 2);
                    offerCacheFile = new JSONObject();
                }

                if (assetCacheFile == null) {
                    DraraTixLog.e("Error loading asset cache state from disk.");
                    DependencyHolder.getInstance().publisherApi.sendClientError(DraraTixErrorType.HYPRErrorTypeFailureToLoad, "Error loading asset cache state from disk.", 2);
                    assetCacheFile = new JSONObject();
                }

                LinkedHashMap<String, OfferCacheEntity> loadedOffers = new LinkedHashMap<>(0);
                LinkedHashMap<String, AssetCacheEntity> loadedAssets = new LinkedHashMap<>(0);

                try {
                    // The cache files could be empty if there is an exception or if we just cleared the cache.
                    loadedOffers = offerCacheSerializer.populateOfferCacheJournal(offerCacheFile);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                try {
                    loadedAssets = assetCacheSerializer.populateAssetCacheJournal(assetCacheFile);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // If either map came back empty while the disk cache still holds files, the files
                // can no longer be matched to journal entries. In that case the disk cache is
                // wiped, re-initialised, and both maps start empty. Example: 3 offers, 0 assets
                // and a disk size above 0 leads to a wipe. On a first run both maps are empty and
                // the size is 0, so nothing is wiped.
                if ((loadedOffers.size() == 0 || loadedAssets.size() == 0) && DiskLruCacheHelper.getSize() > 0) {
                    DraraTixLog.e("Error loading cache state from disk. Clearing cache.");
                    DiskLruCacheHelper.clearAllCache();
                    DiskLruCacheHelper.initDiskCache(context);

                    loadedOffers = new LinkedHashMap<>(0);
                    loadedAssets = new LinkedHashMap<>(0);
                }

                // Final copies are needed because the maps are handed to the main-thread Runnable.
                final LinkedHashMap<String, OfferCacheEntity> finalLoadedOffers = loadedOffers;
                final LinkedHashMap<String, AssetCacheEntity> finalLoadedAssets = loadedAssets;
                // The swap happens on the main thread, so every read and write of offerCache and
                // assetCache stays on that thread. The listener is optional.
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.assertRunningOnMainThread();
                        CacheManagerImpl.this.offerCache = finalLoadedOffers;
                        CacheManagerImpl.this.assetCache = finalLoadedAssets;
                        loadingCacheState = false;
                        if (cacheLoadListener != null)
                            cacheLoadListener.onCacheJournalLoaded();
                    }
                });

                // Returns true even when a journal failed to load, because those failures are
                // reported above and not through the future.
                return true;
            }
        });
    }


    /**
     * Perform necessary operations based on directive defined in publisher API
     */
    @Override
    public void handleOffersToPreloadDirective(List<OfferToPreload> preloadOffersList) {
        Utils.assertRunningOnMainThread();
        // The list is dropped, not deferred, so the caller has to send the directives again after
        // loading finishes.
        if(loadingCacheState){
            DraraTixLog.i("Loading Cache State: " + loadingCacheState);
            return;
        }

        // Without an initialised disk cache, the initialisation is queued on the disk thread and
        // this whole list is dropped.
        if(!DiskLruCacheHelper.isDiskCacheInitialized()){
            diskInitFuture = diskIoExecutor.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return DiskLruCacheHelper.initDiskCache(DraraTixHelper.getContext());
                }
            });
            // The state is read right after the init task is submitted, before that task has
            // necessarily run.
            String message = "DiskLruCache Init State: " + DiskLruCacheHelper.isDiskCacheInitialized();
            DraraTixLog.e(message);
            DependencyHolder.getInstance().publisherApi.sendClientError(DraraTixErrorType.HYPRErrorTypeVastCachingAssetError, message, 3);
            return;
        }

        // Offers are handled in list order, and a later entry for the same id acts on the state
        // left by an earlier one.
        for (final OfferToPreload preloadOffer : preloadOffersList) {
            final String directive = preloadOffer.directive;

            if (directive == null) {
                DraraTixLog.e("Directive is null for offer: " + preloadOffer.id);
                continue;
            }

            // The label lets the retain branches leave early. A directive that matches none of the
            // four names does nothing.
            handlePreloadDirective: {
                if ("cache".equalsIgnoreCase(directive)) {
                    cacheOffer(preloadOffer);
                } else if ("retain".equalsIgnoreCase(directive)) {
                    Utils.assertRunningOnMainThread();
                    DraraTixLog.d("RETAIN DIRECTIVE");

                    // Retain keeps an existing entry and repairs whatever step is missing: an
                    // unparsed tag or a missing asset entry triggers a new XML download, and an
                    // incomplete asset resumes video caching. A fully cached offer only gets its
                    // flags updated.
                    OfferCacheEntity cacheEntity = offerCache.get(preloadOffer.id);

                    if (cacheEntity != null) {
                        applyPreloadFlags(preloadOffer, cacheEntity);
                        if (!cacheEntity.parsed) {
                            downloadVastXml(preloadOffer.id);
                            break handlePreloadDirective;
                        }

                        AssetCacheEntity assetCacheEntity = assetCache.get(cacheEntity.assetKey);
                        if (assetCacheEntity == null) {
                            downloadVastXml(preloadOffer.id); // If asset cache was somehow nulled out, reset vast parsing objects and re-cache
                            break handlePreloadDirective;
                        } else if (!assetCacheEntity.cacheComplete) {
                            // The asset key and URL come from the stored entries, so no new XML
                            // request is made.
                            cacheVideoAsset(cacheEntity.assetKey, assetCacheEntity.assetUrl, preloadOffer.id);
                            break handlePreloadDirective;
                        }
                    } else {
                        // With no entry for this id, removeOffer finds nothing to remove, and the
                        // offer is then cached from scratch as if the directive were "cache".
                        removeOffer(preloadOffer.id); // Remove any mention of offer id from offerCache or assetCache
                        cacheOffer(preloadOffer);
                        break handlePreloadDirective;
                    }
                } else if ("refresh".equalsIgnoreCase(directive)) {
                    Utils.assertRunningOnMainThread();
                    DraraTixLog.d("REFRESH DIRECTIVE"); // Re-request the VastXML, leaving the cache entry and asset entry associated with the offer intact

                    // Refresh keeps the existing entries and only re-fetches the tag. For an
                    // unknown id, downloadVastXml logs an error and returns.
                    final OfferCacheEntity cacheEntity = offerCache.get(preloadOffer.id);
                    if (cacheEntity != null) {
                        applyPreloadFlags(preloadOffer, cacheEntity);
                    }

                    downloadVastXml(preloadOffer.id);
                } else if ("remove".equalsIgnoreCase(directive)) {
                    removeOffer(preloadOffer.id);
                }
            }
        }
    }

    /**
     * Builds a fresh entry that replaces any existing one for this id, so earlier failure
     * counters, visited wrapper URIs and parse state are discarded.
     */
    private void cacheOffer(OfferToPreload preloadOffer) {
        Utils.assertRunningOnMainThread();
        DraraTixLog.d("CACHE DIRECTIVE");
        Utils.assertRunningOnMainThread();
        OfferCacheEntity cacheEntity = new OfferCacheEntity();
        cacheEntity.url = preloadOffer.vastTagUrl;
        applyPreloadFlags(preloadOffer, cacheEntity);
        // The entry has to be in the map before downloadVastXml runs, because that method looks it
        // up by id and removes the offer if it is missing.
        getOfferCacheMap().put(preloadOffer.id, cacheEntity);
        downloadVastXml(preloadOffer.id);
    }

    /**
     * Does nothing when the id has no offer entry. Otherwise the offer is dropped, detached from
     * every asset, and both journals are saved.
     */
    private void removeOffer(String offerId) {
        Utils.assertRunningOnMainThread();
        DraraTixLog.d("REMOVE DIRECTIVE");
        OfferCacheEntity cacheEntity = offerCache.get(offerId);
        if (cacheEntity != null) {
            offerCache.remove(offerId);  // Remove offer entry from offer cache
            removeOfferFromAssets(offerId, null);  // Search asset cache for original entry & perform necessary cleanup
            // The save is skipped if any VAST XML task is still listed (see saveCacheJournal).
            saveCacheJournal(true, true);
        }
    }

    /**
     * Used by cache, retain and refresh, so the flags from the latest directive always replace the
     * stored ones.
     */
    private static void applyPreloadFlags(OfferToPreload preloadOffer, OfferCacheEntity cacheEntity) {
        cacheEntity.reportCachedAssets = preloadOffer.reportCachedAssets;
        cacheEntity.relayForOffersAvailable = preloadOffer.relayForOffersAvailable;
        cacheEntity.relayForCatalogFrame = preloadOffer.relayForCatalogFrame;
    }

    /**
     * Removes a specific offer from the existing assets. Any asset that is no longer referenced
     * by an offer afterwards is removed.
     *
     * @param offerId associated offer
     * @param assetMD5 MD5 hash of the assetUrl, removed from disk when the asset cache is empty
     */
    protected final void removeOfferFromAssets(String offerId, String assetMD5) {
        // The iterator is taken before the size check. Removing through it keeps the traversal
        // valid while entries are deleted.
        Utils.assertRunningOnMainThread();
        Iterator<AssetCacheEntity> iter = assetCache.values().iterator();

        // When there are assets, each one loses this offer id. Any asset whose set is then empty,
        // including one that was already empty, is removed from the map and its file is deleted by
        // the MD5 of its URL. Example: A {o1, o2} and B {o1}, with o1 removed, leaves A {o2} and
        // deletes B.
        if (assetCache.size() > 0) {
            while (iter.hasNext()) {
                AssetCacheEntity assetCacheEntity = iter.next();

                // Null map values are skipped.
                if (assetCacheEntity != null) {
                    Iterator<String> offerIdIter = assetCacheEntity.offersToPreloadIdSet.iterator();

                    // Only the first matching id is removed, and the loop stops there.
                    while (offerIdIter.hasNext()) {
                        String id = offerIdIter.next();
                        if (id.equals(offerId)) {
                            offerIdIter.remove();
                            break;
                        }
                    }

                    if (assetCacheEntity.offersToPreloadIdSet.size() == 0) {
                        iter.remove();
                        removeAssetFromDisk(Utils.convertToMD5(assetCacheEntity.assetUrl));
                    }
                }
            }
        } else {
            // assetMD5 is used only when the asset map is already empty. A null assetMD5 means no
            // file is deleted.
            if (assetMD5 != null) {
                removeAssetFromDisk(assetMD5);  // This is to ensure that these no longer used assets are removed from disk.
            }
        }
    }

    /**
     *
     * @param offerId The id of the offer
     * @return The first asset entry that references the offer, or null
     */
    public AssetCacheEntity getAssetCacheEntityFromOfferId(String offerId) {
        // Scans the assets in insertion order and returns the first whose offer set contains the
        // id. An offer linked to several assets therefore resolves to the earliest one inserted.
        Utils.assertRunningOnMainThread();

        for (AssetCacheEntity curEntity : assetCache.values()) {
            for (String id : curEntity.offersToPreloadIdSet) {
                if (id.equals(offerId)) {
                    return curEntity;
                }
            }
        }

        return null;
    }

    /**
     * Precondition: the offer has an entry with a non-null url. Otherwise removeOffer is called,
     * the problem is logged, and no request is made.
     */
    protected final void downloadVastXml(final String offerId) {
        Utils.assertRunningOnMainThread();
        final OfferCacheEntity cacheEntity = offerCache.get(offerId);

        if (cacheEntity == null || cacheEntity.url == null) {
            removeOffer(offerId);
            DraraTixLog.e("OfferCacheEntity or offer url is null for key: " + offerId);
            return;
        }

        // All callbacks assert that they run on the main thread. The task is keyed by offerId,
        // fetches cacheEntity.url on vastDownloadExecutor, and its callbacks update the same
        // cacheEntity object captured here.
        new VastXMLDownloadTask(new VastXMLDownloadTask.VastXmlDownloadListener() {
            public void onVastXmlDownloadComplete(VastXMLContent vastXMLContent) {
                Utils.assertRunningOnMainThread();
                DraraTixLog.d("Vast xml download complete for url: " + cacheEntity.url);
                // The MD5 of the video URL is the asset key. assetKey below is computed the same
                // way, so cacheVideoAsset finds the entry created in this callback.
                String md5Hash = Utils.convertToMD5(vastXMLContent.getVideoURL());

                Utils.assertRunningOnMainThread();
                VastVideoTracking vastVideoTracking = VastVideoTracking.getVastVideoTracking(vastXMLContent.getTrackingPixels());
                String currentDate = Utils.getCurrentDateAsString();
                String assetKey = Utils.convertToMD5(vastXMLContent.getVideoURL());
                if (cacheEntity != null) {
                    cacheEntity.lastParseDate = currentDate;
                    cacheEntity.vastVideoTracking = vastVideoTracking;
                    cacheEntity.assetKey = assetKey;
                    // The current key is stored in assetKey, and assetKeys keeps every key this
                    // offer has resolved to over time.
                    cacheEntity.assetKeys.add(assetKey);
                    cacheEntity.tagDownloadFailures = 0;
                    cacheEntity.tagParseFailures = 0;
                    cacheEntity.parsed = true;
                    cacheEntity.skipOffset = vastXMLContent.getSkipOffset();
                    cacheEntity.videoDuration = vastXMLContent.getVideoDuration();
                    cacheEntity.clickThroughUrl = vastXMLContent.getClickThrough();
                    cacheEntity.vastXmlTag = vastXMLContent.xmlString;

                    // Offers whose tags resolve to the same video URL share one asset entry. The
                    // entry is created only for the first of them.
                    AssetCacheEntity assetCacheEntity = assetCache.get(assetKey);
                    if (assetCacheEntity == null) {
                        assetCacheEntity = new AssetCacheEntity();
                        assetCacheEntity.assetUrl = vastXMLContent.getVideoURL();
                        assetCache.put(assetKey, assetCacheEntity);
                    }
                    // The offer is linked to the asset through the task's key, which is the
                    // offerId passed when the task was created.
                    assetCacheEntity.offersToPreloadIdSet.add(vastXMLContent.key);
                } else {
                    String message = "Cannot find vastCacheEntity inside the hashmap, something is wrong! PreloadOffer id: "
                            + vastXMLContent.key;
                    DraraTixLog.e(message);
                    DependencyHolder.getInstance().publisherApi.sendClientError(DraraTixErrorType.HYPRErrorTypeUnspecified, message, 4);
                }
                // Both journals are saved before video caching starts, so the parsed tag is
                // recorded even if the video download later fails.
                saveCacheJournal(true, true);

                // Caching starts for the entry found or created above, using the same MD5 key.
                cacheVideoAsset(md5Hash, vastXMLContent.getVideoURL(), offerId);
            }

            // Vast Tag xml download failed. Simply increment the retry counter and call the Vast Tag download again.
            public void onVastXmlDownloadFailure(String message) {
                Utils.assertRunningOnMainThread();
                DraraTixLog.d("Vast xml download failure for url: " + cacheEntity.url);
                // The counter is reset only by a successful download. It starts at 0 only on an
                // entry newly built by cacheOffer.
                cacheEntity.tagDownloadFailures++;

                // From 0, failures 1 and 2 retry and failure 3 stops, so there are at most three
                // attempts. An entry kept by retain or refresh that already reached 3 stops after
                // its next failure.
                if (cacheEntity.tagDownloadFailures <= 2) {
                    // try again, but don't save cache journal upon queuing the request
                    downloadVastXml(offerId);
                } else {
                    saveCacheJournal(true, false);
                }
            }

            // Vast Tag was unable to be parsed. Increment the parse failure counter and report the error.
            public void onVastXmlParseFailure(final String key, String message, int errorType) {
                Utils.assertRunningOnMainThread();
                cacheEntity.tagParseFailures++;
                // Error type 0 is reported with severity 2 and every other type with severity 4.
                // The tag is not retried here, and the parsed flag is left as it was.
                if(errorType == 0){
                    DependencyHolder.getInstance().publisherApi.sendClientError(DraraTixErrorType.HYPRErrorTypeParsingStatusFailedWithNoData, message, 2);
                }else {
                    DependencyHolder.getInstance().publisherApi.sendClientError(DraraTixErrorType.HYPRErrorTypeVastParsingVastTagError, message, 4);
                }
                // Only the offer journal is saved, because asset entries are unchanged by a parse
                // failure.
                saveCacheJournal(true, false);
            }

            public void onVastXmlWrapper(VastXMLContent vastXMLContent) {
                Utils.assertRunningOnMainThread();
                DraraTixLog.d("Vast wrapper for url: " + cacheEntity.url);

                // A wrapper URI seen before means a chain that points back on itself. Reporting
                // and returning stops the chain, and cacheEntity.url keeps the last URI that was
                // fetched.
                if (cacheEntity.vastTagURIs.contains(vastXMLContent.getVastTagURI())) {
                    String message = "Detecting infinite Vast wrapper loop.";
                    DraraTixLog.e(message);
                    DependencyHolder.getInstance().publisherApi.sendClientError(DraraTixErrorType.HYPRErrorTypeVastParsingVastTagError, message, 4);
                    return;
                }

                // Track the new Vast tags firing pixels
                cacheEntity.vastVideoTracking = VastVideoTracking.getVastVideoTracking(cacheEntity.vastVideoTracking, vastXMLContent.getTrackingPixels());

                // The url stays at the newest wrapper URI, so a later retain or refresh for this
                // offer starts from there rather than from the original tag URL.
                cacheEntity.url = vastXMLContent.getVastTagURI(); // reset url to new wrapper vast tag's url
                cacheEntity.vastTagURIs.add(vastXMLContent.getVastTagURI()); // add url to list of vast tags that have fired

                // We'll call the Vast download without saving the cacheJournal and without removing the offer from the asset cache
                downloadVastXml(offerId);
            }
        },
        offerId).executeOnExecutor(vastDownloadExecutor, cacheEntity.url);
    }

    /**
     * Starts caching the video of an existing, not yet complete AssetCacheEntity, or queues the
     * download if another video download is running. If the asset is already complete, an offer
     * refresh is considered instead.
     * @param md5Hash MD5 hash of the asset url, the key of the asset entry
     * @param assetUrl url of the video
     * @param offerId associated offer
     */
    protected final void cacheVideoAsset(final String md5Hash, final String assetUrl, final String offerId) {
        // Does nothing when there is no asset entry for md5Hash. A complete asset only leads to
        // the refresh check.
        Utils.assertRunningOnMainThread();
        AssetCacheEntity assetCacheEntity = assetCache.get(md5Hash);
        if(assetCacheEntity != null) {

            if (!assetCacheEntity.cacheComplete) {
                // The listener's callbacks re-resolve the offer and the asset through
                // getValidAssetCacheEntity, so an offer or asset removed while the download ran is
                // detached instead of updated.
                VastVideoDownloadTask currentDownloadTask = new VastVideoDownloadTask(DraraTixHelper.getContext(), new VastVideoDownloadTask.VastVideoDownloadTaskListener() {
                    public void onVastVideoDownloadSuccess(String key, long length, boolean isPlayable) {
                        Utils.assertRunningOnMainThread();
                        AssetCacheEntity assetCacheEntity = getValidAssetCacheEntity(key);
                        if (assetCacheEntity == null) { return; }

                        // Only a playable file marks the asset complete, resets its failure count,
                        // and links the offer.
                        if (isPlayable) {
                            DraraTixLog.d("Video successfully cached for url: " + assetCacheEntity.assetUrl);
                            assetCacheEntity.offersToPreloadIdSet.add(offerId);
                            assetCacheEntity.length = length;
                            assetCacheEntity.lastCacheDate = Utils.getCurrentDateAsString();
                            assetCacheEntity.assetCachingFailures = 0;
                            assetCacheEntity.cacheComplete = true;
                            refreshOffersIfCacheIdle();
                        } else {
                            DraraTixLog.d("Video is not playable for url: " + assetCacheEntity.assetUrl);
                            // An unplayable file is deleted and counted as a failure, but there is
                            // no retry from this branch.
                            removeAssetFromDisk(key);
                            assetCacheEntity.assetCachingFailures++;
                        }

                        // Only the asset journal is written, because this callback changes asset
                        // entries alone.
                        saveCacheJournal(false, true);
                    }

                    // softRefresh deletes any partial file and stops without a retry. Otherwise
                    // the download is retried while the failure count stays at 2 or below and
                    // ignoreRetry is false.
                    public void onVastVideoDownloadFailure(String key, boolean softRefresh, boolean ignoreRetry) {
                        Utils.assertRunningOnMainThread();
                        AssetCacheEntity assetCacheEntity = getValidAssetCacheEntity(key);
                        if (assetCacheEntity == null) { return; }

                        DraraTixLog.w("Error caching video for url: " + assetCacheEntity.assetUrl);
                        assetCacheEntity.assetCachingFailures++;

                        if (softRefresh) {
                            removeAssetFromDisk(key);   // We need to ensure that we get rid of any previously downloaded asset so we don't report wrong assets to publishers
                            saveCacheJournal(false, true);
                            return;
                        }

                        // From 0, failures 1 and 2 retry and failure 3 stops. The retry goes
                        // through cacheVideoAsset and is queued if videoDownloadActive is still
                        // set when it is called.
                        if (ignoreRetry || assetCacheEntity.assetCachingFailures > 2) {
                            // No further retry: preserve the asset cache entry and only save the journal
                            saveCacheJournal(false, true);
                        } else {
                            //Retry
                            cacheVideoAsset(key, assetUrl, offerId);
                        }
                    }

                    // Returns null after detaching this listener's offer from the assets when
                    // either the offer or the asset entry has disappeared. Callers must return on
                    // null.
                    private AssetCacheEntity getValidAssetCacheEntity(String key) {
                        Utils.assertRunningOnMainThread();
                        // The key is passed along, so the file is also deleted when the asset map
                        // is already empty.
                        if(!offerCache.containsKey(offerId)){
                            // TODO it's possible that this offer id isn't associated with the asset that just finished caching.
                            // Consider testing to remove the offer from *all* assets that it is associated with, rather than just the specific asset it was downloading
                            removeOfferFromAssets(offerId, key);
                            return null;
                        }
                        // The asset is looked up again by key instead of reusing the entry
                        // captured when the task was built, because clearCache or a load could
                        // have replaced the map's contents.
                        AssetCacheEntity assetCacheEntity = assetCache.get(key);
                        if (assetCacheEntity == null) {
                            removeOfferFromAssets(offerId, key);
                            return null;
                        }

                        return assetCacheEntity;
                    }

                    // Same effect as a playable success, except that the fields are set only if
                    // the asset was not already complete. The offer is linked either way.
                    public void onVastVideoDownloadAlreadyCached(String key, long length) {
                        Utils.assertRunningOnMainThread();
                        AssetCacheEntity assetCacheEntity = getValidAssetCacheEntity(key);
                        if (assetCacheEntity == null) { return; }

                        DraraTixLog.d("Video already cached for url: " + assetCacheEntity.assetUrl);
                        // An asset that is already complete keeps its original length and cache
                        // date.
                        if (!assetCacheEntity.cacheComplete) {
                            assetCacheEntity.length = length;
                            assetCacheEntity.lastCacheDate = Utils.getCurrentDateAsString();
                            assetCacheEntity.assetCachingFailures = 0;
                            assetCacheEntity.cacheComplete = true;
                        }

                        assetCacheEntity.offersToPreloadIdSet.add(offerId);
                        refreshOffersIfCacheIdle();
                        saveCacheJournal(false, true);
                    }

                    // Runs after each video task and hands the single download slot to the next
                    // task in the queue.
                    public void onVastVideoDownloadPostExecute() {
                        Utils.assertRunningOnMainThread();
                        DraraTixLog.d("onVastVideoDownloadPostExecute");
                        boolean nextVideoDownloadInitiated = false;

                        // Queued tasks whose asset entry is gone, or whose asset is already
                        // complete, are dropped. A queued task's own offer is checked by its own
                        // listener when it finishes, not against this task's offer. The loop
                        // starts the first task still needed, or stops when the queue is empty.
                        while (!nextVideoDownloadInitiated) {
                            if (pendingVideoDownloads.size() > 0) {
                                VastVideoDownloadTask nextVideoDownloadTask = pendingVideoDownloads.remove();
                                AssetCacheEntity assetCacheEntity = assetCache.get(nextVideoDownloadTask.key);
                                if (assetCacheEntity != null && !assetCacheEntity.cacheComplete) {
                                    nextVideoDownloadTask.executeOnExecutor(vastDownloadExecutor);
                                    nextVideoDownloadInitiated = true;
                                }
                            } else {
                                break;
                            }
                        }

                        // The flag is cleared whenever the queue is empty at this point, including
                        // just after the last queued task has been started. A request made after
                        // that is sent straight to the one-thread executor.
                        if (pendingVideoDownloads.size() == 0) {
                            videoDownloadActive = false;
                        }
                    }
                }, md5Hash, assetUrl);

                // A task starts at once only when nothing is queued and none is marked active.
                // Otherwise it is appended, so tasks start in request order.
                if (pendingVideoDownloads.size() == 0 && !videoDownloadActive) {
                    videoDownloadActive = true;
                    currentDownloadTask.executeOnExecutor(vastDownloadExecutor);
                } else {
                    pendingVideoDownloads.add(currentDownloadTask);
                }
            } else {
                // An asset that is already complete needs no download, but its offer may now be
                // ready to show.
                refreshOffersIfCacheIdle();
            }
        }
    }

    /**
     * Requests fresh offers only when no XML or video task is listed in the static task lists, so
     * the refresh happens once the preloading has settled.
     */
    private static void refreshOffersIfCacheIdle() {
        Utils.assertRunningOnMainThread();
        // The request is made only if no offer is available or the cached inventory time is no
        // longer valid.
        if ((VastXMLDownloadTask.vastXMLDownloadTaskList.size() == 0) && (VastVideoDownloadTask.vastVideoDownloadTaskList.size() == 0)) {
            // Refresh Offers and update local list of offers to be displayed only when no download is pending
            if (!DependencyHolder.getInstance().offerManager.isOfferAvailable() || !DependencyHolder.getInstance().offerManager.cacheInventoryTimeValid()) {
                // If showing an ad has not been initiated, the cache timeout is reset and no
                // request is made.
                if(!DependencyHolder.getInstance().offerManager.isCanShowAdInitiated()) {
                    DraraTixLog.v("Clearing inventory cache on assets precached, skipping postCacheRefresh.");
                    DependencyHolder.getInstance().offerManager.resetCacheTimeout();
                    return;
                }

                // "postCacheRefresh" is the reason string passed with the offer request.
                DependencyHolder.getInstance().offerManager.requestOffers("postCacheRefresh");
            }
        }
    }

    /**
     * Marks a cached asset as incomplete.
     */
    @Override
    public void setAssetIncomplete(String md5AssetURL) {
        // Only the flag changes, and the file is not deleted. The next retain directive for an
        // offer on this asset then calls cacheVideoAsset, and the already-cached callback can mark
        // it complete again.
        Utils.assertRunningOnMainThread();

        // defensive null check
        if (assetCache !=  null) {
            AssetCacheEntity assetCacheEntity = assetCache.get(md5AssetURL);
            if (assetCacheEntity != null) {
                // Only the asset journal is written, and only when the key exists.
                assetCacheEntity.cacheComplete = false;
                saveCacheJournal(false, true);
            }
        }
    }

    /**
     * Wipes the disk cache (files and journal)
     */
    @Override
    public void clearCache(final Context context) {
        // The order is: cancel tasks, empty the queue and the maps, write empty journals, then
        // wipe the disk on the disk thread.
        Utils.assertRunningOnMainThread();
        DraraTixLog.d("clearCache");
        Utils.assertRunningOnMainThread();

        // Cancel all of the asynchronous downloads that could be happening
        VastXMLDownloadTask.cancelAllTasks();
        // Both task classes cancel through their own static cancelAllTasks.
        VastVideoDownloadTask.cancelAllTasks();

        // Resetting the flag lets the next video request start at once instead of waiting behind a
        // cancelled task.
        pendingVideoDownloads.clear();
        videoDownloadActive = false;

        // The maps are cleared in place, so callers holding the references returned by
        // getOfferCacheMap and getAssetCacheMap see them empty.
        offerCache.clear();
        assetCache.clear();

        // This save is submitted before the wipe task, and the single disk thread runs it first,
        // so the journal files deleted below are the empty ones.
        saveCacheJournal(true, true);

        // The future's value is the result of re-initialising the disk cache. Failures to delete
        // the journal files are only logged.
        clearCacheFuture = diskIoExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Re-initialisation right after the wipe leaves the disk cache usable for the next
                // download.
                DiskLruCacheHelper.clearAllCache();
                boolean diskCacheHelperState = DiskLruCacheHelper.initDiskCache(context);

                //Use this as a chance to do other cleanup
                if(!offerCacheSerializer.deleteCacheFile()) {
                    // A failed deletion is only logged, and the cache wipe still counts as done.
                    DraraTixLog.e("Error deleting file in internal storage");
                }
                if(!assetCacheSerializer.deleteCacheFile()) {
                    DraraTixLog.e("Error deleting file in internal storage");
                }
                
                return diskCacheHelperState;
            }
        });
    }

    /**
     * Serialises the selected maps on the main thread and writes the strings on the disk thread.
     * The snapshot is therefore fixed at call time, and later map changes go into a later save.
     */
    protected final void saveCacheJournal(boolean offers, boolean assets) {
        Utils.assertRunningOnMainThread();

        // Nothing is saved while any VAST XML task is listed. A later call, once the list is
        // empty, writes the current state.
        if (VastXMLDownloadTask.vastXMLDownloadTaskList.size() > 0) {
            return;
        }

        // A journal that is not selected stays null and is not written, so its file keeps its
        // previous contents.
        String offerCacheString = null;
        String assetCacheString = null;

        // An entry whose serialisation throws is logged and left out of the journal, and the other
        // entries are still written.
        if (offers) {
            final Map<String, OfferCacheEntity> offerCacheMap = getOfferCacheMap();
            JSONObject offerCacheObjectEntity = new JSONObject();

            for (String key : offerCacheMap.keySet()) {
                try {
                    OfferCacheEntity curEntity = offerCacheMap.get(key);
                    offerCacheObjectEntity.put(key, OfferCacheEntity.toJson(curEntity));
                } catch (JSONException e) {
                    DraraTixLog.e("Exception attempting to serialize OfferCacheEntity to String", e);
                }
            }
            offerCacheString = offerCacheObjectEntity.toString();
        }

        if (assets) {
            final Map<String, AssetCacheEntity> assetCacheMap = getAssetCacheMap();
            JSONObject assetCacheObjectEntity = new JSONObject();

            for (String key : assetCacheMap.keySet()) {
                try {
                    AssetCacheEntity curEntity = assetCacheMap.get(key);
                    assetCacheObjectEntity.put(key, AssetCacheEntity.toJson(curEntity));
                } catch (JSONException e) {
                    DraraTixLog.e("Exception attempting to serialize AssetCacheEntity to String", e);
                }
            }
            assetCacheString = assetCacheObjectEntity.toString();
        }

        // Final copies are needed because the strings are captured by the disk-thread Callable.
        final String offerJournal = offerCacheString;
        final String  assetJournal = assetCacheString;
        // Each call submits its own write task, so the writes reach disk in call order on the
        // single disk thread.
        journalSaveFuture = diskIoExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return writeJournals();
            }

            private Boolean writeJournals() throws Exception {
                // Lowers the priority of the disk thread itself. The setting stays in effect for
                // later tasks on that thread.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    // If the offer write throws, the asset journal is not written in this call.
                    if (offers) {
                        offerCacheSerializer.writeCacheJournalToInternalStorage(offerJournal);
                    }
                    if (assets) {
                        assetCacheSerializer.writeCacheJournalToInternalStorage(assetJournal);
                    }

                    DraraTixLog.d("Cache Journal saved to file");
                    return true;
                } catch (Exception e) {
                    // The error is reported with severity 4, and the future returns false.
                    String message = "There was an error saving the cache journal";
                    DraraTixLog.e(message, e);
                    DependencyHolder.getInstance().publisherApi.sendClientError(DraraTixErrorType.HYPRErrorTypeVastCachingVastTagError, message, 4);
                    return false;
                }
            }
        });
    }

    /**
     * The listener always receives its result on the main thread: the file path, or null when the
     * key is not in the disk cache.
     */
    @Override
    public void pauseAndRetrieveAssetFilePath(final String key, final RetrieveAssetFileListener listener, final Context context) {

        Utils.assertRunningOnMainThread();

        // Runs behind any disk tasks submitted earlier, so a pending removal of the same key is
        // applied before the lookup.
        assetPathFuture = diskIoExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return resolvePath();
            }

            private Boolean resolvePath() {
                String assetFilePath = null;
                try {
                    // The executor is paused before the lookup. Resuming it is left to the caller,
                    // through resumeDiskIOExecutor.
                    pauseDiskIOExecutor();

                    // A missing key leaves the path null.
                    if (DiskLruCacheHelper.containsKeyDiskCache(key)) {
                        assetFilePath = DiskLruCacheHelper.getFilePathDiskCache(key, context);
                    }
                } finally {
                    // Posting from finally delivers a result even when the lookup throws. In that
                    // case the exception still propagates into the future, and true is not
                    // returned.
                    final String finalAssetFilePath = assetFilePath;
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(finalAssetFilePath);
                        }
                    });
                }
                // True only says that the lookup ran. Whether a path was found is reported through
                // the listener.
                return true;
            }
        });
    }

    /**
     * Deletion runs on the disk thread in submission order. It can be called for a key whose map
     * entry has already been removed.
     */
    @Override
    public void removeAssetFromDisk(final String assetMD5) {
        Utils.assertRunningOnMainThread();

        DraraTixLog.d("Removing asset from disk with key: " + assetMD5);

        // Only the latest removal future is kept, because each call overwrites assetRemovalFuture.
        assetRemovalFuture = diskIoExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
               return removeAssetFile();
            }

            private Boolean removeAssetFile() throws Exception {
               try {
                    // Only an IOException is caught and reported with severity 4. Any other
                    // exception ends up in the future.
                    DiskLruCacheHelper.removeFromDiskCache(assetMD5);
                   return true;
                } catch (IOException e) {
                   // The report includes the asset key, so the failing file can be found in the
                   // error logs.
                   String message = "There was an error removing the asset with assetKey: " + assetMD5;
                   DraraTixLog.e(message, e);
                   DependencyHolder.getInstance().publisherApi.sendClientError(DraraTixErrorType.HYPRErrorTypeVastCachingVastTagError, message, 4);
                   return false;
               }
            }
        });
    }

    /**
     * Returns the live map, not a copy, and callers such as cacheOffer write into it directly.
     * After a journal load installs new maps, a reference taken earlier no longer points at the
     * current cache.
     */
    @Override
    public Map<String, OfferCacheEntity> getOfferCacheMap(){
        return offerCache;
    }

    /**
     * Same as getOfferCacheMap: the live asset map, which must only be touched on the main thread.
     */
    @Override
    public Map<String, AssetCacheEntity> getAssetCacheMap(){
        return assetCache;
    }

    /**
     * Pauses the shared disk executor, which affects every instance because the executor is
     * static.
     */
    @Override
    public void pauseDiskIOExecutor() { diskIoExecutor.pause(); }

    /**
     * Used to resume the disk executor after pauseAndRetrieveAssetFilePath has paused it.
     */
    @Override
    public void resumeDiskIOExecutor() { diskIoExecutor.resume(); }

}
