package com.ebay.app.model;

/**
 * 
 * Contains information about if an event is being rate limited. 
 * 
 *
 */
public class RateLimitInfo {
	/** Indicates if action is allowed **/
	public static final String ALLOW = "ALLOW"; 
	/** Indicates if action is blocked due to rate limiting **/
	public static final String BLOCK = "BLOCK";
	

	/**
	 *	Indicates if action is allowed or blocked  
	 */
	public String action = BLOCK;
	
	/**
	 * 	Displayable error message for the blocked event.
	 */
	public String message = "Default blocking action";
	/**
	 * Indicates the actual value of the event being performed.
	 */
	public String value = "";

	/**
	 * The real event (action/verb) that is denied by rate limiting.  
	 *
	 */
	public static enum RateLimitEvent {
		/** Event where user is denied the phone call **/
		PHONE_CALL,
		/** Event where user is denied the SMS **/
		SMS;

		@Override
		public String toString(){
			// This gives a readable label, not the constant name. "Unknown" is returned only for a
			// constant that has no case here.
			String actionString = "Unknown";
			switch(this){
			case PHONE_CALL:
				actionString = "Phone Call";
				break;
			case SMS:
				actionString = "SMS";
				break;
			}
			return actionString;
		}
	};
	
    /**
     * The check is case-insensitive, so "allow" also passes. Any other value, including null or
     * the BLOCK default, means blocked.
     */
    public boolean isAllowed() {
        return (ALLOW.equalsIgnoreCase(action));
    }
}
