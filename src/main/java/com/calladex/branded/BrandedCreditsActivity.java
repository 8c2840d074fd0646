/*
 * Shows a fullscreen credits screen built from the application's getCredits() array, read in pairs
 * of a main line and a lighter subline, with each -%name%- marker turned into an inline drawable.
 * Once started, a Timer fires every 50 ms and posts creditsScrollTick to the main thread through
 * the Handler, which moves the ScrollView and reverses direction whenever it stops moving. onStart
 * creates the timer and onStop cancels it, while a touch cancels it early so the user can scroll
 * by hand.
 */
package com.calladex.branded;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class BrandedCreditsActivity extends Activity {

	// UI Thread Messaging
	private Handler ui = new Handler();

	/**
	 * Created in onStart and set to null by killTimer, so null means no auto-scroll is running.
	 */
	private Timer scrollTimer;
	private ScrollView scroll;
	private int scrollVal = 3;
	/**
	 * ScrollY after the previous tick, compared with the new value to detect that the view could
	 * not move.
	 */
	private int lastScroll;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Become fullscreen and keep the screen on
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_credits);
		
		View frame = findViewById(R.id.bg_frame);
		frame.setBackgroundResource(BrandedApplication.getApplication().getFrame());
		
    	LinearLayout credits = ((LinearLayout)findViewById(R.id.credits));
    	
    	TextView heading = ((TextView)findViewById(R.id.credits_heading));
    	heading.setTypeface(TypefaceHelper.getPaperFont(this));

    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
    			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	
    	// Converts 8 dp to pixels for the current density, for example 16 pixels at a density of
    	// 2.
    	int margin = (int)TypedValue.applyDimension(
    			TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
    	params.setMargins(0, 0, 0, margin);

		String[] creditsArray = BrandedApplication.getApplication().getCredits();
    	// Entries are consumed two at a time, so the array needs an even length or creditsArray[i
    	// + 1] throws on the last entry.
    	for (int i = 0; i < creditsArray.length; i+=2) {
    		
    		TextView mainLine = new TextView(this);
    		mainLine.setGravity(Gravity.CENTER_HORIZONTAL);
    		mainLine.setLayoutParams(params);
    		// This replaces the params set just above, so the main line has no bottom margin and
    		// only each subline carries the 8 dp gap.
    		mainLine.setLayoutParams(new LinearLayout.LayoutParams(
    				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    		
    		mainLine.setTypeface(TypefaceHelper.getPaperFont(this));
    		mainLine.setTextColor(getResources().getColor(R.color.papertext_brown));
    		mainLine.setText(parseCreditsString(creditsArray[i]));
    		credits.addView(mainLine);

    		TextView subLine = new TextView(this);
    		subLine.setGravity(Gravity.CENTER_HORIZONTAL);
    		subLine.setLayoutParams(params);
    		
    		subLine.setTypeface(TypefaceHelper.getPaperFont(this));
    		subLine.setTextColor(getResources().getColor(R.color.papertext_lightbrown));
    		subLine.setText(parseCreditsString(creditsArray[i + 1]));
    		credits.addView(subLine);
    		
    	}
    	
    	scroll = (ScrollView)findViewById(R.id.scroll);
    	// Returning false lets the ScrollView still handle the touch, so manual scrolling works
    	// once the timer is cancelled.
    	scroll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
		    	killTimer();
				return false;
			}
    	});
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStart() {
	    super.onStart();

	    // Create the repeating TimerTask and call for the Handler
	    TimerTask task = new TimerTask() {
	         @Override
	         public void run() {
	             // Timer runs its task on a background thread, so the tick is posted to the UI
	             // thread before the view is touched.
	             ui.post(new Runnable() {
	                 @Override
	                 public void run() { creditsScrollTick(); }
	             });
	         }
	    };
	    scrollTimer = new Timer();
	    // Starts immediately and repeats every 50 ms, so at 3 pixels per tick the credits move
	    // about 60 pixels a second.
	    scrollTimer.schedule(task, 0, 50);

	}

	@Override
	protected void onStop() {
	    super.onStop();
	    killTimer();
	}

	/**********************
     * Credits Scroll Logic
     **********************/
    
    protected void creditsScrollTick() {
    	
    	// Pan up or down as necessary and calculate direction for next time
    	scroll.scrollBy(0, scrollVal);
    	// Example: at the bottom scrollBy cannot move further, scrollY equals lastScroll, and
    	// scrollVal goes from 3 to -3 so the next tick heads back up.
    	if (scroll.getScrollY() == lastScroll) scrollVal *= -1;
    	lastScroll = scroll.getScrollY();
    	
    }

    /**
     * The null check lets both the touch listener and onStop call this; whichever comes second
     * does nothing.
     */
    protected synchronized void killTimer() {

    		// Finish the credits scroll timer
    		if (scrollTimer != null) {
    			scrollTimer.cancel();
    			scrollTimer.purge();
    			scrollTimer = null;
    		}
    	
    }

	/**
	 * Replace all instances of -%string%- with an image span of the drawable resource named string,
	 * scaled to half the screen width
	 */
	private SpannableString parseCreditsString(String orig) {
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		float width = displaymetrics.widthPixels;
		
		SpannableString span = new SpannableString(orig);

		int start = 0;

		// Start moves past each tag, so every marker is visited once and the loop ends when no
		// opener remains.
		while(orig.indexOf("-%", start) <= orig.lastIndexOf("-%") &&
				orig.indexOf("-%", start) != -1) {
			int startTag = orig.indexOf("-%", start) + 2;
			int endTag = orig.indexOf("%-", startTag);
			String tag = orig.substring(startTag, endTag);
			// The tag must name a drawable in this package; an unknown name gives id 0 and
			// getDrawable then throws.
			int id = getResources().getIdentifier(tag, "drawable", getPackageName());
			Drawable img = getResources().getDrawable(id);
			
        	// Example: a 1080-pixel-wide screen and a 270-pixel-wide image give scale 2, so the
        	// image is drawn 540 pixels wide with its height scaled alike.
        	float scale = (width / 2f) / img.getIntrinsicWidth();
        	img.setBounds(0, 0, 
        		(int)(img.getIntrinsicWidth() * scale), 
        		(int)(img.getIntrinsicHeight() * scale));
			// The span covers the whole marker including both delimiters, e.g. 0 to 8 for
			// "-%logo%-", so the image replaces the marker text.
			span.setSpan(new ImageSpan(img, ImageSpan.ALIGN_BASELINE), 
					startTag - 2, endTag + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			start = startTag + tag.length();
		}

		return span;
		
	}

	
}
