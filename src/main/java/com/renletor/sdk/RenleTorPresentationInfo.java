package com.renletor.sdk;

import android.graphics.Bitmap;

/**
 * An entity representing various information about a zone.
 * 
 * RenleTorPresentationInfo wraps a playlistItem, to provide a simpler view of the playlist and of App OnBoard in general.
 */
public class RenleTorPresentationInfo {
	
	AOBImage image;
	AOBZone zone;
	AOBPlaylistItem playlistItem;
	
	/** Retrieves the playlist image, creating a blank image if the item has no icon URL.
	 * @param size size in pixels
	 */
	public Bitmap icon(int size) {
		// After the first call the cached image is returned whatever size is asked for.
		if (image != null) {
			return image.bitmap;
		}
		String iconURL = playlistItem.iconURL();
		if (iconURL == null) {
			// A blank square of the requested size.
			image = new AOBImage(size, size);
		} else {
			image = AOBResourceManager.icon(iconURL, size);
		}
		return image.bitmap;
	}
	
	/** Retrieves the playlist image.
	 * @param size size in dp
	 */
	public Bitmap icon(double size) {
		// The size in dp is converted to pixels first.
		return icon(AOBDevice.pixels(size));
	}
	
	/** Retrieves the name (title) of the presentation.
	 */
	public String name() {
		return playlistItem.title();
	}
	
	/** Retrieves the id number of the presentation.
	 */
	public int presentationId() {
		return playlistItem.getPresentation().id;
	}
	
	RenleTorPresentationInfo(AOBZone zone, AOBPlaylistItem playlistItem) {
		this.zone = zone;
		this.playlistItem = playlistItem;
	}
	
	/** Shows the presentation with no additional arguments. This is a convenient shortcut for show(new RenleTorPresentationArgs(zone.id)).
	 * @see #show(RenleTorPresentationArgs)
	 */
	public boolean show() {
		return show(new RenleTorPresentationArgs(zone.id));
	}
	
	/** Shows the presentation using the specified presentation arguments.
	 * @param args The arguments used for show; note that any zone id in these arguments will be overridden by this presentation's zone
	 * @see #show()
	 */
	public boolean show(RenleTorPresentationArgs args) {
		// This item's zone always replaces any zone id in args.
		if (args == null) {
			args = new RenleTorPresentationArgs(zone.id);
		} else {
			args.zoneId = zone.id; //this presentation's zone always takes precedence
		}
		// When the SDK is disabled, nothing is shown.
		if (AOB.isDisabled) {
			return false;
		}
		args.playlistItem = playlistItem;
		// A runtime failure during show disables the whole SDK and returns false.
		try {
			return AOB.show(args);
		} catch (RuntimeException e) {
			AOB.logError(e.toString());
			e.printStackTrace();
			AOB.disable();
			return false;
		}
	}
}
