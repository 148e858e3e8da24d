/*
 * Decodes a Volley NetworkResponse into text and parses it as XML, keeping only the first child of
 * the parsed node as the root. The body is gunzipped when the Content-Encoding header contains
 * gzip; otherwise it is decoded with the charset Volley reads from the headers. Decoding errors
 * that are caught are logged and leave the body null.
 */
package com.ebay.android.frlib.dcs.network;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

/**
 * A simple wrapper to the top level of the response XML.
 * 
 */
public class XmlResponse {
    
    private static final String LOG_TAG = XmlResponse.class.getSimpleName();

    protected XmlNode rootNode;

    /**
     * Leaves rootNode null; subclasses can set the protected field directly.
     */
    public XmlResponse() { }

    public XmlNode getXMLRootNode() {
        return rootNode;
    }
    
    public XmlResponse(NetworkResponse response) {
        String responseBody = getResponseBody(response);
        
        XmlNode xmlRootNode = XmlNode.parse(responseBody);
        // Keeps the parsed node's first child, one level down from the parse result; a null parse
        // result leaves rootNode null.
        this.rootNode = (xmlRootNode != null) ? xmlRootNode.firstChild() : null;
    }
    
    @Override
    public String toString() {
        return String.format("%s: %s", getClass().getSimpleName(), (rootNode != null) ? rootNode.toString() : "null rootNode");
    }
    
    protected static boolean isGZIP(NetworkResponse response) {
    	String header = response.headers.get("Content-Encoding");
        // Substring match, so a value such as "gzip, deflate" also counts; a missing header means
        // the data is not compressed.
        return (header != null) && header.contains("gzip");
    }

    protected static boolean isChunked(NetworkResponse response) {
    	String header = response.headers.get("Transfer-Encoding");
        // Applies the same substring test to Transfer-Encoding.
        return (header != null) && header.contains("chunked");
    }

    protected static GZIPInputStream getGZIPInputStream(NetworkResponse response) {
        GZIPInputStream zis = null;
        InputStream is = null;
        try {
        	is = new ByteArrayInputStream(response.data);
            // The GZIPInputStream constructor reads the gzip header at once, so data that is not
            // gzip fails here with an IOException; the source stream is then closed and null is
            // returned.
            zis = new GZIPInputStream(new BufferedInputStream(is));
        }
        catch (IOException e) {
            Log.e(LOG_TAG, "getGZIPInputStream", e);
            if(is != null) {
            	try {
            		is.close();
            	}
            	catch (IOException ic) { }
            }
        }
        return zis;
    }
    
    protected String getResponseBody(NetworkResponse response) {
        String result = null;
        if (isGZIP(response)) {
            GZIPInputStream zis = getGZIPInputStream(response);
            if (zis != null) {
                try {
                    // The finally block closes the stream even if reading throws.
                    result = NetworkUtils.streamToString(zis);
                }
                finally {
                	try {
                        zis.close();
                	}
                	catch (IOException e) { }
                }
            }
            else {
                Log.e(LOG_TAG, "getResponseBody: Failed to get GZIP input stream.");
            }
        }
        else {
        	try {
        		// parseCharset uses the charset named in Content-Type, or a default when none is
        		// given.
        		result = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        	}
            catch (UnsupportedEncodingException e) {
                Log.e(LOG_TAG, "getResponseBody", e);
            }
        }        
        return result;
    }    
}
