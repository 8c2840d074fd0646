/*
 * Shows the current case's casebook: one list entry per displayable encounter, each with its title
 * and description and, where present, an image, an inline video or an audio player. onResume
 * rebuilds the list each time and onPause closes the evidence photo and any inline video. Tapping
 * an image stores its encounter id in eId, and toggleEvidenceImage swaps the list for a large
 * photo. Play buttons set aId, and toggleEvidenceAudio drives one shared MediaPlayer and updates
 * every registered button's icon. The share dialog checks an email address, builds a JSON summary
 * of the case on a background thread, posts it and reports the result back through the ui Handler.
 */
package com.calladex.core.game.ui.casebook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.calladex.core.CallaDexApplication;
import com.calladex.core.CallaDexApplication.CasebookType;
import com.calladex.core.R;
import com.calladex.core.game.GameActivity;
import com.calladex.core.game.logic.Case;
import com.calladex.core.game.logic.Encounter;
import com.calladex.core.game.logic.events.LocationEvent;
import com.calladex.core.game.ui.BrandIcon;
import com.calladex.core.game.ui.HelpButton;
import com.calladex.core.game.ui.Mode;
import com.calladex.core.game.ui.ModeButton;
import com.calladex.core.game.ui.ResourceHelper;
import com.calladex.core.game.ui.TypefaceHelper;
import com.calladex.core.http.CallaDexServer;
import com.calladex.core.state.AccountPreferences;
import com.calladex.core.state.CaseInfo;
import com.calladex.core.state.CaseResourcesStorage;
import com.calladex.core.state.DCIMDirStorage;
import com.calladex.core.state.DatabaseHandler;
import com.calladex.core.state.GameState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Casebook extends Activity implements Mode {

	/**
	 * Used with matches(), so the whole string must fit. It takes 1 to 256 letters, digits or + .
	 * _ % - before the @, then a label that starts with a letter or digit, then at least one
	 * dot-separated label, so a domain with no dot after the @ is rejected.
	 */
	public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
		"[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
	    "\\@" +
	    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
	    "(" +
	    "\\." +
	    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
	    ")+"
	);
	
	/**
	 * Root layout; made visible in onResume and hidden in onPause.
	 */
	private RelativeLayout mainframe = null;
	private HelpButton help;
	private BrandIcon brand;
	private ScrollView content;
	private LinearLayout contents;
	private LinearLayout evidenceDetails;
	private LinearLayout evidencePhotoFrame;
	private ImageView evidencePhoto;
	/**
	 * Guards eId, which is -1 when no evidence photo is open and otherwise holds the encounter id
	 * whose image the photo frame shows.
	 */
	private Object evidenceLock = new Object();
	private int eId = -1;
	/**
	 * Guards caseContainer, so stopping and registering an inline video do not interleave.
	 */
	private Object videoLock = new Object();
	/**
	 * The container whose video is shown (being prepared or playing), or null; guarded by
	 * videoLock.
	 */
	DefaultCaseContainer caseContainer = null;
	/**
	 * Guards aId, which is -1 when no audio request is pending; playAudio sets it and
	 * toggleEvidenceAudio consumes it and resets it to -1.
	 */
	private Object audioLock = new Object();
	private int aId = -1;
	/**
	 * The single player shared by every audio button; it is null whenever nothing is loaded.
	 */
	private MediaPlayer mp = null;
	/**
	 * Sound path loaded into mp; the button whose map key equals it is the one that shows the
	 * pause icon.
	 */
	private String mpSoundPath = null;
	/**
	 * Set when the loaded sound has finished, so a later tap reloads it from the start instead of
	 * resuming.
	 */
	private boolean mpSoundPlayed = false;
	/**
	 * Play buttons keyed by audio path; a later entry with the same path replaces the earlier
	 * button, and unloadMediaPlayer resets every value to the play icon.
	 */
	private HashMap<String, ImageView> mpPlayButtons = new HashMap<String, ImageView>();
	/**
	 * Created with the activity, so posted runnables run on the main thread; the upload thread and
	 * the delayed scrolls rely on this.
	 */
	protected Handler ui = new Handler();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Volume keys then adjust the music stream that MediaPlayer output uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.casebook);
        mainframe = (RelativeLayout) findViewById(R.id.casebookMainframe);
        help = HelpButton.createAndAdd(this,mainframe);
        brand = BrandIcon.createAndAdd(this,mainframe);
        content = (ScrollView) findViewById(R.id.contentscroll);
        
        // The intro text and share row appear only when the application enables the header and the
        // casebook type is not WALK1916; otherwise both are hidden in the else branch.
        if(CallaDexApplication.getApplication().showCasebookHeader()
        		&& CallaDexApplication.getApplication().getCasebookType() != CasebookType.WALK1916)
        {
        	int casebookheaderid = CallaDexApplication.getApplication().getCasebookIntroText();
        	TextView introtext = (TextView) findViewById(R.id.casebookIntroText);
        	// An intro text id of -1 means there is no intro text, so the view is hidden.
        	if (casebookheaderid != -1 )
        	{
	        	introtext.setText(casebookheaderid);
	        	introtext.setTextAppearance(Casebook.this, CallaDexApplication.getApplication().getCasebookType() == CasebookType.WALK1916? R.style.font_large : R.style.font);
	        	introtext.setTypeface(ResourceHelper.getFont(this));
	        	introtext.setTextColor(getResources().getColor(CallaDexApplication.getApplication().getCasebookType() == CasebookType.WALK1916? R.color.papertext_dark_brown : R.color.black));
	        	introtext.setPadding(0, ResourceHelper.dpToPx(this, 10), 0, ResourceHelper.dpToPx(this, 20));
	        	introtext.setGravity(Gravity.CENTER);
        	}
        	else 
        	{
        		introtext = (TextView) findViewById(R.id.casebookIntroText);
        		introtext.setVisibility(View.GONE);
        	}
	        
	        //Share the Casebook by email
	        Button share = (Button) findViewById(R.id.casebookShare);
	        share.setTypeface(TypefaceHelper.getPaperFont(this));
	        share.setOnClickListener(new View.OnClickListener() {
	        	@Override
				public void onClick(View v) {
	        		GameActivity.getUiSoundController().playOnce(GameActivity.getUiSoundController().CASEBOOK_TAB);
					final CasebookShareDialog dialog = new CasebookShareDialog(Casebook.this, R.style.CasebookShare, getString(R.string.casebook_share_title), getString(R.string.casebook_share_message));
					dialog.setLeftButton(getString(R.string.casebook_share_upload), new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							//Upload your onsite journal and have it emailed to you
							uploadForEmail(dialog);
						}
					});
					dialog.setRightButton(getString(R.string.casebook_share_cancel), new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.cancel();
						}
					});
					dialog.show();
					
					// The dialog is sized after show() to 95% of display width and 98% of height;
					// a 1080 by 1920 display gives 1026 by 1881.
					int dialogWidth = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.95F);
				    int dialogHeight = (int) (getWindowManager().getDefaultDisplay().getHeight() * 0.98F);
				    dialog.getWindow().setLayout(dialogWidth, dialogHeight);
				}
	        });
        }
        else 
        {
        	TextView introtext = (TextView) findViewById(R.id.casebookIntroText);
    		introtext.setVisibility(View.GONE);
    		LinearLayout sharecasebook = (LinearLayout) findViewById(R.id.casebookShareLayout);
    		sharecasebook.setVisibility(View.GONE);
        }
        
        evidencePhotoFrame = (LinearLayout) findViewById(R.id.evidencePhotoFrame);
        evidencePhoto = (ImageView) findViewById(R.id.evidencePhoto);
        // Tapping the large photo closes it and returns to the list.
        evidencePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleEvidenceImage(false);
			}
		});
        
        // The action button stays inactive while the casebook is shown.
        GameActivity.getActionButton().setState(ModeButton.State.VOID);
        evidenceDetails = (LinearLayout) findViewById(R.id.evidenceDetails);
        contents = (LinearLayout) findViewById(R.id.casesTabContents);
	}
	
	/**
	 * Attempts to send the Casebook by email
	 * @param dialog the share dialog holding the email address to which to send the Casebook
	 */
	protected void uploadForEmail(final CasebookShareDialog dialog) {
		final String email = dialog.getEmail();
		// Invalid addresses only raise a toast; the dialog keeps its input so the user can correct
		// it.
		Matcher m = EMAIL_ADDRESS_PATTERN.matcher(email);
		if(m.matches()) {
			// Busy mode hides the email field and both buttons, so no second upload can start
			// until a result runnable calls setBusy(false).
			dialog.setBusy(true);
			dialog.setBusyMessage(R.string.casebook_preparing);
			// Network and JSON work run off the main thread. Every outcome is posted back through
			// ui after 500 ms and clears the busy state, and only a successful upload also closes
			// the dialog.
			new Thread() {
				@Override
				public void run() {
					if(CallaDexServer.checkInternet()) {
						
						JSONObject json = getJSONSaveData(email);
						
						// This and the result runnables all use the same 500 ms delay and are
						// posted in order, so the uploading message cannot replace a result that
						// has already been shown.
						ui.postDelayed(new Runnable() {
							@Override
							public void run() {
								dialog.setBusyMessage(R.string.casebook_uploading);
							}}, 500);
						
						try {
							String data = CallaDexServer.postJSON(json,new URL(getString(R.string.saveCasebook)));
							if(data != null) {
								// Keeps the span from the first '{' to the last '}', dropping text
								// around the JSON body; a reply of x{"status":"success"}y becomes
								// {"status":"success"}. With no '{' the start index is -1 and
								// substring throws, which the catch below turns into the generic
								// error.
								data = data.substring(data.indexOf("{"), data.lastIndexOf("}") + 1);
								JSONObject jsonresult = new JSONObject(data);
								// getString throws JSONException when the status field is missing;
								// any value other than "success" counts as a server failure.
								final boolean success = "success".equals(jsonresult.getString("status"));
								ui.postDelayed(new Runnable() {
									@Override
									public void run() {
										if(success) {
											Toast.makeText(Casebook.this, R.string.casebook_uploaded, Toast.LENGTH_LONG).show();
											dialog.setBusy(false);
											dialog.cancel();
										} else {
											Toast.makeText(Casebook.this, R.string.casebook_server_failure, Toast.LENGTH_LONG).show();
											dialog.setBusy(false);
										}
									}}, 500);
							} else {
								ui.postDelayed(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(Casebook.this, R.string.casebook_server_failure, Toast.LENGTH_LONG).show();
										dialog.setBusy(false);
									}}, 500);
							}
						} catch(JSONException | MalformedURLException | StringIndexOutOfBoundsException e) {
							ui.postDelayed(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(Casebook.this, R.string.casebook_generic_error, Toast.LENGTH_LONG).show();
									dialog.setBusy(false);
								}}, 500);
						}
					} else {
						// No connection: nothing is built or sent, and the dialog returns to input
						// mode.
						ui.postDelayed(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(Casebook.this, R.string.casebook_no_internet, Toast.LENGTH_LONG).show();
								dialog.setBusy(false);
							}}, 500);
					}
					super.run();
				}
			}.start();
		} else {
			Toast.makeText(this, R.string.casebook_email_invalid, Toast.LENGTH_LONG).show();
		}
	}

	@Override
    protected void onResume() {
        super.onResume();	
        mainframe.setVisibility(View.VISIBLE);
        loadContents();
		GameActivity.getUiSoundController().playOnce(GameActivity.getUiSoundController().CASEBOOK_TAB);
	}
	
	/**
	 * Closes the photo first so eId is cleared. It then resets the inline video before
	 * unregistering it, because stopVideoPlaying needs the container reference that
	 * setVideoPlaying(null) drops.
	 */
	protected void onPause() {
		toggleEvidenceImage(false);
		stopVideoPlaying();
	    setVideoPlaying(null);
		mainframe.setVisibility(View.GONE);
		super.onPause();
	}
	
	/**
	 * Rebuilds the entries from the current case's displayable challenges in the order returned.
	 * WALK1916 uses the layout with audio controls; every other type uses the default layout with
	 * optional inline video.
	 */
	private void loadContents() {
		
		// Old entries are removed, so repeated resumes or refreshes never duplicate them.
		evidenceDetails.removeAllViews();
		
		try
		{
			for(final DisplayEncounter encounter : GameState.getGameState().getCurrentCase().getDisplayableChallenges())
			 {
				String imagePath = encounter.image;
				String audiopath = encounter.audio;
				// Vignette choice: isExclusive picks the life vignette, otherwise hasExclusive
				// picks the death one, and -1 means none; nothing is chosen when vignettes are
				// disabled.
				int vignette = -1;
				if(CallaDexApplication.getApplication().showVignettes()) {
					if(encounter.isExclusive) {
						vignette = R.drawable.vignette_life;
					} else if(encounter.hasExclusive) {
						vignette = R.drawable.vignette_death;
					}
				}
				if(CallaDexApplication.getApplication().getCasebookType() == CasebookType.WALK1916) {
					// cornerRes is 2 when there is an image and 1 otherwise. The audio and image
					// listeners are null when their path is null.
					evidenceDetails.addView(new Walk1916CaseContainer(encounter.id, this, encounter.title, encounter.description, imagePath == null ? 1 : 2, audiopath , audiopath == null ? null : new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								playAudio(encounter.id);
							}
						}, imagePath, imagePath == null ? null : new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							openEvidence(encounter.id);
						}
					}, vignette));
				} else {
					evidenceDetails.addView(new DefaultCaseContainer(encounter.id, this, encounter.title, encounter.description, imagePath == null ? 1 : 2, imagePath, imagePath == null ? null : new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							openEvidence(encounter.id);
						}
					}, vignette));
				}
			}
			// 60 px of bottom padding below the last entry.
			evidenceDetails.setPadding(0, 0, 0, 60);
		}
		catch(NullPointerException e) {
			e.printStackTrace();
		}
		// Reopens the photo if eId is still set; otherwise it shows the list.
		toggleEvidenceImage(true);
	}

	public void onBackPressed()
	{
    	// Navigation is left to GameActivity; super is not called, so back does not finish this
    	// activity by default.
    	GameActivity.backPressed();
	}
	
	/**
	 * Finds the first entry for eId and scrolls to it one second later, reading its position at
	 * that time. No match does nothing.
	 */
	public void scrollToEvidence(int eId) {
		for(int i = 0; i < evidenceDetails.getChildCount(); i++) {
			final View v = evidenceDetails.getChildAt(i);
			if(v instanceof CaseContainer && ((CaseContainer)v).getEvidenceId() == eId ) {
				ui.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The entry's top is measured inside evidenceDetails, so the heights of
						// the intro text and share row above it are added.
						int offset = findViewById(R.id.casebookIntroText).getHeight() + findViewById(R.id.casebookShareLayout).getHeight();
						content.scrollTo(0, v.getTop() + offset);
					}
				}, 1000);
				break;
			}
		}
	}

	@Override
	public RelativeLayout getMainframe() {
		return mainframe;
	}
	
	/**
	 * With open false or no evidence set, restores the list and then clears eId. Otherwise it
	 * hides the list and overlays and shows the encounter's evidence image in the photo frame.
	 */
	public void toggleEvidenceImage(boolean open) {
		synchronized(evidenceLock) {
			if(!open || eId == -1) {
				contents.setPadding(40, 40, 40, 40);
				help.setVisibility(View.VISIBLE);
				brand.setVisibility(View.VISIBLE);
				evidenceDetails.setVisibility(View.VISIBLE);
				evidencePhotoFrame.setVisibility(View.GONE);
				
				// Uses eId before it is reset below, so the list scrolls back to the entry whose
				// photo was just closed, 50 ms later.
				for(int i = 0; i < evidenceDetails.getChildCount(); i++) {
					final View v = evidenceDetails.getChildAt(i);
					if(v instanceof CaseContainer && ((CaseContainer)v).getEvidenceId() == eId) {
						ui.postDelayed(new Runnable() {
							@Override
							public void run() {
								content.scrollTo(0, v.getTop());
							}
						}, 50);
						break;
					}
				}
				// Java monitors are reentrant, so this nested lock on evidenceLock does not block.
				synchronized(evidenceLock) {
					eId = -1;
				}
			} else {
				contents.setPadding(0, 0, 0, 0);
				help.setVisibility(View.GONE);
				brand.setVisibility(View.GONE);
				evidenceDetails.setVisibility(View.GONE);
				evidencePhotoFrame.setVisibility(View.VISIBLE);
				Display display = getWindowManager().getDefaultDisplay();
				// The photo is scaled to 71.25% of display width by full display height; a
				// 1080-wide display gives 769.
				int width = (int) (display.getWidth() * 0.7125);
				int height = display.getHeight();
				
				// Resolves the encounter from eId; this branch runs only when eId is not -1.
				Encounter e = GameState.getGameState().getCurrentCase().getEncounter(eId);
				evidencePhoto.setImageDrawable(DCIMDirStorage.getStorageDir().openScaledBitmapDrawable(e.getEvidence().getImage(), width, height, true));
				content.scrollTo(0, 0);
			}
		}
	}
	
	/**
	 * Resets the registered container's video but keeps the reference; callers that need to forget
	 * it also call setVideoPlaying(null).
	 */
	public void stopVideoPlaying() 
	{
		synchronized(videoLock ) {
			if(caseContainer != null) {
				caseContainer.resetVideo();
			}
		}
	}
	
	public void setVideoPlaying(DefaultCaseContainer cc)
	{
		synchronized(videoLock) {
			caseContainer  =  cc;
		}
	}
	
	/**
	 * Stores the id, then switches to photo mode for it.
	 */
	public void openEvidence(int id) {
		synchronized(evidenceLock) {
			this.eId = id;
		}
		toggleEvidenceImage(true);
	}
	
	/**
	 * Stores the id, then lets toggleEvidenceAudio decide whether to play, pause, resume or switch
	 * sounds.
	 */
	public void playAudio(int id) {
		synchronized(audioLock) {
			this.aId = id;
		}
		toggleEvidenceAudio();
	}
	
	/**
	 * Synchronized on the activity, not audioLock. It does nothing if a player already exists;
	 * otherwise it creates one for mpSoundPath, which must be set first, and starts it.
	 */
	public synchronized void loadMediaPlayer() {
		if(mp != null) return;
		mp = MediaPlayer.create(CallaDexApplication.getApplication(), Uri.parse(CaseResourcesStorage.getResources().getAudioPath(mpSoundPath)));
		playMediaPlayer();
	}
	
	/**
	 * Does nothing if MediaPlayer.create returned null. On completion the sound is marked finished
	 * and then unloaded, which also clears that flag and returns all buttons to the play icon.
	 */
	private synchronized void playMediaPlayer() {
		if(mp != null) {
			try {
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer player) {
						try {
							mpSoundPlayed = true;
							unloadMediaPlayer();
						} catch(NullPointerException e){}
					}
				});
				// The voice volume preference is applied to both channels.
				float vol = AccountPreferences.getAccountPreferences().getVoiceSoundVolume();
				mp.setVolume(vol, vol);
				mp.start();
			} catch(IllegalStateException e) {
				e.printStackTrace();
				unloadMediaPlayer();
			} 
		}
	}
	
	/**
	 * Stop can throw when the player was never started; release and the resets still run, so mp,
	 * mpSoundPath and mpSoundPlayed are always cleared here.
	 */
	private synchronized void unloadMediaPlayer() {
		if(mp == null) {
			mpSoundPath = null;
			mpSoundPlayed = false;
			return;
		}
		try {
			mp.stop();
		} catch(IllegalStateException e) {
			e.printStackTrace();
		}
		mp.release();
		mp = null;
		mpSoundPath = null;
		mpSoundPlayed = false;
		for(ImageView imageview : mpPlayButtons.values()) {
			imageview.setImageResource(R.drawable.casebook_play);
		}
	}
	
	/**
	 * With no player, the encounter's sound is loaded and started. For the loaded sound, a tap
	 * pauses, resumes or restarts a finished sound. A different sound replaces the current one,
	 * and an encounter with no sound leaves the player as is. For example, tapping A plays A,
	 * tapping A again pauses it, and tapping B stops A and starts B.
	 */
	public void toggleEvidenceAudio() {
		synchronized(audioLock) {
			if(aId != -1) {
				Encounter e = GameState.getGameState().getCurrentCase().getEncounter(aId);
				if(mp == null) {
					mpSoundPath = e.getEntranceSound();
					mpSoundPlayed = false;
					loadMediaPlayer();
				} else {
					if(e.getEntranceSound() != null) {
						if(e.getEntranceSound().equals(mpSoundPath)) {
							if(!mp.isPlaying()) {
								if(mpSoundPlayed) {
									unloadMediaPlayer();
									loadMediaPlayer();
								} else {
									mp.start();
								}
							} else {
								mp.pause();
							}
						} else {
							unloadMediaPlayer();
							mpSoundPath = e.getEntranceSound();
							loadMediaPlayer();
						}
					}
				}
				// Afterwards only the button keyed by the loaded path shows pause, and only while
				// playing; every other button shows play.
				boolean playing = false;
				if(mp != null) {
					playing = mp.isPlaying();
				}
				for(Map.Entry<String, ImageView> entry : mpPlayButtons.entrySet()) {
					String path = entry.getKey();
					if(playing && path.equals(mpSoundPath)) {
						entry.getValue().setImageResource(R.drawable.casebook_pause);
					} else {
						entry.getValue().setImageResource(R.drawable.casebook_play);
					}
				} 
				aId = -1;
			}
		}
	}
	
	/**
	 * Only posts to ui, so it can be called from any thread; the rebuild runs 50 ms later on the
	 * main thread.
	 */
	public void refresh() {
		ui.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadContents();
			}
		}, 50);
	}
	
	/**
	 * Base for list entries; getEvidenceId lets scrolls find the entry for an encounter id.
	 */
	private abstract class CaseContainer extends RelativeLayout {
		private CaseContainer(Context context) {
			super(context);
		}
		public abstract int getEvidenceId();
	}
	
	private class Walk1916CaseContainer extends CaseContainer {
		
		private int eId;
		
		/**
		 * Shows the title, then either the description alone or the image with a controls row and
		 * a hidden description. The audio button appears only alongside an image; cornerRes and
		 * vignette do not affect this layout.
		 */
		public Walk1916CaseContainer(int eId, Context context, String title, String description, int cornerRes , String audioPath, OnClickListener audioListener, String imagePath, OnClickListener imageListener, int vignette) {
			super(context);
			super.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			super.setPadding(0, 0, 0, ResourceHelper.dpToPx(context, 35));
			this.eId = eId;
	
			LinearLayout content = new LinearLayout(context);
			content.setOrientation(LinearLayout.VERTICAL);
			content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			content.setGravity(Gravity.CENTER);
			super.addView(content,0);
			
			TextView header = new TextView(context);
			header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			header.setTextAppearance(context, R.style.font_large);
			header.setTypeface(ResourceHelper.getFont(context));
			header.setTextColor(context.getResources().getColor(R.color.papertext_dark_brown));
			header.setPadding(0,0,0,10);
			header.setGravity(Gravity.CENTER_HORIZONTAL);
			header.setText(title);
			content.addView(header,0);
			
			if (imagePath == null) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(20, 0, 0, 0);
				TextView bodyText = new TextView(context);
				bodyText.setLayoutParams(lp);
				bodyText.setTextAppearance(context, R.style.font);
				bodyText.setTypeface(ResourceHelper.getFont(context));
				bodyText.setTextColor(context.getResources().getColor(R.color.papertext_brown));
				// The regex matches a backslash followed by n, and the replacement yields a
				// newline, so the text a\nb is shown on two lines.
				bodyText.setText(description.replaceAll("\\\\n", "\\\n"));
				content.addView(bodyText,1);
			} else {
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				int padding = ResourceHelper.dpToPx(context, 4);
				BitmapDrawable draw = new BitmapDrawable(getResources(), CaseResourcesStorage.getResources().getImage(imagePath));
				ImageView image = new ImageView(context);
				image.setLayoutParams(lp);
				image.setAdjustViewBounds(true);
				image.setPadding(padding, padding, padding, padding);
				image.setBackgroundColor(context.getResources().getColor(R.color.white));
				image.setImageDrawable(draw);
				content.addView(image,1);
				image.setOnClickListener(imageListener);
				
				LinearLayout controls = new LinearLayout(context);
				controls.setOrientation(LinearLayout.HORIZONTAL);
				controls.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				// With a weight sum of 1 and each icon at weight 0.5, two icons share the row
				// equally.
				controls.setWeightSum(1.0f);
				controls.setPadding(20, 15, 20, 15);
				content.addView(controls,2);
				
				LinearLayout.LayoutParams iconLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				iconLayout.weight = 0.5f;
				iconLayout.setMargins(50, 0, 50, 0);
				final int maxDimension = ResourceHelper.dpToPx(context, 40);
				if(audioPath != null) {
					final ImageView view = new ImageView(context);
					view.setLayoutParams(iconLayout);
					view.setAdjustViewBounds(true);
					view.setImageDrawable(context.getResources().getDrawable(R.drawable.casebook_play));
					view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					view.setMaxHeight(maxDimension);
					view.setMaxWidth(maxDimension);
					controls.addView(view);
					view.setOnClickListener(audioListener);
					// Registering the button lets toggleEvidenceAudio and unloadMediaPlayer update
					// its icon. A rebuild during playback shows pause straight away.
					mpPlayButtons.put(audioPath, view);
					if(mp != null && mp.isPlaying() && audioPath.equals(mpSoundPath)) {
						view.setImageResource(R.drawable.casebook_pause);
					}
				}
				final ImageView show = new ImageView(context);
				show.setLayoutParams(iconLayout);
				show.setAdjustViewBounds(true);
				show.setImageDrawable(context.getResources().getDrawable(R.drawable.casebook_text_show));
				show.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				show.setMaxHeight(maxDimension);
				show.setMaxWidth(maxDimension);
				controls.addView(show);
				
				LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp2.setMargins(20, 0, 20, 0);
				final TextView bodyText = new TextView(context);
				bodyText.setLayoutParams(lp2);
				bodyText.setTextAppearance(context, R.style.font);
				bodyText.setTypeface(ResourceHelper.getFont(context));
				bodyText.setTextColor(context.getResources().getColor(R.color.papertext_brown));
				bodyText.setText(description.replaceAll("\\\\n", "\\\n"));
				bodyText.setVisibility(View.GONE);
				content.addView(bodyText,3);
				
				show.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Flips the description's visibility; the icon then offers the opposite
						// action, show when hidden and hide when visible.
						bodyText.setVisibility(bodyText.getVisibility() == View.GONE ? View.VISIBLE: View.GONE);
						show.setImageDrawable(context.getResources().getDrawable(bodyText.getVisibility() == View.GONE ? R.drawable.casebook_text_show: R.drawable.casebook_text_hide));
					}
				});
			}
		}
		@Override
		public int getEvidenceId() {
			return eId;
		}
	}
	
	/**
	 * The default entry: box holds the image, or while a video plays the VideoView, plus the play
	 * overlay, and resetVideo swaps them back.
	 */
	private class DefaultCaseContainer extends CaseContainer {
		private int eId;
		private RelativeLayout box;
		private ImageView boxImage;
		private ImageView playImage;
		private VideoView video;
		private MediaController controller;
		/**
		 * Builds the header, then the optional image box at index 1, with the description at index
		 * 1 or 2. Images come from case resources when useImageNotComposite is set and from DCIM
		 * storage otherwise.
		 */
		public DefaultCaseContainer(int eId, Context context, String title, String description, int cornerRes, String imagePath, OnClickListener listener, int vignette) {
			super(context);
			super.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			int dp30 = ResourceHelper.dpToPx(context, 30);
			super.setPadding(0, 0, 0, dp30);
			this.eId = eId;

			LinearLayout content = new LinearLayout(context);
			content.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			contentParams.gravity = Gravity.CENTER;
			content.setLayoutParams(contentParams);
			super.addView(content,0);

			LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			headerParams.weight = 1;
			headerParams.gravity = Gravity.CENTER_HORIZONTAL;
			TextView header = new TextView(context);
			header.setTextAppearance(context, R.style.font_large);
			header.setTypeface(ResourceHelper.getFont(context));
			header.setTextColor(context.getResources().getColor(R.color.black));
			header.setPadding(0, ResourceHelper.dpToPx(context, 10), 0, 0);
			header.setText(title);
			header.setGravity(Gravity.CENTER);
			header.setLayoutParams(headerParams);
			content.addView(header,0);
			
			int descriptionIndex = 1;
			if(imagePath != null) {
				// Any path containing ".mp4" is treated as video and shown as a thumbnail until
				// tapped.
				boolean video = imagePath.contains(".mp4");
				descriptionIndex=2;
				LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				boxParams.gravity = Gravity.CENTER_HORIZONTAL;
				boxParams.bottomMargin = ResourceHelper.dpToPx(context, 20);
				RelativeLayout box = new RelativeLayout(context);
				box.setLayoutParams(boxParams);
				content.addView(box,1);
				this.box = box;
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				BitmapDrawable draw;
				// Images are bounded to half the display width.
				int displayWidth = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.5F);
				if(CallaDexApplication.getApplication().useImageNotComposite()) {
					if(video) {
						Bitmap bMap = ThumbnailUtils.createVideoThumbnail(CaseResourcesStorage.getResources().getVideoPath(imagePath), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
						final int displayHeight = (int) (getWindowManager().getDefaultDisplay().getHeight() * 0.9F);
						//Resize thumbnail to bounds defined by displayWidth and displayHeight defined above, conforming to scale so does not distort image
						//image1 not scaled
						int imgO1H = bMap.getHeight();
						int imgO1W = bMap.getWidth();
						//image2 scaled to match device screen height
						int imgO2H = displayHeight;
						float ratio2 = (float) imgO2H / (float) imgO1H;
						int imgO2W = (int) (imgO1W * ratio2);
						//image3 scaled to match device screen width
						int imgO3W = displayWidth;
						float ratio3 = (float) imgO3W / (float) imgO2W;
						float imgO3H = imgO2H * ratio3;
						//image exceeds screen width, scale to max available
						if(imgO2W > displayWidth) {
							bMap = Bitmap.createScaledBitmap(bMap, imgO3W, (int) imgO3H, true);
						} else {
							bMap = Bitmap.createScaledBitmap(bMap, imgO2W, imgO2H, true);
						}
						draw = new BitmapDrawable(getResources(), bMap);
					} else {
						draw = new BitmapDrawable(getResources(), CaseResourcesStorage.getResources().getImage(imagePath));
					}
				} else {
					draw = DCIMDirStorage.getStorageDir().openScaledBitmapDrawable(imagePath, displayWidth, RelativeLayout.LayoutParams.MATCH_PARENT, true);
				}
				ImageView image = new ImageView(context);
				image.setLayoutParams(lp);
				image.setAdjustViewBounds(true);
				int padding = ResourceHelper.dpToPx(context, 5);
				image.setPadding(padding, padding, padding, padding);
				image.setBackgroundColor(context.getResources().getColor(R.color.white));
				// A missing drawable or bitmap falls back to the default evidence image, which the
				// stamp and vignette below then measure.
				if(draw == null || draw.getBitmap() == null) draw = (BitmapDrawable) context.getResources().getDrawable(R.drawable.casebook_evidence_default_image);
				image.setImageDrawable(draw);
				this.box.addView(image,0);
				image.setOnClickListener(listener);
				this.boxImage = image;
				
				// For video, a centred play icon is laid over the image, and the image's click
				// listener is replaced, so tapping plays the video instead of opening the evidence
				// photo.
				if(video) {
					RelativeLayout.LayoutParams playParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					playParams.addRule(RelativeLayout.CENTER_VERTICAL);
					playParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					ImageView playFrame = new ImageView(context);
					playFrame.setImageResource(R.drawable.casebook_play_white);
					playFrame.setScaleX(1.5f);
					playFrame.setScaleY(1.5f);
					playFrame.setLayoutParams(playParams);
					this.box.addView(playFrame,1);
					this.playImage=playFrame;
					// Stops whatever video is shown in any container. It then swaps the image and
					// play overlay for a VideoView the same size as the image and registers this
					// container, so the next stop resets it even before its video is prepared.
					// That size is read at click time, so the image must already be laid out.
					final View.OnClickListener videolistener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							stopVideoPlaying();
							RelativeLayout.LayoutParams vParams = new RelativeLayout.LayoutParams(image.getWidth(), image.getHeight());
							vParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							vParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
							box.removeView(image);
							box.removeView(playFrame);
							final VideoView vv = new VideoView(context);
							vv.setLayoutParams(vParams);
							box.addView(vv,0);
							final MediaController mc = new MediaController(context);
							DefaultCaseContainer.this.video = vv;
							controller = mc;
							vv.setVideoPath(CaseResourcesStorage.getResources().getVideoPath(imagePath));
							vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								@Override
								public void onPrepared(MediaPlayer player) {
									// The controller is padded by the right system window inset,
									// or 0 when insets are unavailable, so its controls clear that
									// inset.
									WindowInsets insets = Casebook.this.findViewById(R.id.casebookMainframe).getRootWindowInsets();
									int offsetRight = insets != null ? insets.getSystemWindowInsetRight() : 0;
									vv.setMediaController(mc);
									vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										@Override
										public void onCompletion(MediaPlayer mp) {
											// A finished video restores the thumbnail and
											// unregisters this container.
											stopVideoPlaying();
											setVideoPlaying(null);
										}
									});
									mc.setAnchorView(vv);
									mc.setPadding(0,0,offsetRight,0);
									vv.start();
								}
							});
							vv.requestFocus();
							setVideoPlaying(DefaultCaseContainer.this);
						}
					};
					this.boxImage.setOnClickListener(videolistener);
				}
						
				// The stamp is placed relative to the entry, with its top at the bitmap height
				// minus twice the padding and 150 px from the right. It is added at index 1 so it
				// draws over the content.
				if(cornerRes == 2 && CallaDexApplication.getApplication().showCasebookStamp()) {
						RelativeLayout.LayoutParams caseSolvedParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						caseSolvedParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						caseSolvedParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						caseSolvedParams.setMargins(0, draw.getBitmap().getHeight() - (padding * 2), 150, 0);
						ImageView caseSolvedStamp = new ImageView(context);
						caseSolvedStamp.setImageResource(R.drawable.casebook_case_solved_stamp);
						caseSolvedStamp.setAlpha(128);
						caseSolvedStamp.setRotation(-20);
						caseSolvedStamp.setScaleX(1.5f);
						caseSolvedStamp.setScaleY(1.5f);
						caseSolvedStamp.setLayoutParams(caseSolvedParams);
						super.addView(caseSolvedStamp,1);
				}
				// Vignette height is 70% of the bitmap height and its width scales by 1000/846. A
				// 400 px bitmap gives 280 high and about 331 wide, and the image's top margin
				// becomes 400 × 0.7 × 0.13, or 36 px.
				if(vignette != -1) {
					float vignetteHeight = draw.getBitmap().getHeight() * 0.7f;
					float ratio = vignetteHeight / 846f;
					float width  = 1000f * ratio;
					RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int) vignetteHeight);
					lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
					// lp is the image's own layout params object, so this moves the image down
					// below the vignette's top.
					lp.topMargin = (int) (draw.getBitmap().getHeight() * 0.7 * 0.13);
					ImageView vignetteStamp = new ImageView(context);
					vignetteStamp.setLayoutParams(lp2);
					vignetteStamp.setAdjustViewBounds(true);
					vignetteStamp.setScaleType(ImageView.ScaleType.FIT_XY);
					vignetteStamp.setImageResource(vignette);
					// Right padding is displayWidth minus width, plus twice the padding, plus 30%
					// of width; with 540, 331 and 10 px that is 328 px.
					vignetteStamp.setPadding(0, 0, (int) ((displayWidth - width) + (padding * 2) + (0.15f * 2 * width)), 0);
					box.addView(vignetteStamp, 1);
				}
			}
			LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			descriptionParams.weight = 1;
			descriptionParams.gravity = Gravity.CENTER_HORIZONTAL;
			TextView bodyText = new TextView(context);
			bodyText.setTextAppearance(context, R.style.font);
			bodyText.setTypeface(ResourceHelper.getFont(context));
			bodyText.setTextColor(context.getResources().getColor(R.color.black));
			bodyText.setLineSpacing(ResourceHelper.dpToPx(context, 5), 1f);
			bodyText.setPadding(ResourceHelper.dpToPx(context, 15), 0, ResourceHelper.dpToPx(context, 15), 0);
			// The description is shown as given here, with no escaped-newline handling; its
			// gravity comes from the application.
			bodyText.setText(description);
			bodyText.setGravity(CallaDexApplication.getApplication().getCasebookGravity());
			bodyText.setLayoutParams(descriptionParams);
			content.addView(bodyText,descriptionIndex);
		}		
		/**
		 * Hides the controller and stops playback, then puts the image back at index 0 and the
		 * play overlay at index 1 in place of the VideoView.
		 */
		public void resetVideo() {
			if(controller != null) {
				controller.hide();
			} 
			if(video != null) {
				video.stopPlayback();
			}
			this.box.removeView(video);
			this.box.addView(boxImage,0);
			this.box.addView(playImage,1);
		}
		
		@Override
		public int getEvidenceId() {
			return eId;
		}
	}
	
	/**
	 * Value holder for one displayable encounter, shared by the list builder and the upload
	 * payload.
	 */
	public static class DisplayEncounter implements Comparable<DisplayEncounter> {
		public int id;
		public String title;
		public String description;
		public String audio;
		public String image;
		public boolean isExclusive;
		public boolean hasExclusive;
		public DisplayEncounter(int id, String title, String description, String audio, String image, boolean isExclusive, boolean hasExclusive) {
			this.id = id;
			this.title = title;
			this.description = description;
			this.audio = audio;
			this.image = image;
			this.isExclusive = isExclusive;
			this.hasExclusive = hasExclusive;
		}
		@Override
		public int compareTo(DisplayEncounter other) {
			// Orders by ascending id; ids 3 and 7 compare as -4, so 3 sorts first.
			return this.id - other.id;
		}
 	}
	
	@Override
	public void updateLocation(LocationEvent event) {
	}
	
	class CasebookShareDialog extends Dialog
	{
		public CasebookShareDialog(Context context, int theme, String title, String message)
		{
		    super(context, theme);
		    // The no-title feature must be requested before setContentView, which is why both
		    // requests come first.
		    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    Window window = getWindow();
		    window.requestFeature(Window.FEATURE_NO_TITLE);
		    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		    setContentView(R.layout.casebooksharedialog);
		    TextView textView = (TextView) findViewById(R.id.custom_title);
		    textView.setText(title);
		    textView.setTypeface(TypefaceHelper.getPaperFont(context));
		    textView = (TextView) findViewById(R.id.custom_message);
		    textView.setText(message);
		    textView.setTypeface(TypefaceHelper.getPaperFont(context));
		    textView = (TextView) findViewById(R.id.progress_message);
		    // The progress text starts as the uploading message; uploadForEmail switches it to
		    // preparing while busy.
		    textView.setText(R.string.casebook_uploading);
		    textView.setTypeface(TypefaceHelper.getPaperFont(context));
		    EditText email = (EditText) findViewById(R.id.email);
		    email.setTypeface(TypefaceHelper.getPaperFont(context));
		 }
		
		public void setBusyMessage(int id) {
			TextView msg = (TextView) findViewById(R.id.progress_message);
			msg.setText(id);
		}
		
		public void setLeftButton(String text, android.view.View.OnClickListener listener) {
			Button button = (Button) findViewById(R.id.custom_left_button);
			button.setTypeface(TypefaceHelper.getPaperFont(getContext()));
		    button.setText(text);
		    button.setOnClickListener(listener);
		}
		
		public void setRightButton(String text, android.view.View.OnClickListener listener) {
			Button button = (Button) findViewById(R.id.custom_right_button);
			button.setTypeface(TypefaceHelper.getPaperFont(getContext()));
		    button.setText(text);
		    button.setOnClickListener(listener);
		}
		
		public String getEmail() {
			// Reads the field's current text at each call, so it reflects edits made after the
			// dialog opened.
			return ((EditText) findViewById(R.id.email)).getText().toString();
		}
		
		/**
		 * Busy mode shows only the progress views; idle mode shows only the email field and the
		 * two buttons.
		 */
		public void setBusy(boolean busy) {
			if(busy) {
				findViewById(R.id.email).setVisibility(View.GONE);
				findViewById(R.id.custom_left_button).setVisibility(View.GONE);
				findViewById(R.id.custom_right_button).setVisibility(View.GONE);
				
				findViewById(R.id.progress_message).setVisibility(View.VISIBLE);
				findViewById(R.id.progress).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.progress).setVisibility(View.GONE);
				findViewById(R.id.progress_message).setVisibility(View.GONE);
				
				findViewById(R.id.email).setVisibility(View.VISIBLE);
				findViewById(R.id.custom_left_button).setVisibility(View.VISIBLE);
				findViewById(R.id.custom_right_button).setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Returns null if any JSON step throws, discarding the partial payload. A case with no save
	 * UUID gets a random one, which is stored before use so later uploads send the same value.
	 */
	private JSONObject getJSONSaveData(String email) {
		JSONObject json = null;
		try {
			// Get needed data from local storage
			Case c = GameState.getGameState().getCurrentCase();
			JSONObject encounters = new JSONObject();
			// Encounters are keyed by their id as a string. Each has title, description and
			// vignette name, and an image only when one exists.
			for(final DisplayEncounter e : c.getDisplayableChallenges()) {
				JSONObject challenge = new JSONObject();
				challenge.put("title", toUTF8(e.title));
				challenge.put("description", toUTF8(e.description));
				String vignette = "none";
				if(CallaDexApplication.getApplication().showVignettes()) {
					if(e.isExclusive) {
						vignette = "vignette_life";
					} else if(e.hasExclusive) {
						vignette = "vignette_death";
					}
				}
				challenge.put("vignette", vignette);
				if(e.image != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					Bitmap bitmap = DCIMDirStorage.getStorageDir().getBitmap(e.image);
					// Images are sent as JPEG at quality 80, Base64-encoded.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
					challenge.put("image", Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
				}
				encounters.put("" + e.id, challenge);
			}
			// Give the case a save UUID on its first upload
			String saveUUID = c.getSaveUUIDString();
			if(saveUUID == null) {
				c.setSaveUUID(UUID.randomUUID().toString());
				DatabaseHandler.getDatabaseHandler().saveCase(c);
				saveUUID = c.getSaveUUIDString();
			}
			CaseInfo lc = DatabaseHandler.getDatabaseHandler().loadListCase(c.getUUID());
			// Cases marked agnostic send a random location and address; other cases send their
			// stored ones.
			String locationString = lc.isAgnostic() ? lc.getRandomLocationAddress() : lc.getLocationName();
			Location location = lc.isAgnostic() ? lc.getRandomLocation() : lc.getLocation();
			json = new JSONObject();
			json.put("game", CallaDexApplication.getApplication().getResourcePackName());
			json.put("email", toUTF8(email));
			json.put("language", Locale.getDefault().getLanguage());
			json.put("uuid", saveUUID);
			json.put("encounters", encounters);
			// Coordinates are rounded to six decimals; 51.5074567 becomes 51.507457.
			json.put("latitude", Math.round(location.getLatitude() * 1000000) / 1000000d);
			json.put("longitude", Math.round(location.getLongitude() * 1000000) / 1000000d);
			json.put("locationString", locationString);
		} catch(JSONException e) {
			return null;
		}
		return json;
	}
	
	/**
	 * Encodes the text as UTF-8 through the writer into a sink that appends one char per byte it
	 * receives, so ASCII text such as "abc" comes back unchanged.
	 */
	private String toUTF8(String data) {
		OutputStream oStream = new OutputStream() {
			private StringBuilder string = new StringBuilder();
			@Override
			public void write(int b) throws IOException {
				this.string.append((char) b );
			}
			public String toString() {
				return this.string.toString();
			}
		};
		Writer writer = new OutputStreamWriter(oStream, Charset.forName("UTF-8"));
		try {
			writer.write(data);
			// Closing flushes the writer's buffered bytes into the sink; without it the result
			// could be empty or cut short.
			writer.close();
		} catch(IOException e) {e.printStackTrace();}
		return oStream.toString();
	}
}
