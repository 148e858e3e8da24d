/*
 * Fetches statistics for a list of ads owned by the logged-in user in one GET call. The
 * constructor keeps the AdList and builds the URL from the user name and a comma-joined id list.
 * processReply hands the reply and that same AdList to the parser, and a 401 is reported as a
 * session timeout.
 */
package com.ebay.app.networking.api;

import com.ebay.app.model.Ad;
import com.ebay.app.model.AdList;
import com.ebay.app.util.handlers.XMLParser;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.ebay.apache.http.HttpResponse;
import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.ebay.apache.http.impl.client.AbstractHttpClient;
import org.xml.sax.SAXException;

public class GetAdsStatsRequest extends ClassifiedsApi<AdList> {

    private AdList adList = null;

    public AdList getAds() {
        return adList;
    }

    public GetAdsStatsRequest(AdList adList) {
        this.adList = adList;

        StringBuilder adIds  = new StringBuilder();
        // Commas go only between ids, so ids 4, 7 and 9 become "4,7,9". An empty list leaves
        // adIds= with no value.
        for(int i = 0; i < adList.getAdList().size(); i++) {
            adIds.append(adList.getAdList().get(i).getId());
            if (i+1 != adList.getAdList().size()) {
                adIds.append(',');
            }
        }

        this.init("GET", ClassifiedsApiConstants.getInstance().apiVersion);

        this.url += "users/" + UserManager.getInstance().getLoggedInUsername() + "/stats?adIds=" + adIds.toString();
    }

    @Override
    public void addHttpHeaders(HttpRequestBase post) throws Exception {
        super.addHttpHeaders(post);

        // Add the user authorization header.
        post.setHeader("X-ECG-Authorization-User", getUserLoginCredentials());
    }

    @Override
    public AdList processReply() throws ParserConfigurationException, SAXException, IOException {
        AdList adListResponse = XMLParser.parseAdStatsResponse(getResultStream(), adList);
        getResultStream().close();

        return adListResponse;
    }

    @Override
    public boolean onHTTP401(AbstractHttpClient httpClient, HttpResponse response, InputStream in) {
        setSessionTimeoutError();
        return false;
    }
}
