package com.calladex.core.game.logic.events;

import android.location.Location;

/**
 * Triggered when a player takes a photo in the Ghostview. Always has a GHOST and VISUAL flag set.
 */
public class GhostPhotoTakenEvent extends GenericEvent {
	/** Id of the encounter in the shot. */
	private int encounterId;
	
	/** Path for the ghost photo's location. */
	private String ghostPhoto;
	
	/** Location information of the player. */
	private Location location;
	
	/**
	 * Constructor.
	 * @param encounterId ID of the encounter in the shot.
	 * @param ghostPhoto Path to the saved ghost photo file.
	 * @param location Location information of the player, copied.
	 */
	public GhostPhotoTakenEvent(final int encounterId, final String ghostPhoto, final Location location) {
		// Both bits are set, 32 | 64 = 96, so handlers for either GHOST or VISUAL match this
		// event.
		super.setEventFlags(EventFlags.GHOST | EventFlags.VISUAL);
		this.encounterId = encounterId;
		this.ghostPhoto = ghostPhoto;
		// Copied so that later changes to the caller's Location object do not alter the position
		// stored in this event.
		this.location = new Location(location);
	}
	
	/**
	 * Getter for the encounter ID.
	 * @return ID of the encounter in the shot.
	 */
	public int getEncounterId() {
		return this.encounterId;
	}
	
	/**
	 * Getter for the ghost photo path.
	 * @return Path to the saved ghost photo file
	 */
	public String getGhostPhoto() {
		return this.ghostPhoto;
	}
	
	/**
	 * Getter for the location.
	 * @return Location information of the player.
	 */
	public Location getLocation() {
		// Returns the stored copy itself, so changes made through this reference alter the event's
		// location.
		return this.location;
	}
}
