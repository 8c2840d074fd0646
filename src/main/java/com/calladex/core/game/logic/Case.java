package com.calladex.core.game.logic;

import android.location.Location;
import android.util.Pair;

import com.calladex.core.CallaDexApplication;
import com.calladex.core.game.GameActivity;
import com.calladex.core.game.controllers.HelpTipsController;
import com.calladex.core.game.ghml.parser.CaseStub;
import com.calladex.core.game.logic.events.GenericEvent;
import com.calladex.core.game.logic.events.GhostPhotoTakenEvent;
import com.calladex.core.game.logic.geometry.SolidPolygon;
import com.calladex.core.game.ui.casebook.Casebook;
import com.calladex.core.state.CaseResourcesStorage;
import com.calladex.core.state.DatabaseHandler;
import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Case is a set of challenges (mostly ghost encounters) that are revealed as the plot progresses.
 * A case is considered completed once all of its challenges are completed.
 *
 * A case's primary purpose is to distribute incoming events to its challenges and to manage
 * the ghosts, evidence and encounter resources related to itself.
 */
public class Case
{
    /**
     * Only STATE_ACTIVE lets sendMessage process events. Any other state makes every queued event
     * a no-op.
     */
    public static final int STATE_NULL = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_COMPLETED = 2;

    private UUID uuid;                          // the caseUUID is set at case creation and used in file associations
    private UUID saveUUID = null;               // this will be set on save only (for zip archive creation)
    private int id = -1;                        // database id
    private int state = STATE_NULL;

    private String completionMessage;           // the message displayed when casebook displays on case completed

    /** All active challenges for this case. Active Challenges will be updated every time a GenericEvent goes through the case.
      * (The Encounter with the exclusive flag set is the exception to this as it is handled separately from all
      * the other active challenges.) */
    private ConcurrentLinkedQueue<Challenge> challenges = new ConcurrentLinkedQueue<Challenge>();

    /** List of completed challenges. */
    private ConcurrentLinkedQueue<Challenge> completedChallenges = new ConcurrentLinkedQueue<Challenge>();

    /** List of active ghosts related to this case. These ghosts will be rendered on the map.
     * Avoid storing ghosts here that are not moving/rendered on the map. */
    private CopyOnWriteArrayList<Ghost> ghosts = new CopyOnWriteArrayList<Ghost>();

    /** An exclusive map encounter 'forces' the player to complete this encounter before other challenges in parent
     * case will continue. This design decision allows boss ghosts (full-scale havocs) to be supported. */
    private Encounter exclusiveEncounter = null;

    /** And this lonelyGhost list will be filled with the exclusive encounter's ghost */
    private CopyOnWriteArrayList<Ghost> lonelyGhost = new CopyOnWriteArrayList<Ghost>();

    /** All the evidence (photos) gathered in this case. */
    protected ConcurrentLinkedQueue<Evidence> evidence = new ConcurrentLinkedQueue<Evidence>();

    /** Holds the most recently loaded Encounter so we know which encounter to unload when the player makes it to
     * another encounter location. */
    private Encounter loadedEncounter = null;
    /**
     * Guards loadedEncounter apart from the Case monitor, so loading or unloading encounter
     * resources never needs the lock that sendMessage holds.
     */
    private Object encounterLock = new Object();

    /** This thread will send events from a queue of incoming events so the case engine can be event-driven asynchronously. */
    private ConcurrentLinkedQueue<GenericEvent> messages = new ConcurrentLinkedQueue<GenericEvent>();
    /**
     * This is the single consumer of the queue, so events reach challenges one at a time and in
     * the order they were queued.
     */
    private Thread messageThread = new Thread() {
        @Override
        public void run() {
            // this will keep running until interrupted
            while ( !interrupted() ) {
                // forward events received to each challenge
                if ( messages.peek() != null )
                    sendMessage(messages.poll());
                // otherwise, wait until sendEvent wakes this thread
                else
                    try {
                        // Waits on the thread object itself, because that is the monitor sendEvent
                        // notifies after queueing an event. The queue is checked again under it, so
                        // an event queued since the check above is not missed.
                        synchronized (this) { if ( messages.peek() == null ) wait(); }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // the catch cleared the interrupt of closeCase or completeCase; set it again
                        // so the loop ends
                        interrupt();
                    }
            }
            super.run();
        }
    };

    /** the case area is determined through a convex hull algo */
    private SolidPolygon caseArea = null;

    ///////////////////////////////////////// PUBLIC METHODS /////////////////////////////////////////

    public Case(UUID uuid) {
        // Only the uuid is set here. init must run before events are handled, since init starts
        // the message thread.
        this.uuid = uuid;
    }

    /**
     * Case initialization must be done manually.
     * If the case can't be loaded from the database, it is built from the game file and its
     * challenges are persisted to the database.
     */
    public void init() {
        // try to load from db if db exists
        boolean isLoaded = DatabaseHandler.getDatabaseHandler().loadCase(this);

        // if the db doesn't exist,
        if ( !isLoaded ) {

            // build the case based on the game file (xml)
            new CaseStub(this).loadCase();

            // read in the case's completion message
            completionMessage = DatabaseHandler.getDatabaseHandler().getCompletionMessage(uuid);
            // Set before saveCase so the stored case record is already active.
            setState(STATE_ACTIVE);

            // store all the challenges in the db
            DatabaseHandler db = DatabaseHandler.getDatabaseHandler();
            // The case and all of its challenges are written in one transaction.
            db.beginTransaction();
            db.saveCase(this);
            Iterator<Challenge> iter = challenges.iterator();
            while ( iter.hasNext() )
                db.saveChallenge(iter.next());
            db.endTransaction();
        }

        // attach stored evidence that isn't yet associated with its encounter
        // and complete those encounters
        checkForOrphanedEvidence();

        //update completion percent precisely after loading
        DatabaseHandler.getDatabaseHandler().updateCompletionPercent(
                uuid, (int)(((float)completedChallenges.size()
                        /(challenges.size() + completedChallenges.size()))*100));

        // calculate the case area polygon
        calculateCaseArea();

        // start the message thread
        messageThread.start();
    }

    /**
     * Adds a challenge to this case.
     *
     * @param challenge the challenge to add to this case
     * @param isNewlyCreated  determines if the challenge is saved to the db
     * @return the challenge id to be used for future challenge associations
     */
    public int addChallenge(Challenge challenge, boolean isNewlyCreated) {
        // The challenge joins the active queue either way. When isNewlyCreated is false its id
        // must already be set, because it is returned as is; otherwise the save assigns it first.
        challenges.add(challenge);
        if ( isNewlyCreated )
            DatabaseHandler.getDatabaseHandler().saveChallenge(challenge);    // db creates challengeID
        return challenge.getId();
    }

    public void addCompletedChallenge(Challenge challenge) {
        completedChallenges.add(challenge);
    }

    /**
     * Returns the active, not completed Challenge object with matching ID.
     *
     * @param challengeID
     * @return a challenge object
     */
    public Challenge getActiveChallenge(int challengeID) {
        // Matches only unfinished challenges and returns null when none has this id.
        Iterator<Challenge> iter = challenges.iterator();
        while ( iter.hasNext() ) {
            Challenge challenge = iter.next();
            if ( challenge.getId() == challengeID && !challenge.isCompleted() )
                return challenge;
        }
        return null;
    }

    /**
     * Returns the Encounter with the matching id. Encounters are the only
     * challenge types that will have Evidence objects.
     *
     * @param challengeID
     * @return an encounter with the corresponding id
     */
    public Encounter getEncounter(int challengeID) {
        Iterator<Challenge> iter = challenges.iterator();
        while ( iter.hasNext() ) {
            Challenge challenge = iter.next();
            // Exact class match, so subclasses of Encounter are not returned. Active challenges
            // are searched before completed ones.
            if ( challenge.getId() == challengeID && challenge.getClass().equals(Encounter.class) )
                return (Encounter) challenge;
        }

        // also search completed challenges
        iter = this.completedChallenges.iterator();
        while ( iter.hasNext() ) {
            Challenge challenge = iter.next();
            if ( challenge.getId() == challengeID && challenge.getClass().equals(Encounter.class) )
                return (Encounter) challenge;
        }
        return null;
    }

    public void addActiveGhost(Ghost ghost) {
        // The contains check keeps duplicates out, but the map is refreshed even when the ghost
        // was already present.
        if ( !ghosts.contains(ghost) )
            ghosts.add(ghost);

        // notify the map of the new ghost
        GameActivity.refreshMap();
    }

    public void removeActiveGhost(Ghost ghost) {
        ghosts.remove(ghost);
        GameActivity.refreshMap();
    }

    /**
     * Returns the list of ghosts to render on the map.
     *
     * @return the active ghosts or the solitary lonely ghost of the exclusive encounter
     */
    public synchronized CopyOnWriteArrayList<Ghost> getActiveGhosts() {
        // While an exclusive encounter is set, the map sees only its ghost.
        if ( exclusiveEncounter == null )
            return ghosts;
        else
            return lonelyGhost;
    }

    /**
     * Calculates the area encompassing all ghosts in the case using a convex hull algorithm.
     */
    private void calculateCaseArea() {
        // Points and ranges are paired by index; the hull uses ranges[i] as the radius around
        // points[i].
        LinkedList<Coordinate> points = new LinkedList<Coordinate>();
        LinkedList<Integer> ranges = new LinkedList<Integer>();
        // Example: with a minimum of 50 and an encounter range of 20, the radius is 50. A minimum
        // of 0 or less uses the raw range.
        int encounterSize = CallaDexApplication.getApplication().getMapEncountersMinSize();

        // Completed encounters count too, so the case area does not shrink as encounters finish.
        for ( Challenge child : challenges ) {
            if ( child.getClass().equals(Encounter.class) ) {
                points.add(((Encounter) child).getLocation());
                int range = ((Encounter) child).getMaxRange();
                // get either the encounter's range or the minimum threshold, whichever is greater
                if ( encounterSize > 0 )
                    ranges.add(Math.max(encounterSize, range));
                else
                    ranges.add(range);
            }
        }
        // also get completed challenges
        for ( Challenge child : completedChallenges ) {
                if ( child.getClass().equals(Encounter.class) ) {
                    points.add(((Encounter) child).getLocation());
                    int range =  ( (Encounter) child).getMaxRange();
                    // get either the encounter's range or the minimum threshold, whichever is greater
                    if ( encounterSize > 0 )
                        ranges.add(Math.max(encounterSize, range));
                    else
                        ranges.add(range);
                }
        }
        Coordinate[] centers = points.toArray(new Coordinate[]{});
        // Each encounter adds exactly one point and one range, so both lists are equally long and
        // every slot of the 30 metre default is overwritten.
        int[] rangeArr = new int[Math.max(ranges.size(), centers.length)];

        // fill the range array with a default of 30 meters (some real world radius) and then apply range values from Encounters
        Arrays.fill(rangeArr, 30); int i = 0;
        for ( int range : ranges ) {
            rangeArr[i] = range;
            i++;
        }

        // seed the hull calc with the encounter coordinates as polygon vertices. (x=lat, y=lng)
        caseArea = SolidPolygon.createConvexHull(centers, rangeArr, -1.0);
    }

    /**
     * Null until init has run calculateCaseArea.
     */
    public SolidPolygon getCaseArea() { return caseArea; }

    public synchronized ArrayList<Pair> getActiveGhostLocationInfo() {
        // return location and radius of each active ghost (or only the exclusive encounter's ghost)
        ArrayList<Pair> coords = new ArrayList<Pair>();
        // An exclusive encounter hides every other ghost, so the result holds a single pair.
        if ( exclusiveEncounter != null )
            coords.add(new Pair(exclusiveEncounter.getGhost().getLocation()
                    , exclusiveEncounter.getGhost().getRadius()));
        else {
            Iterator<Ghost> iter = ghosts.iterator();
            while ( iter.hasNext() ) {
                Ghost ghost = iter.next();
                coords.add(new Pair(ghost.getLocation(), ghost.getRadius()));
            }
        }
        return coords;
    }


    /**
     * Reads the ghosts of encounters in the active queue, not the ghosts list. A ghost counts here
     * whether or not it is rendered on the map.
     */
    public synchronized ArrayList<Pair> getAllGhostLocationInfo() {
        // this doesn't consider lonelyGhosts

        // return location and radius of the ghost of every active encounter
        ArrayList<Pair> coords = new ArrayList<Pair>();
        Iterator<Challenge> iter = challenges.iterator();
        while ( iter.hasNext() ) {
            Challenge challenge = iter.next();
            if ( challenge.getClass() == Encounter.class )
                coords.add(new Pair(((Encounter) challenge).getGhost().getLocation()
                        , ((Encounter) challenge).getGhost().getRadius()));
        }
        return coords;
    }


    public synchronized ArrayList<Location> getAllGhostLocations()
    {
        ArrayList<Location> locations = new ArrayList<Location>();
        Iterator<Challenge> cIter = challenges.iterator();
        while ( cIter.hasNext() ){
            Challenge challenge = cIter.next();
            if (challenge.getClass() == Encounter.class)
            {
                Encounter encounter = (Encounter) challenge;
                // Only latitude and longitude are copied. The encounter name becomes the Location
                // provider string.
                Location location = new Location(encounter.getName());
                location.setLatitude(encounter.getGhost().getLocation().getLatitude());
                location.setLongitude(encounter.getGhost().getLocation().getLongitude());
                locations.add(location);
            }
        }
        return locations;
    }


    /**
     * If the point is contained in the case area polygon.
     *
     * @param point
     * @return true if the point is in the area
     */
    public boolean contains(Location point) {
        // Before init computes the area, no point is inside the case.
        if ( caseArea == null )
            return false;

        return caseArea.contains(point);
    }

    /**
     * Whenever an event occurs from system or user, they will be sent to all challenges. Usually only active
     * challenges will do anything with the event, but some event types are special (i.e. completing a challenge).
     *
     * @param event the object containing information on what type of event it is and acceptable casts
     */
    public synchronized void sendEvent(GenericEvent event) {
        // add it to the queue
        messages.add(event);

        // and wake up the message thread
        if ( messageThread != null )
            synchronized (messageThread) {
                // notify must be called while holding the thread's monitor, or it throws
                // IllegalMonitorStateException. After completeCase or closeCase the reference is
                // null, and queued events are never delivered.
                messageThread.notify();
            }
    }

    /** This must be synchronized because it is the final entry point to the core game logic. */
    protected synchronized void sendMessage(GenericEvent event) {
        if ( state != STATE_ACTIVE )
            return;

        // The last challenge's complete queues a ChallengeCompleteEvent. It arrives here with an
        // empty active queue, and that finishes the case.
        if ( challenges.size() == 0 ) {
            completeCase();
            return;
        }

        // if it is a GhostPhoto event, create the evidence object with image association
        if ( event.getClass() == GhostPhotoTakenEvent.class )
            addEvidence((GhostPhotoTakenEvent) event);

        // Evidence is attached before the challenge loop, so the encounter already holds it when
        // it receives this same event.
        try {
            // wrap the challenge updates in a transaction.
            DatabaseHandler.getDatabaseHandler().beginTransaction();

            // update only challenges whose event type mask matches the event flags
            Iterator<Challenge> iter = challenges.iterator();
            // complete() removes challenges from this queue during the loop. The queue's weakly
            // consistent iterator tolerates that without ConcurrentModificationException.
            while ( iter.hasNext() ) {
                Challenge challenge = iter.next();

                // A challenge receives the event only when its type mask and the event flags share
                // a bit. Example: 0x5 & 0x4 = 0x4, so it is updated.
                int mask = challenge.getEventType() & event.getEventFlags();
                if ( mask > 0 )
                    try {
                        // A NullPointerException is contained per challenge, so the others still
                        // update and the transaction still commits. Any other exception skips the
                        // remaining challenges and cancels the transaction.
                        challenge.updateChallenge(event);
                    } catch ( NullPointerException e ) {
                        e.printStackTrace();
                    }

            }
            // close the transaction, all changes will be committed now
            DatabaseHandler.getDatabaseHandler().endTransaction();
        }
        catch ( Exception e ) {
            e.printStackTrace();

            // abandon all previous changes to the challenges
            try {
                // An IllegalStateException from the cancel is caught, so the message thread keeps
                // running.
                DatabaseHandler.getDatabaseHandler().cancelTransaction();
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            }
        }
    }

    public void loadEncounterResources(Encounter encounter) {
        synchronized ( encounterLock ) {
            // Reloading the current encounter or loading a completed one does nothing. Otherwise
            // the previous encounter is unloaded first, so at most one encounter's resources are
            // loaded at a time.
            if ( encounter.equals(loadedEncounter) || encounter.isCompleted() )
                return;
            else if (loadedEncounter != null)
                loadedEncounter.unloadResources();

            loadedEncounter = encounter;
            loadedEncounter.loadResources();
        }
    }

    /**
     * This method must be synchronized because it is called by the Challenge.complete method.
     * @param challenge The challenge to be completed.
     */
    public synchronized void completeChallenge(Challenge challenge) {

        // move challenge into list of completed challenges
        challenges.remove(challenge);
        // The percent below is completed / (active + completed). Example: 3 of 4 gives 75. Float
        // division keeps 3/4 from truncating to 0 before the multiply.
        completedChallenges.add(challenge);

        //update completion percent precisely after every completion
        DatabaseHandler.getDatabaseHandler().updateCompletionPercent(
                uuid, (int)(((float)completedChallenges.size()
                        /(challenges.size() + completedChallenges.size()))*100));
    }

    /**
     * This case is no longer active and will be ready for removal by GC.
     */
    public synchronized void completeCase() {

        // stop the message thread and drop any remaining events on the queue
        messageThread.interrupt();
        // Nulling the reference stops sendEvent from notifying a stopped thread.
        messageThread = null;
        messages.clear();

        // clear the current encounter
        synchronized ( encounterLock ) {
            loadedEncounter = null;
        }

        // update case state and persist it to the database
        state = STATE_COMPLETED;
        // state is set before saving so the completed state is what gets persisted.
        // completedChallenges is kept, unlike in closeCase.
        DatabaseHandler.getDatabaseHandler().saveCase(this);
        challenges.clear();
        ghosts.clear();
        GameActivity.clearActiveCase();
        if ( GameActivity.getHelpTipsController() != null )
            GameActivity.getHelpTipsController().showTipAfterDelay(HelpTipsController.HelpTip.GAME_OVER_TIP, 1000L);

        // release all the case resources
        if ( !CallaDexApplication.getApplication().useImageNotComposite() ) {
            // Case resources are released here only when useImageNotComposite is false.
            CaseResourcesStorage.getResources().removeAll();
        }

        // update completion percent to 100%
        DatabaseHandler.getDatabaseHandler().updateCompletionPercent(
                uuid, 100);
    }

    /**
     * This case will be closed in a way that it can be resumed by user, so all relevant state is
     * persisted to database and then de-instantiated.
     */
    public synchronized void closeCase() {

        // stop the message thread and drop any remaining events on the queue
        messageThread.interrupt();
        messageThread = null;
        messages.clear();

        // clear the current encounter
        synchronized ( encounterLock ) {
            loadedEncounter = null;
        }

        // persist case state to db in case it hasn't been done already
        DatabaseHandler.getDatabaseHandler().saveCase(this);

        // release all the encounter resources
        Iterator<Challenge> iter = challenges.iterator();
        while ( iter.hasNext() ) {
            Challenge challenge = iter.next();
            // Only Encounters hold loaded resources. state is left unchanged so the case can be
            // resumed.
            if ( challenge.getClass() == Encounter.class )
                ((Encounter) challenge).unloadResources();
        }

        // de-instantiate
        challenges.clear();
        completedChallenges.clear();
        ghosts.clear();
        GameActivity.clearActiveCase();
        // Unlike completeCase, resources are always released here.
        CaseResourcesStorage.getResources().removeAll();
    }


    /**
     * The encounter id must belong to an active, unfinished Encounter. Otherwise the cast or the
     * dereference below throws.
     */
    public void addEvidence(GhostPhotoTakenEvent event) {
        // create an Evidence object from the event data and link it with the encounter, update db
        Evidence newEvidence = new Evidence(event.getEncounterId());
        newEvidence.setLocation(event.getLocation());
        newEvidence.setImage(event.getGhostPhoto());
        newEvidence.setDateTime(System.currentTimeMillis());
        newEvidence.setSynced(false, Evidence.IMAGE_SYNCED);
        ((Encounter) getActiveChallenge(event.getEncounterId())).setEvidence(newEvidence);

        //keep a case reference
        evidence.add(newEvidence);

        DatabaseHandler db = DatabaseHandler.getDatabaseHandler();
        db.saveEvidence(newEvidence);
    }

    /**
     * Keeps the evidence in memory only; nothing is written to the database.
     */
    public void addEvidence(Evidence newEvidence) {
        evidence.add(newEvidence);
    }

    /**
     * Linear scan over all evidence gathered in this case.
     */
    public boolean hasEvidence(int encounterId) {
        Iterator<Evidence> iter = evidence.iterator();
        while ( iter.hasNext() )
            if ( iter.next().getEncounterId() == encounterId )
                return true;
        return false;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }


    /**
     * Sets the message displayed on case completion.
     *
     * @param msg
     */
    public void setCompletionMessage(String msg) {
        this.completionMessage = msg;
    }

    public String getCompletionMessage() {
        return completionMessage;
    }

    /**
     * Completed encounters appear only if they have evidence. Active exclusive encounters stay
     * hidden unless one is the current exclusive encounter. Before a photo exists, the pre-photo
     * name and description are shown without an image. The list ends in DisplayEncounter's natural
     * order.
     */
    public synchronized ArrayList<Casebook.DisplayEncounter> getDisplayableChallenges() {
        ArrayList<Casebook.DisplayEncounter> todisplay = new ArrayList<Casebook.DisplayEncounter>();

        // get completed evidence first
        for ( Challenge challenge : completedChallenges)
            if ( challenge.getClass() == Encounter.class )
                if ( ((Encounter) challenge).getEvidence() != null ) {
                    Encounter encounter = (Encounter)challenge;
                    todisplay.add(new Casebook.DisplayEncounter(encounter.getId(),
                            encounter.getPostName(), encounter.getPostDescription(), encounter.getEntranceSound(),
                            CallaDexApplication.getApplication().useImageNotComposite()
                                    ? encounter.getGhost().getCasebookDisplayablePath() :encounter.getEvidence().getImage(),
                            encounter.isExclusive(), encounter.hasExclusive()));
                }

        // and other active challenges second
        for ( Challenge challenge : challenges)
            if ( challenge.getClass() == Encounter.class )
                if ( !((Encounter) challenge).isExclusive() ||
                        (((Encounter) challenge).isExclusive() && challenge == exclusiveEncounter) ) {
                    Encounter encounter = (Encounter) challenge;
                    boolean isPictureAvail = encounter.getEvidence() != null;
                    todisplay.add(new Casebook.DisplayEncounter(encounter.getId(), isPictureAvail ?
                            encounter.getPostName() : encounter.getName(), isPictureAvail ?
                            encounter.getPostDescription() : encounter.getDescription(),
                            encounter.getEntranceSound(),
                            isPictureAvail ? CallaDexApplication.getApplication().useImageNotComposite()
                                    ? encounter.getGhost().getCasebookDisplayablePath() :encounter.getEvidence().getImage()
                                    : null, encounter.isExclusive(), encounter.hasExclusive()));
                }
        Collections.sort(todisplay);
        return todisplay;
    }

    /**
     * Allows player proximity to encounter to be triggered.
     * @return the location of the first active encounter, or null if there is none
     */
    public Location getDebugLocation() {
        Iterator<Challenge> iter = challenges.iterator();
        while ( iter.hasNext() ) {
            Challenge challenge = iter.next();
            if ( challenge.getClass().equals(Encounter.class) ) {
                Coordinate coords = ((Encounter) challenge).getLocation();
                Location loc = new Location("");
                // x holds latitude and y longitude, the same order the case area uses.
                loc.setLatitude(coords.x);
                loc.setLongitude(coords.y);
                return loc;
            }
        }
        return null;
    }

    public void pause() {
        Iterator<Challenge> iter = challenges.iterator();
        while ( iter.hasNext() ) {
            iter.next().pause();
        }
    }

    public void resume() {
        Iterator<Challenge> iter = challenges.iterator();
        while ( iter.hasNext() ) {
            iter.next().resume();
        }
    }

    /**
     * A non-null encounter's ghost replaces the one before it, so the list holds at most one ghost.
     */
    public synchronized void setExclusiveEncounter(Encounter encounter) {
        exclusiveEncounter = encounter;
        if ( encounter != null ) {
            lonelyGhost.clear();
            lonelyGhost.add(encounter.getGhost());
            GameActivity.refreshCasebook();
        } else
            lonelyGhost.clear();

        // notify the map of an exclusive encounter being set (or cleared)
        GameActivity.refreshMap();
    }

    /**
     * When several exclusive encounters are active, the last one in queue order wins. When none
     * is, the current setting is left unchanged.
     */
    public void checkExclusiveEncounter() {
        for ( Challenge challenge : challenges ) {
            if ( challenge.getClass().equals(Encounter.class) )
                if ( ((Encounter) challenge).isExclusive() && ((Encounter) challenge).isActive() ) {
                    setExclusiveEncounter((Encounter) challenge);
                }
        }
    }

    /**
     * Only encounters still in the active queue that have no evidence are checked. Any stored
     * evidence found completes its encounter, since the photo was already taken.
     */
    private void checkForOrphanedEvidence() {
        for ( Challenge challenge : challenges )
            if ( challenge.getClass().equals(Encounter.class) ) {
                Encounter encounter = (Encounter) challenge;
                if ( encounter.getEvidence() == null ) {
                    // check for stored evidence of this encounter
                    Evidence found = DatabaseHandler.getDatabaseHandler().checkForEvidence(encounter.getId());
                    if ( found != null ) {
                        encounter.setEvidence(found);
                        encounter.getCase().addEvidence(found);
                        if ( !encounter.isCompleted() )
                            encounter.hackyComplete();
                    }
                }
            }
    }

    public void setSaveUUID(String string) {
        // UUID.fromString throws IllegalArgumentException on a malformed string.
        saveUUID = string == null ? null : UUID.fromString(string);
    }

    public String getSaveUUIDString() {
        return saveUUID == null ? null : saveUUID.toString();
    }

    public boolean isWaitingForEncounterToComplete() {
        // Reads the field once, so the null check and the call use the same encounter even if
        // another thread swaps it under encounterLock.
        Encounter encounter = loadedEncounter;
        return encounter != null && encounter.isWaitingToComplete();
    }

}
