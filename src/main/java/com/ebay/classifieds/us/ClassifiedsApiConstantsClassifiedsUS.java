/*
 * Splits a host:port server address and sets the base class's API fields, so plain and secure
 * requests both go over HTTP to that host, port and the api/ path, with email-based user login and
 * no hashed or HTTP authentication.
 */
package com.ebay.classifieds.us;

import com.ebay.app.networking.api.ClassifiedsApiConstants;

/**
 * Access constants of the US site's Classifieds API, served at "http://host:port/api/".
 * Users authenticate with their email and the token returned by users/login; no HTTP
 * authentication is used, so no API credentials are needed (the crypto file fallback applies).
 */
public class ClassifiedsApiConstantsClassifiedsUS extends ClassifiedsApiConstants
{
	/**
	 * @param serverAddress
	 *            "host:port" of the server; without a port, 80 is used
	 */
	public ClassifiedsApiConstantsClassifiedsUS(String serverAddress)
	{
		int colon = serverAddress.lastIndexOf(':');
		// The last colon splits host from port, so localhost:8080 gives host localhost and port
		// 8080. A port part that is not a number, or is empty as in "host:", makes
		// Integer.parseInt throw NumberFormatException.
		String host = colon < 0 ? serverAddress : serverAddress.substring(0, colon);
		int port = colon < 0 ? 80 : Integer.parseInt(serverAddress.substring(colon + 1));

		apiProtocol = PROTOCOL_HTTP;
		apiSecureProtocol = PROTOCOL_HTTP;
		apiHost = host;
		apiSecureHost = host;
		apiPort = port;
		apiSecurePort = port;
		apiPath = "api/";

		supportsUserAuthenticationAPI = true;
		userAuthenticationMethod = UserAuthenticationMethod.Email;
		hashedAuthMethod = UserAuthenticationHashMethod.None;
		httpAuthMethod = HttpAuthMethod.None;
		supportsReturnDataLimiting = true;

		// seconds
		connectTimeout = 30;
		socketTimeout = 60;
	}
}
