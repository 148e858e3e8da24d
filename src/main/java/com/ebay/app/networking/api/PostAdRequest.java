/*
 * Posts a new ad in two phases. First, each picture that is not yet clean is uploaded on its own
 * by a PostAdImageRequest. Its callbacks call sendImage again to pick the next picture:
 * sendMessageSuccess directly, or retryUploadFailure or ignoreUploadFailure after onError.
 * imagePathIndex is the shared cursor for that scan. When no picture remains, the ad XML from
 * generateXMLContent goes through the base class to the receiver and method saved by sendMessage.
 * Progress and errors go out as ApiProgressRequest messages, only when a progress tag is set.
 */
package com.ebay.app.networking.api;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.ebay.app.R;
import com.ebay.app.exceptions.BlankOptionalAttributeException;
import com.ebay.app.model.Ad;
import com.ebay.app.model.AdPicture;
import com.ebay.app.model.AttributeData;
import com.ebay.app.model.PostAdData;
import com.ebay.app.networking.CommonApiBase;
import com.ebay.app.networking.ProgressCallback;
import com.ebay.app.networking.api.progress.ApiProgressRequest;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.PrefixPreferences;
import com.ebay.app.util.Utils;
import com.ebay.app.util.handlers.XMLParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.ebay.apache.http.HttpEntity;
import org.ebay.apache.http.HttpResponse;
import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.ebay.apache.http.entity.StringEntity;
import org.ebay.apache.http.impl.client.AbstractHttpClient;
import org.xml.sax.SAXException;

/***********************************************************
 * Structure of a Post Ad Request.
 ***********************************************************/

public class PostAdRequest extends ClassifiedsApi<Ad> implements ProgressCallback {
    /**
     * Negative so these codes can't be mistaken for the 0–100 upload percentages passed to
     * sendProgress.
     */
    public static final int POST_AD_PROGRESS = -1;
    public static final int CANCEL_COMPLETED_PROGRESS = -2;
    public static final int POST_AD_IMAGE_ERROR = -3;
    public static final int POST_AD_IMAGE_UPLOAD_DONE = -4;

    private PostAdData data;
    private Context context = AppHelper.getInstance();
    /**
     * Reported in every progress message; totalImages is fixed at construction, while sentImages
     * and failedImages grow as uploads finish or are skipped.
     */
    private int totalImages;
    private int sentImages;
    private int failedImages;
    /**
     * Index of the next image to check for upload
     */
    private int imagePathIndex;
    // message being sent on completion
    private Object finalReceiver;
    /**
     * With finalReceiver, saved by sendMessage(receiver, method) and handed to the base send once
     * all pictures are done; both stay null when the no-argument sendMessage is used.
     */
    private String finalMethod;
    protected String adId;

    /***********************************************************
     * Constructor for posting a new ad. Images that still need to be uploaded are counted here.
     * 
     * @param adData
     ***********************************************************/

    public PostAdRequest(PostAdData adData) {
        super();
        init("POST", ClassifiedsApiConstants.getInstance().apiVersion);
        this.url += "ads";

        // "0" marks a new ad in the id attribute written by commonXMLAttributes.
        adId = "0";
        data = adData;

        List<AdPicture> adImages = adData.getAdImages();

        if (adImages != null) {
            for (AdPicture pic : adImages) {
                // check to see if the image path is new and needs to be pushed to the server
                if (!pic.isClean()) {
                    // Only pictures still needing upload are counted, so an ad whose pictures are
                    // all clean reports a total of 0.
                    totalImages++;
                }
            }
        }
    }

    /**
     * Overrides the base send so the ad itself is held back until every picture has been handled.
     */
    @Override
    public void sendMessage() {
        imagePathIndex = 0;

        resetImageData();
        sendImage();
    }

    @Override
    public void sendMessage(Object receiver, String method) {
        imagePathIndex = 0;
        finalReceiver = receiver;
        finalMethod = method;

        resetImageData();
        sendImage();
    }

    /**
     * Clears failure marks from earlier attempts so those pictures are offered for upload again;
     * failedImages restarts at 0, while sentImages keeps its count.
     */
    private void resetImageData() {
        failedImages = 0;

        if (data.getAdImages() != null) {
            for (AdPicture ad : data.getAdImages()) {
                if (ad.hasFailed()) {
                    ad.setFailed(false);
                }
            }
        }
    }

    private void sendImage() {
        AdPicture picture = getNextUncleanImage();

        if (picture != null) {
            sendImageAd(picture);
        } else {
            sendProgress(POST_AD_PROGRESS);
            super.sendMessage(finalReceiver, finalMethod);
        }
    }

    /**
     * Progress 0 marks the start of a new picture. The upload then reports its bytes to
     * transferred, and success comes back through the method named "sendMessageSuccess".
     */
    private void sendImageAd(AdPicture image) {
        sendProgress(0);

        PostAdImageRequest adImageRequest = new PostAdImageRequest(image);
        adImageRequest.setUploadProgressCallback(this);
        adImageRequest.setTag(tag).sendMessage(this, "sendMessageSuccess");
    }

    /**
     * Advances the cursor past pictures that are clean or marked failed, recursing once per
     * skipped picture. Example: for [clean, failed, unclean] starting at 0, it returns the third
     * picture and leaves the index at 3. A null or exhausted list gives null, which makes
     * sendImage post the ad.
     */
    private AdPicture getNextUncleanImage() {
        AdPicture picture = null;

        if (data.getAdImages() != null && imagePathIndex < data.getAdImages().size()) {
            picture = data.getAdImages().get(imagePathIndex++);

            if (picture.isClean() || picture.hasFailed()) {
                picture = getNextUncleanImage();
            }
        }

        return picture;
    }

    /**
     * Rescanning from index 0 is enough to continue, because pictures already uploaded are clean
     * and get skipped.
     */
    public void retryUploadFailure(PostAdImageRequest request) {
        // Mark the picture state as not failed and restart the upload from the first image
        request.getPicture().setFailed(false);

        imagePathIndex = 0;

        sendImage();
    }

    /**
     * The picture marked failed is skipped by later scans and left out of the pictures element of
     * the ad XML.
     */
    public void ignoreUploadFailure(PostAdImageRequest request) {
        failedImages++;

        request.getPicture().setFailed(true);

        imagePathIndex = 0;

        sendImage();
    }

    public void sendMessageSuccess(PostAdImageRequest request) {
        request.getPicture().setClean();

        sentImages++;

        sendImage();
    }

    /**
     * Neither branch calls sendImage, so the upload chain stops here until retryUploadFailure or
     * ignoreUploadFailure is called with the failed request.
     */
    public void onError(PostAdImageRequest request) {
        if (request.isInterrupted()) {
            Log.e(getClass().getSimpleName(), "PostAdImageRequest: interrupted '" + request.getImagePath() + "'");
            sendProgress(CANCEL_COMPLETED_PROGRESS);
        } else {
            Log.e(getClass().getSimpleName(), "PostAdImageRequest: unable to send photo '" + request.getImagePath()
                    + "' (" + request.errorString + ")");
            sendErrorProgress(request);
        }
    }

    /**
     * Nothing is sent when no progress tag has been set.
     */
    private void sendProgress(int progress) {
        if (progressTag != null) {
            new ApiProgressRequest(totalImages, sentImages, failedImages, progress).setTag(progressTag).sendMessage();
        }
    }

    private void sendErrorProgress(PostAdImageRequest request) {
        if (progressTag != null) {
            // The failed request travels with the error message, so whoever receives it holds the
            // request that retryUploadFailure and ignoreUploadFailure take.
            new ApiProgressRequest(POST_AD_IMAGE_ERROR, request.errorString, request).setTag(progressTag).sendMessage();
        }
    }

    private void sendUploadCompleteProgress() {
        if (progressTag != null) {
            new ApiProgressRequest(POST_AD_IMAGE_UPLOAD_DONE, "", null).setTag(progressTag).sendMessage();
        }
    }

    @Override
    public void addHttpHeaders(HttpRequestBase request) throws Exception {
        super.addHttpHeaders(request);

        // Set content type header
        request.setHeader("Content-Type", "application/xml");
    }

    @Override
    public HttpEntity getMessageContent() throws Exception {
        StringEntity entity = new StringEntity(generateXMLContent(), "UTF-8");
        return entity;
    }

    public boolean onHTTP201(AbstractHttpClient httpClient, HttpResponse response, InputStream is) {
        return saveUserCredentials(response);
    }

    @Override
    public Ad processReply() throws ParserConfigurationException, SAXException, IOException {
        Ad ad = new Ad();
        XMLParser.parseAdDetailResponse(getResultStream(), ad);
        getResultStream().close();

        return ad;
    }

    /**
     * Example: 512 of 2048 bytes gives 512 * 100 / 2048 = 25 percent. Once bytes reaches length,
     * or when length is 0, an upload-done message is sent instead, which also avoids dividing by
     * zero.
     */
    @Override
    public void transferred(CommonApiBase<?> api, long bytes, long length) {
        Log.d(getClass().getSimpleName(), "onProgress: transferred: " + bytes + " expected: " + length);

        if (bytes >= length) {
            sendUploadCompleteProgress();
        } else {
            sendProgress((int) (bytes * 100 / length));
        }
    }

    /**
     * Writes the ad elements in a fixed order: title, description, category, location, optional ad
     * type, phone, email, optional address, price, attributes and pictures. Each value is read
     * from the PostAdData by its key.
     */
    protected String generateXMLContent() {
        StringBuilder xmlData = commonXMLAttributes("ad:ad", adId);

        String val;

        // title
        val = data.get("title");
        appendTag(xmlData, "ad:title", val, true);

        // description
        val = data.get("description");
        appendTag(xmlData, "ad:description", val, true);

        // category id
        val = data.get("CategoryId");
        appendTagWithAttribute(xmlData, "cat:category", "id", val, true);

        // location id
        xmlData.append("<loc:locations>");
        val = data.get("PostAdLocationId");
        appendTagWithAttribute(xmlData, "loc:location", "id", val, false);

        xmlData.append("</loc:locations>");

        // An empty stored type leaves out the ad-type element altogether.
        String adType = getAdType();
        if (!"".equals(adType)) {
            xmlData.append("<ad:ad-type>");
            // ad type
            appendTag(xmlData, "ad:value", adType, false);
            xmlData.append("</ad:ad-type>");
        }

        // phone
        val = data.get("phone");
        appendTag(xmlData, "ad:phone", val, false);

        // email
        val = data.get("Email");
        appendTag(xmlData, "ad:email", val, true);

        // full address
        if (!"unsupported".equals(data.getAddressSupported())) {
            // The whole address element is left out when addresses are "unsupported"; inside it,
            // full address, street and zip are each dropped on their own flag.
            xmlData.append("<ad:ad-address>");

            if (!"unsupported".equals(data.getFullAddressSupported())) {
                val = data.get("full-address");
                appendTag(xmlData, "types:full-address", val, false);
            }

            if (!"unsupported".equals(data.getStreetSupported())) {
                val = data.get("StreetName");
                appendTag(xmlData, "types:street", val, false);
            }

            if (!"unsupported".equals(data.getZipSupported())) {
                val = data.get("zip-code");
                appendTag(xmlData, "types:zip-code", val, false);
            }

            xmlData.append("</ad:ad-address>");
        }

        // * - Price
        Resources res = context.getResources();
        val = data.get("Price");

        String priceAmount = data.get("PriceAmount");
        String currencyIsoCode = data.get("currency-iso-code");

        // If pricing information isn't required, we still want to send the price type, but not the amount
        if (val.equals(res.getString(R.string.Free)) || val.equals(res.getString(R.string.SwapTrade))) {
            // Free and swap/trade prices still send their price type, but with no amount the
            // currency and amount elements below are left out.
            priceAmount = null;
        }

        String priceType = Ad.getApiPriceTypeName(val);

        xmlData.append("<ad:price>");

        if (priceType != null) {
            xmlData.append("<types:price-type>");
            // price type
            appendTag(xmlData, "types:value", priceType, false);
            xmlData.append("</types:price-type>");
        }

        // An empty amount counts as missing.
        if (priceAmount != null && priceAmount.length() != 0) {
            xmlData.append("<types:currency-iso-code>");
            appendTag(xmlData, "types:value", currencyIsoCode, false);
            xmlData.append("</types:currency-iso-code>");
            // price amount
            appendTag(xmlData, "types:amount", priceAmount, true);
        }
        xmlData.append("</ad:price>");

        // -!- Custom Attributes -!-
        if ((data.getAttributes() != null) && (data.getAttributes().size() > 0)) {
            // Add the new attributes
            addAttributes(xmlData);
        }

        // pictures
        if ((data.getAdImages() != null) && (data.getAdImages().size() > 0)) {
            xmlData.append("<pic:pictures>");

            for (AdPicture ap : data.getAdImages()) {
                // If upload failed, don't add it to the ad
                if (!ap.hasFailed()) {
                    // Pictures whose failed upload was ignored are left out; clean and unclean
                    // pictures are both written.
                    xmlData.append(ap.toXml());
                }
            }

            xmlData.append("</pic:pictures>");
        }

        xmlData.append("</ad:ad>");

        return xmlData.toString();
    }

    /**
     * Emits one attribute element per supported attribute with a non-null type. An attribute whose
     * selection throws BlankOptionalAttributeException is skipped, so an optional attribute left
     * blank sends nothing. The attributes wrapper is written even when every attribute is skipped.
     */
    private void addAttributes(StringBuilder xmlData) {
        // -!- Custom Attributes -!-
        Iterator<AttributeData> iter = data.getAttributes().iterator();

        // Add attributes opening tag
        xmlData.append("<attr:attributes>");

        while (iter.hasNext()) {
            AttributeData attr = iter.next();

            if (!attr.isSupported()) {
                continue;
            }

            // attr:type
            AttributeData.AttributeType attrType = attr.getType();

            // attr:label
            String attrLabel = attr.getDisplayString();

            // attr:name
            String attrName = attr.getName();
            String referenceName = "";

            if (attrType != null) {
                referenceName = "<attr:attribute ";
                String val = "";
                String subType = null;

                // Normalize Long -> Number
                if (attrType == AttributeData.AttributeType.LONG) {
                    // LONG attributes are sent with the NUMBER type.
                    attrType = AttributeData.AttributeType.NUMBER;
                }

                try {
                    val = attr.getOptionFromSelectedString();
                } catch (BlankOptionalAttributeException a) {
                    continue;
                }

                // Enum: replace angle brackets in the value
                // Date: send either a range or a single formatted date
                if (attrType == AttributeData.AttributeType.ENUM) {
                    // Example: "<5" becomes "less5" and ">10" becomes "greater10".
                    val = val.replace("<", "less").replace(">", "greater");

                } else if (attrType == AttributeData.AttributeType.DATE) {
                    subType = attr.getSubType();

                    if (subType != null && subType.equals("RANGE")) {
                        // A range is sent as "start,end"; any other date is converted to the
                        // posting date format.
                        val = attr.getRangeStart() + "," + attr.getRangeEnd();
                    } else {
                        val = Utils.convertAPIDateToAPIPostDate(attr.getSelectedDate());
                    }
                }

                // Set up the attribute opening tag
                referenceName += "type=\"" + attrType + "\" localized-label=\""
                        + (attrLabel == null ? null : TextUtils.htmlEncode(attrLabel)) + "\" name=\""
                        + (attrName == null ? null : TextUtils.htmlEncode(attrName)) + "\">";

                // Label and name are HTML-escaped before they go into the attribute values.
                xmlData.append(referenceName);

                appendTag(xmlData, "attr:value", val, true);

                // Add closing tag
                referenceName = "</attr:attribute>";
                xmlData.append(referenceName);
            }
        }

        // Add closing tag
        xmlData.append("</attr:attributes>");
    }

    /**
     * Reads the ad type saved under "PostAdType" in the preferences for this ad's prefix,
     * defaulting to "OFFERED" when none is stored.
     */
    private String getAdType() {
        String prefix = data.get("PostAdPrefix");
        // Return the ad type stored for the ad's prefix, defaulting to OFFERED
        String adType = PrefixPreferences.getSharedPreferences(context, prefix, Context.MODE_PRIVATE)
                .getString("PostAdType", "OFFERED");
        return adType;
    }
}
