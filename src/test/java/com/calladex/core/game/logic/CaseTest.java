package com.calladex.core.game.logic;

import android.content.Context;
import android.media.SoundPool;
import android.os.Vibrator;

import com.calladex.core.CallaDexApplication;
import com.calladex.core.game.GameActivity;
import com.calladex.core.game.GameRun;
import com.calladex.core.game.logic.audio.SoundPad;
import com.calladex.core.game.ui.Mode;
import com.calladex.core.state.AccountPreferences;
import com.calladex.core.state.CaseResourcesStorage;
import com.calladex.core.state.DatabaseHandler;
import com.calladex.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.ConcurrentModificationException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaseTest {

	private static final double[][] ENCOUNTERS = { { 53.349811, -6.260259 }, { 53.348100, -6.254700 }, { 53.344260, -6.267300 } };

	/**
	 * The encounters start one after the other as the player photographs each ghost; in
	 * a ghost's visual range the phone vibrates and the Ghostview button blinks; the sound pad
	 * near the second ghost plays, and fades out after its photo before that encounter is done;
	 * the last photo completes the case with its end text and 100% in the case list.
	 */
	@Test
	public void photographingTheGhostsInTurnCompletesTheCase() {
		// the player has switched vibration on
		Phone.start(GameRun.LATITUDE, GameRun.LONGITUDE);
		AccountPreferences.getAccountPreferences().setVibration(true);
		AccountPreferences.getAccountPreferences().save();
		GameActivity game = GameRun.enter();
		Case walk = GameRun.currentCase();
		for (double[] place : ENCOUNTERS) {
			GameRun.walkTo(place[0], place[1]);
			assertTrue(Phone.waitFor(() -> walk.getActiveGhosts().size() == 1
					&& walk.getActiveGhosts().get(0).getLocation().getLatitude() == place[0]));
			Ghost ghost = walk.getActiveGhosts().get(0);
			Encounter encounter = ghost.getEncounter();
			assertTrue(Phone.waitFor(() -> (Boolean) ReflectionHelpers.getField(game.findViewById(game.getResources().getIdentifier("button2", "id", game.getPackageName())), "blinking")));
			assertTrue(shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

			SoundPad pad = ReflectionHelpers.getField(encounter, "soundPad");
			if (pad != null) {
				String sound = CaseResourcesStorage.getResources().getAudioPath(pad.getSoundPaths().get(0));
				String other = CaseResourcesStorage.getResources().getAudioPath(pad.getSoundPaths().get(1));
				assertTrue(Phone.waitFor(() -> {
					SoundPool pool = ReflectionHelpers.getField(pad, "soundPool");
					try {
						return pool != null && (shadowOf(pool).wasPathPlayed(sound) || shadowOf(pool).wasPathPlayed(other));
					} catch (ConcurrentModificationException e) {
						// the pad played again meanwhile
						return false;
					}
				}));
			}
			GameRun.photograph(game, ghost);
			if (pad != null) {
				assertFalse(encounter.isCompleted());
			}
			assertTrue(Phone.waitFor(encounter::isCompleted));
		}
		assertTrue(Phone.waitFor(() -> walk.getState() == Case.STATE_COMPLETED));
		Phone.idle(1000);
		String endText = ((com.calladex.branded.BrandedApplication) CallaDexApplication.getApplication()).getCaseEndText();
		assertEquals(endText, GameRun.tip((Mode) GameRun.mode(game, GameActivity.getActiveMode())));
		assertEquals(100, DatabaseHandler.getDatabaseHandler().loadListCase(walk.getUUID()).getCompletePercent());
	}

	/**
	 * On a tablet, whose vibrator buzzes at its shortest: out of the ghost's range but in
	 * the case's area the pause between buzzes lengthens, and out of the area the buzz stops.
	 */
	@Test
	@Config(qualifiers = "w960dp-h600dp-land-mdpi")
	public void onATabletTheBuzzSlowsAwayFromTheGhostAndStopsOutOfTheArea() {
		Phone.start(GameRun.LATITUDE, GameRun.LONGITUDE);
		AccountPreferences.getAccountPreferences().setVibration(true);
		AccountPreferences.getAccountPreferences().save();
		GameRun.enter();
		ShadowVibrator vibrator = shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
		assertTrue(Phone.waitFor(() -> Arrays.equals(new long[] { 750, 10 }, vibrator.getPattern())));
		GameRun.walkTo(53.3470, -6.2600);
		assertTrue(Phone.waitFor(() -> Arrays.equals(new long[] { 1000, 10 }, vibrator.getPattern())));
		GameRun.walkTo(53.3400, -6.2600);
		assertTrue(Phone.waitFor(() -> vibrator.getPattern()[1] == 0));
	}
}
