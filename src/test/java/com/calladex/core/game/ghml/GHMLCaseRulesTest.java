package com.calladex.core.game.ghml;

import android.location.Location;

import com.calladex.core.game.ghml.parser.ResourceStub;
import com.calladex.core.game.logic.Challenge;
import com.calladex.core.game.logic.Encounter;
import com.calladex.core.game.logic.ParallelEncounters;
import com.calladex.core.state.CaseInfo;
import com.calladex.core.state.CaseResourcesStorage;
import com.calladex.core.state.DatabaseHandler;
import com.calladex.core.state.GameState;
import com.calladex.host.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the load screen rests on, on the small case ghml/groups.ghml listed with pack "tp".
 */
@RunWith(RobolectricTestRunner.class)
public class GHMLCaseRulesTest {

	private static final UUID CASE = UUID.fromString("00000000-0000-0000-0000-0000000000a1");

	@Before
	public void smallCaseListed() {
		Phone.start(53.35, -6.26);
		CaseResourcesStorage.getResources().saveCase(CASE, getClass().getResourceAsStream("/ghml/groups.ghml"));
		Location at = new Location("");
		at.setLatitude(53.35);
		at.setLongitude(-6.26);
		DatabaseHandler.getDatabaseHandler().saveListCase(new CaseInfo(CASE, "groups", "here", "us", CaseInfo.CaseCategory.Owned,
				"about", "done", "tp", at, null, "", "", 0));
	}

	/**
	 * An id names a file in the pack's folder for its type, a dotted id names its own; the case's
	 * files are grouped by folder once each, every random group member's included.
	 */
	@Test
	public void resourcesAreNamedAndGroupedByPackFolder() {
		assertEquals("tp_audio.creak.mp3", ResourceStub.getResourceName("tp", "creak", ResourceStub.SOUND));
		assertEquals("tp_images.creak.png", ResourceStub.getResourceName("tp", "creak", ResourceStub.IMAGE));
		assertEquals("tp_images.creak.mp4", ResourceStub.getResourceName("tp", "creak", ResourceStub.VIDEO));
		ResourceStub stub = new ResourceStub();
		stub.loadResources("tp", CASE);
		HashMap<String, LinkedList<String>> expected = new HashMap<>();
		expected.put("tp_images", new LinkedList<>(Arrays.asList("boss.png", "photo.png", "ghost.png", "one.png", "two.png")));
		expected.put("tp_audio", new LinkedList<>(Arrays.asList("voice.mp3")));
		expected.put("other_audio", new LinkedList<>(Arrays.asList("bell.ogg")));
		assertEquals(expected, stub.getResources());
	}

	/**
	 * A pack entry whose name leads out of the temporary folder (tmp/./../x.png) is not written,
	 * and the extraction fails.
	 */
	@Test
	public void aPackEntryOutsideTheTemporaryFolderIsRefused() throws IOException {
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(files, ".resources")))) {
			zip.putNextEntry(new ZipEntry("/../x.png"));
			zip.write('x' ^ 17);
		}
		HashMap<String, LinkedList<String>> needed = new HashMap<>();
		needed.put("", new LinkedList<>(Arrays.asList("/../x.png")));
		assertFalse(CaseResourcesStorage.getResources().extractAll(needed));
		assertFalse(new File(files, "x.png").exists());
	}

	/**
	 * CaseStub chains the top level in order: an exclusive encounter hangs on its encounter
	 * outside the chain, a parallel group's members and the group share the parent before it,
	 * a random group adds selectNumber of its members. The database restores the same chain;
	 * closing the case ends its message thread.
	 */
	@Test
	public void groupsAndExclusiveEncountersAreChainedAsWritten() throws InterruptedException {
		GameState.getGameState().loadCase(CASE);
		List<Challenge> built = challenges();
		// first, boss, left, right, the group, one of the random pair, last
		assertEquals(7, built.size());
		Encounter first = (Encounter) built.get(0);
		Encounter boss = (Encounter) built.get(1);
		assertEquals(-1, first.getPreviousChallengeId());
		assertEquals(first.getId(), boss.getPreviousChallengeId());
		assertTrue(boss.isExclusive() && first.hasExclusive() && !first.isExclusive());
		for (int i = 2; i <= 4; i++) {
			assertEquals(first.getId(), built.get(i).getPreviousChallengeId());
		}
		assertTrue(built.get(4) instanceof ParallelEncounters);
		Encounter drawn = (Encounter) built.get(5);
		assertTrue(Arrays.asList("one", "two").contains(drawn.getName()));
		assertEquals(built.get(4).getId(), drawn.getPreviousChallengeId());
		assertEquals(drawn.getId(), built.get(6).getPreviousChallengeId());

		String chain = chain(built);
		Thread messages = ReflectionHelpers.getField(GameState.getGameState().getCurrentCase(), "messageThread");
		GameState.getGameState().loadCase(null);
		messages.join(5000);
		assertFalse(messages.isAlive());
		GameState.getGameState().loadCase(CASE);
		assertEquals(chain, chain(challenges()));
	}

	private static List<Challenge> challenges() {
		List<Challenge> all = new ArrayList<>();
		for (Challenge c; (c = GameState.getGameState().getCurrentCase().getActiveChallenge(all.size() + 1)) != null; ) {
			all.add(c);
		}
		return all;
	}

	private static String chain(List<Challenge> challenges) {
		StringBuilder chain = new StringBuilder();
		for (Challenge c : challenges) {
			chain.append(c.getClass().getSimpleName()).append(c.getPreviousChallengeId())
					.append(c instanceof Encounter ? ((Encounter) c).getName() + ((Encounter) c).isExclusive() : "").append(' ');
		}
		return chain.toString();
	}
}
