package com.calladex.core.game.logic.audio;

import android.media.MediaPlayer;
import android.net.Uri;

import com.calladex.core.CallaDexApplication;
import com.calladex.core.game.logic.Encounter;
import com.calladex.core.game.logic.events.SingleSoundEffectPlayedEvent;
import com.calladex.core.state.AccountPreferences;
import com.calladex.core.state.CaseResourcesStorage;

/**
 * A one-shot voice effect for an encounter. It plays at most once until unloaded, then reports
 * completion to the encounter's case.
 */
public class SingleSoundEffect
/* ***********************/
{
	private MediaPlayer mp = null;

	private String soundPath;
	private boolean soundPlayed = false;
	private Encounter encounter;

	protected SoundPad soundPad;

/* *************************************  ************************************* */

public SingleSoundEffect(String soundPath, Encounter encounter)
{
	this.soundPath = soundPath;
	this.encounter = encounter;
}

/* *************************************  ************************************* */

public String getSoundPath()
{
	return soundPath;
}

/* *************************************  ************************************* */

public void setSoundPad(SoundPad soundPad)
{
	this.soundPad = soundPad;
}

/* *************************************  ************************************* */

	public synchronized void play()
	/* ***************************/
	{
		// Repeat calls are ignored until unload() clears the flag.
		if(soundPlayed)
		{
			return;
		}

		if(mp == null)
		{
			loadResources();
		}

		// MediaPlayer.create returns null when the file cannot be prepared. In that case nothing
		// plays and the flag stays false, so a later call tries loading again.
		if(mp != null)
		{

			try
			{
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					public void onCompletion(MediaPlayer mp)
					{
						// The completion listener reports to the case and lifts the pad's quiet
						// mode. With no pad set, the NullPointerException is swallowed.
						encounter.getCase().sendEvent(new SingleSoundEffectPlayedEvent(encounter.getId(), SingleSoundEffect.this));
						try { soundPad.setQuiet(false); } catch(NullPointerException e){}
					}
				});
				// Keep the ambient sound pad quiet while this effect is playing
				try { soundPad.setQuiet(true); } catch(NullPointerException e){}
				float voiceVolume = AccountPreferences.getAccountPreferences().getVoiceSoundVolume();

				mp.setVolume(voiceVolume, voiceVolume);

				mp.start();
			}
			catch(IllegalStateException e)
			{
				e.printStackTrace();
				unloadResources();
				// unload cleared the flag, so a later call plays again
				return;
			}
			soundPlayed = true;
		}
	}

/* *************************************  ************************************* */

	/**
	 * Synchronized, possible to preload or start/schedule the loading in a different thread
	 */
	public synchronized void loadResources()
	/* ************************************/
	{
		// Repeated calls keep the player that already exists.
		if(mp != null)
		{
			return;
		}

		mp = MediaPlayer.create(CallaDexApplication.getApplication(), Uri.parse(CaseResourcesStorage.getResources().getAudioPath(soundPath)));
	}

/* *************************************  ************************************* */

	public synchronized void unloadResources()
	/* **************************************/
	{
		if(mp == null)
		{
			return;
		}

		// A playing player is released from a background thread, so the caller does not block
		// until playback ends.
		if(!mp.isPlaying())
		{
			unload();
		}
		else
		{
			mp.stop();
			final MediaPlayer player = mp;

			// Wait in the background until playback has really stopped, then release, under this
			// effect's lock, the player stopped here unless another call released or replaced it
			Thread t = new Thread(new Runnable()
			{
				public void run()
				{
					synchronized(SingleSoundEffect.this)
					{
						while(mp == player && mp.isPlaying())
						{
							try
							{
								SingleSoundEffect.this.wait(1000);
							}
							catch(InterruptedException e)
							{
							}
						}
						if(mp == player)
						{
							unload();
						}
					}
				}
			});
			t.start();
		}
	}

/* *************************************  ************************************* */

	private void unload()
	/* *****************/
	{
		try
		{
			mp.stop();
		}
		catch(IllegalStateException e)
		{
			e.printStackTrace();
		}
		mp.release();
		mp = null;
		// Clearing the flag and notifying the encounter lets this effect play again.
		soundPlayed = false;
		encounter.resetEntranceSoundPlayed(this);
		// A stopped effect fires no completion listener, so the pad's quiet mode is lifted here.
		try { soundPad.setQuiet(false); } catch(NullPointerException e){}
	}
}
