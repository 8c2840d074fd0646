/*
 * Turns the markup inside an action element into EncounterStub objects, acting as the SAX content
 * handler until the action closes. The constructor fixes one of two modes: with a CaseStub it
 * builds encounters and hands them to the case, and with a ResourceStub it only collects each
 * encounter's media resource IDs. Character data gathers in text, which each start tag resets and
 * each end handler reads trimmed and writes into the current encounterStub. The shared path stack
 * tells a range element whether it belongs to visual or soundEffect. On the closing action tag it
 * pops path and returns control to parent.
 */
package com.calladex.core.game.ghml.parser;

import java.io.CharArrayWriter;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Random;
import java.util.Stack;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The start and end methods are public hooks called from startElement and endElement; the empty
 * ones do nothing unless a subclass overrides them.
 */
public class ActionHandler extends DefaultHandler{
	
	/**
	 * The encounter being filled. The child end handlers write into it, so it must be set by an
	 * encounter or exclusiveEncounter start tag before they run.
	 */
	private EncounterStub encounterStub;
	/**
	 * Non-null only inside an exclusiveEncounter. It holds the enclosing encounter so that
	 * encounter can be restored at the closing tag, and it tells startEncounter and endEncounter
	 * that they are nested.
	 */
	private EncounterStub exclusiveEncounterParentStub;
	private CaseStub caseStub;
	private ResourceStub resourceStub;
	private CharArrayWriter text = new CharArrayWriter();
	private SAXParser parser;
	private Stack<String> path; 
	private DefaultHandler parent;
	private String pack;
	/**
	 * Effect attribute of the latest cameraImageID start tag, held until that element's end tag
	 * applies it.
	 */
	private String cameraOverlayEffect = null;
	/**
	 * Case mode only: while this is set, finished encounters go into randomEncountersGroup instead
	 * of the case, and at the group's end tag selectNumber of them are drawn.
	 */
	private boolean settingUpRandomEncountersGroup = false;
	private LinkedList<EncounterStub> randomEncountersGroup; 
	private int randomEncountersGroupSelectNumber = 0;

	
	public ActionHandler(
			Stack<String> path, 
			CaseStub caseStub, 
			Attributes atts, 
			SAXParser parser, 
			DefaultHandler parent) throws SAXException{
		this.path = path;
		this.pack = caseStub.getPack();
		this.caseStub = caseStub;
		this.parent = parent;
		this.parser = parser;
		// Called last, so an overriding start already sees every field set.
		start(atts);
	}
	
	public ActionHandler(
			Stack<String> path, 
			ResourceStub resourceStub, 
			Attributes atts, 
			SAXParser parser, 
			DefaultHandler parent) throws SAXException{
		this.path = path;
		this.pack = resourceStub.getPack();
		this.resourceStub = resourceStub;
		this.parent = parent;
		this.parser = parser;
		start(atts);
	}
	
	@Override
	public void startElement(String nsURI, String strippedName, String tagName,
			Attributes attributes) throws SAXException {
		// After this reset, text holds only the character data since the latest start tag; for
		// example <name> Foo </name> leaves " Foo ", which getText returns as "Foo".
		text.reset();
		
		if(strippedName.equals("parallelEncounters")){
			startParallelEncounters(attributes);
		}
		else if(strippedName.equals("randomEncountersGroup")){
			startRandomEncountersGroup(attributes);
		}
		else if(strippedName.equals("exclusiveEncounter")){
			startExclusiveEncounter(attributes);
		}
		else if(strippedName.equals("encounter")){
			startEncounter(attributes);
		}	
		else if(strippedName.equals("name")){
			startName(attributes);
		}
		else if(strippedName.equals("description")){
			startDescription(attributes);
		}
		else if(strippedName.equals("postName")){
			startPostName(attributes);
		}
		else if(strippedName.equals("postDescription")){
			startPostDescription(attributes);
		}	
		else if(strippedName.equals("visual")){
			// Pushed so that endRange can tell which block a range belongs to; it is popped at the
			// matching end tag.
			path.push(strippedName);
		}
		else if(strippedName.equals("cameraImageID")){
			cameraOverlayEffect = attributes.getValue("", "effect");
		}
		else if(strippedName.equals("soundEffect")){
			path.push(strippedName);
		}
		else if(strippedName.equals("locationID")){
			startLocationID(attributes);
		}
	}
	
	@Override
	public void endElement(String nsURI, String strippedName, String tagName)
			throws SAXException {
		// This check sits outside the else chain. On the action end tag it calls end(), pops the
		// "action" entry the parent pushed, and hands control back.
		if(strippedName.equals("action")){
			end();
			path.pop();
			parser.getXMLReader().setContentHandler(parent);
		}

		if(strippedName.equals("parallelEncounters")){
			endParallelEncounters();
		}
		else if(strippedName.equals("randomEncountersGroup")){
			endRandomEncountersGroup();
		}
		else if(strippedName.equals("exclusiveEncounter")){
			endExclusiveEncounter();
		}
		else if(strippedName.equals("encounter")){
			endEncounter();
		}
	
		else if(strippedName.equals("name")){
			endName();
		}
		else if(strippedName.equals("description")){
			endDescription();
		}
		else if(strippedName.equals("postName")){
			endPostName();
		}
		else if(strippedName.equals("postDescription")){
			endPostDescription();
		}
		else if(strippedName.equals("visual")){
			path.pop();
		}	
		else if(strippedName.equals("soundEffect")){
			path.pop();
		}
		else if(strippedName.equals("locationID")){
			endLocationID();
		}
		else if(strippedName.equals("range")){
			endRange();
		}
		else if(strippedName.equals("bearing")){
			endBearing();
		}
		else if(strippedName.equals("angle")){
			endAngle();
		}
		else if(strippedName.equals("cameraImageID")){
			endCameraImageID();
		}
		else if(strippedName.equals("photoImageID")){
			endPhotoImageID();
		}
		else if(strippedName.equals("casebookVideoID")){
			endCasebookVideoID();
		}
		else if(strippedName.equals("entranceSoundID")){
			endEntranceSoundID();
		}
		else if(strippedName.equals("locationEntranceSoundID")){
			endZoneEntranceSoundID();
		}
		else if(strippedName.equals("soundPadID")){
			endSoundPadID();
		}
	}
	
	public void start(Attributes attributes) throws SAXException{
		// Does nothing by default
	}
	public void startParallelEncounters(Attributes attributes) throws SAXException {
		// The limit is passed on as an unparsed string and is null when the attribute is absent.
		// Only case mode tracks parallel blocks.
		if(caseStub!=null) caseStub.parallelEncountersStart(attributes.getValue("", "limit"));
	}
	public void endParallelEncounters() throws SAXException {
		if(caseStub!=null) caseStub.parallelEncountersFinish();
	}
	public void startRandomEncountersGroup(Attributes attributes) throws SAXException {
		if(resourceStub==null){
			settingUpRandomEncountersGroup = true;
			randomEncountersGroup = new LinkedList<EncounterStub>();
			// parseInt throws NumberFormatException when the attribute is missing or not numeric.
			randomEncountersGroupSelectNumber = Integer.parseInt(attributes.getValue("", "selectNumber"));
		}
	}
	public void endRandomEncountersGroup() throws SAXException {
		// In resource mode the group is not collected, and its encounters record their resources
		// through endEncounter as usual.
		if(resourceStub==null){
			// Each pass shuffles what is left and takes the first element, so selectNumber
			// distinct encounters are drawn without replacement. For example, with 5 collected and
			// selectNumber 2, two different encounters are added and three are dropped. A
			// selectNumber above the group size makes removeFirst throw NoSuchElementException.
			for(int i=0;i<randomEncountersGroupSelectNumber;i++){
				Collections.shuffle(randomEncountersGroup, new Random(System.currentTimeMillis()));
				EncounterStub encounter = randomEncountersGroup.removeFirst();
				caseStub.addEncounter(encounter);
			}
			randomEncountersGroup = null;
			randomEncountersGroupSelectNumber = 0;
			settingUpRandomEncountersGroup = false;
		}
	}
	
	public void startExclusiveEncounter(Attributes attributes) throws SAXException {
		// The open encounter becomes the parent and is linked to a new stub, and the following
		// name, description and ID elements fill that new stub.
		exclusiveEncounterParentStub = encounterStub;
		encounterStub = new EncounterStub();
		exclusiveEncounterParentStub.setExclusiveEncounter(encounterStub);
	}
	
	public void endExclusiveEncounter() throws SAXException {
		// In case mode nothing is added here, because CaseStub.addEncounter reaches the exclusive
		// stub through its parent's getExclusiveEncounter.
		if(resourceStub!=null){
			resourceStub.addResource(encounterStub.getCameraOverlayId());
			resourceStub.addResource(encounterStub.getPhotoOverlayId());
			resourceStub.addResource(encounterStub.getCasebookVideoId());
			resourceStub.addResource(encounterStub.getEntranceSound());
			resourceStub.addResource(encounterStub.getZoneEntranceSound());
		} 
		// Restores the enclosing encounter, so its remaining children and its endEncounter act on
		// it again.
		encounterStub = exclusiveEncounterParentStub;
		exclusiveEncounterParentStub = null;
	}
	
	public void startEncounter(Attributes attributes) throws SAXException {
		// An encounter inside an exclusiveEncounter creates no new stub; its children fill the
		// exclusive stub made at startExclusiveEncounter.
		if(exclusiveEncounterParentStub==null) encounterStub = new EncounterStub();
	}
	
	public void endEncounter() throws SAXException {
		if(resourceStub!=null){
			resourceStub.addResource(encounterStub.getCameraOverlayId());
			resourceStub.addResource(encounterStub.getPhotoOverlayId());
			resourceStub.addResource(encounterStub.getCasebookVideoId());
			resourceStub.addResource(encounterStub.getEntranceSound());
			resourceStub.addResource(encounterStub.getZoneEntranceSound());
		} 
		else if(caseStub!=null&&exclusiveEncounterParentStub==null){
			if(settingUpRandomEncountersGroup) randomEncountersGroup.add(encounterStub);
			else caseStub.addEncounter(encounterStub);
		}
	}
	
	
	public void startName(Attributes attributes) throws SAXException {
		// Does nothing by default
	}
	public void endName() throws SAXException {
		encounterStub.setName(getText());
	}
	
	public void startDescription(Attributes attributes) throws SAXException {
		// Does nothing by default
	}
	public void endDescription() throws SAXException {
		encounterStub.setDescription(getText());
	}

	public void startPostName(Attributes attributes) throws SAXException {
		// Does nothing by default
	}
	public void endPostName() throws SAXException {
		encounterStub.setPostName(getText());
	}
	public void startPostDescription(Attributes attributes) throws SAXException {
		// Does nothing by default
	}
	public void endPostDescription() throws SAXException {
		encounterStub.setPostDescription(getText());
	}
	public void startLocationID(Attributes attributes) throws SAXException {
		// Does nothing by default
	}
	public void endLocationID() throws SAXException {
		// Looks up a location the case registered earlier; an unknown ID gives null from the map.
		// This is skipped in resource mode.
		if(caseStub!=null) encounterStub.setLocation(caseStub.getLocation(getText()));
	}
	public void endRange(){
		int range = Integer.parseInt(getText());
		// Only the top of path is checked, so a range directly under visual or soundEffect is
		// stored and any other range is parsed and dropped. Empty text makes parseInt throw.
		if(path.peek().equals("visual")) encounterStub.setVisualRange(range);
		else if(path.peek().equals("soundEffect")) encounterStub.setSoundRange(range);
	}
	
	public void endBearing(){
		encounterStub.setBearing(Integer.parseInt(getText()));
	}
	
	public void endAngle(){
		encounterStub.setAngle(Integer.parseInt(getText()));
	}
	
	
	public void endCameraImageID(){
		String uuid = getText();
		// An empty or blank ID is ignored and leaves the stub's earlier value. The pack is passed
		// with the ID.
		if(uuid!=null&&uuid.length()>0){
			encounterStub.setCameraOverlayId(pack, uuid);
			// The effect is cleared only after use. With an empty ID it stays set until the next
			// cameraImageID start tag overwrites it.
			if(cameraOverlayEffect!=null){
				encounterStub.setCameraOverlayEffect(cameraOverlayEffect);
				cameraOverlayEffect = null;
			}
		}
	}
	
	public void endPhotoImageID(){
		String uuid = getText();
		if(uuid!=null&&uuid.length()>0){
			encounterStub.setPhotoOverlayId(pack, uuid);
		}
	}
	
	public void endCasebookVideoID(){
		String uuid = getText();
		if(uuid!=null&&uuid.length()>0){
			encounterStub.setCasebookVideoId(pack, uuid);
		}
	}	
	
	public void endEntranceSoundID(){
		String uuid = getText();
		if(uuid!=null&&uuid.length()>0){
			encounterStub.setEntranceSound(pack, uuid);
		}
	}	
	
	public void endZoneEntranceSoundID(){
		String uuid = getText();
		if(uuid!=null&&uuid.length()>0){
			encounterStub.setZoneEntranceSound(pack, uuid);
		}
	}	

	
	
	public void endSoundPadID(){
		// Looks up the sound pad by ID among those the case registered, in case mode only; an
		// unknown ID gives null.
		if(caseStub!=null) encounterStub.setSoundPadStub(caseStub.getSoundPad(getText()));
	}
	


	public void end() throws SAXException{
		// Does nothing by default
	}
	
	public String getText(){
		return text.toString().trim();
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may split one element's text across several calls, and appending joins the pieces.
		text.write(ch, start, length);
	}

}
