package com.calladex.core.game.ui.casebook;

import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calladex.core.R;
import com.calladex.core.game.GameActivity;
import com.calladex.core.game.GameRun;
import com.calladex.host.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The casebook, reached as a player reaches it, by photographing the ghost at the GPO.
 */
@RunWith(RobolectricTestRunner.class)
public class CasebookTest {

	private GameActivity game;
	private Casebook book;
	private ViewGroup list;

	/**
	 * The game at the GPO; Ghostview photographs its ghost, which opens the casebook.
	 */
	@Before
	public void setUp() {
		game = GameRun.open();
		GameRun.photograph(game, GameRun.currentCase().getActiveGhosts().get(0));
		book = GameRun.mode(game, GameActivity.ModeInfo.Casebook);
		list = book.findViewById(R.id.evidenceDetails);
	}

	@Test
	public void listsTheEncountersPlaysAndPausesTheAudioAndOpensThePhoto() {
		// the photographed encounter: its title after the photo, its image, the play and text buttons
		ViewGroup gpo = row(0);
		assertEquals("The Volunteer of the GPO", ((TextView) gpo.getChildAt(0)).getText().toString());
		ImageView image = (ImageView) gpo.getChildAt(1);
		assertNotNull(image.getDrawable());
		ImageView play = (ImageView) ((ViewGroup) gpo.getChildAt(2)).getChildAt(0);
		ImageView show = (ImageView) ((ViewGroup) gpo.getChildAt(2)).getChildAt(1);
		TextView text = (TextView) gpo.getChildAt(3);
		// the next encounter, not yet photographed: its name and description, no image
		assertEquals("Footsteps on the Quay", ((TextView) row(1).getChildAt(0)).getText().toString());
		assertEquals(2, row(1).getChildCount());

		assertEquals(View.GONE, text.getVisibility());
		show.performClick();
		assertEquals(View.VISIBLE, text.getVisibility());
		assertTrue(text.getText().toString().startsWith("A young Volunteer"));
		assertEquals(R.drawable.casebook_text_hide, resId(show));
		show.performClick();
		assertEquals(View.GONE, text.getVisibility());

		play.performClick();
		MediaPlayer player = ReflectionHelpers.getField(book, "mp");
		assertTrue(player.isPlaying());
		assertEquals(R.drawable.casebook_pause, resId(play));
		play.performClick();
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.casebook_play, resId(play));
		play.performClick();
		assertTrue(player.isPlaying());

		image.performClick();
		View photoFrame = book.findViewById(R.id.evidencePhotoFrame);
		ImageView photo = book.findViewById(R.id.evidencePhoto);
		assertEquals(View.VISIBLE, photoFrame.getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		assertNotNull(((BitmapDrawable) photo.getDrawable()).getBitmap());
		photo.performClick();
		assertEquals(View.GONE, photoFrame.getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	/**
	 * A sound played to its end sets its button back to play, and the next tap plays it anew;
	 * leaving the casebook closes the photo, and coming back lists each encounter once.
	 */
	@Test
	public void audioEndsAndReplaysAndLeavingClosesThePhoto() {
		ImageView play = (ImageView) ((ViewGroup) row(0).getChildAt(2)).getChildAt(0);
		play.performClick();
		Phone.idle(1000);
		assertNull(ReflectionHelpers.getField(book, "mp"));
		assertEquals(R.drawable.casebook_play, resId(play));
		play.performClick();
		assertTrue(ReflectionHelpers.<MediaPlayer>getField(book, "mp").isPlaying());

		int rows = list.getChildCount();
		row(0).getChildAt(1).performClick();
		assertEquals(View.VISIBLE, book.findViewById(R.id.evidencePhotoFrame).getVisibility());
		GameRun.press(game, 0);
		GameRun.press(game, 4);
		assertEquals(View.GONE, book.findViewById(R.id.evidencePhotoFrame).getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(rows, list.getChildCount());
	}

	/**
	 * The content of the casebook's row n.
	 */
	private ViewGroup row(int n) {
		return (ViewGroup) ((ViewGroup) list.getChildAt(n)).getChildAt(0);
	}

	private static int resId(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}
}
