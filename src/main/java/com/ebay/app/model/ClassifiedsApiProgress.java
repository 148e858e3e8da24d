package com.ebay.app.model;

/**
 * Structure for Classifieds API Progress callbacks
 *
 */
public class ClassifiedsApiProgress {

	/** The API Client returns some sort of status message */
	public String message;

	/** Callback Object */
	public Object callbackObject;

	public int total;
	public int completed;
	public int failed;
	public int progress;

	/**
	 * Convert to a string.
	 * 
	 * @return the string.
	 */
	@Override
	public String toString() {
		// A non-null message switches to the message form; the four counters are printed only when
		// no message is set.
		if (message == null) {
			return "total: " + total + " completed: " + completed + " failed: "
					+ failed + " progress: " + progress;
		} else {
			return "message: '" + message + "' callbackObject: "
					+ callbackObject;
		}
	}
}
