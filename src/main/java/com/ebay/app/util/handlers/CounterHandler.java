/*
 * Reads the adId, type and value elements of a counter element into a Counter object. A new
 * Counter is created at each opening counter tag, so after a document with several counters
 * getCounter returns only the last one; child elements that close before the first counter opens
 * are ignored.
 */
package com.ebay.app.util.handlers;

import com.ebay.app.model.Counter;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class CounterHandler extends DefaultHandler {
	private static final String         COUNTER_TAG = "counter";
	private static final String         ADID_TAG    = "adId";
	private static final String         TYPE_TAG    = "type";
	private static final String         VALUE_TAG   = "value";

	private static final int            COUNTER     = 1;
	private static final int            ADID        = 2;
	private static final int            TYPE        = 3;
	private static final int            VALUE       = 4;

	private static final HashMap<String, Integer> tagMap    = new HashMap<String, Integer>(28);
	static {
		tagMap.put(COUNTER_TAG, COUNTER);
		tagMap.put(ADID_TAG,    ADID);
		tagMap.put(TYPE_TAG,    TYPE);
		tagMap.put(VALUE_TAG,   VALUE);
	}

	private Counter                     counter;

	private StringBuilder charBuffer;

	/**
	 * The reader argument is neither stored nor used.
	 */
	public CounterHandler(XMLReader r) {
	}

	/**
	 * Null until a counter element has opened.
	 */
	public Counter getCounter() {
	    return counter;
	}

	@Override
	public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		charBuffer = new StringBuilder();

		if(tagMap.containsKey(localName)) {
			switch(tagMap.get(localName)) {
				case COUNTER: {
					// Replaces any earlier Counter rather than adding to it.
					counter = new Counter();
					break;
				}
			}
		}
	}

	@Override
	public final void endElement(String uri, String localName, String qName) throws SAXException {

		if(tagMap.containsKey(localName)) {
			switch(tagMap.get(localName)) {
				case ADID: {
					// Children that close before any counter opened find counter null and are
					// skipped.
					if (counter != null) {
						counter.setAdId(charBuffer.toString());
					}
					break;
				}

				case TYPE: {
					if (counter != null) {
						counter.setType(charBuffer.toString());
					}
					break;
				}

				case VALUE: {
					if (counter != null) {
						counter.setValue(charBuffer.toString());
					}
					break;
				}
			}
		}
	}
	
	@Override
	public final void characters(char[] ch, int start, int length) throws SAXException {
		// Text before the first opening tag is dropped because the buffer does not exist yet.
		if(charBuffer != null) {
			charBuffer.append(ch, start, length);
		}
	}
}
