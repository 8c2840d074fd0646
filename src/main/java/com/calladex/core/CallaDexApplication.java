/*
 * Serves as the abstract Android Application base that holds per-build game settings: most hooks
 * return fixed defaults a subclass may override, while the app name, resource pack name,
 * map-display flag and help-tip text must be supplied by the subclass. Both constructors store the
 * new object in a static field so getApplication gives process-wide access, and the two-argument
 * form also sets the static DEBUG and LOGGING flags.
 */
package com.calladex.core;

import android.app.Application;
import android.view.Gravity;

import com.calladex.core.game.controllers.HelpTipsController;
import com.calladex.core.game.controllers.LocationController;

public abstract class CallaDexApplication extends Application {

	/**
	 * Set by either constructor; getApplication returns null until the platform has created the
	 * Application object.
	 */
	private static CallaDexApplication instance;
	
	public static boolean DEBUG=true;
	
	public int getUIBrand() {return R.drawable.ui_brand; }
	
	public enum CasebookType { DEFAULT, WALK1916 }
	
	public int getMapEncountersMinSize() { return 0; }
	
	public boolean pingOn() { return true; }
	
	public boolean useImageNotComposite() { return false; }
	
	public float getGhostScale() {return 0.8f; }
	
	public boolean getCameraMono() {return false; } //show monochrome picture in Ghostview
	
	public boolean getRunGhostWiggle(String effect) { return true; }	
	
	public abstract String getAppName();
	
	public abstract String getResourcePackName();
	
	public boolean playAudioOnGhostSeen() { return true; }
	
	public boolean getUseGhostTexture1() { return true; }
	
	public boolean getUseGhostTexture2(String effect) { return true; }

	public boolean getDoGhostRadarColours() { return false; }

	public abstract boolean getDisplayGhostsOnMap();
			
	public boolean getRunGhostPass1(String effect) { return true; }
	
	public boolean getRunGhostPass2(String effect) { return true; }
	
	public double getDefaultLatitude() { return LocationController.DEFAULT_LOCATION.latitude; }
	
	public double getDefaultLongitude() { return LocationController.DEFAULT_LOCATION.longitude; }
	
	public abstract String getHelpTip(boolean pickedUpAll, HelpTipsController.HelpTip helpTip);
    
    public boolean showVignettes() { return false; }
	
	public String getFont() {return "dulynoted"; }
	
	public CasebookType getCasebookType() { return CasebookType.DEFAULT; }
	
	public int getCasebookGravity() { return Gravity.LEFT; }
	
	public boolean showCasebookHeader() { return true; }
	
	public boolean showCasebookStamp() { return true; }
	
	/**
	 * Returns -1 rather than a resource id by default.
	 */
	public int getCasebookIntroText() { return -1; }
	


	public static CallaDexApplication getApplication() {
		return instance;
	}
		
	public CallaDexApplication(boolean debug, boolean logging) {
		super();
		instance = this;
		// These are static, so the values passed by the last instance constructed apply to the
		// whole process.
		DEBUG = debug;
		LOGGING = logging;
	}
	
	public CallaDexApplication() {
		super();
		instance = this;
	}
	

	/**
	 * Stays false unless the two-argument constructor sets it.
	 */
	public static boolean LOGGING;


	
}
