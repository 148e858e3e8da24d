/*
 * Turns a finished request's result stream into an XMLNode tree, which callers walk from rootNode.
 */
package com.ebay.app.networking.utils;

/**
 * Parses the reply body into an XMLNode tree. rootNode is the parser's synthetic "root" node, so
 * its children are the document's top-level elements; it is null when the reply cannot be parsed.
 */
public class XMLResponse extends NetResponse {
    public XMLNode rootNode;

    public XMLResponse() {
        super();
    }

    @Override
    public void processReply(NetRequest parent) throws Exception {
        // Reads the parent request's stream. rootNode stays null until this runs.
        rootNode = XMLNode.parse(parent.getResultStream());
    }
}
