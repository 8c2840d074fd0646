/*
 * Collects the soundID entries of a randomizedSounds element into the SoundPadStub it was given.
 * Each id is turned into a sound file name using the pack name. Control goes back to the parent
 * when randomizedSounds closes.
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
 * Class to handle randomised sound tags from GHML file
 * 
 *
 */
public class RandomizedSoundsHandler extends DefaultHandler {
	

	private CharArrayWriter text;
	private Stack<String> path;
	private SoundPadStub soundPadStub;
	private DefaultHandler parent;
	private SAXParser parser;
	private String pack;
	
	public RandomizedSoundsHandler(Stack<String> path, String pack, SoundPadStub soundPadStub, Attributes attributes, SAXParser parser, DefaultHandler parent) throws SAXException {
		
		text = new CharArrayWriter();
		this.path = path;
		this.pack = pack;
		this.soundPadStub = soundPadStub;
		this.parent = parent;
		this.parser = parser;
		
		start(attributes);
	}
	
	public void start(Attributes attributes) throws SAXException {
		
	}
	
	public void end() throws SAXException {
		
	}
	
	public void startSoundID(Attributes attributes) throws SAXException {
		
	}
	
	public void endSoundID() throws SAXException {
		
		// Through SoundPadStub.addSound, trimmed text such as knock with pack p becomes
		// p_audio.knock.mp3. An id that already contains a dot is kept as written.
		soundPadStub.addSound(pack, getText());
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		
		text.reset();
		
		if(localName.equals("soundID")) {
			
			startSoundID(attributes);
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		
		if(localName.equals("randomizedSounds")) {
			
			end();
			
			// Pops the entry SoundPadHandler pushed before installing this handler, then
			// reinstalls SoundPadHandler so it receives the later soundPad children.
			path.pop();
			
			parser.getXMLReader().setContentHandler(parent);
			
		} else if(localName.equals("soundID")) {
			
			endSoundID();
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
