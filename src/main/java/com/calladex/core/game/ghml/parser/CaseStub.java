/*
 * Gathers a case's parsed content and turns it into challenges on the skeleton Case. loadCase
 * looks up the case's resource pack and XML stream, then has GHMLParser parse the stream into this
 * stub. During the parse, handlers register locations and sound pads by ID, call addEncounter, and
 * open and close parallel blocks. Each challenge outside a block takes the last ID in
 * parentEncounterIds as its parent, which chains them in document order starting from -1.
 * Encounters inside a block collect on top of childChallengesIds, and the finished block becomes
 * one ParallelEncounters that joins the chain.
 */
package com.calladex.core.game.ghml.parser;

import android.location.Location;

import com.calladex.core.game.logic.Case;
import com.calladex.core.game.logic.Encounter;
import com.calladex.core.game.logic.ParallelEncounters;
import com.calladex.core.state.CaseResourcesStorage;
import com.calladex.core.state.DatabaseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Stack;

import org.xml.sax.SAXException;

public class CaseStub {

	/**
	 * Depth of open parallel blocks; while it is nonzero, addEncounter puts new IDs into the
	 * innermost block instead of the chain.
	 */
	private int parallel = 0;
	private String pack;
	private HashMap<String, Location> locations;
	private HashMap<String, SoundPadStub> soundPads;
	private LinkedList<Integer> parentEncounterIds;
	private Stack<LinkedList<Integer>> childChallengesIds;
	private Stack<String> limits;
	private Case skeletonCase;
	
	public CaseStub(Case skeletonCase){
		this.parallel = 0;
		this.parentEncounterIds = new LinkedList<Integer>();
		// -1 is the parent ID given to the first challenge in the chain.
		this.parentEncounterIds.add(-1);
		this.soundPads = new HashMap<String, SoundPadStub>();
		this.locations = new HashMap<String, Location>();
		this.childChallengesIds = new Stack<LinkedList<Integer>>();
		this.limits = new Stack<String>();
		this.skeletonCase = skeletonCase;
	}
	
	public void loadCase(){
		GHMLParser parser = new GHMLParser();
		InputStream inputStream = null;
		try {
			// The pack is set before parsing because ActionHandler reads getPack when it is
			// constructed.
			pack = DatabaseHandler.getDatabaseHandler().getResourcePack(skeletonCase.getUUID());
			inputStream = CaseResourcesStorage.getResources().getCase(skeletonCase.getUUID());
			parser.parseCase(this, inputStream);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(inputStream!=null) inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void addLocation(String id, Location location){
		locations.put(id, location);
	}
	
	public void addSoundPad(String id, SoundPadStub soundPadStub){
		soundPads.put(id, soundPadStub);
	}
	
	public void parallelEncountersStart(String limit){
		limits.push(limit);
		childChallengesIds.push(new LinkedList<Integer>());
		parallel++;
	}
	
	public void parallelEncountersFinish(){
		// limits and childChallengesIds are pushed together and popped together, so nested blocks
		// stay paired. Block members do not extend the chain, so getLast is still the ID from
		// before the block opened.
		ParallelEncounters encounters = new ParallelEncounters(childChallengesIds.pop(), parentEncounterIds.getLast(), skeletonCase, limits.pop());
		parentEncounterIds.add(skeletonCase.addChallenge(encounters, true));
		parallel--;
	}
	
	public void addEncounter(EncounterStub stub){
		Encounter encounter = new Encounter(stub, parentEncounterIds.getLast(), skeletonCase);
		int encounterId = skeletonCase.addChallenge(encounter, true);
		if(parallel!=0) childChallengesIds.peek().add(encounterId);
		else parentEncounterIds.add(encounterId);
		if(stub.getExclusiveEncounter()!=null){
			// The exclusive encounter's parent is its own encounter, not the chain. Outside a
			// block its ID is never added to the chain, so the next challenge follows the main
			// encounter.
			Encounter exclusiveEncounter = new Encounter(stub.getExclusiveEncounter(), encounterId, skeletonCase);
			exclusiveEncounter.setIsExclusive(true);
			int exclusiveEncounterId = skeletonCase.addChallenge(exclusiveEncounter, true);
			encounter.setExclusiveEncounterId(exclusiveEncounterId);
			if(parallel!=0) childChallengesIds.peek().add(exclusiveEncounterId);
		}
	}
	
	public Location getLocation(String id){
		return locations.get(id);
	}
	
	public SoundPadStub getSoundPad(String id){
		return soundPads.get(id);
	}
	
	public String getPack(){
		return pack;
	}
	
	
	
}
