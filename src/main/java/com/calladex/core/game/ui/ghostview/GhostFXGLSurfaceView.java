package com.calladex.core.game.ui.ghostview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import com.calladex.core.R;
import com.calladex.core.game.ui.ghostview.effect.GhostEffectRenderer;

/**
 * The translucent GL view laid over the camera preview. It draws the ghost through
 * GhostEffectRenderer and clears everything else to transparent, so the preview shows through.
 * Every ghost call is handed on to the renderer, which only records it; the GL work happens on
 * the next frame.
 */
public class GhostFXGLSurfaceView extends GLSurfaceView {

	private final GhostEffectRenderer renderer;

	public GhostFXGLSurfaceView(Context context) {
		super(context);
		// An EGL surface with an alpha channel and a translucent window format: the renderer
		// clears to (0, 0, 0, 0), so only the ghost covers the preview.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		// Above the preview's surface, still below the window's own views (buttons, indicators).
		setZOrderMediaOverlay(true);
		renderer = new GhostEffectRenderer(loadMask(context.getResources(), R.drawable.ghost_mask1),
				loadMask(context.getResources(), R.drawable.ghost_mask2));
		setRenderer(renderer);
	}

	/**
	 * The masks are repeating textures and must keep their power-of-two size, so they are loaded
	 * without density scaling.
	 */
	private static Bitmap loadMask(Resources resources, int id) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		return BitmapFactory.decodeResource(resources, id, options);
	}

	/**
	 * Shows this image with the named effect from the next frame on.
	 */
	public void setGhostImage(Bitmap image, String effect) {
		renderer.enableEffect(image, effect);
	}

	/**
	 * A null image turns the effect off.
	 */
	public void enableEffect(Bitmap image, String effect) {
		renderer.enableEffect(image, effect);
	}

	/**
	 * The ghost's centre in view pixels, origin top left.
	 */
	public void setGhostPosition(int x, int y) {
		renderer.setGhostPosition(x, y);
	}

	/**
	 * [x, y] in view pixels; both are negative infinity while the ghost is hidden.
	 */
	public float[] getGhostPosition() {
		return renderer.getGhostPosition();
	}

	/**
	 * Moves the ghost off screen and keeps its image.
	 */
	public void hideGhost() {
		renderer.hideGhost();
	}

	/**
	 * No effect and no ghost.
	 */
	public void clearGhost() {
		renderer.enableEffect(null, null);
		renderer.hideGhost();
	}
}
