/*
 * Returns amplitude times sin(phase + 2π × frequency × value), so frequency counts cycles per unit
 * of value.
 */
package com.calladex.core.game.ui.ghostview.effect;

public class SineWave {
	private float phase;
	private float frequency;
	private float amplitude;

	public SineWave(float frequency, float phase, float amplitude) {
		this.frequency = frequency;
		this.phase = phase;
		this.amplitude = amplitude;
	}

	public float sample(float value) {
		return (float) (amplitude * Math.sin(phase + frequency * value * 2.0f * Math.PI));
	}
}
