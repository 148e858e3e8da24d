/*
 * Base reply type whose hooks do nothing: processReply changes no state and processChunkedReply
 * returns null.
 */
package com.ebay.app.networking.utils;

public class NetResponse {
    protected NetResponse() {
        super();
    }

    public void processReply(NetRequest parent) throws Exception {
    }

    public NetResponse processChunkedReply(NetRequest parent) throws Exception {
        return null;
    }


}
