package com.ebay.android.frlib.dcs.network;

import com.android.volley.Request;
import com.android.volley.Response;

/**
 * Base SOAP Request class
 *
 * @param <T>
 */
public abstract class SoapRequest<T> extends XmlRequest<T> {
	private final XmlNode headerNode;
	private final XmlNode bodyNode;

	/**
	 * constructor
	 * @param url
	 * @param listener
	 * @param errorListener
	 */
	public SoapRequest(String url, Response.Listener<T> listener, Response.ErrorListener errorListener) {
		// Every SOAP request is a POST. The root declares the "soap" prefix that the Header and
		// Body names below use.
		super(new XmlNode("soap:Envelope", new String[] { "xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/" }), Request.Method.POST, url, listener, errorListener);
		XmlNode rootNode = getRootNode();
		// Header is added before Body so it is serialised first, the order the envelope requires.
		headerNode = rootNode.addChild("soap:Header");
		bodyNode = rootNode.addChild("soap:Body");
	}

	/**
	 * returns the header node of the XML document
	 * @return
	 */
	public XmlNode getHeaderNode() { 
		return headerNode; 
	}

	/**
	 * returns the body node of the XML document
	 * @return
	 */
	public XmlNode getBodyNode() { 
		return bodyNode; 
	};
}
