/*
 * Reads the children of a locations element and hands each placemark to a new PlacemarkHandler,
 * which stores its coordinates in the CaseStub. Control goes back to the parent when locations
 * closes. Text between tags is buffered, but this class does not use it itself.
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
 * Class to handle locations tag from GHML file
 * 
 *
 */
public class LocationsHandler extends DefaultHandler {
	
	private CharArrayWriter text;
	private Stack<String> path;
	private DefaultHandler parent;
	private SAXParser parser;
	private CaseStub caseStub;
	
	public LocationsHandler(Stack<String> path, CaseStub caseStub, Attributes attributes, SAXParser parser, DefaultHandler parent) throws SAXException {
		
		text = new CharArrayWriter();
		this.path = path;
		this.caseStub = caseStub;
		this.parent = parent;
		this.parser = parser;
		
		start(attributes);
	}
	
	public void start(Attributes attributes) throws SAXException {
		
	}
	
	public void end() throws SAXException {
		
	}
	
	public void startPlacemark(Attributes attributes) throws SAXException {
		
	}
	
	public void endPlacemark() throws SAXException {
		
	}
	
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		
		// The buffer is cleared on every opening tag, so getText only holds text read since the
		// latest one.
		text.reset();
		
		if(localName.equals("placemark")) {
			
			startPlacemark(attributes);
			
			// The name is pushed before the child takes over, and PlacemarkHandler pops it on the
			// placemark closing tag, which keeps the shared path balanced.
			path.push(localName);
			
			PlacemarkHandler handler = new PlacemarkHandler(path, caseStub, attributes, parser, this);
			
			parser.getXMLReader().setContentHandler(handler);
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		
		// Pops one more entry off the shared path and reinstalls the parent, so later events go
		// back to the handler that created this one.
		if(localName.equals("locations")) {
			
			end();
			
			path.pop();
			
			parser.getXMLReader().setContentHandler(parent);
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
