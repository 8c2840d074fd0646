package com.calladex.core.game.logic.events;

/**
 * Sent when the sound pad of an encounter should fade out. Always has the AUDIO flag set.
 */
public class SoundPadFadeOutEvent extends GenericEvent {
	/** ID of the encounter that created the sound pad. */
	private int encounterId;
	
	/**
	 * Constructor.
	 * @param encounterId Ghost encounter ID of the pad that should fade out.
	 */
	public SoundPadFadeOutEvent(final int encounterId) {
		// Shares the AUDIO flag with SingleSoundEffectPlayedEvent, so an AUDIO handler receives
		// both and must check the event type.
		super.setEventFlags(EventFlags.AUDIO);
		this.encounterId = encounterId;
	}
	
	/**
	 * Ghost encounter ID getter.
	 * @return ID of the encounter that created the sound pad.
	 */
	public int getEncounterId() {
		return this.encounterId;
	}
}
