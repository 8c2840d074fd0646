package com.calladex.core.game.logic.events;

import android.location.Location;

/**
 * Location update object. Holds a copy of the current location. Always has the LOCATION flag set.
 */
public class LocationEvent extends GenericEvent {
	/** Current location data. */
	private Location location;
	
	/**
	 * Constructor.
	 * @param location Current location data
	 */
	public LocationEvent(final Location location) {
		super.setEventFlags(EventFlags.LOCATION);
		// Copied so that later updates to the caller's Location object do not change the position
		// this event carries.
		this.location = new Location(location);
	}
	
	/**
	 * Getter for the current location data.
	 * @return Current location data.
	 */
	public Location getLocation() {
		return this.location;
	}
}
