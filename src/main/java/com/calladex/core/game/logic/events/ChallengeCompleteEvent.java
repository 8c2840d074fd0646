package com.calladex.core.game.logic.events;

/**
 * Sent when a challenge has been completed. This event should be handled by components that have something to do
 * with the challenge.
 */
public class ChallengeCompleteEvent extends GenericEvent {
	/** Id of the completed challenge. */
	private int challengeId;
	
	/**
	 * Constructor.
	 * @param challengeId Id of the completed challenge.
	 */
	public ChallengeCompleteEvent(final int challengeId) {
		// Only the CHALLENGESTATUS bit is set, so this event is identified to the event system by
		// that flag alone.
		super.setEventFlags(EventFlags.CHALLENGESTATUS);
		this.challengeId = challengeId;
	}
	
	/**
	 * Getter for the challenge ID.
	 * @return Id of the challenge that was completed
	 */
	public int getChallengeId() {
		return challengeId;
	}
}
