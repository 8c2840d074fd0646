/*
 * One draw pass: a glBlendFunc destination mode, two mask scroll timers, and two Stage slots,
 * ghost then mask, whose texture names and padded sizes GhostEffectRenderer fills.
 */
package com.calladex.core.game.ui.ghostview.effect;

import javax.microedition.khronos.opengles.GL10;

public class Pass {
	
	protected int blendMode;
	protected RollingValue scrollX = new RollingValue();
	protected RollingValue scrollY = new RollingValue();

	protected Stage[] stages = new Stage[] {
		new Stage(),
		new Stage()
	};

	public Pass(int blendMode) {
		this.blendMode = blendMode;
	}

	public void destroy(GL10 gl) {
		for (Stage stage : this.stages) {
			stage.destroy(gl);
		}
	}

	public class Stage {
		protected int[] textures = new int[1];
		protected float[] size = new float[2];

		/**
		 * @return the textureID
		 */
		public int getTextureID() {
			return textures[0];
		}

		public void destroy(GL10 gl) {
			// Name 0 means no texture, so repeat calls delete nothing.
			if ((this.textures[0]) != 0) {
				gl.glDeleteTextures(1, this.textures, 0);
				this.textures[0] = 0;

			}
		}
	}
}
