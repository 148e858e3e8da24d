package com.ebay.app.data.workers;

import com.ebay.app.data.helpers.AttributeDataManagerHelper;

/**
 * The database worker class that handles attribute values selected when a listing is currently being posted.
 */
public class PostAdAttributeDBWorker extends AttributeDBWorker {
	
	/**
	 * Creates a worker class for the post attribute table. 
	 */
	public PostAdAttributeDBWorker() {
		// Points the inherited worker at the post table. All other behavior comes from
		// AttributeDBWorker.
		this.tableName = AttributeDataManagerHelper.POST_TABLE_NAME;
	}
}
