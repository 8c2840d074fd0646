package com.calladex.core.game.ui.radar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.SoundPool;
import android.view.View;

import com.calladex.core.R;
import com.calladex.core.game.GameActivity;
import com.calladex.core.game.GameRun;
import com.calladex.host.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ConcurrentModificationException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The radar's blips and edge arrows are read from its cache of what it draws, where a drawn frame
 * puts them from its matrix, and the sonar from the sound pool.
 */
@RunWith(RobolectricTestRunner.class)
public class RadarTest {

	/** The GPO's ghost, active at the start. */
	private static final double LAT = 53.349811, LON = -6.260259;

	private GameActivity game;

	@Before
	public void openTheGame() {
		game = GameRun.open();
	}

	/**
	 * A ghost within the radar's scale is drawn as a blip, turned with the compass
	 * heading, and the sonar sounds.
	 */
	@Test
	public void aGhostWithinTheScaleIsABlipTurnedWithTheHeading() {
		RadarControl radar = radarAt(LAT - 30 / 111200.0);
		// 30 m south of the ghost, facing north: the blip is straight ahead, above the centre
		Phone.hold(0);
		assertTrue(Phone.waitFor(() -> Boolean.FALSE.equals(cached(radar, "arrow")) && (float) cached(radar, "distance") > 0));
		float[] blip = frame(radar);
		float d = blip[2];
		assertEquals(radar.getWidth() / 2f, blip[0], 1);
		assertEquals(radar.getHeight() / 2f - d, blip[1], 1);
		assertEquals(1, sonar());

		// facing east, the ghost is on the left
		Phone.hold(90);
		blip = frame(radar);
		assertEquals(radar.getWidth() / 2f - d, blip[0], 1);
		assertEquals(radar.getHeight() / 2f, blip[1], 1);
	}

	/**
	 * 65 m from the ghost, zoomed in to the closest scale and no further, it lies beyond the edge,
	 * an arrow; zooming out brings it on as a blip, down to the widest scale and no further.
	 */
	@Test
	public void zoomChangesTheScale() {
		RadarControl radar = radarAt(LAT - 65 / 111200.0);
		// the action button zooms in, to the closest scale at most
		GameRun.press(game, 5);
		GameRun.press(game, 5);
		GameRun.press(game, 5);
		assertTrue(Phone.waitFor(() -> "arrow at 22".equals(ghost(radar))));
		View zoomOut = GameRun.mode(game, GameActivity.ModeInfo.Radar).findViewById(R.id.radar_zoom_out);
		zoomOut.performClick();
		assertTrue(Phone.waitFor(() -> "blip at 21".equals(ghost(radar))));
		zoomOut.performClick();
		zoomOut.performClick();
		assertTrue(Phone.waitFor(() -> "blip at 20".equals(ghost(radar))));
	}

	/**
	 * The sonar pings every 21 frames within the ghost's visual range, every 84 far from it.
	 */
	@Test
	public void theSonarPingsFasterNearTheGhost() {
		RadarControl radar = radarAt(LAT);
		assertTrue(Phone.waitFor(() -> GameActivity.getVibrationController().getRadarPingIntensity() == 30));
		assertEquals(1, framesToPing(radar));
		assertEquals(21, framesToPing(radar));
		GameRun.walkTo(LAT - 150 / 111200.0, LON);
		assertTrue(Phone.waitFor(() -> GameActivity.getVibrationController().getRadarPingIntensity() <= 10));
		framesToPing(radar);
		assertEquals(84, framesToPing(radar));
	}

	/**
	 * The player walks due south of the ghost to that latitude and turns to Radar, which is laid
	 * out on the next turns of the main thread.
	 */
	private RadarControl radarAt(double latitude) {
		GameRun.walkTo(latitude, LON);
		GameRun.press(game, 1);
		RadarControl radar = ReflectionHelpers.getField(GameRun.mode(game, GameActivity.ModeInfo.Radar), "radarControl");
		assertTrue(Phone.waitFor(() -> radar.getWidth() > 0));
		return radar;
	}

	/**
	 * A field of the one ghost cached for drawing, or null while there is none.
	 */
	private static Object cached(RadarControl radar, String field) {
		radar.lockDrawGhosts();
		try {
			return radar.cachedGhosts.size() == 1 ? ReflectionHelpers.getField(radar.cachedGhosts.get(0), field) : null;
		} finally {
			radar.unlockDrawGhosts();
		}
	}

	/**
	 * The one ghost cached for drawing, an arrow or a blip, at the zoom level.
	 */
	private static String ghost(RadarControl radar) {
		Object arrow = cached(radar, "arrow");
		return (arrow == null ? "none" : (Boolean) arrow ? "arrow" : "blip") + " at " + ReflectionHelpers.getField(radar, "zoom");
	}

	/**
	 * Draws a frame as the view's parent does (in a saved canvas), which it leaves as saved, and
	 * gives the centre of the ghost drawn and its distance from the radar's centre, in pixels.
	 */
	private static float[] frame(RadarControl radar) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(radar.getWidth(), radar.getHeight(), Bitmap.Config.ARGB_8888));
		canvas.save();
		radar.lockDrawGhosts();
		try {
			radar.draw(canvas);
			assertEquals("the parent's save is left to it", 2, canvas.getSaveCount());
			if (radar.cachedGhosts.size() != 1) {
				return null;
			}
			Bitmap plasm = ((Bitmap[]) ReflectionHelpers.getField(radar, "plasms"))[(int) ReflectionHelpers.getField(radar.cachedGhosts.get(0), "resource")];
			float[] centre = { plasm.getWidth() / 2f, plasm.getHeight() / 2f };
			((Matrix) ReflectionHelpers.getField(radar, "rotateMatrix")).mapPoints(centre);
			return new float[] { centre[0], centre[1], ReflectionHelpers.getField(radar.cachedGhosts.get(0), "distance") };
		} finally {
			radar.unlockDrawGhosts();
		}
	}

	private static int sonar() {
		SoundPool pool = ReflectionHelpers.getField(GameActivity.getUiSoundController(), "soundPool");
		while (true) {
			try {
				return shadowOf(pool).getResourcePlaybacks(R.raw.radar_sonar).size();
			} catch (ConcurrentModificationException e) {
				// the game's location thread played a sound meanwhile
			}
		}
	}

	private static int framesToPing(RadarControl radar) {
		int pings = sonar();
		for (int frames = 1; frames <= 100; frames++) {
			frame(radar);
			if (sonar() > pings) {
				return frames;
			}
		}
		return -1;
	}
}
