/*
 * Plays ambient sounds from a SoundPool while the player is within range of a centre location.
 * loadResources fills the pool on a background thread, then each updateLocation call, once the
 * interval has passed, starts a random sound with random stereo panning, optionally fading it in
 * and out through tasks on the main looper, and runTick scales volumes by distance when hot/cold
 * is on. fadeOut starts a Timer that lowers every stream over FADE_LENGTH ms, after which
 * updateLocation calls unloadResources to release the pool. setQuiet, used by SingleSoundEffect
 * while a voice effect plays, caps every volume at QUIET_VOLUME.
 */
package com.calladex.core.game.logic.audio;

import android.location.Location;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import com.calladex.core.game.ghml.parser.SoundPadStub;
import com.calladex.core.game.logic.Encounter;
import com.calladex.core.game.logic.events.SoundPadFadeOutEvent;
import com.calladex.core.state.AccountPreferences;
import com.calladex.core.state.CaseResourcesStorage;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class SoundPad
/* ******************/
{
	/**
	 * Seeded with the current time and shared by every pad to choose sounds and panning.
	 */
	private static Random random = new Random(System.currentTimeMillis()); 
	
	private Encounter encounter;
	/**
	 * Stays -1 until setId is called.
	 */
	private int id = -1;
	private Location centre;
	
	//distance range
	private int minRange = 0;
	/**
	 * updateLocation plays only when the distance to centre, in metres, lies within minRange and
	 * maxRange; runTick also divides by it.
	 */
	private int maxRange;
	
	//sound
	private boolean hotCold = false;
	private boolean crossfade = false;
	private long crossfadeDuration = 1000;

	/**
	 * Minimum gap in ms between starts, counted from lastPlayedTime.
	 */
	private long interval;
	private long lastPlayedTime;
	private Vector<String> soundFiles;
	/**
	 * SoundPool sample IDs, indexed like soundFiles.
	 */
	private int[] sounds;
	/**
	 * Durations in ms from file metadata; an entry stays 0 when extraction fails.
	 */
	private int[] soundLengths;
	/**
	 * Index of the last sound started, so the next pick differs when there is more than one file.
	 */
	private int lastSound = 0;
	
	/**
	 * Stream IDs from SoundPool.play per sound index; a new play of the same index replaces the
	 * ID, and later volume changes go to the newest stream.
	 */
	private int[] playsounds;
	private SoundPool soundPool;
	
	private Timer fadeTimer;
	
	private boolean pause = false;

	private boolean quiet = false;

	
	/**
	 * Base [left, right] volume per sound index before hot/cold, quiet and fade scaling are
	 * applied.
	 */
	private float[][] volumes;
	private float hotColdMod = 1.0f;
	
	private boolean fading = false;	
	private long fadingStartTime;
	private static final long FADE_LENGTH = 6000;
	/**
	 * Set by fadeOut(true) and not cleared here; once the fade ends, updateLocation plays nothing
	 * more.
	 */
	private boolean forGood = false;
	/**
	 * Marks a fade begun by unloadResources, which suppresses SoundPadFadeOutEvent.
	 */
	private boolean exitFade = false;
	private boolean reload = false;	
	private boolean soundsLoaded = false;
	
	private static final float QUIET_VOLUME = 0.15f;
	
/* *************************************  ************************************* */

public SoundPad(Location centre, int maxRange, SoundPadStub stub, Encounter encounter)
{
	this.centre = centre;
	this.maxRange = maxRange;
	this.interval = stub.getInterval();
	this.crossfade = stub.getCrossfade();
	this.crossfadeDuration = stub.getCrossfadeDuration();
	this.hotCold = stub.getHotCold();

	this.soundFiles = new Vector<String>();
	this.soundFiles.addAll(stub.getSounds());
	
	this.encounter = encounter;
}

/* *************************************  ************************************* */

	public void setId(int id)
	/* ********************/
	{
		this.id = id;
	}

/* *************************************  ************************************* */

public int getId()
{
	return id;
}

/* *************************************  ************************************* */

	public int getEncounterId()
	/* ********************/
	{
		return encounter.getId();
	}
/* *************************************  ************************************* */

public void setInterval(int interval)
{
	this.interval = interval;
}

/* *************************************  ************************************* */

public long getInterval()
{
	return interval;
}

/* *************************************  ************************************* */

public boolean getHotCold()
{
	return hotCold;
}

/* *************************************  ************************************* */

public void setHotCold(boolean hotCold)
{
	this.hotCold = hotCold;
}

/* *************************************  ************************************* */

public boolean getCrossfade()
{
	return crossfade;
}

/* *************************************  ************************************* */

public void setCrossfade(boolean crossfade)
{
	this.crossfade = crossfade;
}

/* *************************************  ************************************* */

public long getCrossfadeDuration()
{
	return crossfadeDuration;
}

/* *************************************  ************************************* */

public void setCrossfadeDuration(long duration)
{
	this.crossfadeDuration = duration;
}

/* *************************************  ************************************* */

public void setRange(int range)
{
	this.maxRange = range;
}
/* *************************************  ************************************* */

public int getRange()
{
	return maxRange;
}

/* *************************************  ************************************* */

public synchronized void pause()
{
	this.pause = true;
}

/* *************************************  ************************************* */

public synchronized void resume()
{
	this.pause = false;
}

/* *************************************  ************************************* */

	public Vector<String> getSoundPaths()
	/* **********************************/
	{
		return soundFiles;
	}
		
/* *************************************  ************************************* */

	public void setLocation(Location centre)
	/* ***********************/
	{
		this.centre = centre;
	}
	
/* *************************************  ************************************* */

	public Location getLocation()
	/* ********************/
	{
		return centre;
	}
	
/* *************************************  ************************************* */

	public synchronized void loadResources()
	/* **************************************/
	{
		// loadSounds is synchronized, so the thread waits for this call to return before loading;
		// calls while already loaded return at once.
		Thread soundLoadingThread = new Thread()
		{
			public void run()
			{
				loadSounds();
				super.run();
			}
		};
		soundLoadingThread.setPriority(Thread.MIN_PRIORITY);
		soundLoadingThread.start();
	}
	
/* *************************************  ************************************* */

	public synchronized void unloadResources()
	/* ****************************************/
	{
		// Two phases: the first call on loaded sounds only starts an exit fade, and the pool is
		// released when updateLocation sees the fade has elapsed or unloadResources is called
		// again while fading.
		if(soundsLoaded && !fading)
		{
			exitFade = true;
			fadeOut(false);
		}
		else
		{
			if(fadeTimer != null)
			{
				// Stops fadeTask so no volume changes reach a released pool.
				fadeTimer.cancel();
				fadeTimer.purge();
				fadeTimer = null;
				fading = false;
			}
			if(soundsLoaded)
			{
				soundsLoaded = false;
				if(soundPool != null)
				{
					soundPool.release();
					soundPool = null;
				}
			}
			// Set by loadSounds during a fade, so the pad loads again right after the pool is
			// released, once.
			if(reload)
			{
				reload = false;
				loadResources();
			}
		}
	}
	
/* *************************************  ************************************* */

	protected synchronized void loadSounds()
	/* **************************************/
	{
		// A load requested during a fade is deferred: unloadResources reloads once the pool is
		// released.
		if(fading)
		{
			reload = true;
		}
		
		if(soundsLoaded)
		{
			return;
		}
		
		// Reallocated on each load, so stream IDs and volumes from earlier plays are dropped.
		sounds = new int[soundFiles.size()];
		soundLengths = new int[soundFiles.size()];
		playsounds = new int[soundFiles.size()];
		volumes = new float [soundFiles.size()][2];
		
		if(soundPool == null)
		{
			// At most 20 simultaneous streams on the music stream.
			soundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
		}
		
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		
		for(int i = 0; i < soundFiles.size(); i++)
		{
			String mediaPath = CaseResourcesStorage.getResources().getAudioPath(soundFiles.get(i));
			
			try
			{
				sounds[i] = soundPool.load(mediaPath, 1);
			}
			catch(NullPointerException e)
			{
				e.printStackTrace();
			}
			
			try
			{
				retriever.setDataSource(mediaPath);
				String length = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				// METADATA_KEY_DURATION is a string of milliseconds; a null or unparsable value is
				// caught and leaves 0.
				soundLengths[i] = (int)Long.parseLong(length);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		try
		{
			retriever.release();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		fading = false;
		exitFade = false;

		soundsLoaded = true;
	}	
	
/* *************************************  ************************************* */

	public boolean isStopped()
	/* ***************************/
	{
		// True before the first load and after the pool is released.
		return soundPool == null;
	}
	
/* *************************************  ************************************* */

	public synchronized boolean updateLocation(Location loc)
	/* **************************************************/
	{
		// Returns true only when the interval elapsed while in range and not paused, which
		// normally means a sound was started.
		if(!soundsLoaded)
		{
			return false;
		}
	
		long currentTime = System.currentTimeMillis();
		
		// After FADE_LENGTH ms the pool is released and nothing more plays. Only a fade not
		// started by unloadResources sends SoundPadFadeOutEvent.
		if(fading)
		{
			if((currentTime - fadingStartTime) > FADE_LENGTH)
			{
				unloadResources();
				if(!exitFade)
				{
					encounter.getCase().sendEvent(new SoundPadFadeOutEvent(encounter.getId()));
				}
				return false;
			}
		}

		// A finished fade-for-good blocks playback even if sounds are loaded again.
		if(!fading && forGood)
		{
			return false;
		}

		double dist = centre.distanceTo(loc);
		
		// Out of range returns before runTick, so hot/cold volumes keep their last values.
		if(dist < minRange || dist > maxRange)
		{
			return false;
		}
		
		if(!pause)
		{
			// lastPlayedTime starts at 0, so the first in-range call plays at once.
			if((currentTime - lastPlayedTime) > interval)
			{
				if(soundFiles.size() > 0)
				{
					int soundIndex = 0;
					do
					{
						soundIndex = random.nextInt(soundFiles.size());
					}while(soundIndex == lastSound && soundFiles.size() > 1);
										
					lastSound = soundIndex;
									
					// Random stereo panning around the ambient volume
					float volLeft, volRight;
					float vol = AccountPreferences.getAccountPreferences().getAmbientSoundVolume();
					// pan falls in [-0.75·vol, 0.75·vol). For example, vol 0.8 and nextFloat 0.9
					// give pan = 0.48, so left is 1.28 and right is 0.32.
					float pan = (((random.nextFloat() - 0.5f)*2) * 0.75f) * vol;
					// Targets may exceed 1.0; SoundPool clamps volumes to its own range.
					final float targetLeft = volLeft = vol + pan;
					final float targetRight = volRight = vol - pan;
					volumes[soundIndex][0] = volLeft;
					volumes[soundIndex][1] = volRight;
					
					if(crossfade)
					{
						int fadeInTime = 1000;
						
						int numFadeSteps;
						final float stepTime;

						// 30 volume steps per second of crossfade
						numFadeSteps = (int)(((float)crossfadeDuration / (float)fadeInTime)*30);
						stepTime = (float)crossfadeDuration / (float)numFadeSteps;

						volumes[soundIndex][0] = volLeft = 0.0f;
						volumes[soundIndex][1] = volRight = 0.0f;
						
						// Starts silent so the fade-in tasks raise it to the target.
						playsounds[soundIndex] = soundPool.play(sounds[soundIndex], volLeft, volRight, 0, 0, 1.0f);

						final int fadedIndex = soundIndex;

						Handler handler = new Handler(Looper.getMainLooper());
						for(int fadeInStep  = 1; fadeInStep <= numFadeSteps; fadeInStep++)
						{
							final int step = fadeInStep;
							Runnable fadeInTask = new Runnable()
							{
								public void run()
								{

									// Sine curve from 0 to 1: step 15 of 30 gives sin(π/4) ≈ 0.707
									// of the target.
									double val = (((float)step/(float)numFadeSteps) * Math.PI)/2.0f;

									float volLeft = Math.max(targetLeft * (float)Math.sin(val), 0.01f);
									float volRight = Math.max(targetRight * (float)Math.sin(val), 0.01f);

									volumes[fadedIndex][0] = volLeft;
									volumes[fadedIndex][1] = volRight;

									if(hotCold)
									{
										volLeft *= hotColdMod;
										volRight *= hotColdMod;
									}

									if(quiet)
									{
										volLeft = Math.min(volLeft,QUIET_VOLUME);
										volRight = Math.min(volRight,QUIET_VOLUME);
									}

									volLeft = Math.max(volLeft, 0.01f);
									volRight = Math.max(volRight, 0.01f);


									try
									{
										soundPool.setVolume(playsounds[fadedIndex], volLeft, volRight);
									}
									catch(NullPointerException e){}
								}
							};
							// Runs on the main looper at step × stepTime ms, outside this pad's
							// lock, with the quiet and hot/cold state current at that moment.
							handler.postDelayed(fadeInTask, (long)(fadeInStep*stepTime));
						}

						int numFadeOutSteps = numFadeSteps;

						// Fade-out ends at the sound's end: length 8000 and duration 1000 post
						// steps from about 7033 to 8000 ms.
						int fadeOutAt = soundLengths[soundIndex]-(int)crossfadeDuration;

						for(int fadeOutStep = 1; fadeOutStep <= numFadeOutSteps; fadeOutStep++)
						{
							final int step = fadeOutStep;
							Runnable fadeOutTask = new Runnable()
							{
								public void run()
								{
									// value falls from π/2 to 0, so 1 − cos(value) falls from 1 to
									// 0; step 15 of 30 gives 0.293 of the target.
									double value = (((1.0f-((float)step/(float)numFadeOutSteps)) * Math.PI)/2.0f);

									float volLeft = (float)Math.max(targetLeft * (1.0f - Math.cos(value)), 0.01f);
									float volRight = (float)Math.max(targetRight * (1.0f - Math.cos(value)), 0.01f);

									volumes[fadedIndex][0] = volLeft;
									volumes[fadedIndex][1] = volRight;

									if(hotCold)
									{
										volLeft *= hotColdMod;
										volRight *= hotColdMod;
									}
									
									if(quiet)
									{
										volLeft = Math.min(volLeft,QUIET_VOLUME);
										volRight = Math.min(volRight,QUIET_VOLUME);
									}

									volLeft = Math.max(volLeft, 0.01f);
									volRight = Math.max(volRight, 0.01f);

									try
									{
										soundPool.setVolume(playsounds[fadedIndex], volLeft, volRight);
									}
									catch(NullPointerException e){}
								}
							};
							handler.postDelayed(fadeOutTask, fadeOutAt+(long)(step*stepTime));
						}
					}
					else
					{
						// Without crossfade, quiet replaces both volumes with QUIET_VOLUME instead
						// of capping them.
						playsounds[soundIndex] = soundPool.play(sounds[soundIndex], quiet ? QUIET_VOLUME : volLeft, quiet ? QUIET_VOLUME : volRight, 0, 0, 1.0f);
					}
					
					lastPlayedTime = currentTime;					
				}
			
				// Applies hot/cold to the new stream right away.
				runTick(dist);
				
				return true;
			}
		}

		runTick(dist);
		
		return false;
	}
	
/* *************************************  ************************************* */	

	private void runTick(double dist)
	/* ******************************/
	{
		// Distance 30 with maxRange 100 gives hotColdMod 0.7; it is also used by pending crossfade
		// steps.
		if(hotCold && !fading && !forGood)
		{
			// Louder the closer the player is to the centre
			hotColdMod = 1.0f - (float)(dist/maxRange);

			for(int i = 0; i < playsounds.length; i++)
			{
				float volLeft = (volumes[i][0] * hotColdMod);
				float volRight = (volumes[i][1] * hotColdMod);

				if(quiet)
				{
					volLeft = Math.min(volLeft,QUIET_VOLUME);
					volRight = Math.min(volRight,QUIET_VOLUME);
				}

				// The 0.01 floor keeps streams faintly audible rather than silent.
				volLeft = Math.max(volLeft, 0.01f);
				volRight = Math.max(volRight, 0.01f);

				soundPool.setVolume(playsounds[i], volLeft, volRight);
			}
		}
	}

/* *************************************  ************************************* */	

	private synchronized void fadeTask()
	/* **********************************/
	{
		long currentTime = System.currentTimeMillis();

		if(soundsLoaded && fading && soundPool != null)
		{
			// Linear from 1 to 0 over FADE_LENGTH: 3000 ms in gives 0.5; past the end it turns
			// negative and the floor below applies.
			float mulLeft = (float)(fadingStartTime + FADE_LENGTH - currentTime) / (float)FADE_LENGTH;
			float mulRight = (float)(fadingStartTime + FADE_LENGTH - currentTime) / (float)FADE_LENGTH;

			for(int i = 0; i < playsounds.length; i++)
			{

				float volLeft = (volumes[i][0] * mulLeft);
				float volRight = (volumes[i][1] * mulRight);

				if(quiet)
				{
					volLeft = Math.min(volLeft,QUIET_VOLUME);
					volRight = Math.min(volRight,QUIET_VOLUME);
				}

				volLeft = Math.max(volLeft, 0.01f);
				volRight = Math.max(volRight, 0.01f);

			  soundPool.setVolume(playsounds[i], volLeft, volRight);	
			}
		}
	}
		
/* *************************************  ************************************* */

	public synchronized void fadeOut(boolean forGood)
	/* ***********************************************/
	{
		// forGood is recorded even when nothing is loaded or a fade is already running.
		if(forGood)
		{
			this.forGood = forGood;
		}
		
		if(!soundsLoaded)
		{
			return;
		}
		
		if(fading)
		{
			return;
		}
		
		fading = true;
		fadingStartTime = System.currentTimeMillis();
		fadeTimer = new Timer();
		// Runs fadeTask immediately and every 250 ms until unloadResources cancels the timer.
		fadeTimer.schedule(new TimerTask()
		{
			public void run()
			{
				fadeTask();
			} 
		}, 0, 250);		
	}

/* *************************************  ************************************* */

	public void setQuiet(boolean quiet)
	/* *****************************/
	{
		// Takes effect at the next play, tick or fade step; streams already playing keep their
		// volume until then.
		this.quiet = quiet;
	}
}
