package com.ebay.app.networking.api;

import android.content.Context;
import android.util.Log;

import com.ebay.app.crypto.CryptoReader;
import com.ebay.app.util.AppHelper;

import org.ebay.apache.http.client.methods.HttpRequestBase;

/**
 * This class holds all of the access constants required to access the
 * Classifieds REST APIs, eg. the hostnames, API credentials, and API version
 * number. This is used by the generic API Request object to build requests to
 * the appropriate address. It is intended to be overridden by a similar class
 * which holds site-specific data.
 *
 */
public abstract class ClassifiedsApiConstants
{
	public static final String PROTOCOL_HTTP = "http";
	public static final String PROTOCOL_HTTPS = "https";

	private static final String TAG = ClassifiedsApiConstants.class.getSimpleName();

	/**
	 * Null until setInstance is called. Request constructors dereference getInstance() right away,
	 * so it must be set before any request is built.
	 */
	private static ClassifiedsApiConstants singleton;

	/**
	 * Enumerates the types of HTTP authentication methods
	 */
	public static enum HttpAuthMethod
	{
		None,
		Basic,
		Digest,
	}

	/**
	 * Enumerates the types of user authentication methods
	 */
	public static enum UserAuthenticationMethod
	{
		None,
		Email,
		UserId
	}

	/**
	 * Enumerates the types of user authentication hashes
	 */
	public static enum UserAuthenticationHashMethod
	{
		None,
		SHA1Base64,
		MD5Base64,
		MD5Hex,
		AES
	}

	/**
	 * The host which should be used for REST API connections.
	 */
	public String apiHost;

	/**
	 * The port which should be used for REST API connections.
	 */
	public int apiPort;

	/**
	 * The protocol which should be used for REST API connections.
	 */
	public String apiProtocol = PROTOCOL_HTTP;

	/**
	 * The protocol which should be used for secure REST API connections.
	 */
	public String apiSecureProtocol = PROTOCOL_HTTPS;

	/**
	 * The host which should be used for secure REST API connections.
	 */
	public String apiSecureHost;

	/**
	 * The port which should be used for secure REST API connections.
	 */
	public int apiSecurePort;

	/**
	 * The API path component where the REST APIs reside
	 */
	public String apiPath;

	/**
	 * The path component for the currently live version of the API
	 */
	public String apiVersion;

	/**
	 * The credentials which should be provided with API requests. Each entry in
	 * this array should be an array of two strings.
	 */
	public String[][] apiCredentials;

	/**
	 * The realm which should be provided when authenticating with the REST API.
	 */
	public String apiRealm;

	/**
	 * Indicates the platform which is accessing the API.
	 */
	public String apiPlatformName;

	/**
	 * Indicates the type of user authentication method currently being used
	 */
	public UserAuthenticationMethod userAuthenticationMethod;

	/**
	 * Indicates the type of user authentication hash method currently being used
	 */
	public UserAuthenticationHashMethod hashedAuthMethod;

	/**
	 * The key used to encrypt the user password when hashedAuthMethod is AES.
	 */
	public String aesKey;

	/**
	 * Indicates whether the APIs being utilized to access this site support
	 * user authentication
	 */
	public boolean supportsUserAuthenticationAPI;

	/**
	 * Indicates whether the APIs being utilized to access this site support
	 * "ping" commands
	 */
	public boolean pingSupported;

	/**
	 * This value determines how long to wait when attempting to make a
	 * connection to the API servers.
	 */
	public int connectTimeout;

	/**
	 * This value determines how long an API operation can take from the
	 * connection being established to having all of the data received.
	 */
	public int socketTimeout;

	/**
	 * This flags whether the APIs support the "limit returned data" feature
	 */
	public boolean supportsReturnDataLimiting;

	/**
	 * This flags whether an API request's credentials can be used by other
	 * requests.
	 */
	public boolean reuseApiCredentials = true;

	/**
	 * This flags whether the app uses a proxy to communicate with the REST API
	 */
	public boolean useProxy = false;

	/**
	 * This provides the hostname of any proxy to communicate with the REST API
	 */
	public String proxyHost = "";

	/**
	 * This provides the port number of any proxy to communicate with the REST API
	 */
	public int proxyPort = 0;

	/**
	 * The method used to implement HTTP authentication to the Classifieds APIs
	 */
	public HttpAuthMethod httpAuthMethod = HttpAuthMethod.Digest;

	/**
	 * Only site-specific subclasses can create an instance.
	 */
	protected ClassifiedsApiConstants() {}

	/**
	 * Sets the instance which should be used by other classes.
	 * 
	 * @param inst
	 *            The site-specific instance
	 */
	public static void setInstance(ClassifiedsApiConstants inst)
	{
		// The last call wins. Every request built afterwards reads the new instance.
		singleton = inst;
	}

	/**
	 * Returns the instance of this class
	 * 
	 * @return The instance set by {@link #setInstance}
	 */
	public static ClassifiedsApiConstants getInstance()
	{
		return singleton;
	}

	/**
	 * Dumps the current instance's settings to the application log
	 */
	public static void dumpAllValues()
	{
		// Requires an instance to be set and apiCredentials to be non-null. A null array makes the
		// loop below throw.
		Log.v(TAG, "API Host = '" + getInstance().apiHost + "'");
		Log.v(TAG, "API Port = " + getInstance().apiPort);
		Log.v(TAG, "API Path = '" + getInstance().apiPath + "'");
		Log.v(TAG, "API Realm = '" + getInstance().apiRealm + "'");
		// Logs only the first string of each pair.
		for (String[] credPair : getInstance().apiCredentials)
		{
			// the secret half of the pair is masked
			Log.v(TAG, "API Credential = '" + credPair[0] + "' '****'");
		}
	}

	/**
	 * Allows each site to add specific headers
	 * @param req
	 *            The request to add headers to
	 */
	public void addSiteSpecficHTTPHeaders(HttpRequestBase req) {}

	/**
	 * Reads in the crypto data available in assets folder. This will attempt to
	 * read in the data from a file called apidata.txt.
	 * 
	 * @param context
	 *            An Android context which can be used to construct the
	 *            AssetManager used for reading the file
	 */
	public void readCryptoFile(Context context)
	{
		CryptoReader cryptoReader = new CryptoReader();
		// A null result means nothing could be read.
		String[][] creds = cryptoReader.readCryptoFile(context, "apidata.txt", AppHelper.getInstance().getServerKey());

		// A successful read replaces all existing credentials.
		if (creds != null)
		{
			apiCredentials = creds;
		}
		else
		{
			// Credentials loaded earlier survive a failed read. The placeholder is used only when
			// none exist.
			if (apiCredentials == null)
			{
				// fall back to a placeholder credential
				apiCredentials = new String[1][2];
				// Keeps the two-strings-per-entry shape that dumpAllValues indexes into.
				apiCredentials[0] = new String[] { "bogus", "bogus" };
			}
		}
	}
}
