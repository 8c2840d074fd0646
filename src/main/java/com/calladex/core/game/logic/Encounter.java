/*
 * Runs one ghost encounter within a case. It builds a ghost, an optional sound pad and optional
 * entrance and zone-entrance sounds, either from a parsed stub or from a stored column/value
 * bundle, and store writes them back under the same column names. Game events go to customUpdate,
 * which plays or fades the audio, and to checkCompletedCondition, which records which sounds have
 * finished and decides when the encounter is done. start registers the ghost with the parent case,
 * as its exclusive encounter or as an active ghost. stop and complete unregister it and release
 * loaded audio and bitmaps.
 */
package com.calladex.core.game.logic;

import com.calladex.core.CallaDexApplication;
import com.calladex.core.game.ghml.parser.EncounterStub;
import com.calladex.core.game.logic.audio.SingleSoundEffect;
import com.calladex.core.game.logic.audio.SoundPad;
import com.calladex.core.game.logic.events.GenericEvent;
import com.calladex.core.game.logic.events.GhostPhotoTakenEvent;
import com.calladex.core.game.logic.events.GhostSeenEvent;
import com.calladex.core.game.logic.events.LocationEvent;
import com.calladex.core.game.logic.events.SingleSoundEffectPlayedEvent;
import com.calladex.core.game.logic.events.SoundPadFadeOutEvent;
import com.calladex.core.state.DatabaseHandler;
import com.vividsolutions.jts.geom.Coordinate;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class Encounter extends Challenge {

	/**
	 * Each flag starts true and is set false only when the matching audio exists, so
	 * checkCompletedCondition waits only on audio this encounter actually has.
	 */
	private boolean entranceSoundPlayed = true;
	private boolean zoneEntranceSoundPlayed = true;
	private boolean soundPadPlayed = true;
	
	private int exclusiveEncounterId = -1;
	private boolean isExclusiveEncounter = false;
		
	private String name;
	private String description;
	
	private String postName;
	private String postDescription;
	
	private Ghost ghost;
	
	private SoundPad soundPad;
	
	private SingleSoundEffect entranceSound;
	private SingleSoundEffect zoneEntranceSound;
	
	private Evidence evidence;

	
	/**
	 * Builds the encounter from a parsed stub and saves the ghost to the database straight away.
	 * The sound pad is placed at the ghost's location and uses the stub's sound range, which also
	 * becomes the ghost's proximity range.
	 */
	public Encounter(EncounterStub stub, int encounterId, Case parent) {
		super(encounterId, parent);

		name = stub.getName();
		description = stub.getDescription();
		postName = stub.getPostName();
		postDescription = stub.getPostDescription();
				
		Ghost ghost = new Ghost(this);
		ghost.setPhotoOverlayPath(stub.getPhotoOverlayId());
		ghost.setVideoOverlayPath(stub.getCameraOverlayId());
		ghost.setVideoOverlayEffect(stub.getCameraOverlayEffect());
		ghost.setCasebookVideoPath(stub.getCasebookVideoId());
		ghost.setVisibleRange(stub.getVisualRange());
		ghost.setProximityRange(stub.getSoundRange());
		ghost.setLocation(stub.getLocation());
		ghost.setBearing(stub.getBearing());
		ghost.setAngle(stub.getAngle());
		DatabaseHandler.getDatabaseHandler().saveGhost(ghost);
		this.ghost = ghost;
		
		
		if(stub.getSoundPadStub() != null) {
			soundPad = new SoundPad(stub.getLocation(), stub.getSoundRange(), stub.getSoundPadStub(), this);
			DatabaseHandler.getDatabaseHandler().saveSoundPad(soundPad);
			soundPadPlayed = false;
		}
		
		if(stub.getEntranceSound() != null) {
			entranceSound = new SingleSoundEffect(stub.getEntranceSound(), this);
			// Both single sounds are tied to the sound pad, which is still null here when the stub
			// has none.
			entranceSound.setSoundPad(soundPad);
			entranceSoundPlayed = false;
		}
		
		if(stub.getZoneEntranceSound() != null) {
			zoneEntranceSound = new SingleSoundEffect(stub.getZoneEntranceSound(), this);
			zoneEntranceSound.setSoundPad(soundPad);
			zoneEntranceSoundPlayed = false;
		}
	}
	
	/**
	 * Restores an encounter from stored columns. Each value is found by its column name, so the
	 * names must match those written by store.
	 */
	public Encounter(ChallengeBundle bundle, int encounterId, Case parent) {
		super(bundle, encounterId, parent);
		List<String> columns = Arrays.asList(bundle.columns);
		List<String> values = Arrays.asList(bundle.values);
		
		exclusiveEncounterId = Integer.parseInt(values.get(columns.indexOf("exclusiveId")));
		isExclusiveEncounter = Boolean.parseBoolean(values.get(columns.indexOf("isExclusive")));
		
		ghost = DatabaseHandler.getDatabaseHandler().loadGhost(Integer.parseInt(values.get(columns.indexOf("ghost"))), this);
		// An encounter that was already running registers with the parent case the same way start
		// does.
		if(isActive()) {
			if(isExclusiveEncounter)
				parent.setExclusiveEncounter(this);
			else
				parent.addActiveGhost(ghost);
		}	
		
		name = values.get(columns.indexOf("name"));
		description = values.get(columns.indexOf("description"));
		
		// If a column is absent, indexOf gives -1 and get(-1) throws, which leaves the post texts
		// null. If only postDescription is absent, postName is still set.
		try {
			postName = values.get(columns.indexOf("postName"));
			postDescription = values.get(columns.indexOf("postDescription"));
		} catch(IndexOutOfBoundsException e) {}
		
		// A value of -1 means there is no sound pad, as store writes it. The pad is placed at the
		// ghost's location.
		int soundPadId = Integer.parseInt(values.get(columns.indexOf("soundEffect")));
		if(soundPadId != -1) {
			soundPad = DatabaseHandler.getDatabaseHandler().loadSoundPad(ghost.getLocation(), soundPadId, this);
			soundPadPlayed = false;
		}
		
		String entranceSound = values.get(columns.indexOf("entranceSound")); 
		// An empty value means there is no entrance sound; store writes the same value when the
		// effect is null.
		if(!entranceSound.equals("")) {
			this.entranceSound = new SingleSoundEffect(entranceSound, this);
			this.entranceSound.setSoundPad(soundPad);
			entranceSoundPlayed = false;
		}
		
		String zoneEntranceSound = values.get(columns.indexOf("zoneEntranceSound")); 
		if(!zoneEntranceSound.equals("")) {
			this.zoneEntranceSound = new SingleSoundEffect(zoneEntranceSound, this);
			this.zoneEntranceSound.setSoundPad(soundPad);
			zoneEntranceSoundPlayed = false;
		}
		
		// Evidence already recorded is handed to the parent case. If the bundle is not marked
		// completed, complete() is called here, which unregisters the ghost registered above and
		// unloads resources.
		int evidenceId = Integer.parseInt(values.get(columns.indexOf("evidence")));
		if(evidenceId != -1) {
			evidence = DatabaseHandler.getDatabaseHandler().loadEvidence(evidenceId);
			parent.addEvidence(evidence);
			if(!bundle.completed)
				complete();
		}
	}

	/**
	 * Appends column names and values in matching order, in the shape the bundle constructor
	 * reads. The ghost and sound pad are saved before their ids are read. Absent sounds are
	 * written as empty values, and an absent pad or evidence as -1.
	 */
	public void store(LinkedList<String> columns, LinkedList<String> values) {
		
		DatabaseHandler.getDatabaseHandler().saveGhost(ghost);
		columns.add("ghost");
		values.add(String.valueOf(ghost.getId()));
		
		columns.add("entranceSound");
		values.add((entranceSound==null)?"":entranceSound.getSoundPath().toString());

		columns.add("zoneEntranceSound");
		values.add((zoneEntranceSound==null)?"":zoneEntranceSound.getSoundPath().toString());
		
		columns.add("name");
		values.add(name);

		columns.add("description");
		values.add(description);
		
		columns.add("postName");
		values.add(postName);
		
		columns.add("postDescription");
		values.add(postDescription);
		
		if(soundPad != null) {
			DatabaseHandler.getDatabaseHandler().saveSoundPad(soundPad);
			columns.add("soundEffect");
			values.add(String.valueOf(soundPad.getId()));
		} else {
			columns.add("soundEffect");
			values.add("-1");
		}
		
		columns.add("evidence");
		values.add((evidence != null)?String.valueOf(evidence.getId()):"-1");
		
		columns.add("exclusiveId");
		values.add(String.valueOf(exclusiveEncounterId));
		
		columns.add("isExclusive");
		values.add(String.valueOf(isExclusiveEncounter));

	}
	
	/**
	 * Flags are updated before the return test, so the event that finishes the last pending sound
	 * can also complete the encounter. Completion needs a triggering event for this encounter: a
	 * pad fade-out or a sound played, each only with evidence set, or a photo when there is no
	 * pad. It also needs every required sound played. Example: a pad and a zone sound are present,
	 * evidence is set and the zone sound has played; the fade-out event then sets soundPadPlayed
	 * and the method returns true.
	 */
	public boolean checkCompletedCondition(GenericEvent event) {
		
		if(event.getClass() == SoundPadFadeOutEvent.class && ((SoundPadFadeOutEvent)event).getEncounterId() == getId()) {
			soundPadPlayed = true;
		}
		
		if(event.getClass() == SingleSoundEffectPlayedEvent.class) {
			SingleSoundEffectPlayedEvent playedEvent = (SingleSoundEffectPlayedEvent)event; 
			if(playedEvent.getEncounterId() == this.getId()) {
				SingleSoundEffect soundEffect = playedEvent.getSoundEffect();
				// Sound effects are matched by identity, not by path.
				if(soundEffect == entranceSound) {
					entranceSoundPlayed = true;
				} else if(soundEffect == zoneEntranceSound) {
					zoneEntranceSoundPlayed = true;
				}
			}
		}
		
		// if audio is played on ghost seen, the entrance sound must have been played;
		// otherwise whether it has been played does not matter
		return ( ( event.getClass() == SoundPadFadeOutEvent.class && ((SoundPadFadeOutEvent)event).getEncounterId() == getId() && evidence != null ) ||
				( event.getClass() == SingleSoundEffectPlayedEvent.class && ((SingleSoundEffectPlayedEvent)event).getEncounterId() == getId() && evidence != null ) ||
				( soundPad == null && event.getClass() == GhostPhotoTakenEvent.class && ((GhostPhotoTakenEvent)event).getEncounterId() == getId() ) ) &&
				soundPadPlayed &&
				zoneEntranceSoundPlayed &&
				(!CallaDexApplication.getApplication().playAudioOnGhostSeen() || entranceSoundPlayed);
	}

	/**
	 * Reacts to events without deciding completion. When that setting is on, the entrance sound
	 * plays once this ghost is seen. A photo of this encounter fades the pad out. Each location
	 * update goes to the pad, and the zone-entrance sound plays when the pad reports true.
	 */
	protected void customUpdate(GenericEvent event) {
		
		if(CallaDexApplication.getApplication().playAudioOnGhostSeen() && entranceSound != null) {
			if( event.getClass() == GhostSeenEvent.class && ((GhostSeenEvent)event).getGhostId() == ghost.getId() ) {
				entranceSound.play();
			}
		}
		
		if( event.getClass() == GhostPhotoTakenEvent.class && ((GhostPhotoTakenEvent)event).getEncounterId() == this.getId() ) {
			
			if(soundPad != null) {
				soundPad.fadeOut(true);
			}

		} else if(event.getClass() == LocationEvent.class) {
			
			if(soundPad != null) {
				if(soundPad.updateLocation(((LocationEvent)event).getLocation())) {
					if(zoneEntranceSound != null)
						zoneEntranceSound.play();
				}
			}
		}
		
	}

	/**
	 * After the base start, registers with the parent case either as its exclusive encounter or as
	 * one of its active ghosts.
	 */
	protected void start() {
		super.start();
		if(isExclusiveEncounter)
			parent.setExclusiveEncounter(this);
		else
			parent.addActiveGhost(ghost);
	}

	/**
	 * Unregisters from the parent case and releases audio and bitmaps before the base stop runs;
	 * complete below follows the same order.
	 */
	protected void stop() {
		if(isExclusiveEncounter)
			parent.setExclusiveEncounter(null);
		else
			parent.removeActiveGhost(ghost);
		unloadResources();
		super.stop();
	}
	
	protected void complete() {
		if(isExclusiveEncounter)
			parent.setExclusiveEncounter(null);
		else
			parent.removeActiveGhost(ghost);
		unloadResources();
		super.complete();
	}

	public void unloadResources() {
		
		if(soundPad != null)
			soundPad.unloadResources();
		if(entranceSound != null)
			entranceSound.unloadResources();
		if(zoneEntranceSound != null)
			zoneEntranceSound.unloadResources();
		if(ghost != null)
			ghost.unloadResources();
		
	}

	public void loadResources() {
		
		if(soundPad != null)
			soundPad.loadResources();
		if(entranceSound != null)
			entranceSound.loadResources();
		if(zoneEntranceSound != null)
			zoneEntranceSound.loadResources();
		if(ghost != null)
			ghost.loadResources();
		
	}
	
	public String getName() {
		return name;
	}

	public String getPostName() {
		return postName;
	}

	public String getDescription() {
		return description;
	}

	public String getPostDescription() {
		return postDescription;
	}
	
	public String getEntranceSound() {
		return (entranceSound==null)?null:entranceSound.getSoundPath();
	}

	/**
	 * Largest reach of the encounter. Example: a ghost with ranges 15 and 30 has radius 30, and a
	 * pad range of 50 gives 50. With no pad, the ghost's radius is used.
	 */
	public int getMaxRange() {
		return Math.max(ghost.getRadius(), (soundPad==null)?0:soundPad.getRange());
	}

	/**
	 * Builds a JTS coordinate with latitude as x and longitude as y.
	 */
	public Coordinate getLocation() {
		return new Coordinate(ghost.getLocation().getLatitude(), ghost.getLocation().getLongitude());
	}
	
	public void setEvidence(Evidence evidence) {
		this.evidence = evidence;
	}
	
	public Evidence getEvidence() {
		return evidence;
	}
	
	public Ghost getGhost() {
		return ghost;
	}

	public void pause() {

		if(soundPad != null)
			soundPad.pause();
	}
	
	public void resume() {
		
		if(soundPad != null)
			soundPad.resume();
	}
	
	public void setExclusiveEncounterId(int id) {
		exclusiveEncounterId = id;
	}
	
	public void setIsExclusive(boolean isExclusive) {
		this.isExclusiveEncounter = isExclusive;
	}
	
	public boolean isExclusive() {
		return isExclusiveEncounter;
	}
	
	/**
	 * True once an exclusive encounter id other than -1 has been set or restored.
	 */
	public boolean hasExclusive() {
		return exclusiveEncounterId != -1;
	}
	
	public void hackyComplete() {
		complete();
	}
	
	/**
	 * Marks the matching sound as unplayed again so checkCompletedCondition waits for it. An
	 * effect that matches neither sound by identity is ignored.
	 */
	public void resetEntranceSoundPlayed(SingleSoundEffect sse) {
		if(sse == entranceSound)
			entranceSoundPlayed = false;
		else if(sse == zoneEntranceSound)
			zoneEntranceSoundPlayed = false;
	}
	
	/**
	 * True when evidence exists but the base challenge has not yet recorded completion.
	 */
	public boolean isWaitingToComplete() {
		return (evidence != null && !isCompleted());
	}

}
