package com.ebay.app.networking.utils;

import org.ebay.apache.http.HttpEntity;
import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.ebay.apache.http.entity.StringEntity;

public class XMLRequest extends NetRequest {
    // The root node of the currently processing xml tree.  In the event of an xml request, this is added to the
    // message content.  The default implementation of message content is to convert the xml tree to a string and
    // set it as the entity content.
    public XMLNode rootNode;

    public XMLRequest() {
        super();
    }

    public XMLRequest(XMLNode rootNode) {
        super();
        this.rootNode = rootNode;
    }

    @Override
    public void addHttpHeaders(HttpRequestBase httpRequest) throws Exception {
        super.addHttpHeaders(httpRequest);
        // Replaces any Content-Type set earlier. The charset matches the UTF-8 declaration written
        // by rawString.
        String contentType = "text/xml; charset=UTF-8";
        httpRequest.setHeader("Content-Type", contentType);
    }

    @Override
    public HttpEntity getMessageContent() throws Exception {
        // rootNode must be set by now. The whole tree is sent as one compact string without
        // indentation.
        StringEntity entity = new StringEntity(rootNode.rawString(), "UTF-8");
        return entity;
    }
}
