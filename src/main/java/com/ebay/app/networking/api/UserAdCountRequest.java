/*
 * Reuses the search request to find ads owned by the given user IDs, asking only for ad IDs when
 * the server supports field limiting.
 */
package com.ebay.app.networking.api;

public class UserAdCountRequest extends SearchRequest {

    public UserAdCountRequest(String[] uids) {
        addUserIds(uids);
        if (ClassifiedsApiConstants.getInstance().supportsReturnDataLimiting) {
            addField("id");
        } else {
            this.httpURLParameters.put("_expanded", "true");
        }
    }
}
