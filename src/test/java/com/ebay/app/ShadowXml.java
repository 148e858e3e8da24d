/*
 * Replaces android.util.Xml.parse(String, ContentHandler) under Robolectric. The @Implements and
 * @Implementation annotations make calls to that method run this body instead, which feeds the
 * whole string to a JDK SAX reader that reports its events to the given handler.
 */
package com.ebay.app;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

/**
 * The host's part of android.util.Xml.parse: a phone parses with its native Expat library, which
 * Robolectric lacks; this hands the same namespace-aware SAX parse to the JDK's parser.
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
        try {
            // Naming the factory class picks the JDK's built-in Xerces whatever other SAX parser
            // is on the classpath; the null class loader means the system one.
            SAXParserFactory factory = SAXParserFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", null);
            // With namespace awareness on, handlers receive namespace URIs and local names.
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.parse(new InputSource(new StringReader(xml)));
        } catch (IOException | javax.xml.parsers.ParserConfigurationException e) {
            // I/O and configuration failures are wrapped, so callers only ever see the
            // SAXException the method declares.
            throw new SAXException(e);
        }
    }
}
