/*
 * A checked exception with no message or cause; a caller catches it to skip the attribute.
 */
package com.ebay.app.exceptions;

/**
 * Thrown when an attribute has no value to send, so it is left out of the request.
 */
public class BlankOptionalAttributeException extends Exception {

    private static final long serialVersionUID = 1L;

    public BlankOptionalAttributeException() {
        super();
    }
}
