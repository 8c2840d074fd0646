package com.calladex.core.game.logic.events;

/**
 * Triggered when a player sees a ghost in the Ghostview. Always has a GHOST and VISUAL flag set.
 */
public class GhostSeenEvent extends GenericEvent {
	/** ID of the ghost that was seen. */
	private int ghostId;
	
	/**
	 * Constructor.
	 * @param ghostId ID of the ghost that was seen.
	 */
	public GhostSeenEvent(final int ghostId) {
		// Same flag pair as GhostPhotoTakenEvent, so handlers must tell the two apart by event
		// type.
		super.setEventFlags(EventFlags.GHOST | EventFlags.VISUAL);
		this.ghostId = ghostId;
	}
	
	/**
	 * Getter for the ghost ID.
	 * @return ID of the ghost that was seen.
	 */
	public int getGhostId() {
		return this.ghostId;
	}
}
