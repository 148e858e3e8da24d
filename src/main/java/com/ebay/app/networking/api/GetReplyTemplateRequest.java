/*
 * Fetches reply-to-ad metadata with a GET, optionally narrowed by a template query parameter, and
 * parses the XML reply into a map of ReplyMetadata keyed by string.
 */
package com.ebay.app.networking.api;

import com.ebay.app.model.ReplyMetadata;
import com.ebay.app.util.handlers.XMLParser;

import java.io.IOException;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class GetReplyTemplateRequest extends ClassifiedsApi<Hashtable<String, ReplyMetadata>> {
	
	public GetReplyTemplateRequest(String template) {
		
		init("GET", ClassifiedsApiConstants.getInstance().apiVersion);
		url = url + "replies/reply-to-ad/metadata";
		
		// The template is appended to the URL string as given, not through httpURLParameters.
		if (template != null)
			url = url + "?template=" + template;
	}
	
	@Override
	public Hashtable<String, ReplyMetadata> processReply() throws ParserConfigurationException, SAXException, IOException {
		
		// The stream is closed only after parsing returns; a parse exception goes to the caller.
		Hashtable<String, ReplyMetadata> replyMetadataMap = XMLParser.parseReplyTemplate(getResultStream());
		getResultStream().close();
		
		return replyMetadataMap;
	}
}
