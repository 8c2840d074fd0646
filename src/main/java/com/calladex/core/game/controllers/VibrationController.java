package com.calladex.core.game.controllers;

import android.os.Vibrator;
import android.util.Log;

public final class VibrationController {

	public static final int VIBRATION_OFF = 0;
	public static final int VIBRATION_MIN = 10;
	public static final int VIBRATION_LOW = 20;
	public static final int VIBRATION_MEDIUM = 30;
	public static final int VIBRATION_HIGH = 40;
	public static final int VIBRATION_MAX = 100;
	
	private static VibrationController instance;
	private static final double SENSITIVE_THRESHOLD = 5.48;
	
	private int vibrate;
	private int pause;
	private int radarPingIntensity;
	private boolean paused;
	private Vibrator vibrator;
	private boolean allowedVibrate;
	private boolean sensitiveModel;
	
	/**
	 * Devices scoring at or above SENSITIVE_THRESHOLD use the VIBRATION_MIN length for every
	 * intensity but VIBRATION_OFF, with longer pauses.
	 */
	private VibrationController(Vibrator vibrator, boolean allowedVibrate, double deviceScore){
		this.paused = false;
		this.pause = 500;
		this.vibrate = VIBRATION_OFF;
		this.radarPingIntensity = VIBRATION_OFF;
		this.vibrator = vibrator;
		this.allowedVibrate = allowedVibrate;
		this.sensitiveModel = deviceScore >= SENSITIVE_THRESHOLD;
		Log.w("TAG", "Set vibration sensitive model: " + sensitiveModel);
	}
	
	/**
	 * The first call fixes allowedVibrate and deviceScore. Later calls can only replace the
	 * vibrator, and only with a non-null one.
	 */
	public static VibrationController getVibrationController(Vibrator vibrator, boolean allowedVibrate, double deviceScore){
		if(instance==null) {
			instance = new VibrationController(vibrator, allowedVibrate, deviceScore);
		}
		if(vibrator != null) instance.vibrator = vibrator;
		return instance;
	}
	
	// Repeating vibration pattern; the pause length depends on the intensity
	public void setIntensity(int intensity){
		// On sensitive models vibrate is VIBRATION_MIN for every intensity but off, so a change is
		// judged by the intensity asked for: from LOW down to MIN it still restarts the pattern with
		// the new pause.
		if(radarPingIntensity!=intensity){
			radarPingIntensity = intensity;
			if(sensitiveModel && intensity!=VIBRATION_OFF) vibrate = VIBRATION_MIN;
			else vibrate = intensity;
			switch(intensity){
				case VIBRATION_OFF: pause = 1000;
					break;
				case VIBRATION_MIN: pause = sensitiveModel?1000:750;
					break;					
				case VIBRATION_LOW: pause = sensitiveModel?875:500;
					break;
				case VIBRATION_MEDIUM: pause = sensitiveModel?750:250;
					break;
				case VIBRATION_HIGH: pause = sensitiveModel?625:100;
					break;
				// Intensities without a case, such as VIBRATION_MAX, return before the pattern is
				// restarted.
				default: return;
			}
			//Start vibration pattern
			if(allowedVibrate&&!paused) vibrator.vibrate(new long[]{pause, vibrate}, 0);
		}
	}
	
	public int getRadarPingIntensity(){
		return radarPingIntensity;
	}
	
	public void pause(){
		if(!paused) vibrator.cancel();
			paused = true;
	}
	public void resume(){
		if(allowedVibrate) vibrator.vibrate(new long[]{pause, vibrate}, 0);
		paused = false;
	}

	/**
	 * Runs a single buzz of time ms in place of the looping pattern, then the pattern again unless
	 * the controller is paused.
	 */
	public void vibrateOnce(int time){
		if(allowedVibrate) {
			if(paused) vibrator.vibrate(time);
			else vibrator.vibrate(new long[]{0, time, pause, vibrate}, 2);
		}
	}
	
	public void setOn(boolean on){
		this.allowedVibrate = on;
		if(allowedVibrate) resume();
		else pause();
	}	
	
	
}
