/*
 * Keeps the user's settings, permission-prompt counts, account fields and a per-install id in one
 * process-wide object backed by the default SharedPreferences. The constructor loads every key,
 * with the field initialisers as fallbacks. Setters change only memory, so callers set values and
 * then call save(), which writes every field plus each help tip's on flag in one commit. The
 * installation id is kept in a file in the app's files directory, created with a random UUID the
 * first time, so it can be rebuilt when the preference is absent. getDeviceInfo and getDeviceId
 * format build and locale data into strings.
 */
package com.calladex.core.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.calladex.core.CallaDexApplication;
import com.calladex.core.R;
import com.calladex.core.game.GameActivity;
import com.calladex.core.game.controllers.HelpTipsController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.UUID;

public final class AccountPreferences
{
	/**
	 * Built on the first getAccountPreferences call with the application context, and reused for
	 * every later call.
	 */
	private static AccountPreferences instance = null;
	
	// keys
	static private final String VOL_MUSIC = "vol_music";
	static private final String VOL_SFX = "vol_sfx";
	static private final String VOL_VOICE = "vol_voice";
	static private final String VIBRATE = "vibrate";
	static private final String AGREE = "agree";
	static private final String EMAIL = "email";
	static private final String REGISTRATION_INFO = "registration_info";
	static private final String LAST_CASE = "last_case";
	static private final String TWITTER_SECRET_TOKEN = "twitter_secret_token";
	static private final String TWITTER_ACCESS_TOKEN = "twitter_access_token";
	static private final String INSTALLATION_ID = "installation_id";
	static private final String GPS_PERMISSION_ASKED = "gps_permission_asked";
	static private final String CAMERA_PERMISSION_ASKED = "camera_permission_asked";

	// default values
	private Context context;
	/**
	 * These initial values are the defaults passed to each settings.getX call in the constructor,
	 * used when a key has never been saved.
	 */
	private float ambientSoundVolume      = 0.5f;
	private float uiSoundVolume           = 0.6f;
	private float voiceSoundVolume        = 0.8f;
	private boolean vibration             = false;
	private boolean agree                 = false;
	private String email                  = null;
	private String registrationInfo       = null;
	private UUID lastCase                 = null;
	private String twitterSecretToken;
	private String twitterAccessToken;
	private UUID installationId;
	/**
	 * Counts rather than flags: each setGPSPermissionAsked or setCameraPermissionAsked call adds
	 * one, and save() persists the total.
	 */
	private int gpsPermissionAsked = 0;
	private int cameraPermissionAsked = 0;
	
	private AccountPreferences(Context context)
	{
		// create Shared Preferences editor
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		
		// retrieve account preferences
		this.context      = context;
		ambientSoundVolume = settings.getFloat(VOL_MUSIC, ambientSoundVolume);
		uiSoundVolume      = settings.getFloat(VOL_SFX, uiSoundVolume);
		voiceSoundVolume   = settings.getFloat(VOL_VOICE, voiceSoundVolume);
		vibration          = settings.getBoolean(VIBRATE, vibration);
		agree              = settings.getBoolean(AGREE, agree);
		email              = settings.getString(EMAIL, email);
		registrationInfo   = settings.getString(REGISTRATION_INFO, registrationInfo);
		gpsPermissionAsked = settings.getInt(GPS_PERMISSION_ASKED, gpsPermissionAsked);
		cameraPermissionAsked = settings.getInt(CAMERA_PERMISSION_ASKED, cameraPermissionAsked);

		try
		{
			lastCase = UUID.fromString(settings.getString(LAST_CASE, null));
		}
		// nothing stored, or the empty string save() writes for no last case
		catch(NullPointerException | IllegalArgumentException exc)
		{}
		twitterSecretToken = settings.getString(TWITTER_SECRET_TOKEN, twitterSecretToken);
		twitterAccessToken = settings.getString(TWITTER_ACCESS_TOKEN, twitterAccessToken);

		// Each help tip defaults to on and is keyed by its enum constant name, so renaming a
		// constant loses that tip's stored state.
		for(HelpTipsController.HelpTip tip: HelpTipsController.HelpTip.values())
			tip.setOn(settings.getBoolean(tip.name(), true));

		try
		{
			installationId = UUID.fromString(settings.getString(INSTALLATION_ID, installationId.toString()));
		}
		catch(NullPointerException exc)
		{
			// The id is read from, or first written to, the id file, then saved so the preference
			// holds it.
			installationId = getOrCreateInstallationId();
			save();
		}
	}
	
	static public AccountPreferences getAccountPreferences()
	{
		if(instance == null)
			instance = new AccountPreferences(CallaDexApplication.getApplication());
		
		return instance;
	}
	
	public void resetTips()
	{
		HelpTipsController.getHelpTipsController().resetTips();
	}
	
	/**
	 * commit() writes synchronously, so the caller waits until every key is stored; the whole
	 * field set is rewritten on each call.
	 */
	public void save()
	{
		// create Shared Preferences editor
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);
		SharedPreferences.Editor editor = settings.edit();
		
		// store preferences to shared settings bundle
		editor.putFloat(VOL_MUSIC, ambientSoundVolume);
		editor.putFloat(VOL_SFX, uiSoundVolume);
		editor.putFloat(VOL_VOICE, voiceSoundVolume);
		editor.putBoolean(VIBRATE, vibration);
		editor.putBoolean(AGREE, agree);
		editor.putString(EMAIL, email);
		editor.putString(REGISTRATION_INFO, registrationInfo);
		// No last case is stored as an empty string, which the constructor fails to parse and so
		// leaves lastCase null.
		editor.putString(LAST_CASE, (lastCase == null) ? "" : lastCase.toString());
		editor.putString(TWITTER_SECRET_TOKEN, twitterSecretToken);
		editor.putString(TWITTER_ACCESS_TOKEN, twitterAccessToken);
		editor.putString(INSTALLATION_ID, (installationId != null) ? installationId.toString() : "");
		editor.putInt(GPS_PERMISSION_ASKED, gpsPermissionAsked);
		editor.putInt(CAMERA_PERMISSION_ASKED, cameraPermissionAsked);

		// Uses the same enum-name keys the constructor reads, so tip states survive a restart only
		// after save().
		for(HelpTipsController.HelpTip tip: HelpTipsController.HelpTip.values())
			editor.putBoolean(tip.name(), tip.on());

		// save
		editor.commit();
	}
	
	public float getAmbientSoundVolume()
	{
		return ambientSoundVolume;
	}
	
	public void setAmbientSoundVolume(float v)
	{
		ambientSoundVolume = v;
	}
	
	public float getUiSoundVolume()
	{
		return uiSoundVolume;
	}
	
	public void setUiSoundVolume(float v)
	{
		uiSoundVolume = v;
	}
	
	public float getVoiceSoundVolume()
	{
		return voiceSoundVolume;
	}

	public void setVoiceSoundVolume(float v)
	{
		voiceSoundVolume = v;
	}
	
	public boolean getVibration()
	{
		return vibration;
	}
	
	/**
	 * Unlike the other setters, this also applies the value to GameActivity at once when it has a
	 * context; storing it still needs save().
	 */
	public void setVibration(boolean v)
	{
		vibration = v;
		
		if(GameActivity.getContext() != null)
			GameActivity.setVibrationOn(v);
	}
	
	public boolean getAgree()
	{
		return agree;
	}
	
	/**
	 * Setters return this so a change can be chained straight into save(), as in
	 * setLastCase(uuid).save().
	 */
	public AccountPreferences setAgree(boolean agree)
	{
		this.agree = agree;
		
		return this;
	}
	
	public String getEmail()
	{
		return email;
	}
	
	public AccountPreferences setEmail(String email)
	{
		this.email = email;
		
		return this;
	}
	
	public String getRegistrationInfo()
	{
		return registrationInfo;
	}
	
	public AccountPreferences setRegistrationInfo(String registrationInfo)
	{
		this.registrationInfo = registrationInfo;
		
		return this;
	}

	public UUID getLastCase()
	{
		return lastCase;
	}
	
	public AccountPreferences setLastCase(UUID caze)
	{
		lastCase = caze;
		
		return this;
	}

	public String getTwitterSecretToken()
	{
		return twitterSecretToken;
	}
	
	public AccountPreferences setTwitterSecretToken(String token)
	{
		twitterSecretToken = token;
		
		return this;
	}

	public String getTwitterAccessToken()
	{
		return twitterAccessToken;
	}
	
	public AccountPreferences setTwitterAccessToken(String token)
	{
		twitterAccessToken = token;
		
		return this;
	}

	/**
	 * A null id is recovered from the id file on demand and saved, so later calls return the
	 * stored value.
	 */
	public UUID getInstallationId()
	{
		if (installationId == null) {
			installationId = getOrCreateInstallationId();
			save();
		}
		return installationId;
	}

	/**
	 * Reads the id from a file named like the preference key in the app's files directory,
	 * creating it with a random UUID only when it does not exist yet.
	 */
	private UUID getOrCreateInstallationId() {
		File idFile = new File(context.getFilesDir(), INSTALLATION_ID);
		try {
			if (!idFile.exists()) {
				FileOutputStream file = new FileOutputStream(idFile);
				file.write(UUID.randomUUID().toString().getBytes());
				file.close();
			}
			RandomAccessFile f = new RandomAccessFile(idFile, "r");
			// The whole file is read as the UUID text, so the file must hold exactly one UUID
			// string and nothing else.
			byte[] bytes = new byte[(int) f.length()];
			f.readFully(bytes);
			f.close();
			return UUID.fromString(new String(bytes));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached when the file cannot be created, opened or read; the caller then gets a null id.
		return null;
	}

	public int getGPSPermissionAsked()
	{
		return gpsPermissionAsked;
	}

	public AccountPreferences setGPSPermissionAsked(boolean b)
	{
		gpsPermissionAsked++;
		return this;
	}

	public int getCameraPermissionAsked()
	{
		return cameraPermissionAsked;
	}

	public AccountPreferences setCameraPermissionAsked(boolean b)
	{
		cameraPermissionAsked++;
		return this;
	}

	/**
	 * Produces text shaped like "Name/1.0 brand device, BUILDID v10 (SDK 29), US-en"; if the
	 * package lookup fails, the "/versionName" part is left out.
	 */
	public String getDeviceInfo()
	{
		String appVer = context.getString(R.string.app_name);
		try {
			appVer += "/" + context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appVer +
				" " + Build.BRAND +
				" " + Build.DEVICE +
				", " + Build.ID + " v" +
				Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")" +
				", " + Locale.getDefault().getCountry() + "-" + Locale.getDefault().getLanguage();
	}

	/**
	 * Joins brand, device and installation id with commas, for example "brand,device,<uuid>".
	 */
	public String getDeviceId()
	{
		return Build.BRAND +
				"," + Build.DEVICE +
				"," + AccountPreferences.getAccountPreferences().getInstallationId().toString();
	}
}
