package com.ebay.android.frlib.dcs.impl;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.ebay.android.frlib.dcs.DCSConfiguration;
import com.ebay.android.frlib.dcs.DCSError;
import com.ebay.android.frlib.dcs.network.SoapResponse;
import com.ebay.android.frlib.dcs.network.XmlNode;

/**
 * <pre>
 * 
 * The entire configuration section can be read back from DCSManager, calling 
 * getBoolean, getString, and getInt. Use those methods by key value to access
 * the DCS settings stored therein.
 * 
 *  The following xml is a typical successful response:
 *  
<?xml version="1.0" encoding="utf-8"?>
    <env:Envelope xmlns:env="http://www.w3.org/2003/05/soap-envelope" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema">
        <env:Header/>
        <env:Body>
            <getConfigurationResponse xmlns="com.ebay.marketplace.mobile.services">
                <ack>Success</ack>
                <version>1.21.0</version>
                <timestamp>2014-06-19T11:48:26.078Z</timestamp>
                <configurationVersion>FR:2</configurationVersion>
                <configuration>
                    <name>ApplicationSettings</name>
                    <property><name>RPCRequestTimeoutMillis</name><value>30000</value></property>
                    <property><name>RPCRequestRetries</name><value>3</value></property>
                    <property><name>ForceDCSUpdateDialog</name><value>false</value></property>
                    <property><name>isShowHelpForApplicationTraffic</name><value>true</value></property>
                    <property><name>SavedExpirationDays</name><value>30</value></property>
                    <property><name>VIPMaxSleep</name><value>1</value></property>
                    <property><name>RPCPlatformNotificationEnabled</name><value>true</value></property>
                    <property><name>RPCPlatformNotificationRetries</name><value>3</value></property>
                    <property><name>RotateAlertVIP</name><value>true</value></property>
                    <property><name>EnableDCSUpgradePrompt</name><value>false</value></property>
                    <property><name>DCSUrgUpgradeMessageTitle</name><value></value></property>
                    <property><name>DCSUrgUpgradeMessage</name><value></value></property>
                    <property><name>DCSOptUpgradeMessageTitle</name><value></value></property>
                    <property><name>DCSOptUpgradeMessage</name><value></value></property>
                    <property><name>DCSMarketPlaceUrl</name><value></value></property>
                    <property><name>EnableDCSAddUpcDialog</name><value>false</value></property>
                </configuration>
            </getConfigurationResponse>
        </env:Body>
    </env:Envelope>
    
 * </pre> 
 */
public class DCSResponse extends SoapResponse
{
    private static final String LOG_TAG = DCSResponse.class.getName();
	/**
	 * Stays null when the body or getConfigurationResponse element is missing. DCSManager then
	 * stores null as its configuration.
	 */
	DCSConfiguration mConfiguration=null;
	
	/**
	 * Device Configuration Service Response constructor 
	 * 
	 * @param response
	 */
	public DCSResponse(NetworkResponse response)
	{
		super(response);
		XmlNode response_node = null;
		if (bodyNode!=null)
		{
			response_node = getBodyNode().getChild("getConfigurationResponse");
		}
		else
		{
		    Log.e(LOG_TAG, "processReply: null bodyNode");
		}
		
		if (response_node!=null)
		{
			// The ack text must equal "Success" exactly. Any other value, or no ack, takes the
			// error branch.
			if ("Success".equals(response_node.getChildText("ack")))
			{
				for (XmlNode n : response_node.getChildren("configuration"))
				{
					// Only configurations named ApplicationSettings are read. If several match,
					// each replaces the previous one, so the last wins.
					if (n.getChildText("name").equals("ApplicationSettings"))
					{
					    mConfiguration = new DCSConfiguration(
						   response_node.getChildText("version"), 
							response_node.getChildText("timestamp"), 
							response_node.getChildText("configurationVersion"));
					    // Properties are added in document order, so a repeated name keeps its
					    // last value.
					    for (XmlNode p : n.getChildren("property"))
					    {
					    	mConfiguration.addProperty(
					    			p.getChildText("name"), 
					    			p.getChildText("value"));
					    }
					}
				}
				// no ApplicationSettings configuration was found
				if (mConfiguration==null)
				{
					// config property now holds an error
					mConfiguration = new DCSConfiguration();
					// A successful ack without ApplicationSettings still yields a non-null
					// configuration. It has no properties and one error, so hasError() is true.
					DCSError dcsError = new DCSError();
					dcsError.setMessage("Bad data received from server");
					mConfiguration.addError(dcsError);
				}
			}
			else
			{
				// Each error element becomes one DCSError. If there are no error elements, the
				// configuration has neither errors nor properties, and hasError() returns false.
				XmlNode errorMessageNode = response_node.getChild("errorMessage");
				mConfiguration = new DCSConfiguration();
				// one or more errors...
				for (XmlNode n : errorMessageNode.getChildren("error"))
				{
					DCSError dcsError = new DCSError();
					dcsError.setCategory(n.getChildText("category"));
					dcsError.setDomain(n.getChildText("domain"));
					dcsError.setErrorId(n.getLong("errorId"));
					dcsError.setExceptionId(n.getLong("exceptionId"));
					dcsError.setMessage(n.getChildText("message"));
					dcsError.setSeverity(n.getChildText("severity"));
					dcsError.setSubdomain(n.getChildText("subdomain"));
					for (XmlNode p : n.getChildren("parameters"))
					{
						// The parameter name comes from the name attribute and the value from the
						// element text.
						dcsError.addErrorParameter(p.getAttribute("name"), p.getTextWithHTMLTagConversion());
					}
					mConfiguration.addError(dcsError);
				}
				
			}
		}
	}
	
	/**
	 * Returns the DCSConfiguration object that holds either configuration key/value data
	 * and/or the associated error data.
	 * 
	 * @return a DCSConfiguration object
	 */
	public DCSConfiguration getConfiguration()
	{
		return mConfiguration;
	}

}
