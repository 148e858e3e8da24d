/*
 * Turns an XmlNode tree into the body of a Volley request sent as text/xml with a UTF-8 charset.
 * Each time the body is read, subclasses may first adjust the held root node through
 * updateRootNode, and the node's raw string is then turned into the bytes that are sent.
 */
package com.ebay.android.frlib.dcs.network;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

/**
 * Base class for the XML based request.
 * 
 * 
 */
public abstract class XmlRequest<T> extends BaseRequest<T> {
    
    private static final String LOG_TAG = XmlRequest.class.getName();

    private final XmlNode rootNode;

    public XmlRequest(XmlNode rootNode, int method, String url, Response.Listener<T> listener,
            Response.ErrorListener errorListener) {

        super(method, url, listener, errorListener);

        this.rootNode = rootNode;
    }

    @Override
    public String getBodyContentType() {
        return "text/xml;charset=UTF-8";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {

        // Runs on every getBody call before the node is serialized, so changes a subclass makes
        // here reach the body; a null root gives a null body.
        updateRootNode(rootNode);

        if (mLogging) {
            Log.d(LOG_TAG, "rootNode: " + rootNode);
        }

        return rootNode != null ? rootNode.rawString().getBytes() : null;
    }

    protected XmlNode getRootNode() {
        return rootNode;
    }

    /**
     * Hook for subclasses that does nothing by default; it receives the request's own final field,
     * not a copy.
     */
    protected void updateRootNode(XmlNode rootNode) {
        // Do nothing unless overriding.
    }
    
    @Override
    public String toString() {
        return getClass().getName() + ":\n" + (rootNode != null ? rootNode.toString() : "null rootNode");
    }
}
