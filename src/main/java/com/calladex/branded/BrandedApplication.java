package com.calladex.branded;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.calladex.core.CallaDexApplication;

/*
* Abstract superclass that must be subclassed on each branded app, containing
* any required customizations for that build.
* 
* Subclass is singleton
*/

public abstract class BrandedApplication extends CallaDexApplication {

	/**
	 * Key under which setCurrentCaseLocation stores the chosen index in the default shared
	 * preferences.
	 */
	protected static final String CURRENT_LOCATION_INDEX = "current_location_index";
	
	/**
	 * Stays 0 and current stays null until setCurrentCaseLocation is first called.
	 */
	protected int currentIndex = 0;
	protected SelectableCaseLocation current = null;
	
	/**
	 * One entry a player can pick when the app has more than one case location.
	 */
	public static class SelectableCaseLocation {
		
		public SelectableCaseLocation(int caseGHML, String caseUUID,
				int locationButton, int locationName, double lat, double lon) {
			this.caseGHML = caseGHML;
			this.caseUUID = caseUUID;
			this.locationButton = locationButton;
			this.locationName = locationName;
			location.setLatitude(lat);
			location.setLongitude(lon);
		}
		public int caseGHML;
		public String caseUUID;
		public int locationButton;
		public int locationName;
		/**
		 * Field initialisers run before the constructor body, so location already exists when the
		 * constructor sets its coordinates. It has an empty provider name and carries only
		 * latitude and longitude.
		 */
		public Location location = new Location("");
		
	}
	
	public BrandedApplication() { super(); }
	/**
	 * Passes both mode flags straight to CallaDexApplication.
	 */
	public BrandedApplication(boolean debug, boolean logging) { super(debug, logging); }

	// Static getter
	public static BrandedApplication getApplication() { 
		
		// Static type library wrapper to enable the getter
		return (BrandedApplication)CallaDexApplication.getApplication();
	
	}
	
	
	abstract public int[] getCases();
	abstract public String getRandomCaseUUID();
	abstract public String getRandomCaseDescription();
	abstract public String getSetCaseUUID();
	abstract public String getSetCaseDescription();
	
	abstract public int[] getResourcePacks();

	abstract public int getRandomButton();
	abstract public int getSingleButton();
	abstract public int getLocationButton();
	
	abstract public String getCaseName();
	abstract public String getCaseAuthor();
	abstract public String getCaseEndText();
	abstract public double getCaseLatitude();
	abstract public double getCaseLongitude();
	abstract public String getCaseLocationName();
	
	abstract public int getHomeBackground();
	abstract public String[] getCredits();

	abstract public boolean getAcceptEmail();
	
	
	abstract public SelectableCaseLocation[] getSelectableCaseLocations();
	
	
	/**
	 * Single location by default; subclasses that offer a choice override this.
	 */
	public boolean hasMultipleCaseLocations() { return false; }
	/**
	 * index must lie within getSelectableCaseLocations(), or an
	 * ArrayIndexOutOfBoundsException is thrown. currentIndex is assigned first, so after such an
	 * exception it no longer matches current. commit() writes to disk synchronously on the calling
	 * thread.
	 */
	public void setCurrentCaseLocation(int index) {
		currentIndex = index;
		current = getSelectableCaseLocations()[currentIndex];
		
		// Edit and save preferences with the selected location
		SharedPreferences.Editor edit = 
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		edit.putInt(CURRENT_LOCATION_INDEX, currentIndex);
		edit.commit();
		
	}
	
	public boolean dontCacheCases() { return true; }
	
	
	public Class<?> getRegistrationActivityClass() { return BrandedRegistrationActivity.class; }
	public Class<?> getPostRegistrationActivityClass() { return BrandedPlayActivity.class; }
	public Class<?> getPostLaunchActivityClass() { return BrandedHomeActivity.class; }
	public Class<?> getMoreGamesActivityClass() { return BrandedMoreGamesActivity.class; }
	public Class<?> getLoadNewGameActivityClass() { return BrandedLoadActivity.class; }
	public Class<?> getResumeGameActivityClass() { return BrandedLoadActivity.class; }



	public int getFrame() { return R.drawable.bg_frame; }
	public int getMirrorFrame() { return R.drawable.bg_frame; }
	public int getSquareFrame() { return R.drawable.bg_square_frame; }
	
	public int getLaunchSplashLayout() { return R.layout.splash; }
	public int getSplashSplashLayout() { return R.layout.splash; }
	public int getLoadSplashLayout() { return R.layout.splash; }
	
}
