package com.calladex.core.game.ghml.parser;

import java.io.CharArrayWriter;
import java.util.Stack;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handles a case element. It passes the locations, soundPads and action subtrees to child
 * handlers, which give control back on their closing tags.
 */
public class CaseHandler extends DefaultHandler{

	private CaseStub caseStub;
	private ResourceStub resourceStub;
	private CharArrayWriter text = new CharArrayWriter();
	private SAXParser parser;
	private Stack<String> path; 
	private DefaultHandler parent;
	
	
	public CaseHandler(
			Stack<String> path, 
			CaseStub caseStub, 
			Attributes atts, 
			SAXParser parser, 
			DefaultHandler parent) throws SAXException{
		// Shared setup runs first, so start() sees the stub already assigned.
		this(path, parser, parent);
		this.caseStub = caseStub;
		start(atts);
	}
	public CaseHandler(
			Stack<String> path, 
			ResourceStub resourceStub, 
			Attributes atts, 
			SAXParser parser, 
			DefaultHandler parent) throws SAXException{
		this(path, parser, parent);
		this.resourceStub = resourceStub;
		start(atts);
	}
	
	private CaseHandler(Stack<String> path, SAXParser parser, DefaultHandler parent){
		this.path = path;
		this.parent = parent;
		this.parser = parser;
	}
	
	@Override
	public void startElement(String nsURI, String strippedName, String tagName,
			Attributes attributes) throws SAXException {
		// Clears the text buffer so each element starts with empty text.
		text.reset();
		
		if(strippedName.equals("locations")){
			startlocations(attributes);
			// Pushed before the child handler takes over, and popped by that handler on its
			// closing tag. Locations are handed off only in case mode, so only then is it pushed.
			if(caseStub!=null)path.push(strippedName);
			if(caseStub!=null)parser.getXMLReader().setContentHandler(new LocationsHandler(path, caseStub, attributes, parser, this));
		}
		else if(strippedName.equals("soundPads")){
			startsoundPads(attributes);
			path.push(strippedName);
			// Each public constructor sets only one of the stubs, so at most one of these two
			// handlers is installed.
			if(resourceStub!=null)parser.getXMLReader().setContentHandler(new SoundPadHandler(path, resourceStub, attributes, parser, this));
			if(caseStub!=null)parser.getXMLReader().setContentHandler(new SoundPadHandler(path, caseStub, attributes, parser, this));
		}
		else if(strippedName.equals("action")){
			startaction(attributes);
			path.push(strippedName);
			if(resourceStub!=null)parser.getXMLReader().setContentHandler(new ActionHandler(path, resourceStub, attributes, parser, this));
			if(caseStub!=null)parser.getXMLReader().setContentHandler(new ActionHandler(path, caseStub, attributes, parser, this));
		}
	}

	@Override
	public void endElement(String nsURI, String strippedName, String tagName)
			throws SAXException {
		// Pops this element's path entry and returns events to parent.
		if(strippedName.equals("case")){
			end();
			path.pop();
			parser.getXMLReader().setContentHandler(parent);
		}
	}
	public void start(Attributes attributes) throws SAXException{
		// Does nothing by default
	}
	/**
	 * Indicates the beginning of the locations XMLNode
	 * @param attributes
	 */
	public void startlocations(Attributes attributes) throws SAXException{
		// Does nothing by default
	}

	/**
	 * Indicates the beginning of the soundPads XMLNode
	 * @param attributes
	 */
	public void startsoundPads(Attributes attributes) throws SAXException{
		// Does nothing by default
	}

	/**
	 * Indicates the beginning of the action XMLNode
	 * @param attributes
	 */
	public void startaction(Attributes attributes) throws SAXException{
		// Does nothing by default
	}
	
	/**
	 * Indicates the beginning of the info XMLNode
	 * @param attributes
	 */
	public void startinfo(Attributes attributes) throws SAXException{
		// Does nothing by default
	}
	
	public void end() throws SAXException{
		// Does nothing by default
	}
	public String getText(){
		return text.toString().trim();
	}
	@Override
	public void characters(char[] ch, int start, int length) {
		text.write(ch, start, length);
	}

}
