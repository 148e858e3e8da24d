/*
 * Reads the SOAP Header and Body children from the root node that XmlResponse builds; both stay
 * null when that root is null or the no-argument constructor is used.
 */
package com.ebay.android.frlib.dcs.network;

import com.android.volley.NetworkResponse;

/**
 * class to parse soap responses
 */
public class SoapResponse extends XmlResponse {
	
	protected XmlNode headerNode;
	protected XmlNode bodyNode;

	public SoapResponse() {
		super();
	}
	
	public XmlNode getHeaderNode() { 
		return headerNode; 
	}

	public XmlNode getBodyNode() { 
		return bodyNode; 
	};
	
	public SoapResponse(NetworkResponse response) {
		super(response);
		if (rootNode != null) {
			headerNode = rootNode.getChild("Header");
			bodyNode = rootNode.getChild("Body");
		}
	}
}
