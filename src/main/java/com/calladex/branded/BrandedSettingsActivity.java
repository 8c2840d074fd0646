/*
 * Builds the settings screen and keeps it in step with the shared AccountPreferences singleton.
 * onCreate gives the labels and buttons the paper typeface, fills the three volume bars, and wires
 * listeners that write each change straight into the preferences. The email block appears only
 * when the application accepts email. The bars and vibration labels are kept in fields so onResume
 * can reload them from the preferences and setVibrationOn can recolour them. Volume and vibration
 * changes stay in memory until onPause calls save(), but unregistering the email saves at once.
 */
package com.calladex.branded;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calladex.core.game.controllers.UISoundController;
import com.calladex.core.state.AccountPreferences;

public class BrandedSettingsActivity extends Activity {

	/*
	 * audio levels
	 */
	private SeekBar sfx;
	private SeekBar music;
	private SeekBar voice;
	
	/*
	 * vibration
	 */
	private TextView off;
	/**
	 * on and off hold the two vibration labels that setVibrationOn colours; like the bar fields,
	 * they are assigned in onCreate, which Android runs before onResume reads them.
	 */
	private TextView on;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Passing the same value as flags and mask turns both flags on, so the window hides the
		// status bar and keeps the screen awake while this activity is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_settings);

		/*
		 * so we can play some sound
		 */
		final UISoundController sound = UISoundController.getUISoundController();

		/*
		 * set background image
		 */
		View bg_frame = findViewById(R.id.bg_frame);
		int frame = BrandedApplication.getApplication().getFrame();
		bg_frame.setBackgroundResource(frame);
		
		/*
		 * Email
		 */
		if (BrandedApplication.getApplication().getAcceptEmail()) {
			
			final TextView emailText = (TextView) findViewById(R.id.email);
			emailText.setTypeface(TypefaceHelper.getPaperFont(this));
			
			/*
			 * get email
			 */
			AccountPreferences preferences = AccountPreferences.getAccountPreferences();
			// A null email is shown as the settings_nobody string, so the label reads the
			// settings_email text, a space, then that string.
			String email = preferences.getEmail();
	
			/*
			 * set email;
			 */
			emailText.setText(getString(R.string.settings_email) + " " + ((email == null)? getString(R.string.settings_nobody) : email));
	
			/*
			 * unregister button
			 */
			Button unreg = (Button) findViewById(R.id.unreg);
			unreg.setTypeface(TypefaceHelper.getPaperFont(this));
			unreg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sound.playOnce(sound.CASEBOOK_TAB);
					AccountPreferences preferences = AccountPreferences.getAccountPreferences();
					// setEmail returns the preferences object, so save() persists the cleared
					// email immediately instead of waiting for onPause.
					preferences.setEmail(null).save();
					emailText.setText(getString(R.string.settings_email) + " " + getString(R.string.settings_nobody));
					emailText.invalidate();
				}
			});
		}
		else {
			// Without email support the email row is removed from layout (GONE, not just
			// invisible), and the plain settings text block is shown in its place.
			LinearLayout emailLayout = (LinearLayout) findViewById(R.id.emailLayout);
			emailLayout.setVisibility(View.GONE);
			LinearLayout settingsTextLayout = (LinearLayout) findViewById(R.id.settingsTextLayout);
			settingsTextLayout.setVisibility(View.VISIBLE);
			TextView settingsText = (TextView) findViewById(R.id.settings);
			settingsText.setTypeface(TypefaceHelper.getPaperFont(this));
		}
		
		/*
		 * Audio Settings
		 */
		
		/*
		 * SFX
		 */
		TextView sfxText = (TextView) findViewById(R.id.sfxText);
		sfxText.setTypeface(TypefaceHelper.getPaperFont(this));
		SeekBar sfxBar = (SeekBar) findViewById(R.id.sfxSoundBar);
		// Stored volumes are floats scaled by 100 and cut to int, so 0.5 shows as 50 and 0.756 as
		// 75.
		sfxBar.setProgress((int) (AccountPreferences.getAccountPreferences().getUiSoundVolume() * 100.0f));
		sfxBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// fromUser is ignored, so programmatic setProgress calls such as those in onResume
				// can also write progress / 100 back; progress 37 stores 0.37.
				AccountPreferences.getAccountPreferences().setUiSoundVolume(progress / 100.0f);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The click sound plays once when the user lets go, not on every step of the drag.
				sound.playOnce(sound.CASEBOOK_TAB);
			}
		});
		sfx = sfxBar;
		
		/*
		 * MUSIC
		 */
		TextView musicText = (TextView) findViewById(R.id.musicText);
		musicText.setTypeface(TypefaceHelper.getPaperFont(this));
		SeekBar musicBar = (SeekBar) findViewById(R.id.musicSoundBar);
		musicBar.setProgress((int) (AccountPreferences.getAccountPreferences().getAmbientSoundVolume() * 100.0f));
		musicBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				AccountPreferences.getAccountPreferences().setAmbientSoundVolume(progress / 100.0f);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				sound.playOnce(sound.CASEBOOK_TAB);
			}
		});
		music = musicBar;
		
		/*
		 * VOICE
		 */
		TextView voiceText = (TextView) findViewById(R.id.voiceText);
		voiceText.setTypeface(TypefaceHelper.getPaperFont(this));
		SeekBar voiceBar = (SeekBar) findViewById(R.id.voiceSoundBar);
		// Voice uses the same scale by 100; its listener declares the callbacks in reverse order
		// but behaves like the other two.
		voiceBar.setProgress((int) (AccountPreferences.getAccountPreferences().getVoiceSoundVolume() * 100.0f));
		voiceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				sound.playOnce(sound.CASEBOOK_TAB);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				AccountPreferences.getAccountPreferences().setVoiceSoundVolume(progress / 100.0f);				
			}
		});
		voice = voiceBar;
		
		
		/*
		 * Vibration
		 */
		TextView vibrationText = (TextView) findViewById(R.id.vibrationText);
		vibrationText.setTypeface(TypefaceHelper.getPaperFont(this));
		TextView vibrationOn = (TextView) findViewById(R.id.vibrationOn);
		vibrationOn.setTypeface(TypefaceHelper.getPaperFont(this));
		on = vibrationOn;
		TextView vibrationOff = (TextView) findViewById(R.id.vibrationOff);
		vibrationOff.setTypeface(TypefaceHelper.getPaperFont(this));
		off = vibrationOff;
		TextView vibrationSlash = (TextView) findViewById(R.id.vibrationSlash);
		vibrationSlash.setTypeface(TypefaceHelper.getPaperFont(this));
		LinearLayout vibrationChecked = (LinearLayout) findViewById(R.id.vibrationChecked);
		vibrationChecked.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sound.playOnce(sound.CASEBOOK_TAB);
				// Flips the stored flag, then reads it back to recolour the labels, so the display
				// matches the preferences value.
				AccountPreferences.getAccountPreferences().setVibration(!AccountPreferences.getAccountPreferences().getVibration());
				setVibrationOn((AccountPreferences.getAccountPreferences().getVibration()));
			}
		});
		
		/*
		 * credits button
		 */
		Button credits = (Button) findViewById(R.id.credits);
		credits.setTypeface(TypefaceHelper.getPaperFont(this));
		credits.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sound.playOnce(sound.CASEBOOK_TAB);
				Intent intent = new Intent(BrandedSettingsActivity.this, BrandedCreditsActivity.class);
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Every value is re-read on each resume, so the bars and labels show the current
		// preferences when the screen returns.
		AccountPreferences preferences = AccountPreferences.getAccountPreferences();
		sfx.setProgress((int) (preferences.getUiSoundVolume() * 100.0f));
		music.setProgress((int) (preferences.getAmbientSoundVolume() * 100.0f));
		voice.setProgress((int) (preferences.getVoiceSoundVolume() * 100.0f));
		setVibrationOn(preferences.getVibration());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		/*
		 * save the account preferences (the widgets only update them as they change)
		 */
		AccountPreferences.getAccountPreferences().save();
	}
	
	/**
	 * Highlights the active choice: the chosen label gets papertext_brown and the other
	 * papertext_lightbrown, so true darkens on and lightens off.
	 */
	protected void setVibrationOn(boolean isOn) {
		if (isOn) {
			on.setTextColor(getResources().getColor(R.color.papertext_brown));
			off.setTextColor(getResources().getColor(R.color.papertext_lightbrown));
		}
		else {
			on.setTextColor(getResources().getColor(R.color.papertext_lightbrown));
			off.setTextColor(getResources().getColor(R.color.papertext_brown));
		}
	}
}
