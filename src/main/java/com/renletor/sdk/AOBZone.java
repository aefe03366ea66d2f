package com.renletor.sdk;

import android.content.Intent;

/**
 * One ad zone, whose playlist is built from the zone info entries.
 */
class AOBZone {
	static final int STATUS_READY = 0;
	static final int STATUS_INVALID = 1;
	static final int STATUS_UNAVAILABLE = 2;
	static final int STATUS_NO_FILL = 3;
	static final int STATUS_DOWNLOADING = 4;
	static final int STATUS_NOT_READY = 5;
	static final int STATUS_CAPPED = 6;
	String id;
	JValue info;
    AOBPlaylistItem[] playlist;
	
	AOBZone(String zoneId, JValue zoneInfo) {
		this.id = zoneId;
		this.info = zoneInfo;

		// An empty zone info gives an empty playlist, which status() reports as NO_FILL.
		int count = zoneInfo.count();
		
		playlist = new AOBPlaylistItem[count];
		
		AOB.logInfo("Zone " + zoneId + " contains a size " + count + " playlist.");
		for (int i = 0; i < count; i++)
			playlist[i] = new AOBPlaylistItem(this, zoneInfo.get(i));
	}

	AOBPlaylistItem getNextPlaylistItem() {
	    // Peeks with first=false, while show() picks with first=true.
	    return playlist[AOBHistoryManager.playIndex(id, playlist.length, false /*not first*/)];
	}
	
	AOBPresentation show(RenleTorPresentationArgs args) {
	    // If specific presentation not requested, let the history manager
	    // pick the next playlist item.
	    if(args.playlistItem == null)
    	    args.playlistItem = playlist[AOBHistoryManager.playIndex(id, playlist.length, true /*first*/)];
	        
        // The play is recorded before launch, so it counts even if the activity never starts.
        AOBHistoryManager.recordPlay(args.playlistItem); // Play counts increment immediately.
        
        AOB.currentZone = this;
        AOB.currentPlaylistItem = args.playlistItem;
        // This must be set before the activity starts, because sound files resolve through it.
        AOB.currentPresentation = args.playlistItem.getPresentation(); 
	      
        // Remember, NO more checks after this, like isDisabled -- this code sometimes runs in both activities!!!!!
        if(AOB.logTrace()) AOB.logTrace("Showing presentation " + 
                AOB.currentPresentation.id + 
                ", group id " + args.playlistItem.groupId() + 
                ", zone " + id);
          
        // Create and launch RenleTor activity.
        AOB.logInfo("Launching RenleTorActivity");
        // The new activity picks up its controller from this static field.
        RenleTorActivity.controllerArg = new AOBController();
        AOB.controller = RenleTorActivity.controllerArg;
        Intent intent = new Intent(AOB.activity(), RenleTorActivity.class);
        // With apk assets the transition is instant and the host activity finishes, so the
        // presentation activity replaces it.
        if(AOB.apkAssets != null) {
        	// If using Apk assets, don't fade until fully recreated.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        AOB.activity().startActivity(intent);
        if(AOB.apkAssets != null) {
        	// If using Apk assets, don't fade until fully recreated.
        	AOB.activity().overridePendingTransition(0, 0); // Disable shutdown animation
        }
            
        if(AOB.apkAssets != null) {
            AOB.activity().finish();
        }

        return AOB.currentPresentation;
    }

    boolean didPresentationsBecomeReady() {
    	// TODO: lazy evaluation of didBecomeReady?
		for(int i=0;i<playlist.length;i++) 
			if(playlist[i].didBecomeReady()) 
				return true;
		return false;
	}
    
    int status() {
    	// Order of checks: empty gives NO_FILL, every item capped gives CAPPED, and otherwise the
    	// status is taken from the item the history manager picks.
    	if(playlist.length == 0) return STATUS_NO_FILL;
        
        // If all are capped, return capped.
        boolean allAreCapped = true;
        for(int i=0;i<playlist.length;i++) {
            if(!playlist[i].hasReachedPlayCap()) { 
                allAreCapped = false;
                break;
            }
        }
        if(allAreCapped) return STATUS_CAPPED;
        
        // Find one that can be shown.
        return playlist[AOBHistoryManager.playIndex(id, playlist.length, false /*not first*/)].status();
    }

    // Return number of playlist items not reached play cap.
    int uncappedPlayableCount() {
        int count = 0;
        for(int i=0;i<playlist.length;i++) 
            if(!playlist[i].hasReachedPlayCap()) 
                count ++;
        return count;
    }	
}
