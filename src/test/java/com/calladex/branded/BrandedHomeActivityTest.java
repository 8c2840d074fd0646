/*
 * Robolectric tests that drive the home screen and the screens it opens, as a player would.
 * @Before starts each test's phone through Phone.start. home() reaches the home screen by way of
 * GameRun.home. open(), back() and Phone.follow move between screens. played() and stored() let
 * the tests check the sounds the UI played and the preferences it saved. A test checks a screen's
 * views, sounds and stored values after each click.
 */
package com.calladex.branded;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calladex.core.game.GameActivity;
import com.calladex.core.game.controllers.UISoundController;
import com.calladex.core.state.AccountPreferences;
import com.calladex.core.game.GameRun;
import com.calladex.host.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home and the screens it opens (more games, settings, credits).
 */
@RunWith(RobolectricTestRunner.class)
public class BrandedHomeActivityTest {

	@Before
	public void phoneAtTheCase() {
		// Runs before every test, so each one starts its phone at the same coordinates that
		// GameRun.LATITUDE and LONGITUDE hold for the case.
		Phone.start(53.349811, -6.260259);
	}

	/**
	 * From the launcher with the terms already accepted, through the splash to home.
	 */
	private static Activity home() {
		// The accepted terms are saved before GameRun.home launches the app, so the launch screen
		// can read them when it starts.
		AccountPreferences.getAccountPreferences().setAgree(true).save();
		return GameRun.home();
	}

	private static Activity open(Activity from, int button) {
		// Clicks a view on the given screen and returns whatever screen Phone.follow yields after
		// the click; callers check its class.
		from.findViewById(button).performClick();
		return Phone.follow();
	}

	/**
	 * Whether the UI sound played since the last look.
	 */
	private static boolean played(int sound) throws ReflectiveOperationException {
		// soundPool is private in UISoundController, so reflection reads it from the controller's
		// singleton; Robolectric's ShadowSoundPool records which resources were played through it.
		Field pool = UISoundController.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		ShadowSoundPool shadow = shadowOf((SoundPool) pool.get(UISoundController.getUISoundController()));
		boolean played = shadow.wasResourcePlayed(sound);
		// Clearing the record after each check means every call sees only the sounds since the
		// previous call, so a check cannot pass on an earlier click's sound.
		shadow.clearPlayed();
		return played;
	}

	private static void back() {
		// Back on the top screen, then Phone.settle, so the next open starts from the screen
		// below, here home.
		Phone.top().onBackPressed();
		Phone.settle();
	}

	private static SharedPreferences stored() {
		// The application's default shared preferences, where the settings store volumes as floats
		// such as vol_music.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Each button clicks and opens its screen; Play opens the play screen whatever the
	 * stored email.
	 */
	@Test
	public void homeButtonsOpenTheirScreens() throws Exception {
		Activity home = home();
		// Each open is followed by a sound check and a back(), so the same home Activity object is
		// clicked again for the next button.
		assertTrue(open(home, R.id.play) instanceof BrandedPlayActivity);
		assertTrue(played(R.raw.generic_button));
		back();
		AccountPreferences.getAccountPreferences().setEmail("walker@example.com").save();
		assertTrue(open(home, R.id.play) instanceof BrandedPlayActivity);
		back();
		assertTrue(open(home, R.id.more_games) instanceof BrandedMoreGamesActivity);
		assertTrue(played(R.raw.generic_button));
		back();
		assertTrue(open(home, R.id.settings) instanceof BrandedSettingsActivity);
		assertTrue(played(R.raw.generic_button));
	}

	/**
	 * Three banners, each with its own description, and a tap opens its store page.
	 */
	@Test
	public void moreGamesShowsThreeBannersThatOpenTheStore() {
		Activity games = open(home(), R.id.more_games);
		List<String> descriptions = Arrays.asList(games.getResources().getStringArray(R.array.cd_banners));
		List<String> links = Arrays.asList(games.getResources().getStringArray(R.array.banner_links));
		HashSet<String> shown = new HashSet<>();
		// containers holds the banner view ids. A banner's content description is looked up in
		// cd_banners, and the same index in banner_links gives its store id, so the two arrays
		// must stay parallel.
		for (int banner : BrandedMoreGamesActivity.containers) {
			ImageView view = games.findViewById(banner);
			String link = links.get(descriptions.indexOf(view.getContentDescription().toString()));
			shown.add(link);
			view.performClick();
			// getNextStartedActivity removes the intent it returns, so each loop turn sees only
			// the intent from its own click.
			Intent store = shadowOf(games).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("market://details?id=" + link, store.getDataString());
		}
		// If two banners shared a link, the set would hold fewer than 3 entries.
		assertEquals(3, shown.size());
	}

	/**
	 * The app's own banner is skipped wherever the shuffle puts it.
	 */
	@Test
	public void moreGamesNeverShowsTheOwnBanner() {
		Activity home = home();
		// Twelve openings give the shuffle many chances to place ad_carolans. Each round checks
		// the drawable resource of every container.
		for (int i = 0; i < 12; i++) {
			Activity games = open(home, R.id.more_games);
			for (int banner : BrandedMoreGamesActivity.containers) {
				ImageView view = games.findViewById(banner);
				assertNotEquals(R.drawable.ad_carolans, shadowOf(view.getDrawable()).getCreatedFromResId());
			}
			back();
			// Back and Phone.idle(7) return to home between rounds, so each round opens a new
			// more-games screen with a new shuffle.
			Phone.idle(7);
		}
	}

	/**
	 * The stored volumes, the plain settings text, the vibration toggle and Credits.
	 */
	@Test
	public void settingsShowAndToggleTheStoredSettings() throws Exception {
		Activity settings = open(home(), R.id.settings);
		// With nothing saved, the sliders show 60, 50 and 80. The slider test below reads
		// vol_music as 0.5f before its save, which matches the 50 here.
		assertEquals(60, ((SeekBar) settings.findViewById(R.id.sfxSoundBar)).getProgress());
		assertEquals(50, ((SeekBar) settings.findViewById(R.id.musicSoundBar)).getProgress());
		assertEquals(80, ((SeekBar) settings.findViewById(R.id.voiceSoundBar)).getProgress());
		// The email layout is hidden and the settings text layout is shown.
		assertEquals(View.GONE, settings.findViewById(R.id.emailLayout).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.settingsTextLayout).getVisibility());

		TextView on = settings.findViewById(R.id.vibrationOn);
		TextView off = settings.findViewById(R.id.vibrationOff);
		int brown = settings.getResources().getColor(R.color.papertext_brown);
		// With vibration off, the off label is brown. After the first click the colours swap, so
		// on becomes brown and off becomes light brown, and the casebook_tab sound plays.
		assertEquals(brown, off.getCurrentTextColor());
		settings.findViewById(R.id.vibrationChecked).performClick();
		assertTrue(AccountPreferences.getAccountPreferences().getVibration());
		assertEquals(brown, on.getCurrentTextColor());
		assertEquals(settings.getResources().getColor(R.color.papertext_lightbrown), off.getCurrentTextColor());
		assertTrue(played(R.raw.casebook_tab));
		// A second click turns vibration off again and gives off its brown colour back.
		settings.findViewById(R.id.vibrationChecked).performClick();
		assertFalse(AccountPreferences.getAccountPreferences().getVibration());
		assertEquals(brown, off.getCurrentTextColor());

		assertTrue(open(settings, R.id.credits) instanceof BrandedCreditsActivity);
	}

	/**
	 * A moved slider changes the stored volume only when the screen is left.
	 */
	@Test
	public void aMovedSliderIsSavedOnLeaving() {
		Activity settings = open(home(), R.id.settings);
		((SeekBar) settings.findViewById(R.id.musicSoundBar)).setProgress(20);
		// The slider has been moved to 20, yet the stored value is still the 0.5f that the slider
		// showed as 50.
		assertEquals(0.5f, stored().getFloat("vol_music", 0), 0);
		back();
		// After Back the stored value is 20 / 100 = 0.2f.
		assertEquals(0.2f, stored().getFloat("vol_music", 0), 0);
	}

	/**
	 * With a game running behind the settings (started over it here, as nothing in the app opens
	 * them from a game), the toggle switches the game's vibration.
	 */
	@Test
	public void theToggleSwitchesARunningGamesVibration() {
		Activity play = open(home(), R.id.play);
		Activity load = open(play, R.id.play_location);
		// The load screen starts the game only after its work is done, so the test waits for a
		// started activity before following it.
		assertTrue(Phone.waitFor(() -> shadowOf(load).peekNextStartedActivity() != null));
		Activity game = Phone.follow();
		assertTrue(game instanceof GameActivity);
		Vibrator vibrator = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibration is off at the start, so the game's vibrator is idle before the toggle.
		assertFalse(shadowOf(vibrator).isVibrating());
		// Settings is started from the game itself, which puts it on top of the running
		// GameActivity.
		game.startActivity(new Intent(game, BrandedSettingsActivity.class));
		Phone.follow().findViewById(R.id.vibrationChecked).performClick();
		assertTrue(shadowOf(vibrator).isVibrating());
	}

	/**
	 * The credits as line pairs with the tag drawn as its drawable at half the screen width;
	 * the list scrolls by itself, turns at the end, and a touch stops it.
	 */
	@Test
	public void creditsShowThePairsAndScrollUntilTouched() throws InterruptedException {
		Activity credits = open(open(home(), R.id.settings), R.id.credits);
		String[] lines = credits.getResources().getStringArray(R.array.credits);
		LinearLayout list = credits.findViewById(R.id.credits);
		// Each credits string becomes one child of the list, in the same order.
		assertEquals(lines.length, list.getChildCount());
		for (int i = 0; i < lines.length; i++) {
			assertEquals(lines[i], ((TextView) list.getChildAt(i)).getText().toString());
		}
		// The first line's text is Spanned, with exactly one ImageSpan made from ui_brand and
		// scaled to half of widthPixels. For example, on a 480 px wide display the drawable is 240
		// px wide.
		Spanned logo = (Spanned) ((TextView) list.getChildAt(0)).getText();
		ImageSpan[] spans = logo.getSpans(0, logo.length(), ImageSpan.class);
		assertEquals(1, spans.length);
		assertEquals(R.drawable.ui_brand, shadowOf(spans[0].getDrawable()).getCreatedFromResId());
		assertEquals(credits.getResources().getDisplayMetrics().widthPixels / 2, spans[0].getDrawable().getBounds().width());

		ScrollView scroll = credits.findViewById(R.id.scroll);
		// end is the largest scrollY, the content height minus the viewport height. It must be
		// positive, or there would be nothing to scroll.
		int end = scroll.getChildAt(0).getHeight() - scroll.getHeight();
		assertTrue(end > 0);
		// The test first waits for the automatic scroll to reach end, then for scrollY to drop
		// below it, which shows that the scroll has turned back.
		assertTrue(Phone.waitFor(() -> scroll.getScrollY() == end));
		assertTrue(Phone.waitFor(() -> scroll.getScrollY() < end));
		long now = SystemClock.uptimeMillis();
		// An ACTION_DOWN at (10, 10) is the touch. The sleep and the idle let pending scroll steps
		// run before the position is read.
		scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Thread.sleep(100);
		Phone.idle();
		int stopped = scroll.getScrollY();
		Thread.sleep(300);
		Phone.idle();
		// If scrollY is unchanged after another 300 ms of real time and an idle, the scroll has
		// stopped.
		assertEquals(stopped, scroll.getScrollY());
	}
}
