/*
 * Supplies the fixed configuration of one branded build to BrandedApplication: raw resource packs
 * and case data, case UUIDs, display strings, the activities to launch, map settings, visual
 * options and help tip text. Almost every method returns a constant or a string, array or id from
 * resources, so changing this build means editing values here rather than logic. getHelpTip is the
 * only method that branches.
 */
package com.calladex.branded.walk1916;

import android.view.Gravity;

import com.calladex.branded.BrandedApplication;
import com.calladex.branded.BrandedPlayActivity;
import com.calladex.branded.BrandedSplashActivity;
import com.calladex.core.CallaDexApplication;
import com.calladex.core.game.controllers.HelpTipsController;

public final class Branded1916Application extends BrandedApplication {
	
	public Branded1916Application() {
		super(false, false);
	}

	/*
	 * array of resource pack contents.
	 */
	private static final int[] RESOURCE_PACKS = new int[] {
		R.raw.walk1916_audio, R.raw.walk1916_images
	};
	/**
	 * Get an array of all packaged resources in this app.
	 */
	@Override
	public int[] getResourcePacks() {
		// Returns the same static array on each call, so a caller that edits it changes it for
		// every later caller.
		return RESOURCE_PACKS;
	}

	/*
	 * Array of Cases in this app
	 */
	private static final int[] CASES = new int[] {
		R.raw.aeec95d43263904b96d2386554729bc0
	};
	

	/**
	 * get an Array of all Case Ids in this App.
	 */
	@Override
	public int[] getCases() {
		return CASES;
	}
	
	
	/**
	 * Case UUIDs for the Application.
	 */
	private static final String RANDOM_CASE_UUID = "aeec95d4-3263-904b-96d2-386554729bc1";
	/**
	 * SET_CASE_UUID equals the CASES raw resource name with hyphens added; RANDOM_CASE_UUID
	 * differs from it only in the last character.
	 */
	private static final String SET_CASE_UUID = "aeec95d4-3263-904b-96d2-386554729bc0";
	
	@Override
	public String getRandomCaseUUID() {
		return RANDOM_CASE_UUID;
	}
	@Override
	public String getSetCaseUUID() {
		return SET_CASE_UUID;
	}
	
	@Override
	public String getCaseName() {
		return getString(R.string.case_name);
	}
	@Override
	public String getCaseLocationName() {
		return getString(R.string.case_location_name);
	}
	@Override
	public String getCaseAuthor() {
		return getString(R.string.case_author);
	}
	@Override
	public String getSetCaseDescription() {
		return getString(R.string.set_case_description);
	}
	@Override
	public String getRandomCaseDescription() {
		return getString(R.string.random_case_description);
	}
	@Override
	public String getCaseEndText() {
		return getString(R.string.case_end_text);
	}
	@Override
	public String getResourcePackName() {
		return getString(R.string.case_resource_pack_name);
	}

	@Override
	public Class<?> getRegistrationActivityClass() {
		return BrandedPlayActivity.class;
	}

	@Override
	public Class<?> getPostLaunchActivityClass() {
		// After launch, BrandedSplashActivity shows the splash layout and, once it has stayed
		// resumed for 2500 ms, opens BrandedHomeActivity and finishes.
		return BrandedSplashActivity.class;
	}

	/*
	 * no email registration
	 */
	@Override
	public boolean getAcceptEmail() {
		// BrandedSettingsActivity reads this, and when it is false it removes the email row and
		// shows its plain settings text instead.
		return false;
	}
	
	/*
	 * WALK1916
	 */
	@Override
	public CallaDexApplication.CasebookType getCasebookType() {
		return CallaDexApplication.CasebookType.WALK1916;
	}
	
	/*
	 * case location
	 */
	private static final double LAT = 53.349811;
	private static final double LON = -6.260259;
	/**
	 * The default map position and the case position return the same LAT/LON pair.
	 */
	@Override
	public double getDefaultLatitude() {
		return LAT;
	}
	@Override
	public double getDefaultLongitude() {
		return LON;
	}
	@Override
	public double getCaseLatitude() {
		return LAT;
	}
	@Override
	public double getCaseLongitude() {
		return LON;
	}
	
	/*
	 * WALK1916
	 */
	@Override
	public boolean playAudioOnGhostSeen() {
		return false;
	}
	
	/*
	 * All ghosts on the map for WALK1916
	 */
	@Override
	public boolean getDisplayGhostsOnMap() {
		return true;
	}

	/*
	 * min size of encounters on the map.
	 */
	private static final int MIN_SIZE = 35;
	@Override
	public int getMapEncountersMinSize() {	
		return MIN_SIZE;
	}

	/*
	 * font and backgrounds
	 */
	@Override
	public int getCasebookGravity() {
		return Gravity.CENTER;
	}

	@Override
	public String getFont() {
		// Matches the base name of the domisc.ttf file that TypefaceHelper loads as the paper
		// font.
		return "domisc";
	}

	private static final int IMG_BG_HOME = R.drawable.bg_home;
	@Override
	public int getHomeBackground() {
		return IMG_BG_HOME;
	}

	private static final int IMG_BTN_LOC = R.drawable.btn_location;
	@Override
	public int getLocationButton() {
		return IMG_BTN_LOC;
	}

	private static final int IMG_BTN_RAND = R.drawable.btn_random;
	@Override
	public int getRandomButton() {
		return IMG_BTN_RAND;
	}

	@Override
	public int getSingleButton() {
		// Returns -1 instead of a drawable resource id, unlike the location and random buttons.
		return -1;
	}

	@Override
	public int getCasebookIntroText() {
		return R.string.casebook_intro_text;
	}

	@Override
	public BrandedApplication.SelectableCaseLocation[] getSelectableCaseLocations() {
		return null;
	}

	@Override
	public String[] getCredits() {
		// Read from the credits string-array resource on every call rather than cached.
		return getResources().getStringArray(R.array.credits);
	}

	public String getFacebookShareString() {
		return getString(R.string.facebook_post);
	}

	public String getTwitterShareString() {
		return getString(R.string.tweet);
	}

	/**
	 * Name of this app.
	 */
	@Override
	public String getAppName() {
		return(getString(R.string.app_name));
	}
	

	@Override
	public String getHelpTip(boolean pickedUpAll, HelpTipsController.HelpTip helpTip) {
		// Only the map, radar, ghost view and casebook tips depend on pickedUpAll; HELP_RADAR with
		// pickedUpAll true returns help_tip_radar_complete, and with false returns help_tip_radar.
		switch (helpTip) {
		case HELP_MAP:
			int tipId = pickedUpAll ? R.string.help_tip_map_complete: R.string.help_tip_map;
			return getString(tipId);
		
		case HELP_RADAR:
			// tipId was declared in the HELP_MAP case, and its scope is the whole switch block, so
			// later cases assign it without a new declaration.
			tipId = pickedUpAll ? R.string.help_tip_radar_complete: R.string.help_tip_radar;
			return getString(tipId);
		
		case HELP_GHOSTVIEW:
			tipId = pickedUpAll ? R.string.help_tip_ghostview_complete: R.string.help_tip_ghostview;
			return getString(tipId);
		
		case HELP_CASEBOOK:
			tipId = pickedUpAll ? R.string.help_tip_casebook_complete: R.string.help_tip_casebook;
			return getString(tipId);
			
		case VISUAL_RANGE_TIP:
			return getString(R.string.help_tip_ghostview_visual_range);
			
		case CAMERA_UNAVAILABLE_TIP:
			return getString(R.string.help_tip_camera_unavailable);
			
		case PHOTO_TAKEN_TIP:
			return getString(R.string.help_tip_ghostview_photo_taken);
			
		case PHOTO_FAILED_TIP:
			return getString(R.string.help_tip_ghostview_photo_failed);
		
		case PHOTO_OOM_TIP:
			return getString(R.string.help_tip_ghostview_photo_oom);
		
		case PHOTO_NOMEDIA_TIP:
			return getString(R.string.help_tip_ghostview_photo_nomedia);
		
		case COMPOSITE_FAILED_TIP:
			return getString(R.string.help_tip_ghostview_composite_failed);
			
		case COMPOSITE_OOM_TIP:
			return getString(R.string.help_tip_ghostview_composite_oom);
			
		case COMPOSITE_NOMEDIA_TIP:
			return getString(R.string.help_tip_ghostview_composite_nomedia);

		case GAME_OVER_TIP:
			return getString(R.string.help_tip_game_over);
			
		// Any tip not listed gets an empty string rather than null.
		default:
			return "";
		}
	}
	
	@Override
	public boolean showCasebookStamp() {
		return false;
	}

	@Override
	public boolean showCasebookHeader() {
		return false;
	}
	
	public boolean getRunGhostWiggle() {
		return true;
	}
	@Override
	public boolean useImageNotComposite() {
		return true;
	}

}
