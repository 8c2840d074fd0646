/*
 * Groups sub-challenges by id and completes once at least limit of them are no longer active in
 * the parent case; it then completes any that are still active. The limit defaults to the number
 * of sub-challenges. store saves the limit together with the ids under numbered column names.
 */
package com.calladex.core.game.logic;

import com.calladex.core.game.GameActivity;
import com.calladex.core.game.logic.events.ChallengeCompleteEvent;
import com.calladex.core.game.logic.events.GenericEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ParallelEncounters extends Challenge {
	
	private List<Integer> subChallenges;
	private int limit;

	public ParallelEncounters(List<Integer> challenges, int id, Case parent, String limit) {
		super(id, parent);
		this.subChallenges = challenges;
		this.limit = (limit == null)?subChallenges.size():Integer.parseInt(limit);
	}
	
	public ParallelEncounters(ChallengeBundle bundle, int id, Case parent) {
		super(bundle, id, parent);
		List<String> columns = Arrays.asList(bundle.columns);
		List<String> values = Arrays.asList(bundle.values);
		
		int numSubChallenges = Integer.parseInt(values.get(columns.indexOf("subChallengesNum")));
		subChallenges = new ArrayList<Integer>(numSubChallenges);
		// Ids are read from columns numbered from 1, subChallenge1, subChallenge2 and so on, as
		// store writes them.
		for(int i = 1; i <= numSubChallenges; i++) {
			subChallenges.add(Integer.parseInt(values.get(columns.indexOf("subChallenge"+i))));
		}
				
		// When require_limit is absent or null, every sub-challenge is required.
		this.limit = columns.indexOf("require_limit") != -1 && values.get(columns.indexOf("require_limit")) != null ? Integer.parseInt(values.get(columns.indexOf("require_limit"))) : subChallenges.size();
	}

	public void store(LinkedList<String> columns, LinkedList<String> values) {
		
		int numSubChallenges = subChallenges.size();
		
		columns.add("subChallengesNum");
		values.add(String.valueOf(numSubChallenges));
		
		for(int i = 1; i <= numSubChallenges; i++) {
			columns.add("subChallenge"+i);
			values.add(String.valueOf(subChallenges.get(i-1)));
		}
		
		columns.add("require_limit");
		values.add(String.valueOf(limit));

	}
	
	/**
	 * Any sub-challenge that the parent case does not report as active counts as completed.
	 * Example: three ids with limit 2. After the second completion event one sub-challenge is
	 * still active and completed is 2, so that last one is completed and the method returns true.
	 */
	protected boolean checkCompletedCondition(GenericEvent event) {
		
		if(event.getClass() == ChallengeCompleteEvent.class && subChallenges.contains(((ChallengeCompleteEvent)event).getChallengeId())) {
			LinkedList<Challenge> activeChallenges = new LinkedList<Challenge>();
			for(int challengeId : subChallenges) {
				if(parent.getActiveChallenge(challengeId) != null) {
					activeChallenges.add(parent.getActiveChallenge(challengeId));
				}
			}
			int completed = subChallenges.size()-activeChallenges.size();
			if(limit > completed) {
				return false;
			}
			for(Challenge c : activeChallenges) {
				c.complete();
			}
			GameActivity.refreshCasebook();
			return true;
		}
		
		return false;
	}

	public void pause() {
	}

	public void resume() {
	}

}
