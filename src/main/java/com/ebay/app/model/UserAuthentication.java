/*
 * Plain holder with public fields, filled and read directly with no checks.
 */
package com.ebay.app.model;

/**
 * The reply to a user login: the user's id, email and session token.
 */
public class UserAuthentication {
    public String userId;
    public String email;
    public String token;
}
