/*
 * Holds the version, OS and locale given at construction, plus a message that is set separately.
 * Only message has a setter, so the other three stay as constructed, and toString prints all four
 * in quotes, null included.
 */
package com.ebay.app.model;

public class App {
	private String version;
	private String os;
	private String locale;
	private String message;
	
	public App() {
		super();
	}
	
	public App(String aVersion, String aOS, String aLocale) {
		super();
		version = aVersion;
		os = aOS;
		locale = aLocale;
	}
	
	public void setMessage(String aMessage) {
		message = aMessage;
	}
	
    public String getVersion() {
        return version;
    }

    public String getOS() {
        return os;
    }
    
    public String getLocale() {
    	return locale;
    }
    
    public String getMessage() {
    	return message;
    }
    public String toString() {
    	return "App " + "version='" + version + "' os='" + os + "' locale='" + locale +
    			"' message='" + message + "'";
    }
}
