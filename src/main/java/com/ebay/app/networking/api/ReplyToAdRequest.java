package com.ebay.app.networking.api;

import com.ebay.app.model.ReplyMetadata;
import com.ebay.app.util.handlers.XMLParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;

import org.ebay.apache.http.HttpEntity;
import org.ebay.apache.http.HttpResponse;
import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.ebay.apache.http.entity.StringEntity;
import org.ebay.apache.http.impl.client.AbstractHttpClient;
import org.xml.sax.SAXException;

/**
 * Posts a reply to the owner of an ad. The body is built either from the individual fields or from
 * a template of tags.
 */
public class ReplyToAdRequest extends ClassifiedsApi<String> {

    private String adId;
    private String emailAddress;
    private String name;
    private String messageBody;
    /**
     * Only the field constructor sets this, so template requests never ask for a copy.
     */
    private boolean sendCopy;
    private Hashtable<String, ReplyMetadata> template;

    /**
     * Initializes a request for posting a global, anonymous reply to the owner of an ad.
     *
     * @param adId The ID of the ad being responded to.
     * @param emailAddress The email address of the responder.
     * @param name The name of the reponsder.
     * @param messageBody The text of the message being responded with.
     * @param sendCopy An optional flag (true/false literals) indicating whether to send a copy of the email to the person making the reply.
     */
    public ReplyToAdRequest(String adId, String emailAddress, String name, String messageBody, boolean sendCopy) {
        // Call base class to get standard http URL parameters and other common configuration
        init("POST", ClassifiedsApiConstants.getInstance().apiVersion);

        this.url += "replies/reply-to-ad";
        this.adId = adId;
        this.emailAddress = emailAddress;
        this.name = name;
        this.messageBody = messageBody;
        // When sendCopy is true, the copy is requested twice: by copyMe=true in the URL and by a
        // copy-me tag in the body.
        this.sendCopy = sendCopy;
        
        // Also request the copy through the URL query.
        if (sendCopy) this.url += "?copyMe=true";
    }
    
    /**
     * Initializes a request for posting a global response, based on a generic template of responses,
     * which default with the ad ID, user name, and email address already set.
     *
     * @param adID The ID of the ad being responded to.
     * @param template A set of ReplyMetadata objects, indexed by the key.
     */
    public ReplyToAdRequest(String adID, Hashtable<String, ReplyMetadata> template)
    {
        // Call the base class to get standard http URL parameters and other common configuration
        init("POST", ClassifiedsApiConstants.getInstance().apiVersion);

        this.url += "replies/reply-to-ad";
        this.adId = adID;
        this.template = template;
    }

    /**
     * Initializes a request for posting a global, anonymous reply to the owner of an ad.
     *
     * @param adId The ID of the ad being responded to.
     * @param emailAddress The email address of the responder.
     * @param messageBody The text of the message being responded with.
     */
    public ReplyToAdRequest(String adId, String emailAddress, String messageBody) {
        // Name is null, so no username tag is sent, and no copy is requested.
        this(adId, emailAddress, null, messageBody, false);
    }

    @Override
    public void addHttpHeaders(HttpRequestBase currentHttpRequestBase)
            throws Exception {
        super.addHttpHeaders(currentHttpRequestBase);

        currentHttpRequestBase.setHeader("Content-Type", "application/xml");
    }

    @Override
    public HttpEntity getMessageContent() throws Exception {
        // The root element name passed here must match the closing tag appended at the end of this
        // method.
        StringBuilder sb = commonXMLAttributes("reply:reply-to-ad", adId);
        
        // If use a generic set of replies, add them all
        if (template != null) {
            for (String key : template.keySet()) {
                // Each template key becomes a reply:-prefixed tag. Hashtable key order is
                // unspecified, so tag order can differ between calls.
                appendTag(sb, "reply:" + key, template.get(key).stringValue, true);
            }
        } 
        // Otherwise use a known reply template
        else {
            appendTag(sb, "reply:ad-id", adId, false);
            if (name != null) {
                // The tag names here are username and reply-from-email. The conversation request
                // uses reply-username and reply-email.
                appendTag(sb, "reply:username", name, true);
            }
            appendTag(sb, "reply:reply-from-email", emailAddress, true);
            appendTag(sb, "reply:reply-message", messageBody, true);
            
            // Anonymous response optional flags - Here just the copy-me.
            if (sendCopy) {
                // copy-me must be wrapped in a reply-form element.
                sb.append("<reply:reply-form>");
                appendTag(sb, "reply:copy-me", "true", false);
                sb.append("</reply:reply-form>");
            }
        }
        
        sb.append("</reply:reply-to-ad>");

        return new StringEntity(sb.toString(), "UTF-8");
    }

    public boolean onHTTP201(AbstractHttpClient client, HttpResponse response, InputStream stream) {
        // On 201 the credentials in the response are saved. The result of that save becomes this
        // handler's return value.
        return saveUserCredentials(response);
    }

    @Override
    public String processReply() throws ParserConfigurationException, SAXException, IOException {
        // The reply body is read with the post ad error parser.
        String success = XMLParser.parsePostAdErrorResponse(this.getResultStream());
        // This close is reached only when parsing returns normally.
        this.getResultStream().close();
        return success;
    }
}
