package com.renletor.sdk;

/** A simple listener for asynchronously receiving updates to the list of available zones on the zone playlist of the current device.
 */
public interface RenleTorPlaylistListener {
	
	/** The callback for the listener.
	 * @param playlist The list of available zones on the zone playlist of the current device.
	 */
	public void onPlaylistUpdate(RenleTorPresentationInfo[] playlist);
}
