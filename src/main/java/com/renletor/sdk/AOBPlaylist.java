/*
 * Holds one zone for each id in AOB.zoneIds, built from the "kAOBSerializationKeyZones" table of a
 * playlist JSON, and sends zone queries and show calls to the zone whose id matches. Building it
 * resets each zone's play index in the history and saves the history once. It then downloads the
 * presentations that request calls have queued so far, through AOBPresentationManager.
 */
package com.renletor.sdk;

/* package */class AOBPlaylist
{
  AOBZone[] zones;
  double timestamp;

  AOBPlaylist(JValue json)
  {
    // Records when the playlist was built, in AOB.time() units.
    timestamp = AOB.time();
    JValue zonesValue = json.get("kAOBSerializationKeyZones");
    zones = new AOBZone[AOB.zoneIds.length];
    for (int i = 0; i < AOB.zoneIds.length; i++)
    {
      String zoneId = AOB.zoneIds[i];
      // zones[i] lines up with AOB.zoneIds[i].
      zones[i] = new AOBZone(zoneId, zonesValue.get(zoneId));
      AOBHistoryManager.resetPlayIndex(zoneId);
    }
    AOBHistoryManager.save();
    // Runs only after every zone exists, so that one download covers the ids queued while the
    // zones were built.
    AOBPresentationManager.downloadRequestedPresentations();
  }

  boolean didPresentationsBecomeReady()
  {
    // Stops at the first zone that reports true, so later zones are not polled on that call.
    for (int i = 0; i < zones.length; i++)
      if (zones[i].didPresentationsBecomeReady())
        return true;
    return false;
  }

  AOBPlaylistItem getNextPlaylistItem(String zoneId)
  {
    for (int i = 0; i < zones.length; i++)
      if (zoneId.equals(zones[i].id))
        return zones[i].getNextPlaylistItem();
    // Reached only when zoneId matches no zone.
    throw new RenleTorException("[INTERNAL] AOBPlaylist.showPresentationForZone() called " +
                                  "with no presentations available.");
  }

  AOBPresentation showPresentationForZone(RenleTorPresentationArgs args)
  {
    for (int i = 0; i < zones.length; i++)
      if (args.zoneId.equals(zones[i].id))
        return zones[i].show(args);
    throw new RenleTorException("[INTERNAL] AOBPlaylist.showPresentationForZone() called " +
                                  "with no presentations available.");
  }

  int zoneStatus(String zoneId)
  {
    for (int i = 0; i < zones.length; i++)
      if (zoneId.equals(zones[i].id))
        return zones[i].status();
    // Returned when no zone has the given id.
    return 1;
  }
}
