package com.calladex.core.game;

import android.app.Activity;
import android.content.DialogInterface;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calladex.branded.R;
import com.calladex.core.game.logic.Case;
import com.calladex.core.game.logic.Ghost;
import com.calladex.core.game.ui.Mode;
import com.calladex.core.state.GameState;
import com.calladex.host.Phone;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The way into the game as a player takes it: the launcher, the terms, the splash, home, the
 * play screen's location button and the load screen.
 */
public final class GameRun {

	public static final double LATITUDE = 53.349811;
	public static final double LONGITUDE = -6.260259;

	private GameRun() {
	}

	/**
	 * A new phone at the case's place, from the launcher to the game screen.
	 */
	public static GameActivity open() {
		return open(LATITUDE, LONGITUDE);
	}

	/**
	 * A new phone at the given place, from the launcher to the game screen.
	 */
	public static GameActivity open(double latitude, double longitude) {
		Phone.start(latitude, longitude);
		return enter();
	}

	/**
	 * From the launcher (the terms accepted if they are asked) through the splash to home.
	 */
	public static Activity home() {
		Activity screen = Phone.launch();
		if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		next(screen);
		Phone.follow();
		Phone.idle(2500);
		return Phone.follow();
	}

	/**
	 * From the launcher (the terms accepted if they are asked) to the game screen.
	 */
	public static GameActivity enter() {
		home().findViewById(R.id.play).performClick();
		return play(Phone.follow());
	}

	/**
	 * From the play screen, the location button through the load screen to the game.
	 */
	public static GameActivity play(Activity playScreen) {
		playScreen.findViewById(R.id.play_location).performClick();
		Activity load = Phone.follow();
		next(load);
		GameActivity game = (GameActivity) Phone.follow();
		Phone.idle();
		return game;
	}

	private static void next(Activity screen) {
		assertTrue(Phone.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null));
	}

	public static Case currentCase() {
		return GameState.getGameState().getCurrentCase();
	}

	/**
	 * The one active ghost, once the game's first location has started its encounter.
	 */
	public static Ghost activeGhost() {
		assertTrue(Phone.waitFor(() -> currentCase().getActiveGhosts().size() == 1));
		return currentCase().getActiveGhosts().get(0);
	}

	/**
	 * The mode activity that the game shows in that mode's tab.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T mode(GameActivity game, GameActivity.ModeInfo mode) {
		return (T) game.getLocalActivityManager().getActivity(mode.name());
	}

	/**
	 * The text of the help tip shown on a mode's screen, or null.
	 */
	public static String tip(Mode mode) {
		ViewGroup screen = mode.getMainframe();
		for (int i = 0; i < screen.getChildCount(); i++) {
			View view = screen.getChildAt(i);
			if (view.getId() == com.calladex.core.R.id.text && view.getVisibility() == View.VISIBLE) {
				return ((TextView) view).getText().toString();
			}
		}
		return null;
	}

	/**
	 * The player taps the game screen's button 0 to 5.
	 */
	public static void press(GameActivity game, int button) {
		game.findViewById(game.getResources().getIdentifier("button" + button, "id", game.getPackageName())).performClick();
		Phone.idle();
	}

	/**
	 * In Ghostview, the player turns the phone towards the ghost until it shows and the camera
	 * button blinks, then takes its photo; the game records it and opens the casebook at it.
	 */
	public static void photograph(GameActivity game, Ghost ghost) {
		if (GameActivity.getActiveMode() != GameActivity.ModeInfo.Ghostview) {
			press(game, 2);
		}
		assertTrue("the ghost shows", Phone.waitFor(() -> {
			Phone.hold(ghost.getBearing() - 90);
			return (Boolean) ReflectionHelpers.getField(GameActivity.getActionButton(), "blinking");
		}));
		// pressed until the photo is under way: the camera may still be opening
		View progress = mode(game, GameActivity.ModeInfo.Ghostview).findViewById(com.calladex.core.R.id.progress_bar);
		assertTrue("the camera takes the photo", Phone.waitFor(() -> {
			if (progress.getVisibility() != View.VISIBLE && !currentCase().hasEvidence(ghost.getEncounterId())) {
				press(game, 5);
			}
			return progress.getVisibility() == View.VISIBLE || currentCase().hasEvidence(ghost.getEncounterId());
		}));
		assertTrue("the photo is taken", Phone.waitFor(() -> currentCase().hasEvidence(ghost.getEncounterId())
				&& GameActivity.getActiveMode() == GameActivity.ModeInfo.Casebook));
	}

	/**
	 * The player walks to the place; the game has it once its location controller sends it.
	 */
	public static void walkTo(double latitude, double longitude) {
		Phone.fix(latitude, longitude);
		Location there = new Location("");
		there.setLatitude(latitude);
		there.setLongitude(longitude);
		assertTrue(Phone.waitFor(() -> GameActivity.getCurrentLocation().distanceTo(there) < 1));
	}
}
