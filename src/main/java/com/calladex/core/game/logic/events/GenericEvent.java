package com.calladex.core.game.logic.events;

/**
 * Every event passed to the EventSystem extends this class. An event should only contain its necessary fields
 * needed for future use. There is no use in passing e.g. a full pair of Ghost and DynamicRuntimeChallenge objects if
 * only the Ghost Id is going to be used.
 */
public abstract class GenericEvent {
	/** Flags for this event. */
	private int eventFlags;
	
	/**
	 * Setter for the event flags.
	 * @param flags New flags to set
	 */
	public void setEventFlags(final int flags) {
		// Replaces the whole mask instead of OR-ing into it. Subclass constructors call this once
		// to fix their flags.
		this.eventFlags = flags;
	}
	
	/**
	 * Getter for the event flags.
	 * @return Flags for this event.
	 */
	public int getEventFlags() {
		// Returns 0 if no flags were ever set.
		return this.eventFlags;
	}
}
