/*
 * Gathers the text of every message element of an error reply as SAX events arrive: startElement
 * opens a fresh text buffer, characters fills it, and endElement appends the trimmed text to the
 * result when the closing tag's local name is message. The result stays null until the first
 * message closes, so getErrorMessage can tell a reply with no messages from one whose messages are
 * empty.
 */
package com.ebay.app.util.handlers;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the user-facing text of an API error reply: the text of every message element (of
 * api-error and field error elements alike), one per line. debug-message is not shown to users
 * and is skipped.
 */
public class PostAdErrorHandler extends DefaultHandler
{
    // Tags in api error replies
    private static final String MESSAGE_TAG = "message";

    // Define the indices of tags in the tagMap
    private static final int MESSAGE = 0;

    // Map of tag names for quick retrieval
    private static final HashMap<String, Integer> tagMap = new HashMap<String, Integer>(1);

    static {
        tagMap.put(MESSAGE_TAG, Integer.valueOf(MESSAGE));
    }

    /**
     * Created at the first closing message tag, and every later message is preceded by a newline,
     * so messages "A" and "B" give "A\nB".
     */
    private StringBuilder messages;

    private StringBuilder charBuffer;

    /**
     * The messages joined with newlines, or null when the reply holds none.
     */
    public String getErrorMessage() {
        return messages != null ? messages.toString() : null;
    }

    public PostAdErrorHandler() {
    }

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // The buffer restarts at every opening tag, so it holds the text of the element that just
        // closed.
        charBuffer = new StringBuilder();
    }

    @Override
    public final void endElement(String uri, String localName, String qName) throws SAXException {
        // Check if this tag is one of those needed
        if (tagMap.containsKey(localName) == false) {
            return;
        }

        switch (tagMap.get(localName)) {
            case MESSAGE:
                if (messages == null) {
                    messages = new StringBuilder();
                } else {
                    messages.append('\n');
                }
                // Whitespace around the text, such as indentation inside the element, is dropped;
                // an empty message still adds an empty line.
                messages.append(charBuffer.toString().trim());
                break;
        }
    }

    @Override
    public final void characters(char ch[], int start, int length) throws SAXException {
        // Text that arrives before the first opening tag finds no buffer and is dropped.
        if (charBuffer != null)
            charBuffer.append(ch, start, length);
    }
}
