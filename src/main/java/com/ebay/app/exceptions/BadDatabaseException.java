/*
 * A checked exception with no message or cause, so its type alone tells callers the check failed.
 */
package com.ebay.app.exceptions;

/**
 * Thrown when a bundled seed database does not have the schema version the app expects.
 */
public class BadDatabaseException extends Exception {

    private static final long serialVersionUID = 1L;

    public BadDatabaseException() {
        super();
    }
}
