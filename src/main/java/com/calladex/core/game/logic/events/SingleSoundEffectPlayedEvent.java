package com.calladex.core.game.logic.events;

import com.calladex.core.game.logic.audio.SingleSoundEffect;

/**
 * A static sound effect has played. Always has the AUDIO flag set.
 */
public class SingleSoundEffectPlayedEvent extends GenericEvent {
	/** Id of the encounter on which this sound is based. */
	private int encounterId;
	
	/** The type of sound effect that played. */
	private SingleSoundEffect effect;
	
	/**
	 * Constructor.
	 * @param encounterId ID of the encounter on which this sound is based.
	 * @param effect The type of sound effect that played.
	 */
	public SingleSoundEffectPlayedEvent(int encounterId, SingleSoundEffect effect) {
		// Shares the AUDIO flag with SoundPadFadeOutEvent, so handlers must check the event type.
		super.setEventFlags(EventFlags.AUDIO);
		this.encounterId = encounterId;
		// The effect is stored as given, without a check for null.
		this.effect = effect;
	}
	
	/**
	 * Ghost encounter ID getter.
	 * @return ID of the encounter on which this sound is based.
	 */
	public int getEncounterId() {
		return this.encounterId;
	}
	
	/**
	 * Getter for the type of sound effect that played.
	 */
	public SingleSoundEffect getSoundEffect() {
		return this.effect;
	}
}
