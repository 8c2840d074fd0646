/*
 * Robolectric tests of the play screen's two buttons. Results are checked through the case list in
 * DatabaseHandler and the case file that CaseResourcesStorage holds. playScreen() reaches the
 * screen from the launcher through GameRun.home. The random test follows the load screen into the
 * game, then plays again from a different fix to check that the saved case is reused, not placed
 * again.
 */
package com.calladex.branded;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calladex.core.state.CaseInfo;
import com.calladex.core.state.CaseResourcesStorage;
import com.calladex.core.state.DatabaseHandler;
import com.calladex.core.state.GameState;
import com.calladex.core.game.GameRun;
import com.calladex.host.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrandedPlayActivityTest {

	/**
	 * SET is the uuid the location button must pass on. RANDOM, which differs only in its last
	 * digit, is the uuid the random case is listed under.
	 */
	private static final UUID SET = UUID.fromString("aeec95d4-3263-904b-96d2-386554729bc0");
	private static final UUID RANDOM = UUID.fromString("aeec95d4-3263-904b-96d2-386554729bc1");

	@Before
	public void phoneAtTheCase() {
		Phone.start(53.349811, -6.260259);
	}

	/**
	 * From the launcher through the terms, the splash and home's Play.
	 */
	private static Activity playScreen() {
		// GameRun.home accepts the terms if they are asked and returns home after the splash.
		GameRun.home().findViewById(R.id.play).performClick();
		return Phone.follow();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The screen shows the case; the location button lists it where it stands and opens
	 * the load screen with its uuid.
	 */
	@Test
	public void theLocationButtonPlaysTheSetCaseWhereItStands() {
		Activity play = playScreen();
		assertTrue(play instanceof BrandedPlayActivity);
		assertEquals(play.getString(R.string.case_name), text(play, R.id.case_name));
		assertEquals(play.getString(R.string.case_author), text(play, R.id.case_author));
		assertEquals(play.getString(R.string.case_location_name), text(play, R.id.case_location));
		assertEquals(play.getString(R.string.set_case_description), text(play, R.id.case_description));
		// play_single is hidden, so only the location and random buttons are offered.
		assertEquals(View.GONE, play.findViewById(R.id.play_single).getVisibility());
		// on the phone's 320 dp wide screen, each button lies inside it with its word readable
		Phone.idle();
		// Phone.idle runs first so that layout has happened. Each button must then lie within the
		// decor view's width and wrap to at most two lines.
		for (int id : new int[] { R.id.play_location, R.id.play_random }) {
			Button button = (Button) play.findViewById(id);
			int[] at = new int[2];
			button.getLocationOnScreen(at);
			assertEquals(View.VISIBLE, button.getVisibility());
			assertTrue(at[0] >= 0 && at[0] + button.getWidth() <= play.getWindow().getDecorView().getWidth());
			assertTrue(button.getLineCount() <= 2);
		}

		play.findViewById(R.id.play_location).performClick();
		// The location button starts the load screen with SET under UUID_STRING.
		Intent load = shadowOf(play).getNextStartedActivity();
		assertEquals(BrandedLoadActivity.class.getName(), load.getComponent().getClassName());
		assertEquals(SET.toString(), load.getStringExtra(BrandedLoadActivity.UUID_STRING));
		// The click also lists the case in the database: it has the name the screen shows,
		// resource pack walk1916, the case's latitude, and is not agnostic, unlike the random
		// case.
		CaseInfo listed = DatabaseHandler.getDatabaseHandler().loadListCase(SET);
		assertEquals(play.getString(R.string.case_name), listed.getName());
		assertEquals("walk1916", listed.getResourcePack());
		assertEquals(53.349811, listed.getLocation().getLatitude(), 1e-6);
		assertFalse(listed.isAgnostic());
	}

	/**
	 * The random case is placed around the player's fix; played again once its game is saved,
	 * it resumes where it was placed, with its list row and progress kept.
	 */
	@Test
	public void theRandomCaseIsPlacedAroundTheFixAndThenResumed() {
		Activity play = playScreen();
		// The fix is moved far from the case's place, and the random case must be built around
		// this fix.
		Phone.fix(51.5007, -0.1246);
		play.findViewById(R.id.play_random).performClick();
		CaseInfo listed = DatabaseHandler.getDatabaseHandler().loadListCase(RANDOM);
		// The random case is listed as agnostic, with its random location taken from the fix.
		assertTrue(listed.isAgnostic());
		assertEquals(51.5007, listed.getRandomLocation().getLatitude(), 1e-6);
		Activity load = Phone.follow();
		assertTrue(Phone.waitFor(() -> shadowOf(load).peekNextStartedActivity() != null));
		// Once the load screen has started the game, each of the three ghosts must be less than
		// 1500 m from the fix.
		List<Location> ghosts = GameState.getGameState().getCurrentCase().getAllGhostLocations();
		assertEquals(3, ghosts.size());
		for (Location ghost : ghosts) {
			assertTrue(distanceTo(ghost, 51.5007, -0.1246) < 1500);
		}
		// placed keeps the saved case file as text, to be compared after playing again.
		String placed = savedCase(RANDOM);

		// Progress is set to 33 and the fix moves elsewhere. Playing random again must keep the
		// same list row, 33 percent, the first fix's latitude and an identical case file.
		DatabaseHandler.getDatabaseHandler().updateCompletionPercent(RANDOM, 33);
		Phone.fix(48.8584, 2.2945);
		play.findViewById(R.id.play_random).performClick();
		assertEquals(RANDOM.toString(), shadowOf(play).getNextStartedActivity().getStringExtra(BrandedLoadActivity.UUID_STRING));
		CaseInfo again = DatabaseHandler.getDatabaseHandler().loadListCase(RANDOM);
		assertEquals(listed.getdbId(), again.getdbId());
		assertEquals(33, again.getCompletePercent());
		assertEquals(51.5007, again.getRandomLocation().getLatitude(), 1e-6);
		assertEquals(placed, savedCase(RANDOM));
	}

	private static float distanceTo(Location location, double latitude, double longitude) {
		// Location.distanceBetween writes the distance in metres into distance[0].
		float[] distance = new float[1];
		Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, distance);
		return distance[0];
	}

	private static String savedCase(UUID uuid) {
		// Try-with-resources closes the stream, and any IOException is rethrown as
		// IllegalStateException so callers need no throws clause.
		try (InputStream in = CaseResourcesStorage.getResources().getCase(uuid)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
