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
 * Posts a reply into an ad conversation. The body is built either from the individual fields or
 * from a template of tags.
 */
public class ReplyToAdConversationRequest extends ClassifiedsApi<String> {

    private String adId;
    private String emailAddress;
    private String name;
    private String messageBody;
    private boolean isBuyer;
    /**
     * When a template is set, it replaces the name, email and message fields in the body. isBuyer
     * stays false in that case, so the direction is TO_BUYER.
     */
    private Hashtable<String, ReplyMetadata> template;



    /**
     * Initializes a request for posting a global, anonymous reply in an ad conversation.
     *
     * @param adId The ID of the ad being responded to.
     * @param emailAddress The email address of the responder.
     * @param name The name of the reponsder.
     * @param messageBody The text of the message being responded with.
     * @param isBuyer TRUE if the responder is the buyer, so the reply goes to the owner of the ad; FALSE to send the reply to the buyer
     */
    public ReplyToAdConversationRequest(String adId, String emailAddress, String name, String messageBody, boolean isBuyer) {
        // Call base class to get standard http URL parameters and other common configuration
        init("POST", ClassifiedsApiConstants.getInstance().apiVersion);

        // The path is appended after init, so init must run first.
        this.url += "replies/reply-to-ad-conversation";
        this.adId = adId;
        this.emailAddress = emailAddress;
        this.name = name;
        this.messageBody = messageBody;
        this.isBuyer = isBuyer;
    }
    
    /**
     * Initializes a request for posting a global response, based on a generic template of responses,
     * which default with the ad ID, user name, and email address already set.
     *
     * @param adId The ID of the ad being responded to.
     * @param template A set of ReplyMetadata objects, indexed by the key.
     */
    public ReplyToAdConversationRequest(String adId, Hashtable<String, ReplyMetadata> template)
    {
        // Call the base class to get standard http URL parameters and other common configuration
        init("POST", ClassifiedsApiConstants.getInstance().apiVersion);

        this.url += "replies/reply-to-ad-conversation";
        this.adId = adId;
        this.template = template;
    }

    /**
     * Initializes a request for posting a global, anonymous reply to the owner of an ad.
     *
     * @param adId The ID of the ad being responded to.
     * @param emailAddress The email address of the responder.
     * @param name The name of the reponsder.
     * @param messageBody The text of the message being responded with.
     */
    public ReplyToAdConversationRequest(String adId, String emailAddress, String name, String messageBody) {
        // isBuyer defaults to true, so the reply goes TO_OWNER.
        this(adId, emailAddress, name, messageBody, true);
    }

    @Override
    public void addHttpHeaders(HttpRequestBase currentHttpRequestBase)
            throws Exception {
        super.addHttpHeaders(currentHttpRequestBase);

        // Needed because the body is raw XML.
        currentHttpRequestBase.setHeader("Content-Type", "application/xml");
    }

    @Override
    public HttpEntity getMessageContent() throws Exception {
        // The root element name passed here must match the closing tag appended at the end of this
        // method.
        StringBuilder sb = commonXMLAttributes("reply:reply-to-ad-conversation", adId);
        
        // If use a generic set of replies, add them all
        if (template != null) {
            for (String key : template.keySet()) {
                // Each template key becomes a reply:-prefixed tag. Hashtable key order is
                // unspecified, so tag order can differ between calls. Hashtable holds no null
                // values, so get(key) is never null.
                appendTag(sb, "reply:" + key, template.get(key).stringValue, true);
            }
        } 
        // Otherwise use a known reply template
        else {
            appendTag(sb, "reply:ad-id", adId, false);
            if (name != null) {
                // The username tag is left out when name is null. The email and message tags are
                // always written.
                appendTag(sb, "reply:reply-username", name, true);
            }
            appendTag(sb, "reply:reply-email", emailAddress, true);
            appendTag(sb, "reply:reply-message", messageBody, true);
        }
        
        // Direction of reply going to owner or buyer
        sb.append("<reply:reply-direction><types:value>");
        // Written in both body forms. True gives TO_OWNER and false gives TO_BUYER.
        if (isBuyer) sb.append("TO_OWNER");
        else         sb.append("TO_BUYER");
        sb.append("</types:value></reply:reply-direction>");
        
        sb.append("</reply:reply-to-ad-conversation>");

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
