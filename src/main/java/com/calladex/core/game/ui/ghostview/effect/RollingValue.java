/*
 * Advances value from min by scale per second of dt and, once past max, pulls it back by one range
 * per update.
 */
package com.calladex.core.game.ui.ghostview.effect;

public class RollingValue {
	private float value;
	private float min;
	private float scale;
	private float max;
	private float range;

	public void reset(float min, float max, float scale) {
		this.min = min;
		this.max = max;
		this.range = max - min;
		this.scale = scale;

		this.value = this.min;
	}

	public void update(float dt) {
		value += dt * scale;

		if (value > max) {
			value -= range;
		}
	}

	public float getValue() {
		return value;
	}
}
