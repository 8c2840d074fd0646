/*
 * Shows one help tip at a time as a single reused text view laid over the active mode screen, and
 * queues tips that arrive while one is already showing there. The public show and hide calls post
 * their work to the UI handler, so displayTip, hideTip and hideAll run on the UI thread and share
 * the cached texts, the view, the queue and the hide timer under the instance lock. displayTip
 * looks up or builds the tip text, creates the view on first use, then either queues the tip or
 * shows it. hideTip removes the view, cancels any auto-hide and shows the next queued tip. Each
 * tip's on flag lives on its enum constant, so it is shared across the whole process until
 * resetTips.
 */
package com.calladex.core.game.controllers;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calladex.core.CallaDexApplication;
import com.calladex.core.R;
import com.calladex.core.game.GameActivity;
import com.calladex.core.game.ui.ResourceHelper;
import com.calladex.core.state.GameState;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public final class HelpTipsController {

	/**
	 * Built on the first call to getHelpTipsController and kept for the life of the process.
	 */
	private static HelpTipsController instance;

	/**
	 * Parsed text per tip, filled the first time a tip is shown; one-shot tips and the game-over
	 * tip remove their entries after display.
	 */
	private ConcurrentHashMap<HelpTip, SpannableString> helpTips = new ConcurrentHashMap<HelpTip, SpannableString>();

	/**
	 * The one view used for every tip. It is inflated on the first display and then moved between
	 * screens by re-parenting.
	 */
	private TextView tipText;
	/**
	 * Built with the view and reused each time the view is added, so every tip sits centred with
	 * the same margins.
	 */
	private RelativeLayout.LayoutParams tipRLP;
	/**
	 * Hides the current timed tip after 30 seconds; it is replaced or cancelled on each new
	 * display and on hide.
	 */
	private Timer tipTimer = null;
	/**
	 * First-in, first-out queue of tips that came in while another tip was visible on the active
	 * screen; the same tip may be queued more than once.
	 */
	private LinkedList<HelpTip> nextTips = new LinkedList<HelpTip>();

	private HelpTipsController()
	{

	}

	public static HelpTipsController getHelpTipsController()
	{
		if(instance == null)
			instance = new HelpTipsController();

		return instance;
	}

	/**
	 * Not forced, so a tip whose on flag is false is dropped once it runs on the UI thread.
	 */
	public void showTip(HelpTip type)
	{
		GameActivity.getUIHandler().post(new Runnable()
		{
			@Override
			public void run() {
				displayTip(type, false);
			}
		});
	}

	/**
	 * Uses the same path as showTip, with the delay in milliseconds as taken by postDelayed.
	 */
	public void showTipAfterDelay(HelpTip type, long delay)
	{
		GameActivity.getUIHandler().postDelayed(new Runnable()
		{
			@Override
			public void run() {
				displayTip(type, false);
			}
		}, delay);
	}

	/**
	 * With force true the tip is shown even after it has been switched off.
	 */
	public void showTip(HelpTip type, boolean force)
	{
		GameActivity.getUIHandler().post(new Runnable()
		{
			@Override
			public void run() {
				displayTip(type, force);
			}
		});
	}

	public void hideAllTips()
	{
		GameActivity.getUIHandler().post(new Runnable()
		{
			@Override
			public void run() {
				hideAll();
			}
		});
	}


	/**
	 * Runs on the UI thread. Text is resolved and cached first so a queued tip already has its
	 * text ready, then the view is built if needed, and only after that is the choice made between
	 * queueing and showing.
	 */
	@SuppressWarnings("deprecation")
	protected synchronized void displayTip(HelpTip type, boolean force)
	{
		//skip tips that are switched off, unless forced
		if(!type.on() && !force)
			return;

		SpannableString text = helpTips.get(type);
		if(text == null)
		{
			boolean completed = GameState.getGameState().getCompleted();
			// Every constant has a case here. ConcurrentHashMap rejects null values, so a constant
			// left without a case would leave text null and make the put below throw.
			switch(type)
			{
				case HELP_MAP:
					text = ResourceHelper.parseString(GameActivity.getContext(), CallaDexApplication.getApplication().getHelpTip(completed, HelpTip.HELP_MAP));
					break;
				case HELP_RADAR:
					text = ResourceHelper.parseString(GameActivity.getContext(), CallaDexApplication.getApplication().getHelpTip(completed, HelpTip.HELP_RADAR));
					break;
				case HELP_GHOSTVIEW:
					text = ResourceHelper.parseString(GameActivity.getContext(), CallaDexApplication.getApplication().getHelpTip(completed, HelpTip.HELP_GHOSTVIEW));
					break;
				case HELP_CASEBOOK:
					text = ResourceHelper.parseString(GameActivity.getContext(), CallaDexApplication.getApplication().getHelpTip(completed, HelpTip.HELP_CASEBOOK));
					break;
				case VISUAL_RANGE_TIP:
					text = ResourceHelper.parseString(GameActivity.getContext(), CallaDexApplication.getApplication().getHelpTip(completed, HelpTip.VISUAL_RANGE_TIP));
					break;
				case CAMERA_UNAVAILABLE_TIP:
					text = ResourceHelper.parseString(GameActivity.getContext(), CallaDexApplication.getApplication().getHelpTip(completed, HelpTip.CAMERA_UNAVAILABLE_TIP));
					break;
				case PHOTO_TAKEN_TIP:
					text = ResourceHelper.parseString(GameActivity.getContext(), CallaDexApplication.getApplication().getHelpTip(completed, HelpTip.PHOTO_TAKEN_TIP));
					break;
				case PHOTO_FAILED_TIP:
					text = ResourceHelper.parseString(GameActivity.getContext(), CallaDexApplication.getApplication().getHelpTip(completed, HelpTip.PHOTO_FAILED_TIP));
					break;
				case PHOTO_OOM_TIP:
					text = ResourceHelper.parseString(GameActivity.getContext(), CallaDexApplication.getApplication().getHelpTip(completed, HelpTip.PHOTO_OOM_TIP));
					break;
				case PHOTO_NOMEDIA_TIP:
					text = ResourceHelper.parseString(GameActivity.getContext(), CallaDexApplication.getApplication().getHelpTip(completed, HelpTip.PHOTO_NOMEDIA_TIP));
					break;
				case COMPOSITE_FAILED_TIP:
					text = ResourceHelper.parseString(GameActivity.getContext(), CallaDexApplication.getApplication().getHelpTip(completed, HelpTip.COMPOSITE_FAILED_TIP));
					break;
				case COMPOSITE_OOM_TIP:
					text = ResourceHelper.parseString(GameActivity.getContext(), CallaDexApplication.getApplication().getHelpTip(completed, HelpTip.COMPOSITE_OOM_TIP));
					break;
				case COMPOSITE_NOMEDIA_TIP:
					text = ResourceHelper.parseString(GameActivity.getContext(), CallaDexApplication.getApplication().getHelpTip(completed, HelpTip.COMPOSITE_NOMEDIA_TIP));
					break;
				// The current case's own completion message takes precedence over the default
				// game-over text when it has one.
				case GAME_OVER_TIP:
					if(GameState.getGameState().getCurrentCase().getCompletionMessage() == null) {
						text = ResourceHelper.parseString(GameActivity.getContext(), CallaDexApplication.getApplication().getHelpTip(completed, HelpTip.GAME_OVER_TIP));
					}
					else
					{
						text = ResourceHelper.parseString(GameActivity.getContext(), GameState.getGameState().getCurrentCase().getCompletionMessage());
					}
					break;

			}

			helpTips.put(type, text);
		}

		if(tipText == null)
		{
			Context context = GameActivity.getContext();

			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.helptip, null);
			tipRLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Margins are raw pixel values (left 30, others 10) and are not scaled for screen
			// density.
			tipRLP.setMargins(30, 10, 10, 10);
			tipRLP.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			tipRLP.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			TextView tipView = layout.findViewById(R.id.text);
			tipView.setTypeface(ResourceHelper.getFont(context));
			tipText = tipView;
		}

		// A new tip waits only when the view is visible on the screen that is active now. If the
		// view is on another screen, or is hidden, the new tip takes it over straight away.
		RelativeLayout parent = (RelativeLayout)tipText.getParent();
		if(tipText.getVisibility() == View.VISIBLE &&
				(parent != null && parent == GameActivity.getActiveModeScreen()))
		{
			nextTips.add(type);
			return;
		}

		// Cancels the previous tip's pending hide so that it cannot close this tip early.
		if(tipTimer != null) tipTimer.cancel();

		// The timer runs on its own thread, so the hide is posted back to the UI handler before
		// the view is touched.
		if(type.timed())
		{
			tipTimer = new Timer();
			TimerTask hideTask = new TimerTask()
			{
				@Override
				public void run() {
					//hide the tip on the UI thread
					GameActivity.getUIHandler().post(new Runnable() {
						@Override
						public void run() {
							hideTip();
						}
					});
				}

			};
			tipTimer.schedule(hideTask, 30000);
		}

		tipText.setText(text);
		// A tap dismisses the tip, and hideTip then brings up the next queued one.
		tipText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideTip();
			}
		});
		// A view can have only one parent, and Android's addView throws if the view is still
		// attached elsewhere, so it is detached first.
		RelativeLayout oldParent = (RelativeLayout)tipText.getParent();
		if(oldParent != null) oldParent.removeView(tipText);

		GameActivity.getActiveModeScreen().addView(tipText, tipRLP);

		tipText.setVisibility(View.VISIBLE);

		// setOn ignores false for displayinfinite tips, so only one-shot tips are switched off
		// here.
		type.setOn(false);
		// One-shot tips drop their cached text and every queued copy so they are not shown a
		// second time. The game-over tip, which can show again, drops them too, so that each
		// display builds its text from the case then completed.
		if(!type.displayinfinite() || type.equals(HelpTip.GAME_OVER_TIP))
		{
			helpTips.remove(type);
			//if this tip got put in the next list, remove it
			while(nextTips.remove(type)) {}

			// The four help texts depend on the completed flag, so they are dropped here and
			// rebuilt with the flag as it stands at their next display.
			if (type.equals(HelpTip.GAME_OVER_TIP)) {
				helpTips.remove(HelpTip.HELP_MAP);
				helpTips.remove(HelpTip.HELP_RADAR);
				helpTips.remove(HelpTip.HELP_GHOSTVIEW);
				helpTips.remove(HelpTip.HELP_CASEBOOK);
			}
		}
	}

	protected synchronized void hideTip()
	{
		if(tipText == null) return;

		if(tipText.getVisibility() != View.GONE)
		{
			tipText.setVisibility(View.GONE);
			((RelativeLayout)tipText.getParent()).removeView(tipText);
			if(tipTimer != null)
			{
				tipTimer.cancel();
				tipTimer = null;
			}
		}
		// Shows the next queued tip even when nothing was visible, with force, as it was let
		// through when it was queued. This re-enters displayTip while holding the lock, which
		// Java's reentrant monitors allow.
		if(nextTips.peek() != null)
			displayTip(nextTips.poll(), true);
	}

	/**
	 * The queue is cleared first so that hideTip finds nothing left to show.
	 */
	protected synchronized void hideAll()
	{
		nextTips.clear();
		hideTip();
	}

	/**
	 * Re-arms every one-shot tip so it can be shown again.
	 */
	public synchronized void resetTips()
	{
		for (HelpTip helpTip : HelpTip.values()) {
			helpTip.setOn(true);
		}
	}

	/**
	 * Each constant carries three flags: on (can it be shown now), displayinfinite (does it stay
	 * on after showing) and timed (does it auto-hide after 30 seconds).
	 */
	public enum HelpTip {
		HELP_MAP(true, false, false),
		HELP_RADAR(true, false, false),
		HELP_GHOSTVIEW(true, false, false),
		HELP_CASEBOOK(true, false, false),
		VISUAL_RANGE_TIP (true, false, false),
		CAMERA_UNAVAILABLE_TIP (true, true, false),
		PHOTO_TAKEN_TIP(true, true, false),
		PHOTO_FAILED_TIP(true, true, true),
		PHOTO_OOM_TIP(true, true, true),
		PHOTO_NOMEDIA_TIP(true, true, true),
		COMPOSITE_FAILED_TIP(true, true, true),
		COMPOSITE_OOM_TIP(true, true, true),
		COMPOSITE_NOMEDIA_TIP(true, true, true),
		GAME_OVER_TIP(true, true, false),;

		private boolean on;
		private boolean displayinfinite;
		private boolean timed;

		private HelpTip(boolean on, boolean displayinfinite, boolean timed)
		{
			this.on = on;
			this.displayinfinite = displayinfinite;
			this.timed = timed;
		}

		public boolean on() { return on; }
		public boolean timed() { return timed; }
		/**
		 * For example, PHOTO_TAKEN_TIP stays on after setOn(false), while HELP_MAP switches off
		 * until resetTips.
		 */
		public void setOn(boolean on) {
			if (this.displayinfinite == true) {
				this.on = true;
			} else {
				this.on = on;
			}
		}
		public boolean displayinfinite() { return displayinfinite; }
	}

}
