/*
 * Builds one Location from a placemark's latitude and longitude children and stores it in the
 * CaseStub under the placemark's id when the placemark closes. LocationsHandler creates this
 * handler on the placemark opening tag, so the handler gets that tag's attributes through its
 * constructor and not through startElement.
 */
package com.calladex.core.game.ghml.parser;

import android.location.Location;

import java.io.CharArrayWriter;
import java.util.Stack;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * Class to handle placemark tag from GHML file
 * 
 *
 */
public class PlacemarkHandler extends DefaultHandler {
	

	private CharArrayWriter text;
	private Stack<String> path;
	private DefaultHandler parent;
	private SAXParser parser;
	private String id;
	private Location location;
	private CaseStub caseStub;
	
	public PlacemarkHandler(Stack<String> path, CaseStub caseStub, Attributes attributes, SAXParser parser, LocationsHandler parent) throws SAXException {
		
		text = new CharArrayWriter();
		this.path = path;
		this.caseStub = caseStub;
		this.parent = parent;
		this.parser = parser;
		
		start(attributes);
	}
	
	public void start(Attributes attributes) throws SAXException {
		
		// A fresh Location is made for each placemark. A coordinate stays at the Location default
		// of 0.0 unless its element appears.
		location = new Location("");
		// getValue with an empty namespace URI matches an id attribute that has no prefix. If the
		// attribute is absent, id is null.
		id = attributes.getValue("", "id");
	}
	
	public void end() throws SAXException {
		
		caseStub.addLocation(id, location);
	}
	
	public void startLatitude(Attributes attributes) throws SAXException {
		
	}
	
	public void endLatitude() throws SAXException {
		
		// The text must be a decimal number such as 51.5. Anything else makes parseDouble throw
		// NumberFormatException, which propagates out of the parse.
		location.setLatitude(Double.parseDouble(getText()));
	}


	public void startLongitude(Attributes attributes) throws SAXException {
		
	}
	
	public void endLongitude() throws SAXException {
		
		location.setLongitude(Double.parseDouble(getText()));
	}


	
	
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		
		text.reset();
		
		if(localName.equals("latitude")) {
			
			startLatitude(attributes);
			
		} else if(localName.equals("longitude")) {
			
			startLongitude(attributes);
		}
		
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		
		// The placemark check is a separate if, but the names differ, so at most one branch runs
		// for each tag.
		if(localName.equals("placemark")) {
			
			end();
			
			path.pop();
			
			parser.getXMLReader().setContentHandler(parent);
			
		} if(localName.equals("latitude")) {
			
			endLatitude();
			
		} else if(localName.equals("longitude")) {
			
			endLongitude();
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
