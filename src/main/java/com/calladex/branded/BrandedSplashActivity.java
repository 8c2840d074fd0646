package com.calladex.branded;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

/**
 * Fullscreen splash whose layout comes from the application. After a fixed delay it opens the home
 * screen.
 */
public class BrandedSplashActivity extends Activity {
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(BrandedApplication.getApplication().getSplashSplashLayout());
	}

	@Override
	protected void onResume() {
		super.onResume();

		/*
		 * wait for 2500 ms, then launch the HomeActivity
		 * and finish this activity.
		 */
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Calling finish() after starting home keeps the splash out of the back stack, so
				// back does not return to it.
				Intent intent = new Intent(BrandedSplashActivity.this, BrandedHomeActivity.class);
				startActivity(intent);
				finish();
			}
		}, 2500);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// A launch still waiting is dropped; the next onResume queues it again.
		handler.removeCallbacksAndMessages(null);
	}
}
