/*
 * Hosts the game as a tab activity whose four hidden tabs each run one Mode screen, switched by
 * six on-screen buttons wired in onCreate. onCreate builds the location, sound, vibration and tip
 * controllers and keeps them, the buttons and the mode screens in static fields that the static
 * helpers read, so those helpers only work between onCreate and onDestroy. GPS and network fixes
 * are delivered to the LocationController. updateGameLocation turns each location event into range
 * changes, button blinking and vibration, then forwards it to every mode and the current case.
 * onPause and onResume unregister and re-register location updates, and onDestroy saves state,
 * releases storage and exits the process.
 */
package com.calladex.core.game;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import androidx.core.app.ActivityCompat;

import com.calladex.core.CallaDexApplication;
import com.calladex.core.R;
import com.calladex.core.game.controllers.HelpTipsController;
import com.calladex.core.game.controllers.LocationController;
import com.calladex.core.game.controllers.UISoundController;
import com.calladex.core.game.controllers.VibrationController;
import com.calladex.core.game.logic.events.LocationEvent;
import com.calladex.core.game.ui.CalibrationDialog;
import com.calladex.core.game.ui.EMFMeter;
import com.calladex.core.game.ui.Mode;
import com.calladex.core.game.ui.ModeButton;
import com.calladex.core.game.ui.casebook.Casebook;
import com.calladex.core.game.ui.ghostview.Ghostview;
import com.calladex.core.game.ui.map.Map;
import com.calladex.core.game.ui.radar.Radar;
import com.calladex.core.state.AccountPreferences;
import com.calladex.core.state.CaseResourcesStorage;
import com.calladex.core.state.DCIMDirStorage;
import com.calladex.core.state.DatabaseHandler;
import com.calladex.core.state.GameState;

@SuppressWarnings("deprecation")
public final class GameActivity extends TabActivity {
	
	/**
	 * Created in onCreate and cleared in onDestroy, so getUIHandler returns null outside that
	 * span.
	 */
	private static Handler mHandler;
	
	private static LocationController locationController;

	private static UISoundController uiSound; 
	private static VibrationController vibrationController;
	private static HelpTipsController tipsController;
	
	/**
	 * One slot per ModeInfo, indexed by ordinal; filled from the tab host's activities in onCreate
	 * and refreshed on each switchMode.
	 */
	private static Mode[] modes = new Mode[ModeInfo.values().length];
	
	/**
	 * Starts as Map, so a request to switch to Map does nothing until another mode has been
	 * current.
	 */
	private static ModeInfo currentMode = ModeInfo.Map;
	
	private KeyguardManager.KeyguardLock keyLock;
	
	private static ModeButton actionButton;
	
	/**
	 * Index 3 is used by no ModeInfo and becomes the back button; index 5 is also unused by modes
	 * and becomes the action button, so clicking it only plays the click sound.
	 */
	private static final int backButtonIndex = 3;
	private static final int actionButtonIndex = 5;
	
	/**
	 * Filled in onCreate from views whose ids are "button0" to "button5", which the layout must
	 * define.
	 */
	private static ModeButton[] buttons = new ModeButton[6];
	
	private static GameActivity mainscreen=null;

	/**
	 * Each constant binds the Mode activity class shown in its tab, the index of its button in
	 * buttons, and the tip shown on entering it; the indices 0, 1, 2 and 4 leave 3 and 5 free.
	 */
	public enum ModeInfo {
		
		Map(Map.class, 0, HelpTipsController.HelpTip.HELP_MAP), 
		Radar(Radar.class, 1, HelpTipsController.HelpTip.HELP_RADAR), 
		Ghostview(Ghostview.class, 2, HelpTipsController.HelpTip.HELP_GHOSTVIEW), 
		Casebook(Casebook.class, 4, HelpTipsController.HelpTip.HELP_CASEBOOK);
		
		private Class<?> modeClass;
		private int button;
		private HelpTipsController.HelpTip modeTip;
		
		ModeInfo(Class<?> modeClass, int button, HelpTipsController.HelpTip modeTip) {
			this.modeClass=modeClass;
			this.button=button;
			this.modeTip=modeTip;
		}
		
		public Class<?> getModeClass() { 
			return modeClass; 
		}
		
		public int getButton() {
			return button;
		}
		
		public HelpTipsController.HelpTip getModeTip() {
			return modeTip;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Android requires window features to be requested before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN| 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_FULLSCREEN| 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
				
		setContentView(R.layout.hauntedplanetgame);	
				
		mHandler = new Handler();
		
		// Set before the controllers are built, because the location controller gets it here and
		// switchMode later reads it back through getContext.
		mainscreen=this;
		
		tipsController=HelpTipsController.getHelpTipsController(); 
		
		
		// Without the location permission (denied at start-up) no fixes are asked for, as asking
		// would throw; the game stays at the controller's first location.
	    boolean located = ActivityCompat.checkSelfPermission(mainscreen, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		locationController=LocationController.getLocationController(mainscreen); //init locationController
		// A minimum time of 0 ms and a minimum distance of 0 m ask for every fix the provider
		// produces.
		if(located) ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, locationController); //register with GPS Provider
		if(located) ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0.0f, locationController);//register with Network Provider
		uiSound = UISoundController.getUISoundController();
		// The vibration controller receives the saved vibration preference and the screen diagonal
		// in inches from getScreenInches.
		vibrationController=VibrationController.getVibrationController((Vibrator) getSystemService(Context.VIBRATOR_SERVICE), AccountPreferences.getAccountPreferences().getVibration(), getScreenInches()); //register with Vibrator
		
		// For each index the inner loop finds the ModeInfo with that button number, e.g. index 4
		// gives Casebook, index 3 gives none so back is true, and index 5 gives none with back
		// false.
		for(int index=0; index<buttons.length; index++) {
			ModeInfo setmode=null;
			for(ModeInfo moderef : ModeInfo.values()) {
				if(moderef.getButton()==index) {
					setmode=moderef;
				}
			}
			final ModeInfo mode=setmode;
			final boolean back=mode==null && index==backButtonIndex;
			final ModeButton button = findViewById(getResources().getIdentifier("button"+index, "id", getPackageName()));
	        
	        // This is the onclick command
			button.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	// A NullPointerException from a missing sound controller is caught so the
			    	// click still switches mode or goes back.
			    	try {uiSound.playOnce(uiSound.GENERIC_BUTTON);} catch (NullPointerException e) {e.printStackTrace();}
			    	if(mode!=null) {
			    		switchMode(mode, true, false);
			    	} else if (back) {
			    		backPressed();
			    	}
			    }
			});
        
			buttons[index]=button;
		}
		// Index 5 is not used by any mode, so it serves as the shared action button.
		actionButton=buttons[actionButtonIndex];
		
        
		TabHost tabHost= getTabHost();
        
		// i advances in ModeInfo declaration order, so modes[i] lines up with each mode's ordinal;
		// each tab is tagged with the mode name and its running activity is fetched by that tag.
		int i=0;
        for (ModeInfo mode : ModeInfo.values()) {
            Intent newActivity = new Intent(this, mode.getModeClass());
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(mode.name()).setIndicator(mode.name()).setContent(newActivity);
            tabHost.addTab(tabSpec);
        	modes[i++]=(Mode) getLocalActivityManager().getActivity(mode.name());
        }
        
        // With the tab widget hidden, the ModeButtons are the only way to change tabs.
        getTabWidget().setVisibility(View.GONE);
        locationController.startSendingLocations();
        // Because currentMode starts as Map, switching straight to Map would return early; passing
        // through Ghostview first, without tips, lets the second call mark the Map button active,
        // show its tip and open the calibration dialog.
        switchMode(ModeInfo.Ghostview, false, false);
        switchMode(ModeInfo.Map, true, true);
        
        // If in DEBUG mode, use the current case's debug location for the ghost.
        if (CallaDexApplication.DEBUG) {
            Location debugGhostLocation = GameState.getGameState().getCurrentCase().getDebugLocation();
        	if (debugGhostLocation != null)
        		LocationController.getLocationController(null).ghostLocation(debugGhostLocation);
        }
	}
	
	/**
	 * Computes the diagonal in inches from pixel sizes divided by dots per inch on each axis, e.g.
	 * 1080 x 1920 pixels at 440 dpi gives 2.45 and 4.36 inches, and sqrt(6.03 + 19.04) is about
	 * 5.0.
	 */
	private double getScreenInches() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		double x = 0, y = 0;

		int widthPixels = dm.widthPixels;
		int heightPixels = dm.heightPixels;

		// getRealSize is reached by reflection and reports the full display size including system
		// decorations; if the call fails, the sizes from getMetrics are kept.
		try {
			Point realSize = new Point();
			Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
			widthPixels = realSize.x;
			heightPixels = realSize.y;
		} catch (Exception e) {
		}

		// Dividing the int pixel count by the float dpi is a float division, so fractions of an
		// inch are kept.
		x = Math.pow(widthPixels/dm.xdpi,2);
		y = Math.pow(heightPixels/dm.ydpi,2);
		return Math.sqrt(x+y);
	}
	
	@Override
	protected void onUserLeaveHint() {		
		// finish the game when the user leaves it, e.g. by pressing Home.
		this.finish();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
        
		//Release unused memory on resume
		System.gc();
		
		try {vibrationController.resume();} catch (NullPointerException e) {e.printStackTrace();}
	
		try {GameState.getGameState().getCurrentCase().resume();} catch (NullPointerException e) {e.printStackTrace();}
			
		// The keyguard lock is created once and reused; it is disabled here and re-enabled in
		// onPause, so the lock screen is suppressed only while the game is in the foreground.
		if(keyLock==null) {
			KeyguardManager keyGuardManager = (KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE);
			keyLock=keyGuardManager.newKeyguardLock("CallaDex_GhostHunt");
		}
		keyLock.disableKeyguard();
		
		// Registers again the listener that onPause removed, if the location permission allows it.
		try {
			if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				((LocationManager) getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, locationController);
				((LocationManager) getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0.0f, locationController);
			}
			// This pairs with the shutdown and removeUpdates calls in onPause, so location
			// delivery resumes after each pause.
			locationController.startSendingLocations();
		} catch (NullPointerException e) {e.printStackTrace();}
	}
	
	@Override
	protected void onPause() {
        // Location updates are stopped before the rest of the pause work, and onResume registers
        // them again.
        try {
    		locationController.shutdown();
            ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationController);
		} catch (NullPointerException e) {e.printStackTrace();}
		super.onPause();
        
		try {vibrationController.pause();} catch (NullPointerException e) {e.printStackTrace();}
		
		try {uiSound.stopAllSounds();} catch (NullPointerException e) {e.printStackTrace();}
		
		try {GameState.getGameState().getCurrentCase().pause();} catch (NullPointerException e) {e.printStackTrace();}
		
		// keyLock is assigned in onResume, which always runs before onPause.
		keyLock.reenableKeyguard();       	
	}
	
	@Override
	protected void onDestroy() {
		
		try {
			locationController.shutdown();
         ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationController);
		} catch (NullPointerException e) {e.printStackTrace();}
        
		// The current case, if any, is saved while the database handler is still open, and the
		// handler is released afterwards.
		AccountPreferences.getAccountPreferences().save();
		DCIMDirStorage.getStorageDir().release();
		CaseResourcesStorage.getResources().release();
		if(GameState.getGameState().getCurrentCase()!=null) DatabaseHandler.getDatabaseHandler().saveCase(GameState.getGameState().getCurrentCase());
		DatabaseHandler.getDatabaseHandler().release();
		
		try {tipsController.hideAllTips();} catch (NullPointerException e) {e.printStackTrace();}
		
		try {uiSound.release();} catch (NullPointerException e) {e.printStackTrace();}
		
		// Nulling the statics drops their references to this activity, and afterwards helpers such
		// as getContext return null and updateGameLocation returns at once.
		locationController=null; //Kill all of our game objects
		tipsController=null;
		uiSound=null;
		vibrationController=null;
		mHandler=null;
		mainscreen=null;
		for(int i=0;i<modes.length;i++) modes[i]=null;
		
		super.onDestroy();
	
		// Ending the process resets all static state, so the next launch starts with fresh
		// controllers and modes.
		System.exit(0);        
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu entry behaves like the on-screen back button by calling onBackPressed on the
		// stored activity.
		menu.add(0, 0, Menu.CATEGORY_CONTAINER, getString(R.string.back_menu)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				mainscreen.onBackPressed();
				return false;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Static so the back button and other classes can trigger it; it throws a NullPointerException
	 * once mainscreen has been cleared by onDestroy or releaseUIContext.
	 */
	public static void backPressed() {
		mainscreen.onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	public static Handler getUIHandler() {
		return mHandler;
	}
	
	public static Context getContext() {
		return mainscreen;
	}
	
	public static void releaseUIContext() {
		mainscreen=null;
	}
	
	public static UISoundController getUiSoundController() {
		return uiSound;
	}
	
	public static HelpTipsController getHelpTipsController() {
		return tipsController;
	}
	
	public static VibrationController getVibrationController() {
		return vibrationController;
	}
	
	public static ModeButton getActionButton() {
		return actionButton;
	}

		
	/**
	 * Needs the buttons, controllers and mainscreen that onCreate sets up. Before changing tabs it
	 * deactivates the old mode's button and voids the action button; afterwards it activates the
	 * new button and reloads the mode's screen from the tab host.
	 */
	public static void switchMode(ModeInfo mode, boolean showTips, boolean openCalibrate) {
		
		// Switching to the mode already shown changes nothing, including its tip and calibration
		// dialog.
		if(mode.equals(currentMode)) return;
		
		// Leaving the ghost view first calls nullActionButton on that screen, before the action
		// button is reset below.
		if(currentMode.getModeClass().equals(Ghostview.class)) {
			try {((Ghostview) modes[currentMode.ordinal()]).nullActionButton();} catch (NullPointerException e) {e.printStackTrace();}
		}
		buttons[currentMode.getButton()].setState(ModeButton.State.PASSIVE);
		actionButton.setState(ModeButton.State.VOID);
		currentMode=mode;
		tipsController.hideAllTips();
		final GameActivity activity = (GameActivity) getContext();
		activity.getTabHost().setCurrentTabByTag(mode.name());
		buttons[currentMode.getButton()].setState(ModeButton.State.ACTIVE);
		modes[currentMode.ordinal()] = (Mode) activity.getLocalActivityManager().getActivity(mode.name());
		if(mode.getModeTip()!=null&&showTips) tipsController.showTip(mode.getModeTip());
		// Passing the last location event right away keeps the newly shown screen from waiting for
		// the next fix.
		if(locationController.getLastEvent()!=null) modes[currentMode.ordinal()].updateLocation(locationController.getLastEvent());
		if(openCalibrate) {
			// The calibration dialog is sized to the current screen width and height in pixels.
			DisplayMetrics dm = new DisplayMetrics();
			((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;
			CalibrationDialog calibrationDialog = new CalibrationDialog(getContext(), getContext().getResources().getString(R.string.help_tip_calibration), null, screenWidth, screenHeight);
			calibrationDialog.show();
		}
	}

	public static void openCasebook(int selectItem) {
		switchMode(ModeInfo.Casebook, true, false);
		// A value of -1 means no evidence item is scrolled to.
		if(selectItem!=-1) ((Casebook) modes[ModeInfo.Casebook.ordinal()]).scrollToEvidence(selectItem);
	}
	
	public static void refreshMap() {
		// Only a visible map is refreshed; a NullPointerException from a screen not yet created is
		// ignored.
		if(currentMode.equals(ModeInfo.Map)) {
			try {((Map) modes[ModeInfo.Map.ordinal()]).refresh();} catch (NullPointerException e) {} 		
		}
	}
	
	public static void refreshCasebook() {
		// Same rule as refreshMap: only a visible casebook is refreshed, and a missing screen is
		// ignored.
		if(currentMode.equals(ModeInfo.Casebook)) {
			try {((Casebook) modes[ModeInfo.Casebook.ordinal()]).refresh();} catch (NullPointerException e) {} 		
		}
	}

	public static RelativeLayout getActiveModeScreen() {
		return modes[currentMode.ordinal()].getMainframe();
	}
	
	public static ModeInfo getActiveMode() {
		return currentMode;
	}
	
	public static void setVibrationOn(boolean vibrate) {
		vibrationController.setOn(vibrate);	
	}

	public static Location getCurrentLocation() {
		// Returns a new Location copied from the controller's, so callers changing it do not
		// affect the controller.
		return new Location(locationController.getCurrentLocation());
	}
	
	public static boolean isCurrentLocationFresh() {
		return locationController.isCurrentLocationFresh();
	}
	
	public static double getBearingToActiveOrClosestGhost() {
		return locationController.getDirectionToCurrentOrClosestGhost();
	}
	
	public static void clearActiveCase() {
		try { ( (Ghostview) modes[ModeInfo.Ghostview.ordinal()]).clearActiveGhost(); } catch ( NullPointerException e) {e.printStackTrace();}
	}
	
	/**
	 * Synchronized on this activity so that two events are never processed at the same time.
	 */
	public synchronized void updateGameLocation(LocationEvent event) {
		
		// Returns when called after onDestroy has nulled the controller.
		if(locationController==null) {
			return;
		}
		
		final ModeButton mapbutton=buttons[ModeInfo.Map.getButton()];
		final ModeButton radarbutton=buttons[ModeInfo.Radar.getButton()];
		final ModeButton ghostvbutton=buttons[ModeInfo.Ghostview.getButton()];

		boolean caseDone = GameState.getGameState().getCompleted();
		boolean inRange = GameState.getGameState().inRange(event.getLocation());

		// Inside range of an unfinished case, only a change of range triggers effects, e.g. a
		// stored PROXIMITY followed by a reported VISUAL gives medium vibration, a blinking ghost
		// view button, the ghost view sound and the visual-range tip.
		if(inRange && !caseDone) {
			
			GameState.Range latest=GameState.getGameState().getCurrentRange();
			// If getRange throws a NullPointerException, latest keeps the stored range, so no
			// change is seen for this event.
			try {
				latest=locationController.getRange();
			} catch (NullPointerException e) {}
			if(GameState.getGameState().getCurrentRange()!=latest) {
				if(modes[ModeInfo.Radar.ordinal()]!=null) {
					((Radar) modes[ModeInfo.Radar.ordinal()]).refresh();
				}
				switch(latest) {
				case VISUAL:
					if(vibrationController!=null) vibrationController.setIntensity(VibrationController.VIBRATION_MEDIUM);
					ghostvbutton.setBlinking(true);
					radarbutton.setBlinking(false);
					mapbutton.setBlinking(false);
					if(uiSound!=null) uiSound.playOnce(uiSound.GHOSTVIEW_MODE);
					if(tipsController!=null) tipsController.showTip(HelpTipsController.HelpTip.VISUAL_RANGE_TIP);
					break;
				case PROXIMITY:
					if(vibrationController!=null) vibrationController.setIntensity(VibrationController.VIBRATION_LOW);
					ghostvbutton.setBlinking(false);
					radarbutton.setBlinking(true);
					mapbutton.setBlinking(false);
					if(uiSound!=null) uiSound.playOnce(uiSound.RADAR_MODE);
					break;
				case NONE:
					if(vibrationController!=null) vibrationController.setIntensity(VibrationController.VIBRATION_MIN);
					ghostvbutton.setBlinking(false);
					radarbutton.setBlinking(true);
					mapbutton.setBlinking(false);
					if(uiSound!=null) uiSound.playOnce(uiSound.RADAR_MODE);
					break;
				default:
					break;
				}
			}
			// Stored after the switch so the next event is compared against this range.
			GameState.getGameState().setCurrentRange(latest);
			 
		} else {
			// Out of range or with the case done, vibration stops; the radar button blinks while
			// the case is unfinished and the map button blinks once it is done.
			if(vibrationController!=null) vibrationController.setIntensity(VibrationController.VIBRATION_OFF);
			ghostvbutton.setBlinking(false);
			radarbutton.setBlinking(!caseDone);
			mapbutton.setBlinking(caseDone);
		}
		EMFMeter.updateRange();
		// Every mode screen created so far gets the event, and then the current case gets it.
		for(Mode mode : modes) {
			if(mode!=null) mode.updateLocation(event);
		}
        if(GameState.getGameState().getCurrentCase()!=null) GameState.getGameState().getCurrentCase().sendEvent(event);		
	}	
	
	
	@Override
	public boolean onSearchRequested() { return true; }	

}
