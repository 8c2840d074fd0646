package com.calladex.branded;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.calladex.core.game.logic.Case;
import com.calladex.core.game.logic.Encounter;
import com.calladex.core.state.DatabaseHandler;
import com.calladex.core.state.GameState;
import com.calladex.core.game.GameRun;
import com.calladex.host.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BrandedLoadActivityTest {

	@Before
	public void phoneAtTheCase() {
		Phone.start(53.349811, -6.260259);
	}

	/**
	 * The location button's case is taken from the case list, its images extracted and
	 * decoded, its three encounters built in the GHML's order, and the game opens with the first
	 * one active.
	 */
	@Test
	public void theListedCaseIsBuiltAndTheGameOpens() {
		GameRun.enter();

		Case game = GameState.getGameState().getCurrentCase();
		assertEquals("aeec95d4-3263-904b-96d2-386554729bc0", game.getUUID().toString());
		Encounter[] encounters = new Encounter[3];
		for (int i = 0; i < 3; i++) {
			encounters[i] = (Encounter) game.getActiveChallenge(i + 1);
			// each waits for the one before it
			assertEquals(i == 0 ? -1 : i, encounters[i].getPreviousChallengeId());
		}
		assertNull(game.getActiveChallenge(4));
		assertEquals("A Voice at the Post Office", encounters[0].getName());
		assertEquals("The Roof of City Hall", encounters[2].getName());
		// the game's first location event starts the first encounter; the others wait for theirs
		assertTrue(Phone.waitFor(() -> encounters[0].isActive()));
		assertFalse(encounters[1].isActive() || encounters[2].isActive());
		for (Encounter encounter : encounters) {
			Bitmap ghost = encounter.getGhost().getVideoOverlay();
			assertEquals(64, ghost.getWidth());
			assertEquals(96, ghost.getHeight());
		}
	}

	/**
	 * A saved game whose last encounter's class no longer loads is restored without it.
	 */
	@Test
	public void aSavedGameIsRestoredWithoutAnEncounterThatNoLongerLoads() {
		GameRun.enter();
		Phone.home();
		DatabaseHandler.getDatabaseHandler().getWritableDatabase().execSQL("UPDATE challenges SET class_name = 'gone' WHERE id = 3");

		GameRun.enter();
		Case game = GameState.getGameState().getCurrentCase();
		assertTrue(game.getActiveChallenge(1) instanceof Encounter);
		assertNull(game.getActiveChallenge(3));
	}

	@Test
	public void anIntentWithoutAUuidClosesTheScreen() {
		Activity load = Robolectric.buildActivity(BrandedLoadActivity.class, new Intent()).setup().get();
		assertTrue(load.isFinishing());
	}
}
