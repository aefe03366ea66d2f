/*
 * Wraps one playlist entry of a zone. It takes the presentation id from the entry, asks
 * AOBPresentationManager for that presentation at the entry's modification time and queues the
 * optional icon for caching. Its status combines the manager's presentation map, the history's
 * play cap and the resource cache. didBecomeReady turns that status into a one-time ready signal.
 */
package com.renletor.sdk;

/* package */class AOBPlaylistItem
{
  AOBZone zone;
  JValue info;
  int id;
  /**
   * Starts at -1 so the first didBecomeReady call that sees status 0 reports true.
   */
  int previousStatus = -1;

  AOBPlaylistItem(AOBZone zone, JValue info)
  {
    this.zone = zone;
    this.info = info;
    JValue presentationId = info.get("kAOBPresentationPlaylistPresentationId");
    id = presentationId.toInt();
    AOBPresentationManager.request(presentationId,
      info.get("kAOBPresentationPlaylistPresentationModificationTime").toDouble());
    String iconURL = iconURL();
    if (iconURL != null)
      AOBResourceManager.cache(iconURL);
    if (AOB.logTrace())
      AOB.logTrace("zone:" + zone.id + " item:" + id + " daily cap:" + dailyCap() + " lifetime cap:"
        + lifetimeCap());
  }

  int dailyCap()
  {
    return info.get("kAOBPresentationPlaylistDailyCap").toInt();
  }

  boolean didBecomeReady()
  {
    int status = status();
    // True only on the change into 0: statuses 2, 0, 0 give false, true, false.
    boolean didBecomeReady = status != previousStatus && status == 0;
    previousStatus = status;
    return didBecomeReady;
  }

  AOBPresentation getPresentation()
  {
    return AOBPresentationManager.presentations.get(id);
  }

  int groupId()
  {
    return info.get("kAOBPresentationPlaylistPresentationGroupId").toInt();
  }

  boolean hasReachedPlayCap()
  {
    // A presentation not yet in the manager's map reports DOWNLOADING, so this stays false until
    // it arrives, even if the cap is reached.
    return status() == AOBZone.STATUS_CAPPED;
  }

  String iconURL()
  {
    JValue v = info.get("kAOBPresentationPlaylistClientDisplayIconURL");
    if (v.exists())
      return v.toString();
    return null;
  }

  boolean isReady()
  {
    return isReady(false);
  }

  boolean isReady(boolean ignoreDailyCap)
  {
    return status(ignoreDailyCap) == AOBZone.STATUS_READY;
  }

  int lifetimeCap()
  {
    return info.get("kAOBPresentationPlaylistLifetimeCap").toInt();
  }

  int status()
  {
    return status(false);
  }

  // READY, CAPPED when the play cap is reached, DOWNLOADING while resources are missing
  int status(boolean ignoreDailyCap)
  {
    // Checks run in this order: a missing presentation gives DOWNLOADING before any cap check, and
    // with ignoreDailyCap the history is not consulted at all.
    AOBPresentation presentation = AOBPresentationManager.presentations.get(id);
    if (presentation != null)
    {
      if (ignoreDailyCap || !AOBHistoryManager.hasReachedPlayCap(this))
      {
        boolean ready = true;
        String iconURL = iconURL();
        // An item with an icon is ready only once that icon is cached, as well as the
        // presentation's own resources.
        if (iconURL != null)
          ready = AOBResourceManager.isCached(iconURL);
        if (ready)
          ready = presentation.isReady();
        if (ready)
          return AOBZone.STATUS_READY;
      }
      else
        return AOBZone.STATUS_CAPPED;
    }
    return AOBZone.STATUS_DOWNLOADING;
  }

  String title()
  {
    JValue v = info.get("kAOBPresentationPlaylistClientDisplayTitle");
    if (v.exists())
      return v.toString();
    // Falls back to the title in the presentation's info, which needs the presentation to be in
    // AOBPresentationManager.presentations.
    return getPresentation().info.get("kAOBAvailablePresentationsSerializationTitleKey").toString();
  }
}
