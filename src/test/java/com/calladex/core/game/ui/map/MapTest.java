package com.calladex.core.game.ui.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import com.calladex.core.R;
import com.calladex.core.game.GameActivity;
import com.calladex.core.game.GameRun;
import com.calladex.core.game.logic.Encounter;
import com.calladex.host.Phone;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	/** The encounters: the GPO (active at the start), Liberty Hall, City Hall. */
	private static final double[][] ENCOUNTERS = { { 53.349811, -6.260259 }, { 53.348100, -6.254700 }, { 53.344260, -6.267300 } };
	/** About 30 m south-east of the GPO. */
	private static final double LAT = 53.3496, LON = -6.2600;

	private GameActivity game;
	private GoogleMap map;

	@Before
	public void openTheGame() {
		game = GameRun.open();
		map = ReflectionHelpers.getField(GameRun.mode(game, GameActivity.ModeInfo.Map), "googleMap");
	}

	/**
	 * The map holds the player's marker at the last fix, the case area and a circle for
	 * each active ghost.
	 */
	@Test
	public void theMapHoldsThePlayerTheCaseAreaAndACircleForEachActiveGhost() {
		GameRun.walkTo(LAT, LON);
		// the trail's four markers; the last one added is the newest, with the fix's accuracy circle
		assertTrue(Phone.waitFor(() -> at(player(), LAT, LON)));
		assertEquals(4, map.getMarkers().size());
		assertTrue(map.getCircles().stream().anyMatch(c -> at(c.getCenter(), LAT, LON) && c.getRadius() == 5));

		// the case area is the hull around all three encounters
		assertEquals(1, map.getPolygons().size());
		List<Coordinate> hull = new ArrayList<>();
		for (LatLng p : map.getPolygons().get(0).getPoints()) {
			hull.add(new Coordinate(p.latitude, p.longitude));
		}
		hull.add(hull.get(0));
		GeometryFactory geometry = new GeometryFactory();
		Polygon area = geometry.createPolygon(hull.toArray(new Coordinate[0]));
		for (double[] e : ENCOUNTERS) {
			assertTrue(area.contains(geometry.createPoint(new Coordinate(e[0], e[1]))));
		}

		// the GPO's ghost alone, its radius its 50 m sound range
		List<Circle> ghosts = ghostCircles();
		assertEquals(1, ghosts.size());
		assertTrue(at(ghosts.get(0).getCenter(), ENCOUNTERS[0][0], ENCOUNTERS[0][1]));
		assertEquals(50, ghosts.get(0).getRadius(), 0);
	}

	@Test
	public void theLocationButtonCentresTheMapOnThePlayer() {
		GameRun.walkTo(LAT, LON);
		assertTrue(Phone.waitFor(() -> at(player(), LAT, LON)));
		// the map does not follow the player by itself
		assertFalse(at(map.getCameraTarget(), LAT, LON));
		GameRun.press(game, 5);
		assertTrue(at(map.getCameraTarget(), LAT, LON));
	}

	/**
	 * When the first encounter completes, its circle goes and the next encounter's ghost (Liberty
	 * Hall, 60 m) gets one.
	 */
	@Test
	public void theCirclesFollowTheActiveGhosts() {
		((Encounter) GameRun.currentCase().getActiveChallenge(1)).hackyComplete();
		assertTrue(Phone.waitFor(() -> {
			List<Circle> ghosts = ghostCircles();
			return ghosts.size() == 1 && at(ghosts.get(0).getCenter(), ENCOUNTERS[1][0], ENCOUNTERS[1][1]) && ghosts.get(0).getRadius() == 60;
		}));
	}

	/**
	 * GPS off: the map asks once to switch it on (yes opens the location settings); on the next
	 * resume it only says so in a toast. A map left within its first second asks nothing.
	 */
	@Test
	public void withGpsOffTheMapAsksOnceThenShowsAToast() {
		shadowOf((LocationManager) game.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		GameRun.press(game, 1);
		GameRun.press(game, 0);
		GameRun.press(game, 1);
		Phone.idle(1000);
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		GameRun.press(game, 0);
		Phone.idle(1000);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.map_no_gps_alert), shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

		GameRun.press(game, 1);
		GameRun.press(game, 0);
		Phone.idle(1000);
		assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
		TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
		assertEquals(game.getString(R.string.map_no_gps), toast.getText().toString());
	}

	private LatLng player() {
		List<Marker> markers = map.getMarkers();
		return markers.get(markers.size() - 1).getPosition();
	}

	/**
	 * The circles centred on an encounter, but for the player's accuracy circle (the fix's 5 m).
	 */
	private List<Circle> ghostCircles() {
		List<Circle> ghosts = new ArrayList<>();
		for (Circle circle : new ArrayList<>(map.getCircles())) {
			for (double[] e : ENCOUNTERS) {
				if (at(circle.getCenter(), e[0], e[1]) && circle.getRadius() != 5) {
					ghosts.add(circle);
				}
			}
		}
		return ghosts;
	}

	private static boolean at(LatLng point, double latitude, double longitude) {
		return point != null && Math.abs(point.latitude - latitude) < 1e-6 && Math.abs(point.longitude - longitude) < 1e-6;
	}
}
