/*
 * Robolectric tests of the launch screen: the terms dialog, the unpacking of files, the splash
 * leading to home, GPS that is off, a refused location permission and missing storage. Each test
 * starts a phone with Phone.start and launches the app with Phone.launch. Dialogs are answered
 * through answer(), which clicks a button on the latest AlertDialog and then calls Phone.idle so
 * the click's effects run.
 */
package com.calladex.branded;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.calladex.core.state.AccountPreferences;
import com.calladex.host.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrandedLaunchActivityTest {

	@Before
	public void phoneAtTheCase() {
		Phone.start(53.349811, -6.260259);
	}

	private static void answer(int button) {
		// answer() asserts that the latest dialog is showing before it clicks, so a test fails
		// here if the expected dialog never appeared.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		Phone.idle();
	}

	/**
	 * The accepted terms let the packs and the case file be unpacked, then the splash
	 * opens home.
	 */
	@Test
	public void acceptedTermsUnpackTheCaseAndOpenHomeThroughTheSplash() {
		Activity launch = Phone.launch();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Phone.waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null));

		File files = launch.getFilesDir();
		// File.length returns 0 for a missing file, so one check covers both a file that is absent
		// and one that is empty.
		for (String unpacked : new String[] { "walk1916_images.resources", "walk1916_audio.resources", "aeec95d43263904b96d2386554729bc0.ghml" }) {
			assertTrue(unpacked, new File(files, unpacked).length() > 0);
		}
		assertTrue(Phone.follow() instanceof BrandedSplashActivity);
		assertTrue(launch.isFinishing());
		// Home follows the splash only after Phone.idle(2500).
		Phone.idle(2500);
		assertTrue(Phone.follow() instanceof BrandedHomeActivity);
		assertTrue(AccountPreferences.getAccountPreferences().getAgree());
	}

	/**
	 * Back pressed on the splash: home does not open after the user has left.
	 */
	@Test
	public void aSplashLeftByBackOpensNoHome() {
		AccountPreferences.getAccountPreferences().setAgree(true).save();
		Activity launch = Phone.launch();
		assertTrue(Phone.waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null));
		Activity splash = Phone.follow();
		// Back is pressed on the splash before the same 2500 idle that brings up home in the test
		// above, so the splash must have started nothing.
		splash.onBackPressed();
		Phone.settle();
		Phone.idle(2500);
		assertNull(shadowOf(splash).peekNextStartedActivity());
	}

	@Test
	public void declinedTermsCloseTheAppAndAreAskedAgain() {
		Activity launch = Phone.launch();
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(launch.isFinishing());
		// Declining leaves the agree flag false, so the next launch shows the terms again.
		assertTrue(!AccountPreferences.getAccountPreferences().getAgree());
	}

	@Test
	public void gpsOffLeadsToTheLocationSettings() {
		AccountPreferences.getAccountPreferences().setAgree(true).save();
		// The GPS provider is turned off through Robolectric's LocationManager shadow before
		// launch. After the terms are accepted, the next intent is the location settings action.
		shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE))
				.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
		Activity launch = Phone.launch();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(launch).getNextStartedActivity().getAction());
	}

	/**
	 * A refused location permission is asked for twice, then start-up goes on without it.
	 */
	@Test
	public void locationPermissionIsAskedAtMostTwice() {
		AccountPreferences.getAccountPreferences().setAgree(true).save();
		// The permission is denied. Each of the two rounds answers a dialog positively, then
		// Phone.answerPermissionRequest(false) refuses the request and returns the permissions
		// asked, which must be ACCESS_FINE_LOCATION alone.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Activity launch = Phone.launch();
		for (int asked = 0; asked < 2; asked++) {
			answer(DialogInterface.BUTTON_POSITIVE);
			assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, Phone.answerPermissionRequest(false));
		}
		assertTrue(Phone.waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null));
		assertEquals(BrandedSplashActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Missing storage shows a dialog that closes the app; once the media are mounted, the
	 * next start goes on.
	 */
	@Test
	public void missingStorageShowsADialogThatClosesTheAppUntilItIsMounted() {
		AccountPreferences.getAccountPreferences().setAgree(true).save();
		// With storage removed, the launch shows a dialog and starts no activity, and answering
		// the dialog finishes the launch screen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity launch = Phone.launch();
		assertTrue(Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertNull(shadowOf(launch).getNextStartedActivity());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(launch.isFinishing());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Mounting the storage and broadcasting ACTION_MEDIA_MOUNTED lets a new launch go on to
		// start its next screen.
		launch.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		Phone.idle();
		Activity again = Phone.launch();
		assertTrue(Phone.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null));
	}
}
