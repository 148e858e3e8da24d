package com.ebay.android.frlib.impl;

import com.ebay.android.frlib.ErrorBase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ErrorUtil {

	public ErrorUtil() {
		return;
	}
	
	/**
	 * 
	 * @param xml
	 * @return null = no error
	 */
	public static List<ErrorBase> processReplyForErrors(String xml) {
		
		// Parse from a UTF-8 byte stream rather than directly from the String.
		
		// factory for obtaining instances of type javax.xml.parsers.DocumentBuilder
		// from a variety of XML configurations.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		
		// do not process DTDs or expand entities from the reply
		try {
			// Disallowing doctype declarations keeps reply content from triggering DTD processing
			// or entity expansion. Parsers lacking the feature throw, which is swallowed, leaving
			// only setExpandEntityReferences(false).
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		dbf.setExpandEntityReferences(false);
		
		try {
			// defines the API to obtain DOM Document instances from an XML document.
			DocumentBuilder db= dbf.newDocumentBuilder();
			
			// UTF-8 is the XML default for a byte stream without an encoding declaration.
			ByteArrayInputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			
			Document d = db.parse(is);
			
			return processReplyForErrors(d);

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Any parse failure returns a single error, so it is never read as "no error".
		List<ErrorBase> failed = new ArrayList<ErrorBase>();
		failed.add(new ErrorBase("", "Failure", "Reply could not be parsed"));
		return failed;
	}
	
	/**
	 * Process the XML to extract any errors. A missing ack or an ack of "Failure"
	 * counts as an error; an ack of "Warning" counts as an error when &lt;error&gt;
	 * elements are present. Errors are read from &lt;Errors&gt; elements, or, if
	 * there are none, from &lt;error&gt; elements.
	 * 
	 * @param d
	 * @return the errors found, or null if none
	 */
	public static List<ErrorBase> processReplyForErrors(Document d) {
		
		List<ErrorBase> results = new ArrayList<ErrorBase>();
		NodeList nl;
		Node n;
		boolean hasError = false;
		
		nl = d.getElementsByTagName("Ack"); 

		// lower case "ack" is accepted too
		if (nl == null || nl.getLength() == 0) { 
			nl = d.getElementsByTagName("ack");
		}
		
		// A reply with no ack in either case counts as an error.
		if (nl == null ||  nl.getLength()==0) { 
			// no ack.
			hasError = true;
		} else {
			
			n = nl.item(0);
			
			// The first ack element must have text as its first child. Values other than Failure
			// and Warning count as success.
			String s = n.getChildNodes().item(0).getNodeValue();
			
			// if these are here, consider them an error

			if ( s.equals("Failure") ) { 
				hasError = true;
			} else {
				if (s.equals("Warning")) {
					NodeList temp = d.getElementsByTagName("error");
					if (temp.getLength() > 0) { // warning with <error> elements
						hasError = true;
					} 
				}
			}
		}
		
		if (hasError) {
			// convert xml into easier strings
			nl = d.getElementsByTagName("Errors");
			// Errors elements take precedence, and error elements are read only when there are
			// none.
			if (nl.getLength() > 0) {
				for(int x=0;x<nl.getLength();x++) {
	
				    // get SOAP errors from xml
				    getError(nl.item(x).getChildNodes(),
				    		results);
				}
			} else { // try php style error.
				nl = d.getElementsByTagName("error");
				if (nl.getLength() > 0) {
					for(int x=0;x<nl.getLength();x++) {
				    
					    getErrorDetail(nl.item(x).getChildNodes(),
					    		results);
					}
				}
			}
		}
		
		// An error flagged with nothing extracted still yields one error; otherwise an empty list becomes null.
		if (hasError && results.size() == 0) {
			results.add(new ErrorBase("", "Failure", "Reply reported failure without error details"));
		}
		if (results.size() == 0) {
			results = null;
		}
			
		return results;		
	}
	
    /**
     * Each error element yields exactly one ErrorBase, with missing fields left as "". Severity
     * fills the short message, and a repeated child overwrites the earlier one.
     */
    private static void getErrorDetail(NodeList nl,
    		List<ErrorBase> results) {
		
		Node p;
		NodeList children;
		String s;
		
		String errorCode="";
		String longMsg="";
		String shortMsg="";
		
		
		int y=nl.getLength();
		for(int x=0;x<y;x++) {
	
			p = nl.item(x);
	     	
			// skip whitespace text nodes and empty elements
			children = p.getChildNodes();
			if (children.getLength() == 0) {
				continue;
			}
	    	s=children.item(0).getNodeValue();
	        if (p.getNodeName().equals("errorId")) {
	            errorCode=s;
	        }
	        
	     	else if (p.getNodeName().equals("severity")) {
	            shortMsg=s;
	        }
	     	
	     	else if (p.getNodeName().equals("message")) {
	            longMsg=s;
	        }
	     	
	     	else if (p.getNodeName().equals("parameter")) {
	     		// parameters are ignored
	        }
		}
	    
		ErrorBase eb = new ErrorBase(errorCode,shortMsg,longMsg); 
		results.add(eb);
		return;
    }
    
    /**
     * Each Errors element yields exactly one ErrorBase. Unknown children are ignored, and missing
     * fields stay "".
     */
    private static void getError(NodeList nl,
    		List<ErrorBase> results) {
    	  Node p;
    	  NodeList x;
    	  String s;
    	  
    	  String errorCode="";
    	  String longMsg="";
    	  String shortMsg="";
    	  
    	  int y=nl.getLength();
    	  for(int x1=0;x1<y;x1++) {
    	    p = nl.item(x1);
    	    x=p.getChildNodes();
    	    if (x.getLength() > 0) {
    	       s=x.item(0).getNodeValue();
    	
    	            if (p.getNodeName().equals("ErrorCode")) {
    	                errorCode=s;
    	            }
    	            else {
    	                if (p.getNodeName().equals("ShortMessage")) {
    	                    shortMsg=s;
    	                }
    	                else 
    	                    if (p.getNodeName().equals("LongMessage")) {
    	                        longMsg=s;
    	                    }
    	            }
    	    }
    	  }
    	
    	ErrorBase eb = new ErrorBase(errorCode,shortMsg,longMsg); 
		results.add(eb);
		return;
    }
    
	
}
