/*
 * Parses an XML string by building a new namespace-aware SAX reader on each call, attaching the
 * caller's content handler and feeding it the text through a StringReader. Reader setup errors and
 * read errors both reach the caller as SAXException.
 */
package com.cydavel.animeradio;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Robolectric has no Expat, which android.util.Xml.parse uses on a device: the JDK's
 * namespace-aware SAX parser does that work here.
 */
@Implements(android.util.Xml.class)
public class ShadowXml {

	@Implementation
	protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// With namespace awareness on, startElement receives namespace URIs and local names,
			// not only qualified names.
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			reader.parse(new InputSource(new StringReader(xml)));
		} catch (IOException e) {
			// Wrapping keeps the platform method's signature, which declares only SAXException.
			throw new SAXException(e);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}
}
