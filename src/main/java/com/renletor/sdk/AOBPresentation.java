/*
 * Builds one presentation from its info JSON, reading the id, version and definition. Every
 * resource URL is the remote base path from the definition plus a filename. cacheResources asks
 * AOBResourceManager for the listed files, segments.json, the video and the native-ad icon, and
 * isReady checks most of that set in the cache, so the two must change together. getFile and
 * getFilepath return local copies only once they are cached.
 */
package com.renletor.sdk;

import java.io.File;

/* package */class AOBPresentation
{
  int id;
  int version;
  String baseURL;
  JValue info;
  JValue definition;

  AOBPresentation(JValue json)
  {
    info = json;
    id = info.get("kAOBAvailablePresentationsSerializationIdKey").toInt();
    version = info.get("kAOBAvailablePresentationsSerializationVersionKey").toInt();
    definition = info.get("kAOBAvailablePresentationsSerializationDefinitionKey");
    baseURL = definition.get("kAOBPresentationSerializationKeyResourceManager")
      .get("kAOBPresentationSerializationKeyResourceRemotePath").toString();
    // Ensures one slash between base and filename: "assets/p12" becomes "assets/p12/", so "a.png"
    // yields "assets/p12/a.png".
    if (!baseURL.endsWith("/"))
      baseURL += '/';
    if (AOB.logTrace())
      AOB.logTrace("Created presentation " + id);
  }

  /**
   * Caches the presentation's resources so they are available locally.
   */
  void cacheResources()
  {
    if (AOB.logTrace())
      AOB.logTrace("Caching resources for presentation " + id);

    // Cache the listed resources, except videos.
    JValue resources = definition.get("kAOBPresentationSerializationKeyResourceManager")
      .get("kAOBPresentationSerializationKeyResourceList");
    for (int i = 0; i < resources.count(); i++)
    {
      String filename = resources.get(i).get("kAOBPresentationSerializationKeyResourceFilename").toString();
      String url = baseURL + filename;
      // A listed .mp4 is skipped here because the video is fetched at one of the two fixed paths
      // below.
      if (!url.endsWith(".mp4"))
        AOBResourceManager.cache(url);
    }

    // Cache the segments file.
    AOBResourceManager.cache(baseURL + "segments.json");

    // Cache the video, which may be at video.mp4 or video/video.mp4.
    String video1 = baseURL + "video.mp4";
    String video2 = baseURL + "video/video.mp4";
    // Keeps whichever video path is already cached; otherwise asks for both, and the one that
    // the server has is kept.
    if (AOBResourceManager.isCached(video1))
      AOBResourceManager.cache(video1);
    else if (AOBResourceManager.isCached(video2))
      AOBResourceManager.cache(video2);
    else
    {
      AOBResourceManager.cache(video1);
      AOBResourceManager.cache(video2);
    }

    // Cache the native ad icon.
    String iconURL = iconURL();
    if (iconURL != null)
      AOBResourceManager.cache(iconURL);
  }

  File getFile(String filename)
  {
    String url = baseURL + filename;
    // Returns null rather than a file while the URL is not yet cached, so callers must check for
    // null.
    if (!AOBResourceManager.isCached(url))
      return null;
    return AOBResourceManager.resourceFile(url);
  }

  String getFilepath(String filename)
  {
    String url = baseURL + filename;
    if (!AOBResourceManager.isCached(url))
      return null;
    return AOBResourceManager.resourceFilepath(url);
  }

  String iconURL()
  {
    JValue icon = definition.get("kAOBPresentationNativeAd")
      .get("kAOBPresentationNativeAdIconResource");
    if (icon.exists())
    {
      String filename = icon.get("kAOBPresentationSerializationKeyResourceFilename").toString();
      return baseURL + filename;
    }
    return null;
  }

  boolean isLandscape()
  {
    return definition.get("kAOBPresentationSerializationKeyPresentationOrientation")
      .equals("kAOBPresentationSerializationValuePresentationOrientationLandscape");
  }

  boolean isPortrait()
  {
    // Any orientation other than the landscape value, including a missing one, counts as portrait.
    return !isLandscape();
  }

  boolean isReady()
  {
    JValue resources = definition.get("kAOBPresentationSerializationKeyResourceManager")
      .get("kAOBPresentationSerializationKeyResourceList");
    for (int i = 0; i < resources.count(); i++)
    {
      String filename = resources.get(i).get("kAOBPresentationSerializationKeyResourceFilename").toString();
      String url = baseURL + filename;
      // Listed video resources are not required to be cached.
      if (url.endsWith(".mp4"))
        continue;
      if (!AOBResourceManager.isCached(url))
        return false;
    }
    // Besides the listed files, segments.json and one of the two video paths must be cached,
    // matching what cacheResources requests; the icon is not checked here.
    if (!AOBResourceManager.isCached(baseURL + "segments.json"))
      return false;
    String video1 = baseURL + "video.mp4";
    String video2 = baseURL + "video/video.mp4";
    // Either video path is enough.
    return AOBResourceManager.isCached(video1) || AOBResourceManager.isCached(video2);
  }
}
