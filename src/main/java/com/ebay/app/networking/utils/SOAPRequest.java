/*
 * Builds a SOAP request sent by POST whose envelope carries the SOAP namespace and empty Header
 * and Body children. Callers fill these through headerNode and bodyNode, and replies are parsed as
 * SOAPResponse.
 */
package com.ebay.app.networking.utils;

public class SOAPRequest extends XMLRequest {
    public XMLNode headerNode;
    public XMLNode bodyNode;

    public SOAPRequest() {
        responseClass = SOAPResponse.class;
        httpMethod = "POST";
        rootNode = new XMLNode("soap:Envelope", new String[]{"xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/"});
        headerNode = rootNode.addChild("soap:Header");
        bodyNode = rootNode.addChild("soap:Body");
    }

}
