/*
 * Holds the SDK's process-wide static state and the helpers around it. configure() checks the init
 * args, sets the log level, creates the data and media folders, binds a Handler to the main looper
 * and creates or reuses the session, then starts Initialization on a background thread.
 * Initialization builds and saves the aob.json settings (ad ID, installation ID, user ID, config,
 * IP), restores the cached playlist, starts the session and calls refreshPlaylist(), which
 * downloads a new playlist on another thread. refreshLock guards refreshingPlaylist, playlist and
 * isShowingPresentation between that refresh and the checkFill/show path. onFinishAdUnit() clears
 * the showing state, posts the result to the listener on the main thread and triggers another
 * refresh.
 */
package com.renletor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.UUID;

class AOB
{
  static final String SDK_VERSION = "1.0.6";
  static final String VERSION_ATTRIBUTES = "";
  static final int VERSION_CODE = 45;
  
  static final boolean IGNORE_PLAYCAPS = false;
  /**
   * Passed to isReady() and status() for items offered to the playlist listener or shown through
   * one, so capped items are filtered out while this is false.
   */
  static final boolean PLAYLIST_LISTENER_IGNORES_CAPS = false;
  /**
   * The ad server; the system property "renletor.server" points the SDK at another one.
   */
  static final String SERVER = System.getProperty("renletor.server", "https://api.sdk-backend.example");
  static final String IP_ADDRESS_URL = SERVER + "/serving/ip.php";
  static final String CONFIG_URL = SERVER + "/serving/config.php";
  static final String USER_DATA_URL = SERVER + "/tracking/userData.php";
  static final String PLAYLIST_URL = SERVER + "/serving/serve_0_7.php";
  static final String PRESENTATIONS_URL = SERVER + "/serving/presentations_0_7.php?ids=";
  static final String REPORT_PLAY_REQUEST_URL = SERVER + "/tracking/trackRequest.php";
  static final String REPORT_ERROR_URL = SERVER + "/tracking/errorReport.php";
  static final String REPORT_IMPRESSION_URL = SERVER + "/tracking/trackImpression.php";
  static final String REPORT_PRESENTATION_DOWNLOADED_URL = SERVER + "/tracking/trackPresentationDownload.php";
  static final String REPORT_SESSION_START_URL = SERVER + "/tracking/trackSessionStart.php";
  static final String REPORT_SESSION_STOP_URL = SERVER + "/tracking/trackSessionStop.php";
  static final String REPORT_PLAYLIST_SERVED_URL = SERVER + "/tracking/trackPlaylistServed.php";
  static final String AOB_SETTINGS_FILENAME = "aob.json";
  static final String PLAYLIST_FILENAME = "playlist.json";
  
  static final int CONCURRENT_DOWNLOAD_LIMIT = 6;
  static final int RESOURCE_CACHE_SIZE_LIMIT_MB = 60;
  static final double STOPPED_SECONDS_UNTIL_SESSION_END = 60.0;
  
  /**
   * Levels are ordered so that a check such as LOG_LEVEL >= LOG_LEVEL_DEBUG also enables every
   * lower level; TRACE (3) enables all four.
   */
  static final int LOG_LEVEL_WARNING = 0;
  static final int LOG_LEVEL_INFO = 1;
  static final int LOG_LEVEL_DEBUG = 2;
  static final int LOG_LEVEL_TRACE = 3;
  static final String LOGTAG = "RenleTor";
  
  //
  // RenleTor state.
  //
  static JValue userId;
  static String appKey;
  static String[] zoneIds;
  static String applicationId;
  static String appVersion = "1.0";
  static RenleTorInitArgs initArgs;
  static JValue customImpressionData;
  /**
   * Starts as an empty table so reads made before Initialization runs find no keys; Initialization
   * replaces it with the contents of aob.json.
   */
  static JValue aobSettings = JValue.table();
  static JValue apkAssets;
  static AOBImage aobLoadingImage;
  static boolean isDisabled;
  static boolean isInitialized;
  static boolean isShowingPresentation;
  /**
   * Kept as is only when the IP lookup fails and aob.json holds no saved ipAddress.
   */
  static String ipAddress = "192.168.1.1";
  /**
   * Ten minutes until Initialization reads the server config, which may set it to any value of 60
   * seconds or more.
   */
  static double playlistRefreshInterval = 10 * 60.0;
  static double lastPlaylistRefreshTime = time();
  static boolean refreshingPlaylist;
  /**
   * Built with new String so each lock is its own object and not the interned literal, which other
   * code using the same literal would share.
   */
  static String refreshLock = new String("refreshLock");
  static String presentationLock = new String("presentationLock");
  static boolean isPossiblyMissingData;
  static boolean limitAdTracking;
  
  //
  // RenleTor data
  //
  static Thread mainThread;
  static Looper mainLooper;
  /**
   * Every listener callback in this class is posted through this Handler, so listeners run on the
   * UI thread whatever thread produced the update.
   */
  static Handler mainThreadDispatch;
  static AOBPlaylist playlist;
  static AOBZone currentZone;
  static AOBPlaylistItem currentPlaylistItem;
  static AOBPresentation currentPresentation;
  static RenleTorPresentationResult presentationResult;
  static RenleTorPlaylistListener playlistListener;
  static AOBSession session;
  static File dataFolder;
  static File mediaFolder;
  
  //
  // Views
  //
  static RenleTorActivity adUnitActivity;
  static AOBController controller;
  static AOBImage imgSpinner = new AOBImage(AOBImageData.spinner_png);
  
  /**
   * Valid only after configure() has created the session; any asset or activity access before that
   * throws RenleTorException.
   */
  static Activity activity()
  {
    if (session == null)
    {
      throw new RenleTorException("RenleTor.init() must be called before any other RenleTor methods.");
    }
    
    return session.activity;
  }

  /**
   * Must run before any other SDK call, because activity(), the folders and mainThreadDispatch are
   * all set here. A second call reuses the existing session and starts a fresh Initialization
   * thread. A null activity throws before any state except initArgs is changed.
   */
  static void configure(RenleTorInitArgs initArgs)
  {
    AOB.initArgs = initArgs;
    
    // Configure RenleTor from initArgs
    Activity activity = initArgs.activity;
    String appKey = initArgs.appKey;
    String[] zoneIds = initArgs.zoneIds();

    //
    // Validations
    //
    
    if (activity == null)
    {
      throw new RenleTorException("Null activity reference passed to RenleTor.init().");
    }
    
    // An unrecognised log_level value is ignored, leaving the current level (INFO unless changed
    // earlier).
    if (initArgs.containsOption("log_level"))
    {
      String logLevel = initArgs.getOption("log_level");
      if (logLevel.equals("WARNING"))
      {
        LOG_LEVEL = LOG_LEVEL_WARNING;
      }
      else if (logLevel.equals("INFO"))
      {
        LOG_LEVEL = LOG_LEVEL_INFO;
      }
      else if (logLevel.equals("DEBUG"))
      {
        LOG_LEVEL = LOG_LEVEL_DEBUG;
      }
      else if (logLevel.equals("TRACE"))
      {
        LOG_LEVEL = LOG_LEVEL_TRACE;
      }
    }
    
    imgSpinner.keepOriginal = true;
    
    //
    // Dump config
    //
    if (logInfo())
    {
      logInfo("RenleTor v" + SDK_VERSION + " (" + VERSION_CODE + ")");
      logInfo("App Key: " + appKey);
      
      StringBuilder tmp = new StringBuilder();
      tmp.append("Zone Ids: ");
      for (int i = 0; i < zoneIds.length; i++)
      {
        if (i > 0)
          tmp.append(", ");
        
        tmp.append(zoneIds[i]);
      }
      logInfo(tmp.toString());
    }
    
    //
    // Ensure folders exist
    //
    if (logTrace())
      logTrace("Ensuring folders exist");
    
    // Data lives in the app's persistent files directory and media in its cache directory, which
    // the system may clear; mkdirs() results are not checked.
    dataFolder = new File(activity.getFilesDir(), ".aob/data");
    mediaFolder = new File(activity.getCacheDir(), ".aob/media");
    
    dataFolder.mkdirs();
    mediaFolder.mkdirs();
    
    mainLooper = Looper.getMainLooper();
    mainThread = mainLooper.getThread();
    mainThreadDispatch = new Handler(mainLooper);
    
    // The first call records the package name and creates the session. A later call with a
    // different activity reconfigures it, and a call with the same activity leaves it as is.
    if (session == null)
    {
      //
      // Get info about application.
      //
      applicationId = activity.getPackageName();
      
      session = new AOBSession(activity);
    }
    else if (activity != session.activity)
    {
      session.configure(activity);
    }
    
    //
    // Load any APK Assets.
    //
    if (AOB.initArgs.containsOption("aob_assets"))
    {
      String asset = loadAssetAsString(AOB.initArgs.getOption("aob_assets"));
      if (asset != null)
      {
        apkAssets = JValue.parse(asset);
        
        if (logTrace())
        {
          logTrace("APK ASSETS");
          for (int i = 0; i < apkAssets.count(); i++)
          {
            logTrace("  " + apkAssets.get(i));
          }
        }
      }
    }

    AOB.appKey = appKey;
    // Copied element by element so later changes to the caller's array don't change the zones that
    // PlaylistRefresher sends.
    AOB.zoneIds = new String[zoneIds.length];
    for (int i = 0; i < zoneIds.length; i++)
    {
      AOB.zoneIds[i] = zoneIds[i];
    }
    
    // Settings, config and network lookups block, so they run off the calling thread;
    // isInitialized becomes true only when that thread completes.
    Thread thread = new Thread(new Initialization());
    thread.start();
  }
  
  static File dataFile(String filename)
  {
    return new File(AOB.dataFolder, filename);
  }
  
  /**
   * Falls back to the uncanonicalised path when resolving the canonical one throws.
   */
  static String dataFilepath(String filename)
  {
    File file = dataFile(filename);
    try
    {
      return file.getCanonicalPath();
    }
    catch (IOException e)
    {
      return file.getPath();
    }
  }
  
  /**
   * Only sets the flag; refreshPlaylist() and updatePlaylistListener() check it and stop doing
   * work.
   */
  static void disable()
  {
    logWarning("Disabling RenleTor SDK");
    isDisabled = true;
  }
  
  /**
   * Writes the outcome into the shared presentationResult created by show(), so show() must have
   * run first. Nothing is posted when the caller gave no listener.
   */
  static void dispatchOnRenleTorPresentationFinished(final boolean success, final boolean visitedStore)
  {
    presentationResult.success = success;
    presentationResult.visitedStore = visitedStore;
    
    final RenleTorPresentationResult result = presentationResult;
    
    if (result.args.listener != null)
    {
      mainThreadDispatch.post(new Runnable() {
        @Override
        public void run()
        {
          result.args.listener.onRenleTorPresentationFinished(result);
        }
      });
    }
  }
  
  /**
   * One Paint is reused for every frame drawn by drawLoadingScreen().
   */
  static Paint paint = new Paint();
  /**
   * Started when the class loads; its running time alone sets the spinner angle.
   */
  static Stopwatch spinnerStopwatch = new Stopwatch();
  
  static boolean isShowingPresentation()
  {
    synchronized (AOB.presentationLock)
    {
      return AOB.isShowingPresentation;
    }
  }
  
  static boolean isZoneReady(String zoneId)
  {
    return zoneStatus(zoneId) == AOBZone.STATUS_READY;
  }

  /**
   * Returns the first listed asset whose name, prefixed by "/", appears anywhere in the key. For
   * example, key "cdn/res/logo.png" matches asset "logo.png" or "res/logo.png". Returns null with
   * no asset list or no match.
   */
  static String findAsset(String key)
  {
    if (AOB.apkAssets == null)
    {
      return null;
    }
    
    for (int i = 0; i < AOB.apkAssets.count(); i++)
    {
      String asset = AOB.apkAssets.get(i).toString();
      if (key.contains("/" + asset))
      {
        return asset;
      }
    }
    
    return null;
  }
  
  /**
   * Copies byte by byte through 1 KB buffers; try-with-resources closes both streams. Returns
   * false on any IOException, including a missing asset.
   */
  static boolean copyAsset(String asset, File destFile)
  {
    try (BufferedInputStream bis = new BufferedInputStream(activity().getAssets().open(asset), 1024);
         BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destFile), 1024)) {

      for (int i = bis.read(); i != -1; i = bis.read())
      {
        bos.write(i);
      }
    }
    catch (IOException e)
    {
      return false;
    }
    
    return true;
  }
  
  /**
   * Called per frame with the canvas to fill. A custom image is decoded once and cached in
   * aobLoadingImage. When that asset can't be read, the field stays null, so the read is tried
   * again on the next frame and nothing is drawn.
   */
  static void drawLoadingScreen(Canvas canvas)
  {
    // If a custom loading screen asset is configured, use it, otherwise
    // use our default loading screen.
    if (AOB.initArgs.containsOption("aob_loading_screen"))
    {
      if (aobLoadingImage == null)
      {
        // Try to load the asset.
        byte[] data = AOB.loadAssetAsBytes(AOB.initArgs.getOption("aob_loading_screen"));
        if (data != null)
        {
          aobLoadingImage = new AOBImage(data);
        }
      }
      
      if (aobLoadingImage != null)
      {
        // Scale and position the image.
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        
        // Clear canvas for drawing
        paint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, width, height, paint);
        
        // Scale the image to fit, then center it.
        aobLoadingImage.resizeToFit(width, height);
        aobLoadingImage.centerWithin(width, height);
        
        // Draw the image
        aobLoadingImage.draw(canvas);
      }
    }
    else
    {
      // Use the default RenleTor spinner.
      if (!imgSpinner.error)
      {
        paint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
        
        // save/restore confines the rotation to the spinner, so later drawing on this canvas is
        // unrotated.
        canvas.save();
        
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // Turns at 166.6 degrees per second; the product is truncated before the modulo. After 2.5
        // s: 416.5 becomes 416, and 416 % 360 = 56 degrees.
        int rotation = (int) (spinnerStopwatch.elapsed() * 166.6) % 360;
        
        canvas.rotate(rotation, width / 2, height / 2);
        
        imgSpinner.centerWithin(width, height);
        imgSpinner.draw(canvas);
        
        canvas.restore();
      }
    }
  }
  
  /**
   * Returns null when the asset can't be read or the UTF-8 decode fails.
   */
  static String loadAssetAsString(String asset)
  {
    byte[] data = AOB.loadAssetAsBytes(asset);
    if (data != null)
    {
      try
      {
        return new String(data, "UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
      }
    }
    
    return null;
  }
  
  /**
   * Reads the whole asset into memory. Any IOException, such as a missing asset, gives null rather
   * than an exception.
   */
  static byte[] loadAssetAsBytes(String asset)
  {
    try
    {
      //
      // Open input & output streams
      //
      BufferedInputStream bis = new BufferedInputStream(activity().getAssets().open(asset), 1024);
      ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
      
      //
      // Read until EOF
      //
      for (int i = bis.read(); i != -1; i = bis.read())
      {
        output.write(i);
      }
      
      bis.close();
      
      return output.toByteArray();
    }
    catch (IOException e)
    {
      return null;
    }
  }
  
  /**
   * Returns null for a missing file or on any exception, and an empty array for an empty file. The
   * size is cast to int, so the whole file must fit in one array.
   */
  static byte[] loadBytes(String path)
  {
    try
    {
      // Open file and see if it exists.
      File file = new File(path);
      if (!file.exists())
        return null;
      
      // Get file size.
      int fileSize = (int) file.length();
      
      // If the file is empty, just return empty array.
      if (fileSize == 0)
        return new byte[0];
      
      // Allocate data buffer
      byte[] data = new byte[fileSize];
      
      // Load the file
      BufferedInputStream bis = new BufferedInputStream(new FileInputStream(path), 1024);
      // fileSize is reused as the count still to read, so each read fills from the current offset
      // up to the remaining length. For 3000 bytes, a first read of 1024 leaves 1976 to read at
      // offset 1024. EOF stops the loop early, and any unfilled tail stays zero.
      int totalBytesRead = 0;
      while (true)
      {
        int bytesRead = bis.read(data, totalBytesRead, fileSize);
        if (bytesRead == -1)
        {
          break;
        }
        
        totalBytesRead += bytesRead;
        fileSize -= bytesRead;
        if (fileSize == 0)
          break;
      }
      
      bis.close();
      
      return data;
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  static int LOG_LEVEL = LOG_LEVEL_INFO;
  
  /**
   * The no-argument log predicates let callers skip building messages; the message overloads
   * themselves log unconditionally.
   */
  static boolean logDebug()
  {
    return (LOG_LEVEL >= LOG_LEVEL_DEBUG);
  }
  
  static void logDebug(String message)
  {
    Log.d(LOGTAG, message);
  }

  static void logDebug(String message1, String message2)
  {
    Log.d(LOGTAG, message1 + message2);
  }
  
  static void logError(String message)
  {
    Log.e(LOGTAG, message);
  }
  
  static boolean logInfo()
  {
    return (LOG_LEVEL >= LOG_LEVEL_INFO);
  }
  
  static void logInfo(String message)
  {
    Log.i(LOGTAG, message);
  }

  static boolean logTrace()
  {
    return (LOG_LEVEL >= LOG_LEVEL_TRACE);
  }
  
  static void logTrace(String message)
  {
    Log.v(LOGTAG, message);
  }
  
  static void logTrace(String message1, String message2)
  {
    Log.v(LOGTAG, message1 + message2);
  }
  
  static void logWarning(String message)
  {
    Log.w(LOGTAG, message);
  }

  static File mediaFile(String filename)
  {
    return new File(AOB.mediaFolder, filename);
  }
  
  static String mediaFilepath(String filename)
  {
    File file = mediaFile(filename);
    try
    {
      return file.getCanonicalPath();
    }
    catch (IOException e)
    {
      return file.getPath();
    }
  }
  
  /**
   * The state is cleared before refreshPlaylist(), which returns early while isShowingPresentation
   * is true; that order lets the refresh after a presentation actually start.
   */
  static void onFinishAdUnit(boolean success, boolean visitedStore)
  {
    synchronized (AOB.presentationLock)
    {
      if (logInfo())
        logInfo("RenleTor presentation ended " + (success ? "successfully." : "unsuccessfully."));
      
      AOB.isShowingPresentation = false;
      AOB.adUnitActivity = null;
      AOB.controller = null;
      AOB.dispatchOnRenleTorPresentationFinished(success, visitedStore);
    }
    
    AOB.refreshPlaylist();
  }
  
  /**
   * Captures the listener and playlist as they are now, then builds the info array on the main
   * thread. A RuntimeException there disables the SDK and the listener is not called. Returns at
   * once when disabled or no listener is set.
   */
  static void updatePlaylistListener()
  {
    if (AOB.isDisabled) return;
    
    if (logTrace()) logTrace("Updating playlist listener");
    
    final RenleTorPlaylistListener listener = AOB.playlistListener;
    final AOBPlaylist playlist = AOB.playlist;
    
    // If playlist listener set, then dispatch update.
    if (listener != null)
    {
      if (logTrace()) logTrace("Sending updated playlist to listener.");
      mainThreadDispatch.post(new Runnable() {
        @Override
        public void run()
        {
          RenleTorPresentationInfo[] array;
          try
          {
            // Build array list of presentations
            ArrayList<RenleTorPresentationInfo> presentations = new ArrayList<RenleTorPresentationInfo>();
            
            if (playlist != null)
            {
              for (int zoneIndex = 0; zoneIndex < playlist.zones.length; zoneIndex++)
              {
                AOBZone zone = playlist.zones[zoneIndex];
                
                for (int itemIndex = 0; itemIndex < zone.playlist.length; itemIndex++)
                {
                  AOBPlaylistItem playlistItem = zone.playlist[itemIndex];
                  
                  // Only items ready under PLAYLIST_LISTENER_IGNORES_CAPS are offered, the same
                  // rule checkFill() applies when such an item comes back through show().
                  if (playlistItem.isReady(PLAYLIST_LISTENER_IGNORES_CAPS))
                  {
                    // Build out the presentation info
                    boolean found = false;
                    for (int i = 0; i < presentations.size(); i++)
                    {
                      // Deduplicates by playlist item id across zones, keeping the first zone
                      // found. An item with id 7 in zones A and B appears once, paired with zone
                      // A.
                      if (presentations.get(i).playlistItem.id == playlistItem.id)
                      {
                        found = true;
                        break;
                      }
                    }
                    
                    if (!found)
                    {
                      presentations.add(new RenleTorPresentationInfo(zone, playlistItem));
                    }
                  }
                }
              }
            }
            
            // Copy presentation info to array
            array = new RenleTorPresentationInfo[presentations.size()];
            for (int i = 0; i < presentations.size(); i++)
            {
              array[i] = presentations.get(i);
            }
          }
          catch (RuntimeException e)
          {
            AOB.logError(e.toString());
            e.printStackTrace();
            AOB.disable();
            return;
          }
          
          // Dispatch update
          synchronized (listener)
          {
            listener.onPlaylistUpdate(array);
          }
        }});
    }
  }
  
  /**
   * The check-and-set under refreshLock lets at most one PlaylistRefresher run at a time. Calls
   * are dropped while disabled, refreshing or showing. PlaylistRefresher clears the flag when it
   * ends.
   */
  static void refreshPlaylist()
  {
    synchronized (AOB.refreshLock)
    {
      if (isDisabled) return;
      if (refreshingPlaylist) return;
      if (isShowingPresentation) return;

      refreshingPlaylist = true;
    }
    
    // Start refresh thread.
    Thread thread = new Thread(new PlaylistRefresher());
    thread.start();
  }

  /**
   * Relaunches RenleTorActivity only when the earlier ad activity is finishing and the controller,
   * the result and a ready presentation all remain. isShowingPresentation is forced false first
   * and set true again only on relaunch, which is also the only case that returns true.
   */
  static boolean resume()
  {
    synchronized (refreshLock)
    {
      if (AOB.logTrace()) AOB.logTrace("resume()");
      
      AOB.isShowingPresentation = false;
      if (AOB.adUnitActivity != null && AOB.adUnitActivity.isFinishing())
      {
        // If no controller, then resuming is not possible.
        if (AOB.controller == null)
          return false;
        
        // If no presentation result, then resuming is not possible.
        if (AOB.presentationResult == null)
          return false;
        
        // If no current presentation, then resuming is not possible.
        if (currentPresentation == null)
          return false;
        
        // If current presentation not ready, then resuming will display broken UI
        if (!currentPresentation.isReady())
          return false;
        
        Intent intent = new Intent(AOB.activity(), RenleTorActivity.class);
        AOB.activity().startActivity(intent);
        
        // When APK assets are in use, finish the host activity.
        if (AOB.apkAssets != null)
        {
          AOB.activity().finish();
        }
        
        AOB.isShowingPresentation = true;
        return true;
      }
      
      return false;
    }
  }
  
  /**
   * Every path ends in reportPlayRequest(), so each check is reported, and only STATUS_READY
   * returns true. A live ad activity with a controller counts as NOT_READY. Any other leftover
   * showing state is cleared so a new show can go ahead.
   */
  static boolean checkFill(String zoneId, AOBPlaylistItem listenerPlaylistItem)
  {
    synchronized (refreshLock)
    {
      // Check whether a presentation is already being shown.
      if (isShowingPresentation)
      {
        // If show activity isn't finishing and we have a controller, report that we're already showing.
        if (adUnitActivity != null && !adUnitActivity.isFinishing() && controller != null)
        {
          if (AOB.logTrace()) AOB.logTrace("show status: already showing");
          return reportPlayRequest(zoneId, AOBZone.STATUS_NOT_READY, 0);
        }
        
        // Otherwise we're missing info necessary for display, so clean up.
        adUnitActivity = null;
        controller = null;
        isShowingPresentation = false;
      }
      
      int status;
      // An item chosen from a listener update is checked on its own; otherwise the zone's overall
      // status decides.
      if (listenerPlaylistItem != null)
      {
        status = listenerPlaylistItem.status(AOB.PLAYLIST_LISTENER_IGNORES_CAPS);
      }
      else
      {
        status = zoneStatus(zoneId);
      }
      
      // Report if we're ready or not.
      if (status != AOBZone.STATUS_READY)
      {
        if (AOB.logTrace()) AOB.logTrace("show status: not ready"); 
        return reportPlayRequest(zoneId, status, 0);
      }
      
      // If we're here, then we're ready.
      if (AOB.logTrace()) AOB.logTrace("show status: ready");
      
      // prevent future calls from showing ads.
      AOB.isShowingPresentation = true;
      
      // lookup the playlist item again as we're ready to show it.
      if (listenerPlaylistItem == null)
      {
        // The next item is fetched only now, once the zone is known to be ready, and its
        // presentation id goes into the fill report.
        listenerPlaylistItem = AOB.playlist.getNextPlaylistItem(zoneId);
      }
      
      return reportPlayRequest(zoneId, status, listenerPlaylistItem.getPresentation().id);
    }
  }
  
  /**
   * Holds refreshLock across checkFill() and showPresentationForZone(); Java monitors are
   * reentrant, so checkFill()'s own synchronized block does not block here. A refresh can't swap
   * the playlist between the check and the show.
   */
  static boolean show(RenleTorPresentationArgs args)
  {
    synchronized (AOB.refreshLock)
    {
      // If not ready, then fail. A presentation already showing keeps its own result.
      if (!checkFill(args.zoneId, args.playlistItem))
      {
        return false;
      }
      
      // Stash ad unit args
      AOB.presentationResult = new RenleTorPresentationResult(args);
      
      AOB.isShowingPresentation = true;
      AOB.playlist.showPresentationForZone(args);
    }
    
    return true;
  }
  
  /**
   * Reports the outcome to the server and returns whether the zone was ready. For example,
   * STATUS_CAPPED is reported as PLAY_REQUEST_RESULT_ALL_CAPPED and returns false. presentationId
   * is 0 for every non-fill report.
   */
  static boolean reportPlayRequest(String zoneId, int status, int presentationId)
  {
    // Translate status to request type
    int requestType = AOBReportingManager.PLAY_REQUEST_RESULT_NOT_READY;
    // UNAVAILABLE and NOT_READY keep the default; any other status (including INVALID for a null
    // zone) gives NO_FILL_UNKNOWN. Only STATUS_READY returns true.
    switch (status)
    {
      case AOBZone.STATUS_READY:
        requestType = AOBReportingManager.PLAY_REQUEST_RESULT_FILL;
        break;
        
      case AOBZone.STATUS_UNAVAILABLE:
      case AOBZone.STATUS_NOT_READY:
        break;
        
      case AOBZone.STATUS_NO_FILL:
        requestType = AOBReportingManager.PLAY_REQUEST_RESULT_NO_FILL;
        break;
        
      case AOBZone.STATUS_DOWNLOADING:
        requestType = AOBReportingManager.PLAY_REQUEST_RESULT_NOT_DOWNLOADED;
        break;
        
      case AOBZone.STATUS_CAPPED:
        requestType = AOBReportingManager.PLAY_REQUEST_RESULT_ALL_CAPPED;
        break;
        
      default:
        requestType = AOBReportingManager.PLAY_REQUEST_RESULT_NO_FILL_UNKNOWN;
        break;
    }

    // Report the request
    AOBReportingManager.reportPlayRequest(zoneId, requestType, presentationId);
    
    // Return if ready
    return (status == AOBZone.STATUS_READY);
  }
  
  /**
   * Takes fractional seconds, so 0.25 sleeps 250 ms. An interrupt ends the sleep early with no
   * error.
   */
  static void sleep(double seconds)
  {
    try
    {
      Thread.sleep((long)(seconds * 1000));
    }
    catch (InterruptedException e)
    {
    }
  }
  
  /**
   * Wall-clock seconds as a double, so intervals measured with it shift if the system clock
   * changes.
   */
  static double time()
  {
    return System.currentTimeMillis() / 1000.0;
  }
  
  //
  // Measures elapsed seconds; can be stopped and resumed.
  //
  static class Stopwatch
  {
    /**
     * startTime is moved on each start() after a stop so that elapsed() never counts the stopped
     * span.
     */
    double startTime;
    boolean isStopped;
    double stopTime;

    /**
     * Runs from the moment it is built; no start() call is needed.
     */
    Stopwatch()
    {
      startTime = time();
    }

    double elapsed()
    {
      if (isStopped)
      {
        return stopTime - startTime;
      }
      return time() - startTime;
    }

    void restart()
    {
      startTime = time();
      isStopped = false;
    }
    
    /**
     * Has no effect on a running stopwatch. After a stop at 4 s elapsed, startTime becomes now
     * minus 4, so counting resumes from 4.
     */
    void start()
    {
      if (isStopped)
      {
        startTime = time() - elapsed();
        isStopped = false;
      }
    }

    void stop()
    {
      if (!isStopped)
      {
        isStopped = true;
        stopTime = time();
      }
    }

    @Override
    public String toString()
    {
      // Adds 0.05 before truncating, which rounds to the nearest tenth: 2.96 becomes 3.01, printed
      // as "3.0 seconds".
      double elapsed = elapsed() + .05;
      int seconds = (int) elapsed;
      int tenths = (int) ((elapsed - seconds) * 10);

      return seconds + "." + tenths + " seconds";
    }
  }
  
  /**
   * A countdown built on Stopwatch: isExpired() turns true once elapsed time reaches duration, and
   * restart() starts the count again from zero.
   */
  static class Timer
  {
    double duration;
    Stopwatch stopwatch;

    Timer(double duration)
    {
      this.duration = duration;
      this.stopwatch = new Stopwatch();
    }

    boolean isExpired()
    {
      return stopwatch.elapsed() >= duration;
    }

    void restart()
    {
      stopwatch.restart();
    }

    @Override
    public String toString()
    {
      // Clamped to zero once expired and rounded to tenths like Stopwatch. With duration 5 and
      // 1.27 s elapsed, remaining is 3.78, printed as "3.7/5.0 seconds".
      double remaining = (duration - stopwatch.elapsed()) + .05;
      if (remaining < 0) remaining = 0;
      int remainingSeconds = (int) remaining;
      int remainingTenths = (int) ((remaining - remainingSeconds) * 10);
      int durationSeconds = (int) (duration + .05);
      int durationTenths = (int) (((duration + .05) - durationSeconds) * 10);

      return remainingSeconds + "." + remainingTenths + "/" + durationSeconds + "." + durationTenths + " seconds";
    }
  }
  
  /**
   * A null zone id is rejected before taking the lock. A zone also reports STATUS_UNAVAILABLE
   * before any playlist exists, cached or downloaded.
   */
  static int zoneStatus(String zoneId)
  {
    // Validate zone ID.
    if (zoneId == null)
    {
      logWarning("Null string passed to RenleTor as Zone ID.");
      return AOBZone.STATUS_INVALID;
    }
    
    synchronized (AOB.refreshLock)
    {
      // While a refresh is running, every zone reports STATUS_UNAVAILABLE. A show can therefore
      // never start against a playlist that is about to be replaced.
      if (refreshingPlaylist || playlist == null)
      {
        return AOBZone.STATUS_UNAVAILABLE;
      }
      
      return playlist.zoneStatus(zoneId);
    }
  }
  
  //
  // Initialize the SDK in the background.
  //
  static class Initialization implements Runnable
  {
    /**
     * The steps run in order and each one depends on the ones before. Any RuntimeException skips
     * the rest, leaves isInitialized false and disables the SDK.
     */
    public void run()
    {
      if (AOB.logTrace())
        AOB.logTrace("Initializing RenleTor SDK");
      
      try
      {
        //
        // Load settings
        //
        if (AOB.logTrace()) AOB.logTrace("Loading ", AOB_SETTINGS_FILENAME);
        // Loads the saved settings from aob.json in the data folder.
        AOB.aobSettings = JValue.table(AOB.dataFile(AOB_SETTINGS_FILENAME));
        if (AOB.logDebug()) AOB.logTrace(AOB.aobSettings.toString());
        
        //
        // Get Google Ad Id, if available.
        //
        if (AOB.logTrace()) AOB.logTrace("Getting Google Ad ID");
        
        boolean updateAobSettings = false;
        boolean hasGAID = false;
        
        // Both a failed lookup and a missing Play services class fall through to the fallback
        // below; an ID that differs from the stored one is saved in upper case.
        try
        {
          AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(AOB.session.activity);
          limitAdTracking = info.isLimitAdTrackingEnabled();
          String id = info.getId().toUpperCase();
          
          if (!AOB.aobSettings.get("gaid").equals(id))
          {
            AOB.aobSettings.set("gaid", id);
            updateAobSettings = true;
          }
          
          hasGAID = true;
          
          if (AOB.logTrace()) AOB.logTrace("Got Google Ad ID");
        }
        catch (Exception e)
        {
          // Google Ad ID unavailable; handled below.
        }
        catch (NoClassDefFoundError e)
        {
          // Google Play services library missing; handled below.
        }
        
        // If we couldn't get the GAID, then fall back to our own
        // generated UUID.
        if (!hasGAID)
        {
          AOB.logWarning("Google Ad ID not available.");
          
          // Only add if not already there!
          if (!AOB.aobSettings.contains("gaid"))
          {
            AOB.aobSettings.set("gaid", UUID.randomUUID().toString().toUpperCase());
            updateAobSettings = true;
          }
        }
        
        if (!AOB.aobSettings.contains("installationId"))
        {
          AOB.aobSettings.set("installationId", UUID.randomUUID().toString().toUpperCase());
          updateAobSettings = true;
        }
        
        // Convert GAID and InstallationId to upper case for consistency.
        String gaid = AOB.aobSettings.get("gaid").toString().toUpperCase();
        String installationId = AOB.aobSettings.get("installationId").toString().toUpperCase();
        
        // Ask the server for the user ID when the IDs changed or no user ID is stored.
        if (updateAobSettings || AOB.aobSettings.get("userId").toInt() == 0)
        {
          if (AOB.logTrace()) AOB.logTrace("Getting user data");
          
          JValue.table();
          JValue userDataIn = JValue.table();
          userDataIn.set("kAOBUserGAIDKey", gaid);
          userDataIn.set("kAOBUserAndroidInstallIdKey", installationId);
          
          AOBDownloader downloader = new AOBDownloader(USER_DATA_URL).setPost(userDataIn.toJSON()).await();
          
          if (downloader.success())
          {
            if (AOB.logTrace()) AOB.logTrace("Got user data");
            
            JValue userDataOut = downloader.valueData();
            
            AOB.userId = userDataOut.get("kAOBUserIdKey");
            AOB.aobSettings.set("userId", AOB.userId);
          }
          else
          {
            if (AOB.logTrace()) AOB.logTrace("User data unavailable");
          }
        }
        
        // Re-read from settings so the downloaded and the cached paths end the same way; an
        // undefined value becomes a JSON null.
        AOB.userId = AOB.aobSettings.get("userId"); 
        if (AOB.userId.isUndefined()) AOB.userId = JValue.nullValue();
        
        if (AOB.logTrace())
        {
          AOB.logTrace("Google Ad ID: " + gaid);
          AOB.logTrace("Installation ID: " + installationId);
          AOB.logTrace("AOB User ID: " + AOB.userId);
        }
        
        //
        // Get the config.
        //
        if (AOB.logTrace()) AOB.logTrace("Fetching config");
        JValue downloaderConfigIn = JValue.table();
        downloaderConfigIn.set("kAOBConfigSerializationKeyPlatform", "Android");
        downloaderConfigIn.set("kAOBConfigSerializationKeyAppKey", AOB.appKey);
        downloaderConfigIn.set("kAOBConfigSerializationKeyAppVersion", AOB.appVersion);
        downloaderConfigIn.set("kAOBConfigSerializationKeySDKVersion", AOB.SDK_VERSION);
        AOBDownloader ad = new AOBDownloader(CONFIG_URL).setPost(downloaderConfigIn.toJSON()).await();
        
        // When the config download fails, the config saved on an earlier run stays in the settings
        // and is used below.
        if (ad.success())
        {
          if (AOB.logTrace()) AOB.logTrace("Got config");
          
          JValue config = ad.valueData();
          AOB.aobSettings.set("config", config);
          
          if (AOB.logTrace())
          {
            AOB.logTrace("Downloaded config:");
            
            for (JValue key : config.keys())
            {
              AOB.logTrace(key + ": " + config.get(key));
            }
          }
        }
        else if (AOB.logTrace())
        {
          AOB.logTrace("Error fetching config");
        }
        
        AOB.playlistRefreshInterval = AOB.aobSettings.get("config").get("kAOBConfigSerializationKeyPresentationUpdateCheckInterval").toDouble();
        // Puts a floor under the refresh interval: a config value of 30 becomes 60, while 900
        // stays 900.
        if (AOB.playlistRefreshInterval < 60.0)
        {
          AOB.playlistRefreshInterval = 60.0;
        }
        
        //
        // Look up our IP address.
        //
        if (AOB.logTrace()) AOB.logTrace("ANDROID_ID: " + AOBDevice.androidId());
        if (AOB.logTrace()) AOB.logTrace("Checking IP address");
        
        AOBDownloader aipd = new AOBDownloader(IP_ADDRESS_URL).await();
        // On failure the last saved address is used, or the default when none was ever saved.
        if (aipd.success())
        {
          AOB.ipAddress = aipd.valueData().get("kAOBSerializationKeyIPAddress").toString();
          AOB.aobSettings.set("ipAddress", AOB.ipAddress);
        }
        else
        {
          if (AOB.aobSettings.contains("ipAddress"))
          {
            AOB.ipAddress = AOB.aobSettings.get("ipAddress").toString();
          }
        }
        
        if (AOB.logTrace()) AOB.logTrace("Our IP address is " + AOB.ipAddress);
        
        // Save settings to disk.
        if (AOB.logTrace()) AOB.logTrace("Saving ", AOB_SETTINGS_FILENAME);
        // Saved once, after the IDs, user ID, config and IP address have all been updated.
        AOB.aobSettings.save(dataFile(AOB_SETTINGS_FILENAME));
        
        //
        // Configure History Manager
        // 
        if (AOB.logTrace())
          AOB.logTrace("Configuring history manager");
        
        // Must come before refreshPlaylist(), because PlaylistRefresher reads
        // AOBHistoryManager.playcountByGroupId() for its request.
        AOBHistoryManager.configure();
        
        //
        // Load existing playlist from disk.
        //
        JValue parsedPlaylist = JValue.table(AOB.dataFile(PLAYLIST_FILENAME));
        if (storePlaylist(parsedPlaylist))
        {
          AOB.logInfo("Loaded existing playlist.");
        }

        if (AOB.logTrace()) AOB.logTrace("Configuring presentation and resource managers");
        AOBPresentationManager.configure();
        AOBResourceManager.reconfigure();
        
        // Start the session before refreshing the playlist.
        if (AOB.logTrace()) AOB.logTrace("Starting session");
        AOB.session.start();

        if (AOB.logTrace()) AOB.logTrace("Refreshing playlist");
        AOB.refreshPlaylist();
        
        // Done, set initialized flag.
        AOB.isInitialized = true;
      } // End initialization
      catch (RuntimeException e)
      {
        AOB.logError("Fatal Error while initializing RenleTor");
        AOB.logError(e.toString());
        e.printStackTrace();
        AOB.disable();
      }
    }
    
    /**
     * Rejects any JSON whose success field is not true. The playlist is swapped and
     * lastPlaylistRefreshTime set under refreshLock, and the listener is notified after the lock
     * is released. A playlist restored this way is not reported as served.
     */
    boolean storePlaylist(JValue jsonPlaylist)
    {
      if (AOB.logTrace()) AOB.logTrace("Storing playlist (1)");
      // Validate playlist refresh result.
      if (!jsonPlaylist.get("success").toLogical())
      {
        return false;
      }

      synchronized (AOB.refreshLock)
      {
        // Store new playlist.
        if (AOB.logTrace()) AOB.logTrace("Storing playlist (2)");
        AOB.playlist = new AOBPlaylist(jsonPlaylist);
        AOB.lastPlaylistRefreshTime = AOB.time();
      }
      
      AOB.updatePlaylistListener();
      return true;
    }
  }
  
  //
  // Download a new playlist.
  //
  static class PlaylistRefresher implements Runnable
  {
    /**
     * Sends the device, IDs, play history and configured zones as a JSON POST. refreshingPlaylist
     * is cleared after the try block, whether the download succeeded, failed or threw a
     * RuntimeException, so later refreshPlaylist() calls can start again. A RuntimeException also
     * disables the SDK.
     */
    public void run()
    {
      try
      {
        // Set refresh args
        JValue req = JValue.table();

        req.set("kAOBPresentationPlaylistParametersPlatform", "Android");
        req.set("kAOBPresentationPlaylistParametersUserId", AOB.userId);
        req.set("kAOBPresentationPlaylistParametersAppKey", AOB.appKey);
        req.set("kAOBPresentationPlaylistParametersCountryCode", AOBDevice.country());
        req.set("kAOBPresentationPlaylistParametersKeySDKVersion", AOB.SDK_VERSION);
        req.set("kAOBPresentationPlaylistParametersKeyDevice", AOBDevice.model());
        req.set("kAOBPresentationPlaylistParametersKeyOSVersion", AOBDevice.osVersion());
        
        req.set("kAOBPresentationPlaylistParametersGoogleIdentifierForAdvertising", AOB.aobSettings.get("gaid"));
        req.set("kAOBPresentationPlaylistParametersAndroidInstallId", AOB.aobSettings.get("installationId"));
        req.set("kAOBPresentationPlaylistParametersCurrentlyOnCellularConnection", AOBNetwork.isUsingCellular());
        req.set("kAOBPresentationPlaylistParametersLimitAdTracking", AOB.limitAdTracking);
        req.set("kAOBPresentationPlaylistParametersUserAgent", AOBDevice.userAgent());
        
        // Play counts per group come from AOBHistoryManager, which Initialization configures
        // before the first refresh.
        req.set("kAOBPresentationPlaylistParametersUserPlayCountHistory", AOBHistoryManager.playcountByGroupId());

        // Create a new JValue array to push our list of zones to.
        JValue zoneList = JValue.list();
        
        // Push the user specified zones.
        for (String zone : AOB.zoneIds)
        {
          zoneList.add(zone);
        }
        req.set("kAOBPresentationPlaylistParametersKeyZoneIds", zoneList);
        
        // Output data so developer can verify it looks good.
        if (AOB.logDebug())
        {
          AOB.logDebug("zoneList:" + zoneList);
          AOB.logDebug(req.toJSON());
          AOB.logDebug("kAOBPresentationPlaylistParametersUserPlayCountHistory");
          AOB.logDebug(AOBHistoryManager.playcountByGroupId().toString());
        }
        

        // Download playlist
        AOBDownloader downloader = new AOBDownloader(PLAYLIST_URL).setPost(req.toJSON()).await();
        
        if (downloader.success())
        {
          // Get raw playlist
          JValue parsedJson = downloader.valueData();
          
          // attempt to store playlist.
          if (storePlaylist(parsedJson))
          {
            // Save playlist JSON to file
            if (AOB.logTrace())
              AOB.logTrace("Saving new playlist.");
            // Written only after a successful parse and store, so the file Initialization restores
            // on the next launch always held success true.
            parsedJson.save(AOB.dataFile(PLAYLIST_FILENAME));
          }
        }
      }
      catch (RuntimeException e)
      {
        AOB.logError("Error refreshing AdConfig");
        AOB.logError(e.toString());
        e.printStackTrace();

        AOB.disable();
      }
      
      // Set refresh complete flag.
      synchronized (AOB.refreshLock)
      {
        AOB.refreshingPlaylist = false;
        
      }

      System.gc();
    }
    
    /**
     * Runs while refreshingPlaylist is still true, so zoneStatus() keeps answering
     * STATUS_UNAVAILABLE until run() clears the flag. On rejection, the server's error field is
     * logged and the old playlist stays in place. On success, the new playlist is reported as
     * served and the listener is updated.
     */
    boolean storePlaylist(JValue jsonPlaylist)
    {
      // Validate playlist refresh result.
      if (!jsonPlaylist.get("success").toLogical())
      {
        AOB.logError("Error downloading playlist: " + jsonPlaylist.get("error"));
        return false;
      }
      AOB.playlist = new AOBPlaylist(jsonPlaylist);
      AOBReportingManager.reportPlaylistServed(AOB.playlist);
      AOB.updatePlaylistListener();
      return true;
    }
  }
}
