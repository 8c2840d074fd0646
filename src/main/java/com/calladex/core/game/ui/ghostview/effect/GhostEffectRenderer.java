/*
 * Draws an animated, translucent ghost image with OpenGL ES 1.x on a GLSurfaceView: a bitmap is
 * uploaded as a texture and drawn over an 8 by 8 triangle grid whose vertices can bend in sine
 * waves each frame. Other threads hand over a bitmap with enableEffect and move it with
 * setGhostPosition. onDrawFrame takes the pending request under the object lock and rebuilds two
 * Pass objects through changeGhostEffect and setStageTexture. Each pass draws the grid with the
 * ghost on texture unit 0 and a scrolling mask on unit 1, the first with normal alpha blending and
 * the second additively, while RollingValue timers driven by frame time move the wave phase and
 * the mask scroll.
 */
package com.calladex.core.game.ui.ghostview.effect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Build;

import com.calladex.core.CallaDexApplication;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GhostEffectRenderer implements GLSurfaceView.Renderer {

	// Devices that skip the GL_COMBINE tex blend setup:
	private final static String[] excluded = {
			"samsung GT-N7100",
	};

	/**
	 * The grid is 8 by 8 cells: 9 x 9 = 81 vertices and 8*8*6 = 384 indices, two triangles per
	 * cell; updateGrid uses the column step for both axes, so the two counts are kept equal.
	 */
	private final static int GRID_COLS = 8;
	private final static int GRID_ROWS = 8;
	private final static int NUM_GRID_VERTS = (GRID_ROWS + 1) * (GRID_COLS + 1);
	private final static int NUM_GRID_INDS = GRID_ROWS * GRID_COLS * 6;
	/**
	 * Per-vertex arrays shared by both passes and rewritten by updateGrid before each pass draws:
	 * x,y,z positions in a unit square centred on the origin, ghost texture coordinates in 0..1,
	 * and mask coordinates that also carry the scroll offset.
	 */
	private float[] grid_vertices = new float[NUM_GRID_VERTS * 3];
	private float[] grid_texture = new float[NUM_GRID_VERTS * 2];
	private float[] grid_texture_mask = new float[NUM_GRID_VERTS * 2];
	private ShortBuffer indices;
	private Pass[] passes = new Pass[2];

	/**
	 * Wave phase in radians, reset in onSurfaceCreated to run 0..2π at 2π per second, so each wave
	 * shifts through one cycle per second.
	 */
	private RollingValue twoPI = new RollingValue();
	private long lastNanoTime;

	private int width, height;

	private String effect = null;
	/**
	 * Negative infinity is the hidden marker that hideGhost restores and getGhostPosition reports.
	 */
	private float ghostX = Float.NEGATIVE_INFINITY;
	private float ghostY = Float.NEGATIVE_INFINITY;
	/**
	 * Image-pixel to screen-pixel multiplier, computed in setStageTexture for the ghost image and
	 * applied to the whole grid in onDrawFrame.
	 */
	private float scaleFactor = 1.0f;
	private boolean inited = false;
	/**
	 * effectEnabled is true only after changeGhostEffect builds passes; effectChange is the
	 * pending-request flag set by enableEffect.
	 */
	private boolean effectEnabled = false;
	private boolean effectChange = false;
	private Bitmap effectTexture = null;
	private Bitmap mask1, mask2;
	private boolean excludedModel = false;

	public GhostEffectRenderer(Bitmap mask1, Bitmap mask2) {
		this.mask1 = mask1;
		this.mask2 = mask2;

		// Compared with each excluded entry as manufacturer, one space, then model name.
		final String model = Build.MANUFACTURER + " " + Build.MODEL;
		for (String name : excluded) {
			if (model.equals(name)) {
				excludedModel = true;
				break;
			}
		}
	}

	// External API:
	//
	public synchronized void enableEffect(Bitmap effectTexture, String effect) {
		// Only records the request; the GL work happens in the next onDrawFrame on the GL thread,
		// which takes it under the same lock, so a request is never half seen nor cleared unseen.
		effectChange = true;
		this.effectTexture = effectTexture;
		this.effect = effect;
	}

	public void hideGhost() {
		ghostX = Float.NEGATIVE_INFINITY;
		ghostY = Float.NEGATIVE_INFINITY;
	}

	/**
	 * Returns a new two-element array {x, y}, so callers cannot change the fields through it.
	 */
	public float[] getGhostPosition() {
		float[] retval = new float[2];
		retval[0] = ghostX;
		retval[1] = ghostY;
		return retval;

	}

	/**
	 * Screen pixels with the origin at the top left, matching the projection in onDrawFrame; since
	 * the grid is centred, this places the ghost's centre.
	 */
	public void setGhostPosition(int x, int y) {
		ghostX = x;
		ghostY = y;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A repeated surface creation first releases what the previous one set up: pass textures
		// and the enabled client arrays.
		if (inited) {
			this.destroy(gl);
		}

		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_BLEND);
		gl.glClearColor(0, 0, 0, 0);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		twoPI.reset(0, (float) Math.PI * 2.0f, (float) Math.PI * 2.0f);

		// Make the grid:
		//
		initGrid();

		// Unit 0 keeps both arrays enabled for the life of the surface; onDrawFrame only toggles
		// unit 1's coordinate array.
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		inited = true;

		// Reset here so the first frame's dt counts from surface creation, not from an older
		// frame.
		lastNanoTime = System.nanoTime();
	}

	public void destroy(GL10 gl) {
		this.effectReset(gl);

		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

		inited = false;
	}

	/**
	 * Deletes the textures of both passes but leaves the Pass objects in place; effectEnabled goes
	 * false so onDrawFrame draws nothing until changeGhostEffect builds new passes.
	 */
	private void effectReset(GL10 gl) {
		for (Pass pass : passes) {
			if (pass != null) {
				for (Pass.Stage stage : pass.stages) {
					if (stage != null) {
						stage.destroy(gl);
					}
				}
			}
		}
		effectEnabled = false;
	}

	private void initGrid() {
		final short[] grid_indices = new short[NUM_GRID_INDS];
		short indCounter = 0;

		for (short j = 0; j < GRID_ROWS; ++j) {
			for (short i = 0; i < GRID_COLS; ++i) {
				// Top-left vertex of the cell in rows of 9 vertices; for cell j=0, i=0 the
				// triangles are (0, 9, 1) and (1, 9, 10).
				short start = (short) (j * (GRID_COLS + 1) + i);
				// Two triangles per grid cell:
				grid_indices[indCounter++] = start;
				grid_indices[indCounter++] = (short) (start + (GRID_COLS + 1));
				grid_indices[indCounter++] = (short) (start + 1);

				grid_indices[indCounter++] = (short) (start + 1);
				grid_indices[indCounter++] = (short) (start + (GRID_COLS + 1));
				grid_indices[indCounter++] = (short) (start + (GRID_COLS + 1) + 1);
			}
		}

		// Two bytes per short; built once per surface because the index pattern never changes.
		final ByteBuffer indicesB = ByteBuffer.allocateDirect(NUM_GRID_INDS * 2);
		indicesB.order(ByteOrder.nativeOrder());
		final ShortBuffer indices_ = indicesB.asShortBuffer();
		indices_.put(grid_indices);
		((Buffer) indices_).position(0);
		indices = indices_;

		final float[] grid_vertices_ = grid_vertices;
		final float[] grid_texture_ = grid_texture;
		final float[] grid_texture_mask_ = grid_texture_mask;
		int vi = 0;
		int ti = 0;
		int mi = 0;
		for (int j = 0; j <= GRID_ROWS; ++j) {
			for (int i = 0; i <= GRID_COLS; ++i) {
				// x and y run 0..1 in steps of 1/8; positions shift by -0.5 so the grid centres on
				// the translation point, while both texture sets start flat at 0..1.
				final float x = i * (1.0f / GRID_COLS);
				final float y = j * (1.0f / GRID_ROWS);
				grid_vertices_[vi++] = x - 0.5f;
				grid_vertices_[vi++] = y - 0.5f;
				grid_vertices_[vi++] = 0.0f;
				grid_texture_[ti++] = x;
				grid_texture_[ti++] = y;
				grid_texture_mask_[mi++] = x;
				grid_texture_mask_[mi++] = y;
			}
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);

		this.width = width;
		this.height = height;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		synchronized (this) {
			if (effectChange) {
				this.changeGhostEffect(gl);
				effectChange = false;
			}
		}

		final long nanoTime = System.nanoTime();

		// Nanoseconds to seconds: a 16,666,667 ns gap gives dt of about 0.0167.
		final float dt = (float) (nanoTime - lastNanoTime) / 1000000000.0f;

		twoPI.update(dt);

		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glLoadIdentity();

		// Read once so the whole frame follows one value.
		final boolean effectEnabled = this.effectEnabled;
		if (effectEnabled) {
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			// Pixel projection with y flipped, so (0,0) is the top-left corner and y grows
			// downward.
			gl.glOrthof(0.f, width, height, 0.f, -1.0f, 1.0f);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();

			final float ghostX = this.ghostX;
			final float ghostY = this.ghostY;
			// The ghost is moved to its position and scaled by scaleFactor; per pass, the stage
			// size then stretches the unit grid to the padded texture's pixel size.
			gl.glTranslatef(ghostX, ghostY, 0);
			final float scaleFactor = this.scaleFactor;
			gl.glScalef(scaleFactor, scaleFactor, scaleFactor);

			for (Pass pass : passes) {
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, pass.blendMode);

				// Scroll advances every frame, but the mask coordinates only take it up when
				// updateGrid runs.
				pass.scrollX.update(dt);
				pass.scrollY.update(dt);
				final float[] scrollOffset = new float[] { pass.scrollX.getValue(), pass.scrollY.getValue() };

				final float twoPIval = this.twoPI.getValue();
				final SineWave xSine;
				final SineWave ySine;

				// Pass does not override equals, so this is an identity test; the first pass gets
				// the longer, stronger wave, half a cycle across the grid with amplitudes 0.02 and
				// 0.015 grid widths, against one cycle at 0.005 and 0.01.
				if (pass.equals(this.passes[0])) {
					xSine = new SineWave(0.500f, twoPIval, 0.020f);
					ySine = new SineWave(0.550f, twoPIval, 0.015f);
				} else {
					xSine = new SineWave(1.000f, twoPIval, 0.005f);
					ySine = new SineWave(1.000f, twoPIval, 0.010f);
				}

				// With wiggle off the grid keeps its last shape, flat after initGrid, and the mask
				// stops scrolling.
				if (CallaDexApplication.getApplication().getRunGhostWiggle(this.effect))
					updateGrid(xSine, ySine, scrollOffset);

				// Push and pop keep each pass's stage scale from piling onto the next pass.
				gl.glPushMatrix();

				gl.glScalef(pass.stages[0].size[0], pass.stages[0].size[1], 1);

				// GL10 pointer calls take direct buffers in native byte order, so the arrays just
				// rewritten by updateGrid are copied into new buffers for every pass.
				final ByteBuffer vBB = ByteBuffer.allocateDirect(grid_vertices.length * 4);
				vBB.order(ByteOrder.nativeOrder());
				final FloatBuffer vertices_ = vBB.asFloatBuffer();
				vertices_.put(grid_vertices);
				((Buffer) vertices_).position(0);

				final ByteBuffer tBB = ByteBuffer.allocateDirect(grid_texture.length * 4);
				tBB.order(ByteOrder.nativeOrder());
				final FloatBuffer texture_ = tBB.asFloatBuffer();
				texture_.put(grid_texture);
				((Buffer) texture_).position(0);

				gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices_);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texture_);

				// Texture 1:
				//
				gl.glBindTexture(GL10.GL_TEXTURE_2D, pass.stages[0].getTextureID());

				// Texture 2:
				//
				gl.glActiveTexture(GL10.GL_TEXTURE1);
				gl.glEnable(GL10.GL_TEXTURE_2D);
				// Unit 1 passes unit 0's RGB through and sets alpha to mask alpha times ghost
				// alpha, so the scrolling mask fades parts of the ghost; models matched in the
				// constructor skip this binding and setup.
				if (!excludedModel) {
					gl.glBindTexture(GL10.GL_TEXTURE_2D, pass.stages[1].getTextureID());
					gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL11.GL_COMBINE);
					gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB, GL10.GL_REPLACE);
					gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC0_RGB, GL11.GL_PREVIOUS);
					gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND0_RGB, GL10.GL_SRC_COLOR);
					gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_COMBINE_ALPHA, GL10.GL_MODULATE);
					gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC0_ALPHA, GL10.GL_TEXTURE);
					gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_SRC1_ALPHA, GL11.GL_PREVIOUS);
					gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND0_ALPHA, GL10.GL_SRC_ALPHA);
					gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL11.GL_OPERAND1_ALPHA, GL10.GL_SRC_ALPHA);
				}

				// Unit 1 takes its own coordinate array, the scrolled mask coordinates, selected
				// through the client active texture before glTexCoordPointer.
				gl.glClientActiveTexture(GL10.GL_TEXTURE1);
				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

				final ByteBuffer tmBB = ByteBuffer.allocateDirect(grid_texture_mask.length * 4);
				tmBB.order(ByteOrder.nativeOrder());
				final FloatBuffer texture_mask = tmBB.asFloatBuffer();
				texture_mask.put(grid_texture_mask);
				((Buffer) texture_mask).position(0);

				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texture_mask);

				gl.glDrawElements(GL10.GL_TRIANGLES, NUM_GRID_INDS, GL10.GL_UNSIGNED_SHORT, indices);

				// Unit 1 is switched off and both selectors return to unit 0, so the next pass's
				// bind and texture pointer calls land on unit 0 again.
				gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

				gl.glDisable(GL10.GL_TEXTURE_2D);

				gl.glActiveTexture(GL10.GL_TEXTURE0);
				gl.glClientActiveTexture(GL10.GL_TEXTURE0);

				gl.glPopMatrix();
			}
		}

		lastNanoTime = nanoTime;
	}

	/**
	 * Uploads source into a new texture for stage, padded to power-of-two sizes; pow2 false is the
	 * ghost image, which also sets scaleFactor and clamps at the edges, pow2 true is a mask, which
	 * repeats so scrolled coordinates tile.
	 */
	private void setStageTexture(GL10 gl, boolean pow2, Bitmap source, Pass.Stage stage) {
		final int iW = source.getWidth();
		final int iH = source.getHeight();

		if (!pow2) {
			final float scaleFactor = CallaDexApplication.getApplication().getGhostScale();

			// Fits the image inside the surface times the app's ghost scale: on 720x1280 with
			// scale 0.5 and a 512x512 image the ratios are 640/512 = 1.25 and 360/512 = 0.70, so
			// scaleFactor becomes 0.70; an exact match keeps the previous value.
			if ((iH != height * scaleFactor) || (iW != width * scaleFactor)) {
				final float heightRatio = (height * scaleFactor) / (float) iH;
				final float widthRatio = (width * scaleFactor) / (float) iW;

				this.scaleFactor = Math.min(heightRatio, widthRatio);
			}
		}

		final int w = equalOrNextPowerOfTwo(iW);
		final int h = equalOrNextPowerOfTwo(iH);

		// Pad images so they are power of two:
		//
		Bitmap bitmap = source;
		boolean recycleBitmap = false;
		if ((w != iW) || (h != iH)) {
			final Bitmap bitmapPad = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bitmapPad);

			if (!bitmap.isRecycled()) {
				// Centred in transparent padding: a 300x200 image in a 512x256 texture is drawn at
				// (106, 28).
				final float left = (w - iW) / 2;
				final float top = (h - iH) / 2;
				canvas.drawBitmap(bitmap, left, top, null);
			}

			bitmap = bitmapPad;

			// Only a padded copy made for the ghost image is recycled after upload; bitmaps passed
			// in are not recycled here.
			recycleBitmap = !pow2;
		}

		// The padded size, so the grid's 0..1 texture range maps to whole pixels and the centred
		// image keeps its proportions.
		stage.size[0] = w;
		stage.size[1] = h;

		// Generate texture names and bind.
		//
		final int[] textures = stage.textures;
		// The new name lands in stage.textures[0], which getTextureID and Stage.destroy read.
		gl.glGenTextures(1, textures, 0);

		// Bind to device texture:
		//
		final int textureID = stage.getTextureID();
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);

		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);

		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, pow2 ? GL10.GL_REPEAT
				: GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, pow2 ? GL10.GL_REPEAT
				: GL10.GL_CLAMP_TO_EDGE);

		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		if (recycleBitmap) {
			bitmap.recycle();
		}
	}

	/**
	 * Called from onDrawFrame on the GL thread under the lock; old textures go first, and with a
	 * null effectTexture nothing is rebuilt, so enableEffect(null, ...) switches the effect off.
	 * App flags decide which stages get textures; a skipped stage keeps texture name 0 and size 0.
	 */
	public void changeGhostEffect(GL10 gl) {
		effectReset(gl);

		if (effectTexture != null) {
			// Run pass:
			//
			final Pass pass = new Pass(GL10.GL_ONE_MINUS_SRC_ALPHA);
			// Pass 0's mask scrolls sideways at 0.1 texture widths per second, wrapping after 1;
			// the second pass scrolls vertically at the same rate.
			pass.scrollX.reset(0.0f, 1.0f, 0.100f);
			pass.scrollY.reset(0.0f, 1.0f, 0.0f);
			if (CallaDexApplication.getApplication().getUseGhostTexture1())
				setStageTexture(gl, false, effectTexture, pass.stages[0]);
			if (CallaDexApplication.getApplication().getRunGhostPass1(this.effect))
				setStageTexture(gl, true, mask1, pass.stages[1]);
			passes[0] = pass;

			// Run pass:
			//
			final Pass pass2 = new Pass(GL10.GL_ONE);
			pass2.scrollX.reset(0.0f, 1.0f, 0.0f);
			pass2.scrollY.reset(0.0f, 1.0f, 0.100f);
			if (CallaDexApplication.getApplication().getUseGhostTexture2(this.effect))
				setStageTexture(gl, false, effectTexture, pass2.stages[0]);
			if (CallaDexApplication.getApplication().getRunGhostPass2(this.effect))
				setStageTexture(gl, true, mask2, pass2.stages[1]);
			passes[1] = pass2;

			this.effectEnabled = true;

			effectTexture = null;
		}
	}

	/**
	 * Each vertex's x is offset by xSine at its y and its y by ySine at its x, so rows and columns
	 * bend with phase from twoPI; mask coordinates add the pass's scroll.
	 */
	private void updateGrid(SineWave xSine, SineWave ySine, float[] scrollOffset) {
		final float gridStep = 1.0f / GRID_COLS;

		final float[] grid_vertices_ = grid_vertices;
		final float[] grid_texture_ = grid_texture;
		final float[] grid_texture_mask_ = grid_texture_mask;
		int vi = 0;
		int ti = 0;
		int mi = 0;
		for (int j = 0; j <= GRID_ROWS; ++j) {
			for (int i = 0; i <= GRID_COLS; ++i) {
				final float x = i * gridStep;
				final float y = j * gridStep;
				final float xSineY = xSine.sample(y);
				final float ySineX = ySine.sample(x);
				grid_vertices_[vi++] = x - 0.5f + xSineY;
				grid_vertices_[vi++] = y - 0.5f + ySineX;
				grid_vertices_[vi++] = 0.0f;
				grid_texture_[ti++] = x;
				grid_texture_[ti++] = y;
				grid_texture_mask_[mi++] = x + scrollOffset[0];
				grid_texture_mask_[mi++] = y + scrollOffset[1];
			}
		}
	}

	/**
	 * Copies the top set bit of n - 1 into every lower bit, then adds 1: 100 gives 99, 127, then
	 * 128, while 64 gives 63, 63, then 64.
	 */
	private int equalOrNextPowerOfTwo(int n) {
		n--;
		n |= n >> 1;
		n |= n >> 2;
		n |= n >> 4;
		n |= n >> 8;
		n |= n >> 16;
		n++;

		return n;
	}
}
