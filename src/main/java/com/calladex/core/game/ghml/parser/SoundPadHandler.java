/*
 * Reads the soundPad elements inside a soundPads element and builds one SoundPadStub per pad from
 * its behaviour attribute, its interval and crossfade children and a nested randomizedSounds list.
 * In resource mode, a finished pad's sound file names are added to a ResourceStub. In case mode,
 * the whole pad is stored in a CaseStub under its id. Control returns to the parent when soundPads
 * closes.
 */
package com.calladex.core.game.ghml.parser;

import java.io.CharArrayWriter;
import java.util.Stack;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * Class to handle sound pad tags from GHML file
 * 
 *
 */
public class SoundPadHandler extends DefaultHandler {
	

	private CharArrayWriter text;
	private Stack<String> path;
	private DefaultHandler parent;
	private SAXParser parser;
	private String id;
	private SoundPadStub soundPadStub;
	private String pack;
	private CaseStub caseStub;
	private ResourceStub resourceStub;

	/**
	 * Each constructor sets exactly one of caseStub and resourceStub and takes pack from it.
	 * endSoundPad picks its action by which one is set.
	 */
	public SoundPadHandler(Stack<String> path, CaseStub caseStub, Attributes attributes, SAXParser parser, DefaultHandler parent) throws SAXException {
		
		text = new CharArrayWriter();
		this.path = path;
		pack = caseStub.getPack();
		this.caseStub = caseStub;
		this.parent = parent;
		this.parser = parser;
		
		start(attributes);
	}
	
	public SoundPadHandler(Stack<String> path, ResourceStub resourceStub, Attributes attributes, SAXParser parser, DefaultHandler parent) throws SAXException {
		
		text = new CharArrayWriter();
		this.path = path;
		pack = resourceStub.getPack();
		this.resourceStub = resourceStub;
		this.parent = parent;
		this.parser = parser;
		
		start(attributes);
	}
	
	public void start(Attributes attributes) throws SAXException {
		
	}
	
	public void end() throws SAXException {
		
	}
	
	public void startSoundPad(Attributes attributes) throws SAXException {
		
		// A new stub is made for each pad. The soundPad opening tag has to come before its
		// interval, crossfade or randomizedSounds children, because those write into this stub.
		// Any behaviour other than hotCold, or none, leaves hotCold false.
		soundPadStub = new SoundPadStub();
		id = attributes.getValue("", "id");
		
		String behaviour = attributes.getValue("", "behaviour");
		if(behaviour != null && behaviour.equals("hotCold")) {
			
			soundPadStub.setHotCold(true);
		}
	}
	
	public void endSoundPad() throws SAXException {
		
		// In resource mode, each name such as p_audio.knock.mp3 is recorded. In case mode, the pad
		// is stored even if its sound list is empty.
		if(soundPadStub.getSounds() != null) {
			
			if(resourceStub != null) {
				
				for(String sfx:soundPadStub.getSounds()) {
					
					resourceStub.addResource(sfx);
				}
				
			} else if(caseStub != null) {
				
				caseStub.addSoundPad(id, soundPadStub);
			}
		}
	}	
	

	private void startInterval(Attributes attributes) {
		
		
	}
	
	private void endInterval() throws SAXException {
		
		// The text must be a whole number, such as 3000; other text makes parseInt throw
		// NumberFormatException.
		soundPadStub.setInterval(Integer.parseInt(getText()));
	}	
	

	private void startCrossfade(Attributes attributes) {
		
		
	}
	
	private void endCrossfade() throws SAXException {
		
		// Crossfade is turned on only when a crossfade element is present; for example, one
		// holding 500 sets the duration to 500. Without the element, the stub keeps false and
		// 1000.
		soundPadStub.setCrossfade(true);
		soundPadStub.setCrossfadeDuration(Integer.parseInt(getText()));
	}
	
	
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		
		text.reset();
		
		if(localName.equals("soundPad")) {
			
			startSoundPad(attributes);
			
		} else if(localName.equals("interval")) {
			
			startInterval(attributes);
			
		} else if(localName.equals("crossfade")) {
			
			startCrossfade(attributes);
			
		} else if(localName.equals("randomizedSounds")) {
			
			// The name is pushed here and popped by RandomizedSoundsHandler, which adds its sounds
			// straight into the current pad's stub.
			path.push(localName);
			
			RandomizedSoundsHandler handler = new RandomizedSoundsHandler(path, pack, soundPadStub, attributes, parser, this);
			
			parser.getXMLReader().setContentHandler(handler);
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		
		if(localName.equals("soundPads")) {
			
			end();
			
			path.pop();
			
			parser.getXMLReader().setContentHandler(parent);
		}
		
		if(localName.equals("soundPad")) {
			
			endSoundPad();
			
		} else if(localName.equals("interval")) {
			
			endInterval();
			
		} else if(localName.equals("crossfade")) {
			
			endCrossfade();
		}
	}
	
	public String getText() {
		
		return text.toString().trim();
	}
	
	@Override
	public void characters(char[] cs, int offset, int len) {
		
		text.write(cs, offset, len);
	}
}
