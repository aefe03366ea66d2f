package com.renletor.sdk;

// AOBHistoryManager is used by AOB to track ad history.
class AOBHistoryManager {
	/**
	 * configure() loads history once; reconfigure() forces a reload from disk.
	 */
	static boolean isConfigured = false;
	static JValue info = JValue.table();
	static final String FILENAME = "history.json";
	
	static void reconfigure() {
		isConfigured = false;
		configure();
	}

	static void configure() {
		if (isConfigured) return;
		isConfigured = true;		
		if (AOB.logTrace()) AOB.logTrace("Configuring AOBHistoryManager");
		info = JValue.table(AOB.dataFile(FILENAME));
	}
	
	static boolean hasReachedPlayCap(AOBPlaylistItem item) {
		return update(item, false);
	}
	
	// Returns the current play index for the playlist and optionally advances it.
	static int playIndex(String playlistId, int length, boolean advance) {
		// length must be above 0. For example, with length 3 and a stored 2, advancing stores 0
		// and returns 2.
		JValue pi = info.ensureTable("playlist").ensureTable(playlistId);
		int i = pi.get("playIndex").toInt();
		if (advance) {
			if (AOB.logTrace()) AOB.logTrace("Playing index " + i);
			pi.set("playIndex", (i+1) % length);
			save();
		}
		return i % length;
	}
	
	static JValue playcountByGroupId() {
		return info.ensureTable("playcount_by_group_id");
	}
	
	// Call whenever the given ad is displayed
	static void recordPlay(AOBPlaylistItem item) {
		update(item, true);
	}
	
	/**
	 * Not saved here; it is persisted by the next save().
	 */
	static void resetPlayIndex(String playlistId) {
		info.ensureTable("playlist").ensureTable(playlistId).set("playIndex", 0.0);
	}

	static void save() {
		if (AOB.logTrace()) {
			AOB.logTrace("Saving ", FILENAME);
			AOB.logTrace(info.toJSON());
		}
		info.save(AOB.dataFile(FILENAME));
	}
	
	// update checks whether or not the ad has reached it's play cap,
	// and also optionally records a play, if shouldRecordPlay is true.
	//
	// Returns "isAdCapped"
	static boolean update(AOBPlaylistItem item, boolean shouldRecordPlay) {
		// datestamp is the current time in days
		String datestamp = "" + (int)(AOB.time()/(60*60*24.0));
		String groupID = "" + item.groupId();
		
		// Determine whether the ad has reached its daily play cap
		JValue daily = info.ensureTable("daily").ensureTable(datestamp).ensureTable(item.zone.id);
		int dailyCap = item.dailyCap();
		
		boolean capReached = false;
		// A negative cap means no cap; a cap of 0 is always reached.
		if (dailyCap >= 0 && daily.get(groupID).toInt() >= dailyCap) capReached = true;
		
		// Determine whether the ad has reached its lifetime play cap
		JValue lifetimeCap = info.ensureTable("lifetime").ensureTable(item.zone.id);
		int lifetimeCapValue = item.lifetimeCap();
		if (lifetimeCapValue >= 0 && lifetimeCap.get(groupID).toInt() >= lifetimeCapValue) capReached = true;
		
		// Caps are checked before counting, so the result reflects counts before this play.
		if (shouldRecordPlay) {
			daily.set(groupID, daily.get(groupID).toInt()+1);
			lifetimeCap.set(groupID, lifetimeCap.get(groupID).toInt()+1);
			// This count is per group across all zones, unlike daily and lifetime.
			JValue lifetimePlaycountForGroupId = playcountByGroupId();
			String lifetimePlaycountKey = "" + item.groupId();
			lifetimePlaycountForGroupId.set(lifetimePlaycountKey, lifetimePlaycountForGroupId.get(lifetimePlaycountKey).toInt()+1);
			save();
		}
		
		return capReached;
	}	
}
