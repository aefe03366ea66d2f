/*
 * Keeps the presentations the playlist needs, keyed by id. It reuses ones saved in
 * presentations.json when their timestamp still matches and downloads the rest in one batch.
 * request must come before downloadRequestedPresentations: request either loads a saved
 * presentation or queues its id with the wanted timestamp. The download then fills presentations
 * and info, saves info back to the same file and has each known presentation cache its resources.
 * All state is static and shared, and configure loads the saved file only once.
 */
package com.renletor.sdk;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;

/* package */class AOBPresentationManager
{
  static final String FILENAME = "presentations.json";

  /**
   * Maps id to presentation in insertion order; in the asset case several ids share one object.
   */
  static LinkedHashMap<Integer, AOBPresentation> presentations = new LinkedHashMap<Integer, AOBPresentation>();
  /**
   * For each id, holds either the presentation's info table or, while its download is pending,
   * just the wanted timestamp; this table is what gets saved.
   */
  static JValue info = JValue.table();
  /**
   * Contents of presentations.json as loaded by configure, used only to reuse presentations
   * without downloading them.
   */
  static JValue oldInfo;
  /**
   * Ids waiting for download. Each is added once, because a queued id is then found in info as a
   * plain timestamp.
   */
  static JValue requests = JValue.list();
  static boolean isConfigured;
  static boolean isModified;

  /**
   * Reloads oldInfo from the file, while info, presentations and requests are kept.
   */
  static void reconfigure()
  {
    isConfigured = false;
    configure();
  }

  static void configure()
  {
    if (isConfigured)
      return;
    isConfigured = true;
    if (AOB.logTrace())
      AOB.logTrace("Configuring AOBPresentationManager");
    oldInfo = JValue.table(AOB.dataFile(FILENAME));
  }

  static void request(JValue id, double timestamp)
  {
    configure();
    boolean foundError = false;
    if (info.contains(id))
    {
      // A pending download holds just its wanted timestamp and is left to finish.
      if (info.get(id).isTable())
      {
        // An id already known this session is queued again if its current info carries another
        // timestamp.
        if (info.get(id).get("timestamp").toDouble() != timestamp)
          foundError = true;
      }
    }
    else
    {
      // Set even when the id ends up queued, so the next download call saves info.
      isModified = true;
      // Example: saved info for id 12 with timestamp 1000 and a request for 1000 reuses it. A
      // request for 900, or no saved table, queues 12 and stores 900 in info.
      if (oldInfo.contains(id) && oldInfo.get(id).isTable())
      {
        AOBPresentation temp = new AOBPresentation(oldInfo.get(id));
        if (temp.info.get("timestamp").toDouble() == timestamp)
        {
          presentations.put(id.toInt(), temp);
          info.set(id, temp.info);
        }
        else
          foundError = true;
      }
      else
        foundError = true;
    }
    if (foundError)
    {
      info.set(id, timestamp);
      requests.add(id);
    }
  }

  static void downloadRequestedPresentations()
  {
    configure();
    if (requests.count() > 0)
    {
      if (AOB.apkAssets != null)
      {
        isModified = true;

        String presentationString = AOB.loadAssetAsString("presentation.json");
        JValue presentationJSON = JValue.parse(presentationString);
        // A bundled presentation.json without an id key is taken as a bare definition and wrapped,
        // using the first requested id.
        if (!presentationJSON.contains("kAOBAvailablePresentationsSerializationIdKey"))
        {
          JValue temp = JValue.table().set("kAOBAvailablePresentationsSerializationDefinitionKey", presentationJSON);
          temp.set("kAOBAvailablePresentationsSerializationIdKey", requests.get(0).toInt());
          presentationJSON = temp;
        }
        // One presentation built from assets serves every requested id.
        AOBPresentation presentation = new AOBPresentation(presentationJSON);
        for (int i = 0; i < requests.count(); i++)
        {
          int id = requests.get(i).toInt();
          presentations.put(id, presentation);
          info.set(id, presentation.info);
          AOBReportingManager.reportPresentationDownloaded(id);
        }
        requests.clear();
      }
      else
      {
        StringBuilder url = new StringBuilder();
        for (int i = 0; i < requests.count(); i++)
        {
          if (i > 0)
            url.append("%7C");
          // Ids are joined with '|', sent percent-encoded: 12%7C34 reads as 12|34.
          url.append(requests.get(i).toInt());
        }
        url.insert(0, AOB.PRESENTATIONS_URL);
        if (AOB.logTrace())
          AOB.logTrace("Downloading presentations ", requests.toString());
        if (AOB.logDebug())
          AOB.logDebug("Downloading ", url.toString());
        AOBDownloader download = new AOBDownloader(url.toString()).await();
        if (download.success())
        {
          // Requests are cleared only on success. On failure they stay queued with their
          // timestamps in info, and the next call asks again.
          requests.clear();
          JValue presentationsList = download.valueData().get("presentations");
          for (int i = 0; i < presentationsList.count(); i++)
          {
            isModified = true;
            AOBPresentation presentation = new AOBPresentation(presentationsList.get(i));
            presentations.put(presentation.id, presentation);
            // Copies the wanted timestamp from the pending info entry before the next line
            // replaces it; request compares against this value later.
            presentation.info.set("timestamp", info.get(presentation.id));
            info.set(presentation.id, presentation.info);
            AOBReportingManager.reportPresentationDownloaded(presentation.id);
          }
        }
        else
          AOB.logError("Unable to download presentation info.");
      }
    }
    // Saves whenever anything changed, even if nothing was queued this call, such as a
    // presentation reused from the saved file.
    if (isModified)
    {
      if (AOB.logTrace())
        AOB.logTrace("Saving ", FILENAME);
      isModified = false;
      File f = AOB.dataFile(FILENAME);
      info.save(f);
      if (AOB.logTrace())
        AOB.logTrace("Saved  " + FILENAME + " (" + f.length() + " bytes)");
    }
    if (AOB.logTrace())
      AOB.logTrace("Caching presentation resources");
    Iterator<AOBPresentation> iter = presentations.values().iterator();
    // Every known presentation, reused or downloaded, is asked to cache its resources before
    // deleteUnusedResources runs.
    while (iter.hasNext())
      iter.next().cacheResources();
    AOBResourceManager.deleteUnusedResources();
  }
}
