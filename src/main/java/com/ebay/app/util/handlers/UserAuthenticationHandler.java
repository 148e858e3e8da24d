/*
 * Builds a UserAuthentication from SAX events: an opening user-login tag creates the object, and
 * closing id, email and token tags copy the text collected since the last opening tag into its
 * userId, email and token fields. The text buffer is shared by all three callbacks and replaced at
 * every opening tag, so a value is read whole only when its element holds plain text. Elements
 * that close before any user-login has opened are ignored, and a second user-login replaces the
 * object with an empty one.
 */
package com.ebay.app.util.handlers;

import com.ebay.app.model.UserAuthentication;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fills a UserAuthentication from the reply to users/login: the user-login element with its id,
 * email and token elements.
 */
public class UserAuthenticationHandler extends DefaultHandler
{
    private UserAuthentication userAuthentication;

    // Tags in the user login reply
    private static final String USER_LOGIN_TAG = "user-login";
    private static final String ID_TAG = "id";
    private static final String EMAIL_TAG = "email";
    private static final String TOKEN_TAG = "token";

    // Define the indices of tags in the tagMap
    private static final int USER_LOGIN = 0;
    private static final int ID = 1;
    private static final int EMAIL = 2;
    private static final int TOKEN = 3;

    // Map of tag names for quick retrieval
    private static final HashMap<String, Integer> tagMap = new HashMap<String, Integer>(4);

    static {
        tagMap.put(USER_LOGIN_TAG, Integer.valueOf(USER_LOGIN));
        tagMap.put(ID_TAG, Integer.valueOf(ID));
        tagMap.put(EMAIL_TAG, Integer.valueOf(EMAIL));
        tagMap.put(TOKEN_TAG, Integer.valueOf(TOKEN));
    }

    private StringBuilder charBuffer;

    /**
     * Null until a user-login element has opened.
     */
    public UserAuthentication getUserAuthentication() {
        return userAuthentication;
    }

    public UserAuthenticationHandler() {
    }

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Reset before the tag check, so text from elements that are not in tagMap never carries
        // into the next known one.
        charBuffer = new StringBuilder();

        // Check if this tag is one of those needed
        if (tagMap.containsKey(localName) == false) {
            return;
        }

        switch (tagMap.get(localName)) {
            case USER_LOGIN:
                userAuthentication = new UserAuthentication();
                break;
        }
    }

    @Override
    public final void endElement(String uri, String localName, String qName) throws SAXException {
        // Check if this tag is one of those needed
        if (tagMap.containsKey(localName) == false || userAuthentication == null) {
            return;
        }

        switch (tagMap.get(localName)) {
            case ID:
                // Values are stored as read, without trimming, so whitespace around the text in
                // the reply stays in the field.
                userAuthentication.userId = charBuffer.toString();
                break;

            case EMAIL:
                userAuthentication.email = charBuffer.toString();
                break;

            case TOKEN:
                userAuthentication.token = charBuffer.toString();
                break;
        }
    }

    @Override
    public final void characters(char ch[], int start, int length) throws SAXException {
        if (charBuffer != null)
            charBuffer.append(ch, start, length);
    }
}
