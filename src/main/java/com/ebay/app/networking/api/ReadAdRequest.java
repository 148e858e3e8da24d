/*
 * Fetches a single ad with a GET on "ads/{id}". When the API supports limiting returned data, the
 * wanted fields are listed one by one; otherwise the expanded ad is requested. processReply fills
 * the Ad given to the constructor in place, or a new Ad when only an id was given. getAdId answers
 * from whichever of the two is set.
 */
package com.ebay.app.networking.api;

import com.ebay.app.model.Ad;
import com.ebay.app.util.handlers.XMLParser;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.xml.sax.SAXException;

public class ReadAdRequest extends ClassifiedsApi<Ad> {

    private Ad ad = null;
    private String adId;

    /**
     * Clears any earlier error message on the ad, so a new read starts without it.
     */
    public ReadAdRequest(Ad ad) {
        super();
        init(ad.getId());

        this.ad = ad;
        ad.setErrorMessage(null);
    }

    public ReadAdRequest(String id) {
        super();
        this.adId = id;
        init(id);
    }

    /**
     * Calls super.init explicitly to set the method and base URL before the ad path is appended.
     */
    private void init(String id) {
        super.init("GET", ClassifiedsApiConstants.getInstance().apiVersion);
        this.url += "ads/" + id;

        if (ClassifiedsApiConstants.getInstance().supportsReturnDataLimiting) {
            addField("title");
            addField("price");
            addField("description");
            addField("category");
            addField("locations");
            addField("ad-address");
            addField("attributes");
            addField("creation-date-time");
            addField("start-date-time");
            addField("pictures");
            addField("ad-status");
            addField("ad-type");
            addField("phone");
            addField("link");
            addField("user-id");
            addField("rank");
            addField("view-ad-count");
            addField("features-active");
            addField("ad-external-reference-id");
            addField("replyTemplate");

        } else {
            // Without field limiting, the expanded form of the ad is asked for instead.
            httpURLParameters.put("_expanded", "true");
        }
    }

    @Override
    public void addHttpHeaders(HttpRequestBase request) throws Exception {
        super.addHttpHeaders(request);
        request.setHeader("descr_no_format", "true");
    }

    @Override
    public Ad processReply() throws ParserConfigurationException, SAXException, IOException {
        Ad returnAd;

        // Parsing into the caller's Ad updates the object that the caller already holds.
        if (ad != null) {
            XMLParser.parseAdDetailResponse(getResultStream(), ad);
            getResultStream().close();

            returnAd = ad;
        } else {
            Ad newAd = new Ad();
            XMLParser.parseAdDetailResponse(getResultStream(), newAd);
            getResultStream().close();

            returnAd = newAd;
        }

        return returnAd;
    }

    public String getAdId() {
        return ad != null ? ad.getId() : adId;
    }

    public Ad getAd() {
        return ad;
    }
}
