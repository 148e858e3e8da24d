package com.ebay.app.networking.utils;

public class SOAPResponse extends XMLResponse {
    // the header and body node are extractions that make working with the response easier
    public XMLNode headerNode;
    public XMLNode bodyNode;

    public SOAPResponse() {
    }

    @Override
    public void processReply(NetRequest parent) throws Exception {
        // parse the xml as soap and extract the header and body nodes
        super.processReply(parent);

        // super.processReply must run first because it fills rootNode. Header and Body are looked
        // up without the soap prefix to match how the parser names nodes; each is null if absent.
        headerNode = rootNode.getChild("Header");
        bodyNode = rootNode.getChild("Body");
    }

}
