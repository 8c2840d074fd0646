/*
 * Builds the home menu, setting its background from the application's getHomeBackground() and
 * wiring the play, more games and settings buttons. Each click plays the generic button sound and
 * then starts an activity, with the play and more-games targets taken from BrandedApplication so a
 * branded subclass can replace them.
 */
package com.calladex.branded;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.calladex.core.game.controllers.UISoundController;
import com.calladex.core.state.AccountPreferences;

public class BrandedHomeActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// Become fullscreen and keep the screen on
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_home);
		
		// UI sound used by the button onClickListeners
		final UISoundController sound = UISoundController.getUISoundController();

		LinearLayout bg_home = (LinearLayout)findViewById(R.id.bg_home);
		bg_home.setBackgroundResource(BrandedApplication.getApplication().getHomeBackground());
		
	    // Main menu button used to play an adventure
		Button play = (Button)findViewById(R.id.play);
		play.setTypeface(TypefaceHelper.getHomeFont(this));
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sound.playOnce(sound.GENERIC_BUTTON);
				
				// Registered players skip the default registration screen
				AccountPreferences ap = AccountPreferences.getAccountPreferences();
				// Registration is skipped only when an email is already stored and the
				// registration class is still the default BrandedRegistrationActivity; a subclass
				// returning its own registration class always gets that screen.
				if (ap.getEmail() != null && BrandedApplication.getApplication().getRegistrationActivityClass() == BrandedRegistrationActivity.class) {
					startActivity(new Intent(BrandedHomeActivity.this, BrandedApplication.getApplication().getPostRegistrationActivityClass()));
				}
				else {
					startActivity(new Intent(BrandedHomeActivity.this, BrandedApplication.getApplication().getRegistrationActivityClass()));
				}
					
			}
		});

	    // Main menu button used to browse more games
		Button moreGames = (Button)findViewById(R.id.more_games);
		moreGames.setTypeface(TypefaceHelper.getHomeFont(this));
		moreGames.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sound.playOnce(sound.GENERIC_BUTTON);
				startActivity(new Intent(BrandedHomeActivity.this, BrandedApplication.getApplication().getMoreGamesActivityClass()));
			}
		});

	    // Main menu button used to enter settings
		Button settings = (Button)findViewById(R.id.settings);
		// Settings always opens BrandedSettingsActivity directly, and unlike the other two buttons
		// its typeface is left as the layout sets it.
		settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    sound.playOnce(sound.GENERIC_BUTTON);
			    startActivity(new Intent(BrandedHomeActivity.this, BrandedSettingsActivity.class));
			}
		});
		
	}

	/**
	 * These lifecycle overrides only call super.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
}
