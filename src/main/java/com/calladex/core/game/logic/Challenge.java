package com.calladex.core.game.logic;

import com.calladex.core.game.logic.events.ChallengeCompleteEvent;
import com.calladex.core.game.logic.events.EventFlags;
import com.calladex.core.game.logic.events.GenericEvent;
import com.calladex.core.state.DatabaseHandler;

import java.util.LinkedList;

/**
 * Challenges are the genericized quests that are somehow associated with a case.
 *
 */
public abstract class Challenge
{
    private int id = -1;                // PK in database
    /**
     * 0x7FFFFFFF sets all 31 non-sign bits, so any event with a positive flag bit passes the Case
     * mask check.
     */
    private int eventType = EventFlags.ALL; // all bits are on, no events go unheard by default

    protected Case parent;              // the parent case we forward user notifications to

    private boolean active = false;     // if false, won't process events
    private boolean completed = false;

    /**
     * -1 means the challenge has no prerequisite.
     */
    private int previousChallenge;      // PK of a previous challenge that must be completed


    /**
     * CTOR.
     * @param previousChallenge -1 if no prior challenge required, otherwise the challenge's id
     * @param parent The parent case that is associated with this challenge.
     */
    public Challenge(int previousChallenge, Case parent) {
        this.previousChallenge = previousChallenge;
        this.parent = parent;
    }

    /**
     * A convenience CTOR used for loading challenges from a database record bundle.
     *
     * @param bundle the container that holds a record from the challenge table
     * @param previousChallenge as discussed prior
     * @param parent the case associated with this challenge
     */
    public Challenge(ChallengeBundle bundle, int previousChallenge, Case parent) {
        this(previousChallenge, parent);
        // Restores the saved flags. previousChallenge still comes from the caller, not the bundle.
        this.active = bundle.active;
        this.completed = bundle.completed;
    }

    /* Starts, stops, completes or updates this challenge depending on the event. */
    public synchronized void updateChallenge(GenericEvent event)
    {
        // already completed???
        if ( completed )
            return;

        // if not active, check preconditions
        if ( !active ) {
            // Starting uses up this event. The same event is not checked for completion, so
            // completion needs a later event.
            if ( checkPrecondition(event) )
                start();
        }
        else if ( active ) {
            // check exit conditions
            boolean abort = checkAbortCondition(event);

            // are we aborting?
            if ( abort )
                stop();

            // have we completed?
            else if ( !completed && checkCompletedCondition(event) )
                complete();

            // call any additional update code
            else
                customUpdate(event);
        }
    }

    /**
     * With a prerequisite, only a ChallengeCompleteEvent (exact class) carrying that challenge's
     * id starts this challenge.
     */
    protected boolean checkPrecondition(GenericEvent event) {

        // no previous conditions?
        if ( previousChallenge == -1 )
            return true;

        // if not, start only when the previous challenge has completed
        return event.getClass() == ChallengeCompleteEvent.class &&
                ((ChallengeCompleteEvent) event).getChallengeId() == previousChallenge;
    }

    protected boolean checkAbortCondition(GenericEvent event) {
        return false;
    }

    /** All completion logic must be done in this method. Use the wrapped GenericEvent to perform
     * mapping and comparison to previous values set during parsing. */
    protected abstract boolean checkCompletedCondition(GenericEvent event);

    protected void customUpdate(GenericEvent event) {
        // no additional behaviour by default
    }

    protected void start() {
        active = true;
        DatabaseHandler.getDatabaseHandler().saveChallenge(this);
    }

    protected void stop() {
        active = false;
        DatabaseHandler.getDatabaseHandler().saveChallenge(this);
    }

    /**
     * Completion is persisted before the case is told. completeChallenge takes this challenge out
     * of the active queue before its ChallengeCompleteEvent is queued, so this challenge never
     * receives its own completion event.
     */
    protected void complete() {
        active = false;
        completed = true;
        DatabaseHandler.getDatabaseHandler().saveChallenge(this);   // persist completion state to db

        // notify the parent case that this challenge has completed
        parent.completeChallenge(this);

        // send a message to parent case signalling completion
        parent.sendEvent(new ChallengeCompleteEvent(id));
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPreviousChallengeId() {
        return previousChallenge;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isCompleted() {
        return completed;
    }

    public abstract void pause();

    public abstract void resume();

    public void setEventType(int bitmask) {
        eventType = bitmask;
    }

    public int getEventType() {
        return eventType;
    }

    public abstract void store(LinkedList<String> columnNames, LinkedList<String> instanceValues);

    public int getCaseId() {
        // Requires a non-null parent.
        return parent.getId();
    }

    /** This Challenge is bound to a single case for its lifetime **/
    public Case getCase() {
        return this.parent;
    }


    /**
     * Used as a container to transfer a Challenge record in the database for use
     * in Challenge CTORs.
     *
     * Some Challenges will have many different values that belong to only their
     * particular type whereas other fields here are general for all Challenges.
     */

    static public class ChallengeBundle {
        public boolean active;
        public boolean completed;
        public String[] columns;
        public String[] values;
    }
}
