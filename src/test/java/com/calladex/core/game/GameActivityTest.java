package com.calladex.core.game;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import com.calladex.core.R;
import com.calladex.core.game.logic.Case;
import com.calladex.core.game.logic.Ghost;
import com.calladex.core.game.ui.CalibrationDialog;
import com.calladex.core.game.ui.HelpButton;
import com.calladex.core.game.ui.Mode;
import com.calladex.core.state.AccountPreferences;
import com.calladex.core.state.DatabaseHandler;
import com.calladex.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	/**
	 * The calibration dialog at the start, the mode buttons showing each mode with its tip,
	 * the help button, and Back leaving the game.
	 */
	@Test
	public void modeButtonsShowEachModeWithItsTipAndBackLeaves() {
		// away from the ghosts, so that no ghost's tip comes between
		GameActivity game = GameRun.open(53.3470, -6.2600);
		assertTrue(ShadowDialog.getLatestDialog() instanceof CalibrationDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		int[] tips = { R.string.help_tip_map, R.string.help_tip_radar, R.string.help_tip_ghostview, R.string.help_tip_casebook };
		GameActivity.ModeInfo[] modes = GameActivity.ModeInfo.values();
		// the game starts in the Map; each mode's window fills the tab content, and it shows its
		// tip the first time it is shown
		ViewGroup content = game.getTabHost().getTabContentView();
		for (int i = 0; i < modes.length; i++) {
			if (i > 0) {
				GameRun.press(game, modes[i].getButton());
			}
			Activity shown = GameRun.mode(game, modes[i]);
			assertEquals(modes[i], GameActivity.getActiveMode());
			assertEquals(1, content.getChildCount());
			assertSame(shown.getWindow().getDecorView(), content.getChildAt(0));
			assertEquals(content.getWidth(), content.getChildAt(0).getWidth());
			assertEquals(View.VISIBLE, ((Mode) shown).getMainframe().getVisibility());
			assertEquals(game.getString(tips[i]), GameRun.tip((Mode) shown));
		}
		// the Map, left for the others, is paused and hidden
		assertEquals(View.GONE, ((Mode) GameRun.mode(game, GameActivity.ModeInfo.Map)).getMainframe().getVisibility());

		// the help button shows the mode's tip again
		Mode casebook = GameRun.mode(game, GameActivity.ModeInfo.Casebook);
		GameActivity.getHelpTipsController().hideAllTips();
		Phone.idle();
		assertNull(GameRun.tip(casebook));
		for (int i = 0; i < casebook.getMainframe().getChildCount(); i++) {
			if (casebook.getMainframe().getChildAt(i) instanceof HelpButton) {
				casebook.getMainframe().getChildAt(i).performClick();
			}
		}
		Phone.idle();
		assertEquals(game.getString(R.string.help_tip_casebook), GameRun.tip(casebook));

		GameRun.press(game, 3);
		assertTrue(game.isFinishing());
	}

	/**
	 * A fix more than 100 m from the last, once the game has a few fixes, is reached in
	 * steps, one sent each second.
	 */
	@Test
	public void aLargeJumpIsReachedInSteps() {
		GameRun.open(53.3470, -6.2600);
		for (int i = 1; i <= 7; i++) {
			GameRun.walkTo(53.3470 + i * 0.0001, -6.2600);
		}
		Location far = new Location("");
		far.setLatitude(53.3507);
		far.setLongitude(-6.2600);
		Phone.fix(far.getLatitude(), far.getLongitude());
		boolean[] between = { false };
		assertTrue(Phone.waitFor(() -> {
			float left = GameActivity.getCurrentLocation().distanceTo(far);
			between[0] |= left > 50 && left < 250;
			return left < 1;
		}));
		assertTrue(between[0]);
	}

	/**
	 * Home ends the game with its state saved, and playing the same case again resumes it
	 * with the photographed encounter still done, its photo's place kept whole; the app started
	 * again still knows the case last played.
	 */
	@Test
	public void homeEndsTheGameAndPlayingAgainResumesIt() {
		GameActivity game = GameRun.open();
		Case before = GameRun.currentCase();
		Ghost first = GameRun.activeGhost();
		GameRun.photograph(game, first);
		assertTrue(Phone.waitFor(() -> first.getEncounter().isCompleted()));
		Location taken = first.getEncounter().getEvidence().getLocation();

		Phone.home();
		assertTrue(game.isDestroyed());
		assertNull(Phone.top());

		Activity home = GameRun.home();
		assertEquals(before.getUUID(), AccountPreferences.getAccountPreferences().getLastCase());
		home.findViewById(com.calladex.branded.R.id.play).performClick();
		GameRun.play(Phone.follow());
		Case after = GameRun.currentCase();
		assertFalse(after == before);
		assertTrue(after.getEncounter(first.getEncounterId()).isCompleted());
		Location kept = after.getEncounter(first.getEncounterId()).getEvidence().getLocation();
		assertEquals(taken.getLatitude(), kept.getLatitude(), 0);
		assertEquals(taken.getLongitude(), kept.getLongitude(), 0);
		assertEquals(53.3481, GameRun.activeGhost().getLocation().getLatitude(), 1e-6);
		assertEquals(33, DatabaseHandler.getDatabaseHandler().loadListCase(after.getUUID()).getCompletePercent());
	}
}
