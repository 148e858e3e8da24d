package com.ebay.android.frlib;

/**
 * Defines MTS callback functions
 */
public interface MTSListener {	
    /**
     *  Called after an MTS upload completes
     *  
     *  @param success true if this operation succeeded and data may be ignored, errorData may contain non-critical warnings
     *  @param sessionGuid guid of that tracking session
     *  @param guid guid of notifications
     *  @param jsonData json-encoded data retrieved from service
     *  @param errorData array of errors parsed from response
     */
	public void onUpload(boolean success, String sessionGuid, String guid, String jsonData, ErrorBase[] errorData);
}
