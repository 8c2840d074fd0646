package com.calladex.branded;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.calladex.core.game.controllers.UISoundController;
import com.calladex.core.state.CaseInfo;
import com.calladex.core.state.CaseResourcesStorage;
import com.calladex.core.state.DatabaseHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The play screen: shows the case and plays it where it stands, or anywhere around the player.
 * Playing puts the case in the case list and opens the load screen, on the resume path when a
 * game of that case is saved.
 */
public class BrandedPlayActivity extends Activity {

	/**
	 * A placemark coordinate in the GHML file, e.g. <latitude>53.3498</latitude>.
	 */
	private static final Pattern COORDINATE = Pattern.compile("<(latitude|longitude)>\\s*([-+0-9.]+)\\s*</\\1>");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Full screen, keep screen on
		setContentView(R.layout.activity_play);

		final UISoundController sound = UISoundController.getUISoundController();
		final BrandedApplication app = BrandedApplication.getApplication();

		findViewById(R.id.bg_frame).setBackgroundResource(app.getFrame());

		setPaperText(R.id.case_name, app.getCaseName());
		setPaperText(R.id.case_author, app.getCaseAuthor());
		setPaperText(R.id.case_location, app.getCaseLocationName());
		setPaperText(R.id.case_description, app.getSetCaseDescription());

		// Several locations are picked from a pager, in place of the buttons; its pages call
		// playCaseFromLocationPager().
		if (app.hasMultipleCaseLocations()) {
			findViewById(R.id.play_buttons).setVisibility(View.GONE);
			ViewPager pager = (ViewPager) findViewById(R.id.location_pager);
			pager.setAdapter(new CaseLocationSelectPagerAdapter(this, sound));
			pager.setVisibility(View.VISIBLE);
			return;
		}

		// The location and single buttons play the set case where it stands.
		View.OnClickListener playSet = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sound.playOnce(sound.CASEBOOK_TAB);
				Location location = new Location("");
				location.setLatitude(app.getCaseLatitude());
				location.setLongitude(app.getCaseLongitude());
				playCase(app.getSetCaseUUID(), app.getCaseLocationName(), app.getSetCaseDescription(), location, null);
			}
		};
		setButton(R.id.play_location, app.getLocationButton(), playSet);
		setButton(R.id.play_single, app.getSingleButton(), playSet);

		// The random button plays the random case anywhere, placed around the player.
		setButton(R.id.play_random, app.getRandomButton(), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sound.playOnce(sound.CASEBOOK_TAB);
				playCase(app.getRandomCaseUUID(), app.getCaseLocationName(), app.getRandomCaseDescription(), new Location(""), getPlayerLocation());
			}
		});
	}

	/**
	 * Plays the location picked in the pager, which setCurrentCaseLocation has stored.
	 */
	void playCaseFromLocationPager() {
		BrandedApplication app = BrandedApplication.getApplication();
		BrandedApplication.SelectableCaseLocation chosen = app.current;
		playCase(chosen.caseUUID, getString(chosen.locationName), app.getSetCaseDescription(), new Location(chosen.location), null);
	}

	private void setPaperText(int id, String text) {
		TextView view = (TextView) findViewById(id);
		view.setTypeface(TypefaceHelper.getPaperFont(this));
		view.setText(text);
	}

	/**
	 * A button whose drawable is -1 is not offered.
	 */
	private void setButton(int id, int drawable, View.OnClickListener listener) {
		Button button = (Button) findViewById(id);
		if (drawable == -1) {
			button.setVisibility(View.GONE);
			return;
		}
		button.setBackgroundResource(drawable);
		button.setTypeface(TypefaceHelper.getPaperFont(this));
		button.setOnClickListener(listener);
	}

	/**
	 * The last GPS fix, else the default location; without the location permission there is no
	 * fix to ask for.
	 */
	private Location getPlayerLocation() {
		Location location = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ? null : ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = new Location("");
			location.setLatitude(BrandedApplication.getApplication().getDefaultLatitude());
			location.setLongitude(BrandedApplication.getApplication().getDefaultLongitude());
		}
		return location;
	}

	/**
	 * A case with no coordinates (0, 0) is agnostic; randomLocation is where it is played then.
	 * The list entry keeps its row and progress when it is saved again.
	 */
	protected void playCase(String caseUUID, String locationName, String description, Location location, Location randomLocation) {
		BrandedApplication app = BrandedApplication.getApplication();
		DatabaseHandler db = DatabaseHandler.getDatabaseHandler();
		UUID uuid = UUID.fromString(caseUUID);

		CaseInfo listed = db.loadListCase(uuid);
		CaseInfo info = new CaseInfo(uuid, app.getCaseName(), locationName, app.getCaseAuthor(), CaseInfo.CaseCategory.Owned,
				description, app.getCaseEndText(), app.getResourcePackName(), location, null, "", "",
				listed == null ? 0 : listed.getCompletePercent());
		if (listed != null) {
			info.setdbId(listed.getdbId());
		}
		// A saved game keeps the place where its random case was put.
		boolean saved = db.hasCaseUUID(uuid);
		if (randomLocation != null) {
			info.setRandomLocationInfo(null, saved && listed != null ? listed.getRandomLocation() : randomLocation);
		}
		if (app.dontCacheCases() || listed == null) {
			db.saveListCase(info);
		}

		if (randomLocation != null && !saved) {
			CaseResourcesStorage.getResources().saveCase(uuid, new ByteArrayInputStream(moveCase(app.getCases()[0],
					randomLocation.getLatitude() - app.getCaseLatitude(), randomLocation.getLongitude() - app.getCaseLongitude())));
		}

		Intent intent = new Intent(this, saved ? app.getResumeGameActivityClass() : app.getLoadNewGameActivityClass());
		intent.putExtra(BrandedLoadActivity.UUID_STRING, uuid.toString());
		startActivity(intent);
	}

	/**
	 * The bundled GHML file with every placemark moved by the given offset in degrees.
	 */
	private byte[] moveCase(int ghml, double latitudeOffset, double longitudeOffset) {
		String text;
		try {
			InputStream in = getResources().openRawResource(ghml);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int read; (read = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, read);
			}
			in.close();
			text = new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			return new byte[0];
		}

		StringBuffer moved = new StringBuffer();
		Matcher m = COORDINATE.matcher(text);
		while (m.find()) {
			double offset = m.group(1).equals("latitude") ? latitudeOffset : longitudeOffset;
			m.appendReplacement(moved, String.format(Locale.US, "<%1$s>%2$.7f</%1$s>", m.group(1), Double.parseDouble(m.group(2)) + offset));
		}
		m.appendTail(moved);
		return moved.toString().getBytes(StandardCharsets.UTF_8);
	}
}
