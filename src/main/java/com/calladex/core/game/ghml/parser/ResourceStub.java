/*
 * Turns resource ids into file names and collects those names, grouped by the part before the
 * first dot, while a case's resource list is parsed. loadResources stores the pack and runs a
 * GHMLParser in resource mode. During that parse, SoundPadHandler calls addResource with names
 * built by getResourceName.
 */
package com.calladex.core.game.ghml.parser;

import com.calladex.core.state.CaseResourcesStorage;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;

import org.xml.sax.SAXException;

/**
 * 
 * Data stub to hold properties of resources files elements
 * 
 *
 */
public class ResourceStub {
	
	public final static int SOUND = 0;
	public final static int IMAGE = 1;
	public final static int VIDEO = 2;
	
	/**
	 * In each pair, the first entry is the suffix added to the pack name and the second is the
	 * extension added to the id. Video also uses the images suffix.
	 */
	private static final String[] sound = { "_audio", ".mp3" };
	private static final String[] image = { "_images", ".png" };
	private static final String[] video = { "_images", ".mp4" };
	
	private String pack;
	
	private HashMap<String, LinkedList<String>> resources;
	
	public ResourceStub() {
		resources = new HashMap<String, LinkedList<String>>();
	}
	
	public void loadResources(String pack, UUID uuid) {
		
		// The pack is set before parsing because SoundPadHandler's resource constructor reads
		// getPack.
		this.pack = pack;
		
		GHMLParser ghmlParser = new GHMLParser();
		try {
			ghmlParser.parseResources(this, CaseResourcesStorage.getResources().getCase(uuid));
		} catch (SAXException e) {
			// Parse errors are only printed, and entries added before the failure stay in the map.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static String getResourceName(String pack, String resourceId, int type) {
		
		String name;
		String extension;
		
		// Without a dot, pack p and id knock as SOUND give p_audio.knock.mp3; any type other than
		// SOUND or IMAGE uses the video pair. With a dot, the id is split at its first dot and
		// joined again, so it comes back unchanged.
		if(resourceId.indexOf(".") == -1) {
			
			name = pack + (type==SOUND?sound[0]:(type==IMAGE?image[0]:video[0]));
			extension = resourceId + (type==SOUND?sound[1]:(type==IMAGE?image[1]:video[1]));
			
		} else {
			
			name = resourceId.substring(0, resourceId.indexOf("."));
			extension = resourceId.substring(resourceId.indexOf(".")+1);
		}
		
		return name + "." + extension;
	}
	
	public void addResource(String resourceName) {
		
		if(resourceName == null) {
			
			return;
		}
		
		// Splits at the first dot, so p_audio.knock.mp3 gives the key p_audio and the entry
		// knock.mp3. Every getResourceName result contains a dot. Duplicate entries under a key
		// are skipped.
		String name = resourceName.substring(0, resourceName.indexOf("."));
		String extension = resourceName.substring(resourceName.indexOf(".")+1);
		
		if(resources.containsKey(name)) {
			
			LinkedList<String> extensions = resources.get(name);
			
			if(!extensions.contains(extension)) {
				
				extensions.add(extension);
			}
		} else {
			
			LinkedList<String> extensions = new LinkedList<String>();
			extensions.add(extension);
			resources.put(name, extensions);
		}
	}
	
	public HashMap<String, LinkedList<String>> getResources() {
		
		return resources;
	}
	
	public String getPack() {
		
		return pack;
	}
}
