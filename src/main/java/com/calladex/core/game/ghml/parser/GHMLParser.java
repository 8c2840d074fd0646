/*
 * Runs a SAX parse of a GHML stream and hands control to a CaseHandler when the case element
 * opens, filling either a ResourceStub or a CaseStub given by the caller. A stack of element names
 * is shared with every nested handler. The handlers take turns as the reader's content handler:
 * each one installs a child on an opening tag and restores its parent on the matching closing tag.
 */
package com.calladex.core.game.ghml.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * Class root handler to hold sub handlers and delegate initial load process
 * 
 *
 */
public class GHMLParser extends DefaultHandler {
	
	/**
	 * Each handler pushes an element name here before installing a child, and the child pops it on
	 * its closing tag; the same stack object is passed down the whole handler chain.
	 */
	private Stack<String> path;
	private SAXParser parser;
	private CaseStub caseStub;
	private ResourceStub resourceStub;
	
	public GHMLParser() {
		
		path = new Stack<String>();
	}
	
	private void parse(InputStream stream) throws SAXException, IOException {
		
		try {
			
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The handlers compare localName, which only a namespace-aware parser reports.
			factory.setNamespaceAware(true);
			
			try {
				
				// Turning off external entities stops the parser from loading outside content that
				// the document refers to.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				
			} catch (ParserConfigurationException | SAXException e) {
				
				// feature not supported by this parser, keep its defaults
			}
			
			parser = factory.newSAXParser();
			
		} catch (ParserConfigurationException e) {
			
			e.printStackTrace();
			
		} catch (FactoryConfigurationError e) {
			
			e.printStackTrace();
		}
		
		// This object is both the reader's content handler and the handler passed to parse, so
		// parsing always starts here before any delegation.
		parser.getXMLReader().setContentHandler(this);
		parser.parse(new InputSource(stream), this);
	}
	
	/*
	 * Basic resource parsing method
	 */
	public ResourceStub parseResources(ResourceStub resourceStub, InputStream stream) throws SAXException, IOException {
		
		// If both stubs have been set on the same instance, startElement takes the resource path.
		this.resourceStub = resourceStub;
		
		parse(stream);
		
		return this.resourceStub;
	}
	
	/*
	 * Basic case parsing method
	 */
	public CaseStub parseCase(CaseStub caseStub, InputStream stream) throws SAXException, IOException {
		
		this.caseStub = caseStub;
		
		parse(stream);
		
		return this.caseStub;
	}
	
	@Override
	public void startDocument() throws SAXException {
		
		
	}
	
	@Override
	public void endDocument() throws SAXException {
		
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		
		if(localName.equals("case")) {
			
			CaseHandler caseHandler;
			
			// Resource mode is chosen over case mode. If neither stub is set, the case element is
			// ignored and nothing is filled.
			if(resourceStub != null) {
				
				caseHandler = new CaseHandler(path, resourceStub, attributes, parser, this);
				
				path.push("case");
				
				parser.getXMLReader().setContentHandler(caseHandler);
				
			} else if(caseStub != null) {
				
				caseHandler = new CaseHandler(path, caseStub, attributes, parser, this);
				
				path.push("case");
				
				parser.getXMLReader().setContentHandler(caseHandler);
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		
	}
}
