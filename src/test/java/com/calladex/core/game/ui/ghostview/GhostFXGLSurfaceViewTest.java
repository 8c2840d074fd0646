package com.calladex.core.game.ui.ghostview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.calladex.core.game.ui.ghostview.effect.GhostEffectRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The view hands the ghost calls on to its GhostEffectRenderer. Robolectric has no GL, so nothing
 * is drawn: the renderer's recorded state is checked instead.
 */
@RunWith(RobolectricTestRunner.class)
public class GhostFXGLSurfaceViewTest {

	private static final float[] HIDDEN = { Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY };

	@Test
	public void ghostCallsReachTheRenderer() {
		GhostFXGLSurfaceView view = new GhostFXGLSurfaceView(RuntimeEnvironment.getApplication());
		GhostEffectRenderer renderer = ReflectionHelpers.getField(view, "renderer");
		assertNotNull(renderer);
		// The two masks stay power-of-two repeating textures.
		Bitmap mask1 = ReflectionHelpers.getField(renderer, "mask1");
		Bitmap mask2 = ReflectionHelpers.getField(renderer, "mask2");
		assertEquals(64, mask1.getWidth());
		assertEquals(64, mask1.getHeight());
		assertEquals(64, mask2.getWidth());
		assertEquals(64, mask2.getHeight());

		assertArrayEquals(HIDDEN, view.getGhostPosition(), 0f);
		view.setGhostPosition(120, 80);
		assertArrayEquals(new float[] { 120f, 80f }, view.getGhostPosition(), 0f);
		view.hideGhost();
		assertArrayEquals(HIDDEN, view.getGhostPosition(), 0f);

		Bitmap ghost = Bitmap.createBitmap(32, 48, Bitmap.Config.ARGB_8888);
		view.setGhostImage(ghost, "fx");
		assertSame(ghost, ReflectionHelpers.getField(renderer, "effectTexture"));
		assertEquals("fx", ReflectionHelpers.getField(renderer, "effect"));
		assertTrue((Boolean) ReflectionHelpers.getField(renderer, "effectChange"));

		view.setGhostPosition(10, 20);
		view.clearGhost();
		assertNull(ReflectionHelpers.getField(renderer, "effectTexture"));
		assertNull(ReflectionHelpers.getField(renderer, "effect"));
		assertArrayEquals(HIDDEN, view.getGhostPosition(), 0f);

		view.enableEffect(ghost, null);
		assertSame(ghost, ReflectionHelpers.getField(renderer, "effectTexture"));
	}
}
