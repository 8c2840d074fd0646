package com.calladex.core.game.ui.ghostview;

import android.content.Context;
import android.hardware.camera2.CameraManager;

import com.calladex.core.R;
import com.calladex.core.game.GameActivity;
import com.calladex.core.game.GameRun;
import com.calladex.core.game.logic.Case;
import com.calladex.core.game.logic.Ghost;
import com.calladex.core.state.DCIMDirStorage;
import com.calladex.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GhostviewTest {

	/**
	 * Pointed at the ghost in its visual range, the camera button takes a photo; the
	 * photo and its composite are saved under DCIM/Ghosts, the encounter holds the composite as
	 * its evidence, and the casebook opens at it.
	 */
	@Test
	public void photoOfTheGhostBecomesTheEncountersEvidence() {
		GameActivity game = GameRun.open();
		Ghost ghost = GameRun.activeGhost();

		GameRun.photograph(game, ghost);

		File[] saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "media/DCIM/Ghosts").listFiles();
		assertEquals(2, saved.length);
		String composite = ghost.getEncounter().getEvidence().getImage();
		assertNotNull(DCIMDirStorage.getStorageDir().getBitmap(composite));
		assertTrue(Phone.waitFor(() -> ghost.getEncounter().isCompleted()));
	}

	/**
	 * Turned away from the ghost nothing shows and the camera takes nothing; without a camera,
	 * Ghostview tells the player so.
	 */
	@Test
	public void turnedAwayNothingIsTakenAndWithoutACameraATipSays() {
		GameActivity game = GameRun.open();
		Case current = GameRun.currentCase();
		Ghost ghost = GameRun.activeGhost();
		GameRun.press(game, 2);
		Ghostview ghostview = GameRun.mode(game, GameActivity.ModeInfo.Ghostview);
		assertTrue(Phone.waitFor(() -> ghostview.visibleGhost == ghost));
		Phone.hold(ghost.getBearing() + 90);
		assertFalse((Boolean) ReflectionHelpers.getField(GameActivity.getActionButton(), "blinking"));
		GameRun.press(game, 5);
		assertFalse(current.hasEvidence(ghost.getEncounterId()));

		shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)).removeCamera(Phone.CAMERA);
		GameRun.press(game, 0);
		GameRun.press(game, 2);
		assertTrue(Phone.waitFor(() -> game.getString(R.string.help_tip_camera_unavailable).equals(GameRun.tip(ghostview))));
	}
}
