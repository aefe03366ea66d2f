package com.renletor.sdk;

/**
 * RenleTorPresentationArgs is used to specify optional parameters about an upcoming call to RenleTor.show().
 */
public class RenleTorPresentationArgs {
	/**
	 * (internal use only)
	 */
	AOBPlaylistItem playlistItem; //from specified zone playlist
	
	
	/**
	 * The zone Id string.
	 */
	String zoneId;
	/**
	 * The optional listener, of type {@link RenleTorPresentationListener}.
	 * @see RenleTorPresentationListener
	 */
	RenleTorPresentationListener listener;
	
	/**
	 * The optional data parameter for use in selection of one particular presentation.
	 */
	Object data;
	
	/**
	 * Constructs RenleTorPresentationArgs with a zone ID.
	 * @param zoneId The zone ID string, as per App OnBoard directions.
	 */
	public RenleTorPresentationArgs(String zoneId) {
		// Listener and data stay null until they are set.
		this.zoneId = zoneId;
	}

	/**
	 * Constructs RenleTorPresentationArgs with a zone ID and listener, allowing for quick, concise syntax.
	 * @param zoneId The zone ID string, as per App OnBoard directions.
	 * @param listener Instance of your implementation of {@link RenleTorPresentationListener}.
	 */
	public RenleTorPresentationArgs(String zoneId, RenleTorPresentationListener listener) {
		// Passing null here is the same as having no listener.
		this.zoneId = zoneId;
		this.listener = listener;
	}
	
	/**
	 * Optionally specify an object to associate with this presentation;
	 * this can be a reference to any object, such as a string, or some other data.
	 * @param data The object to associate with this zone.
	 * @return Returns the updated presentation arguments, allowing for chaining.
	 */
	public RenleTorPresentationArgs setData(Object data) {
		this.data = data;
		return this;
	}

	/**
	 * Optionally specify an {@link RenleTorPresentationListener} to receive notifications during various stages of your presentation. Note that you can have only one listener at a time.
	 * @param listener The listener instance to attach to this presentation.
	 * @return Returns the updated presentation arguments, allowing for chaining.
	 * @see RenleTorPresentationListener
	 */
	public RenleTorPresentationArgs setListener(RenleTorPresentationListener listener) {
		// Replaces any earlier listener, so only the last one set is kept.
		this.listener = listener;
		return this;
	}
}
