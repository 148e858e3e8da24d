/*
 * Builds, sends and decodes one Volley POST that uploads a batch of tracking events as a SOAP
 * envelope. The constructor only stores its inputs. Volley later calls getUrl, getHeaders and
 * getBody, and getBody assembles the XML from the session parameters, the device parameters and
 * each event's tag list. When the reply arrives, parseNetworkResponse un-gzips it if needed,
 * stores the text in mParsed and any service errors in mErrors. deliverResponse then passes this
 * request object, not the string, to the listener, so callers read mParsed, mErrors and
 * getEventParams from it.
 */
package com.ebay.android.frlib.mts.impl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ebay.android.frlib.ErrorBase;
import com.ebay.android.frlib.FrontierLib;
import com.ebay.android.frlib.impl.ErrorUtil;
import com.ebay.android.frlib.impl.StringUtil;
import com.ebay.android.frlib.mts.DeviceParams;
import com.ebay.android.frlib.mts.TrackingEventParams;
import com.ebay.android.frlib.mts.TrackingSessionParams;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class MTSRequest extends Request<String> {

	static final private String						TAG	= MTSRequest.class.getSimpleName();
	private Response.Listener<MTSRequest>	mResponseListener;
	private TrackingSessionParams					m_sessionParams;
	private List<TrackingEventParams>			m_eventParams;
	private String												m_deviceID;
	private String												mLocSet;
	private Context												mContext;
	/**
	 * Holds the XML built by the most recent getBody call; every call rebuilds it.
	 */
	private String												m_requestString;
	private boolean												mProductionServers;
	private DeviceParams									mDeviceParams;
	private String												mUTCOffset;
	/**
	 * Decoded reply text, left null if decoding threw.
	 */
	public String													mParsed;
	/**
	 * Errors extracted from mParsed; parseNetworkResponse treats null as success.
	 */
	public List<ErrorBase>								mErrors;
	private boolean												mLogging	= false;
	private String												mEndpointUrl;

	public MTSRequest(Context context, boolean production, String mlocset, TrackingSessionParams sessionParams, List<TrackingEventParams> eventParams,
			String deviceID, DeviceParams deviceParams, String utcOffset, Response.Listener<MTSRequest> listener, Response.ErrorListener errorListener)
	{
		// The URL given here is empty because getUrl is overridden and computes it on each call;
		// caching is turned off so Volley does not store replies to these POSTs.
		super(Method.POST, "", errorListener);
		setShouldCache(false);

		mContext = context;
		mProductionServers = production;
		mLocSet = mlocset;
		m_sessionParams = sessionParams;
		m_eventParams = eventParams;
		m_deviceID = deviceID;
		mDeviceParams = deviceParams;
		mUTCOffset = utcOffset;
		mResponseListener = listener;
	}

	public void setLogging(boolean b)
	{
		mLogging = b;
	}

	/**
	 * When set, requests go to this URL instead of the production or QA endpoint.
	 */
	public void setEndpointUrl(String url)
	{
		mEndpointUrl = url;
	}

	@Override
	public String getUrl()
	{
		// An explicit endpoint wins regardless of mProductionServers.
		if (mEndpointUrl != null)
			return mEndpointUrl;
		return mProductionServers ? "https://svcs.ebay.com/services/mobile/v1/MobileTrackingService"
				:"http://mobitrack.qa.ebay.com/services/mobile/v1/MobileTrackingService";
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError
	{
		Map<String, String> headers = new HashMap<String, String>();

		headers.put("Content-type", "text/xml;charset=UTF-8");
		headers.put("Accept-Encoding", "gzip,deflate");
		headers.put("SOAPAction", "http://www.ebay.com/marketplace/mobile/v1/services/trackEvent");
		// Values that differ between production and QA come from matching field pairs in
		// m_sessionParams, so m_sessionParams must be set before Volley asks for headers.
		headers.put("X-EBAY-MOBILE-MTS-APPID", mProductionServers ? m_sessionParams.m_MTSAppIDProduction : m_sessionParams.m_MTSAppIDQA);
		headers.put("X-EBAY-SOA-SECURITY-APPNAME", mProductionServers ? m_sessionParams.m_soaAppNameProduction : m_sessionParams.m_soaAppNameQA);
		headers.put("X-EBAY3PP-DEVICE-ID", m_deviceID);
		headers.put("X-EBAY-SOA-MESSSAGE-PROTOCOL", "SOAP12");
		headers.put("X-EBAY-SOA-SERVICE-NAME", "MobileTrackingService");
		headers.put("X-EBAY-SOA-GLOBAL-ID", mProductionServers ? m_sessionParams.m_globalIDProduction : m_sessionParams.m_globalIDQA);
		headers.put("X-EBAY-MOBILE-APP-VERSION", mProductionServers ? m_sessionParams.m_appVersionProduction : m_sessionParams.m_appVersionQA);
		headers.put("X-EBAY-MOBILE-APP-NAME", mProductionServers ? m_sessionParams.m_appNameProduction : m_sessionParams.m_appNameQA);
		headers.put("X-EBAY-SOA-OPERATION-NAME", "trackEvent");

		return headers;
	}

	/**
	 * Skips the built-in tag when any m_extraData entry has the same key, so caller-supplied extra
	 * data replaces it. For example, an extra pair ("tz", "+2") suppresses the tz written from
	 * mUTCOffset, and getBody writes the extra value later. A null tagValue adds nothing, through
	 * addTag.
	 */
	private void maybeAddTag(StringBuilder sb, String tag, String tagValue)
	{
		for (Pair<String, String> p : m_sessionParams.m_extraData)
		{
			if (p.first.equals(tag))
			{
				return;
			}
		}
		addTag(sb, tag, tagValue);
	}

	/**
	 * getAdvertisingIdInfo cannot run on the main thread and throws IllegalStateException there.
	 * Every caught failure only logs (when logging is on) and leaves the tag out. This method does
	 * not consult m_extraData, so gadid is written even if extra data uses that key.
	 */
	private void maybeAddAdvertisingID(StringBuilder sb, String tag)
	{
		AdvertisingIdClient.Info adInfo;
		try
		{
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
		}
		catch (IOException e)
		{
			if (mLogging) Log.e(TAG, "Google Play threw exception " + e.getMessage() + " No AdvertisingID available.");
			return;
		}
		catch (GooglePlayServicesNotAvailableException e)
		{
			if (mLogging) Log.e(TAG, "Google Play threw exception " + e.getMessage() + " No AdvertisingID available.");
			return;
		}
		catch (IllegalStateException e)
		{
			if (mLogging) Log.e(TAG, "Google Play threw exception " + e.getMessage() + " No AdvertisingID available.");
			return;
		}
		catch (GooglePlayServicesRepairableException e)
		{
			if (mLogging) Log.e(TAG, "Google Play threw exception " + e.getMessage() + " No AdvertisingID available.");
			return;
		}

		// The ID and the limit-ad-tracking flag joined by a comma: an ID abc with tracking limited
		// gives "abc,1".
		String idfa = String.format("%s,%s", adInfo.getId(), adInfo.isLimitAdTrackingEnabled() ? "1" : "0");
		addTag(sb, tag, StringUtil.encodeXml(idfa));
	}

	private String getAndroidID()
	{
		// A null result makes addTag omit gdid.
		String s = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		return s;
	}

	private String getGooglePlayServicesVersion()
	{
		// Stays 0 when the Google Play services package is not installed, so the tag reads "0".
		int version = 0;
		try
		{
			version = mContext.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		return Integer.toString(version);
	}

	@Override
	public byte[] getBody() throws AuthFailureError
	{
		StringBuilder sb = new StringBuilder();
		// Session tags go first inside trackingSessionData, then one trackingEvent element per
		// entry of m_eventParams, in list order.
		sb.append("")
				.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ser=\"http://www.ebay.com/marketplace/mobile/v1/services\">")
				.append("<soapenv:Header/>")
				.append("<soapenv:Body>")
				.append("<ser:trackEventRequest>")
				.append("<ser:trackingSessionData>");

		// mav and ai use the production or QA value from the same session fields that getHeaders
		// reads.
		maybeAddTag(sb, "mav", mProductionServers ? m_sessionParams.m_appVersionProduction : m_sessionParams.m_appVersionQA);
		maybeAddTag(sb, "dn", StringUtil.encodeXml(mDeviceParams.getDeviceName()));
		maybeAddTag(sb, "carrier", StringUtil.encodeXml(mDeviceParams.getCarrier()));
		maybeAddTag(sb, "mnt", StringUtil.encodeXml(mDeviceParams.getNetworkType()));
		maybeAddTag(sb, "osv", Build.VERSION.RELEASE);
		maybeAddAdvertisingID(sb, "gadid");
		maybeAddTag(sb, "gdid", getAndroidID());
		maybeAddTag(sb, "gmsver", getGooglePlayServicesVersion());
		maybeAddTag(sb, "frlibver", FrontierLib.getVersion());
		maybeAddTag(sb, "mlocset", mLocSet);
		maybeAddTag(sb, "res", mDeviceParams.getScreenPixels());
		maybeAddTag(sb, "tz", mUTCOffset);
		maybeAddTag(sb, "ai", mProductionServers ? m_sessionParams.m_appIDProduction : m_sessionParams.m_appIDQA);
		maybeAddTag(sb, "dpi", mDeviceParams.getDPI());

		// Extra data goes inside trackingSessionData too. Entries with an empty value are dropped
		// here, yet their key still suppresses the built-in session tag of the same name in
		// maybeAddTag.
		for (Pair<String, String> e : m_sessionParams.m_extraData)
		{
			if (!e.second.isEmpty())
			{
				addTag(sb, e.first, StringUtil.encodeXml(e.second));
			}
		}

		sb.append("</ser:trackingSessionData>");

		// An empty m_eventParams still yields a complete envelope holding only session data.
		for (TrackingEventParams ep : m_eventParams)
		{
			sb.append("<ser:trackingEvent>")
					.append("<ser:eventTimestamp>" + ep.getTime() + "</ser:eventTimestamp>")
					.append("<ser:eventName>" + ep.getName() + "</ser:eventName>")
					.append("<ser:eventProperty>")
					.append("<ser:tags>");

			for (Pair<String, String> tag : ep.getTags())
			{
				sb.append("<ser:trackingParameter>");
				sb.append("<ser:key>" + tag.first + "</ser:key>");
				sb.append("<ser:value>" + StringUtil.encodeXml(tag.second) + "</ser:value>");
				sb.append("</ser:trackingParameter>");
			}

			sb.append("</ser:tags>")
					.append("</ser:eventProperty>")
					.append("</ser:trackingEvent>");
		}

		sb.append("</ser:trackEventRequest>")
			.append("</soapenv:Body>")
			.append("</soapenv:Envelope>");

		// parseNetworkResponse's logging calls getBody again, which rebuilds this string and
		// repeats the advertising ID lookup.
		m_requestString = sb.toString();
		byte[] bytes = null;
		try
		{
			// If the UTF-8 conversion throws, the stack trace is printed and null is returned as
			// the body.
			bytes = m_requestString.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return bytes;
	}

	/**
	 * Writes one trackingParameter element, appending the value exactly as given, so callers
	 * encode it first. A null value writes nothing, which is how absent device fields and a null
	 * Android ID drop out.
	 */
	private void addTag(StringBuilder sb, String name, String value)
	{
		if (value != null)
		{
			sb.append("<ser:trackingParameter>")
					.append("<ser:key>" + name + "</ser:key>")
					.append("<ser:value>" + value + "</ser:value>")
					.append("</ser:trackingParameter>");
		}
	}

	public List<TrackingEventParams> getEventParams()
	{
		return m_eventParams;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response)
	{
		try
		{
			// we have to decode the gzip reply into a string:
			if (response.headers.containsKey("Content-Encoding") && response.headers.get("Content-Encoding").contains("gzip"))
			{
				// Reads the gzip stream one byte at a time until read returns -1, then decodes the
				// collected bytes with the charset taken from the response headers.
				ByteArrayInputStream ins = new ByteArrayInputStream(response.data);
				GZIPInputStream gz = new GZIPInputStream(ins);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int value = 0;
				while (value != -1)
				{
					value = gz.read();
					if (value != -1)
					{
						baos.write(value);
					}
				}

				gz.close();
				baos.close();

				mParsed = new String(baos.toByteArray(), HttpHeaderParser.parseCharset(response.headers));
			}
			else
			{
				// we have a normal text response:
				mParsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			}
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e(TAG, "Exception caught " + e.getMessage());
		}
		catch (IOException e)
		{
			Log.e(TAG, "Exception caught " + e.getMessage());
		}

		// Runs whether or not decoding succeeded, so mParsed can be null here after an exception.
		mErrors = ErrorUtil.processReplyForErrors(mParsed);

		Response<String> result;
		// Only a null list counts as success; any non-null list, even an empty one, turns the
		// reply into a VolleyError, so the error listener fires instead of deliverResponse.
		if (mErrors == null)
		{
			if (mLogging)
			{
				Log.d(TAG, getUrl());
				try
				{
					for (String h : getHeaders().keySet())
					{
						Log.d(TAG, h + ": " + getHeaders().get(h));
					}
					Log.d(TAG, new String(getBody()));
					Log.d(TAG, mParsed);
				}
				catch (AuthFailureError e)
				{
					Log.e(TAG, "Exception caught " + e.getMessage());
				}
			}

			result = Response.success(mParsed, HttpHeaderParser.parseCacheHeaders(response));
		}
		else
		{
			if (mLogging)
			{
				Log.e(TAG, "  " + getUrl());
				try
				{
					for (String h : getHeaders().keySet())
					{
						Log.e(TAG, h + ": " + getHeaders().get(h));
					}
					Log.e(TAG, new String(getBody()));
					Log.e(TAG, mParsed);
				}
				catch (AuthFailureError e)
				{
					Log.e(TAG, "Exception caught " + e.getMessage());
				}
			}

			result = Response.error(new VolleyError(response));
		}

		return result;
	}

	@Override
	protected void deliverResponse(String response)
	{
		// Ignores the string argument and hands the whole request to the listener; the same text
		// is in mParsed.
		mResponseListener.onResponse(this);
	}
}
