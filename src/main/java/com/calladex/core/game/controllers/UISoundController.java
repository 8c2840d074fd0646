/*
 * Plays short interface sounds through one lazily created SoundPool shared by the whole app. The
 * constructor loads each raw sound once and keeps the returned sound IDs in the public fields,
 * which callers pass back to playOnce or startPlayLooped. Looped sounds are tracked from sound ID
 * to stream ID, so a repeated start resumes the existing stream instead of adding another, and
 * stopPlayLooped or stopAllSounds stop them and forget them. release() frees the pool and clears
 * the singleton, so the next getUISoundController call builds and loads a fresh one.
 */
package com.calladex.core.game.controllers;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.calladex.core.CallaDexApplication;
import com.calladex.core.R;
import com.calladex.core.state.AccountPreferences;

import java.util.HashMap;

public final class UISoundController {

	private static UISoundController instance;
	
	/**
	 * Maps a sound ID to the stream ID of its looped playback. Only startPlayLooped adds entries,
	 * so streams from playOnce are never stopped by stopAllSounds.
	 */
	private HashMap<Integer, Integer> playingStreams;
	private Context context;
	
	private SoundPool soundPool;
	
 	/**
 	 * Sound IDs returned by SoundPool.load in loadSounds; they are valid only for the pool that
 	 * loaded them.
 	 */
 	public int GENERIC_BUTTON;
 	public int GENERIC_ZOOM_IN;
 	public int GENERIC_ZOOM_OUT;	
 	public int RADAR_MODE;
 	public int RADAR_SONAR;
 	public int CASEBOOK_TAB;
 	public int GHOSTVIEW_CAMERA;
 	public int GHOSTVIEW_MODE;	
 	
 	public static UISoundController getUISoundController(){
 		// Built on the first call, and built again after release() has cleared instance.
 		if(instance==null) instance = new UISoundController(CallaDexApplication.getApplication());
 		return instance;
 	}
 	
 	private UISoundController(Context context){
 		// 20 sounds possible at the same time
 		this.soundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
 		this.playingStreams = new HashMap<Integer, Integer>();
 		this.context = context;
 		loadSounds();
 	}

	private void loadSounds() {
		GENERIC_BUTTON = soundPool.load(context, R.raw.generic_button, 1);
		GENERIC_ZOOM_IN = soundPool.load(context, R.raw.generic_zoom_in, 1);
		GENERIC_ZOOM_OUT = soundPool.load(context, R.raw.generic_zoom_out, 1);	
		RADAR_MODE = soundPool.load(context, R.raw.radar_mode, 1);
		RADAR_SONAR = soundPool.load(context, R.raw.radar_sonar, 1);
		CASEBOOK_TAB = soundPool.load(context, R.raw.casebook_tab, 1);
		GHOSTVIEW_CAMERA = soundPool.load(context, R.raw.ghostview_camera, 1);
		GHOSTVIEW_MODE = soundPool.load(context, R.raw.ghostview_mode, 1);
		
	}
	
 	
 	public void playOnce(int soundID){
 		try {
 			// Both channels use the account's UI volume, with priority 1, loop 0 (play once) and
 			// rate 1 (normal speed). A NullPointerException here, for example after release() has
 			// nulled soundPool, is printed and swallowed.
 			this.soundPool.play(
 					soundID, 
 					AccountPreferences.getAccountPreferences().getUiSoundVolume(), 
 					AccountPreferences.getAccountPreferences().getUiSoundVolume(), 
 					1, 
 					0, 
 					1);
 		} catch(NullPointerException ne){
 			ne.printStackTrace();
 		}
 	}
 	
 	public void startPlayLooped(int soundID){
 		Integer checkStreamID = playingStreams.get(soundID);
 		if(checkStreamID==null){
 			try {
	 			Integer streamID = soundPool.play(
	 					soundID, 
	 					AccountPreferences.getAccountPreferences().getUiSoundVolume(), 
	 					AccountPreferences.getAccountPreferences().getUiSoundVolume(), 
	 					1, 
	 					-1, 
	 					1);
	 			// SoundPool.play returns 0 on failure, so a failed start is not recorded and the
	 			// next call tries play again instead of resuming stream 0.
	 			if(streamID!=0) playingStreams.put(soundID, streamID);
 			} catch (NullPointerException ne){
 				ne.printStackTrace();
 			}
 		} else {
 			// A stream that is already recorded is resumed rather than started again, so repeated
 			// calls never stack loops of the same sound.
 			this.soundPool.resume(checkStreamID);
 		}
 	}
 	
 	public void stopPlayLooped(int soundID){
 		Integer streamID = playingStreams.get(soundID);
 		if(streamID!=null) {
 			soundPool.stop(streamID);
 			// Dropping the entry makes the next startPlayLooped start a new stream instead of
 			// resuming the stopped one.
 			playingStreams.remove(soundID);
 		}
 	}
 	
 	public void release(){
 		if(soundPool!=null) {
 			soundPool.release();
 			soundPool = null;
 		}
 		// With instance cleared, the next getUISoundController builds a new pool; this object's
 		// soundPool is now null.
 		instance = null;
 	}
 	
 	public void stopAllSounds(){
 		for(Integer streamID : playingStreams.values()){
 			soundPool.stop(streamID);
 		}
 		playingStreams.clear();
 	}
}
