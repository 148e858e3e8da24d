package com.ebay.app.data.workers;

import com.ebay.app.data.helpers.AttributeDataManagerHelper;

/**
 * The database worker class that handles attribute values selected when a listing is currently being searched for.
 */
public class SearchAttributeDBWorker extends AttributeDBWorker {
	
	/**
	 * Creates a worker class for the search attribute table. 
	 */
	public SearchAttributeDBWorker() {
		// Points the inherited worker at the search table, so search selections stay apart from
		// those made while posting.
		this.tableName = AttributeDataManagerHelper.SEARCH_TABLE_NAME;
	}
}
