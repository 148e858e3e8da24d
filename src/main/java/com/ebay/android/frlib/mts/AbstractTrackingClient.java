package com.ebay.android.frlib.mts;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.LocationManager;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.ebay.android.frlib.ErrorBase;
import com.ebay.android.frlib.FrontierLib;
import com.ebay.android.frlib.MTSListener;
import com.ebay.android.frlib.deviceid.DeviceId;
import com.ebay.android.frlib.mts.impl.MTSRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

/**
 * Implement a basic tracking client
 *
 */
public class AbstractTrackingClient
{
        
    // this class sets up all the requests to be tossed out and serves as a central place to
    // handle the tracking request lifecycle
        
    private static  final String TAG = AbstractTrackingClient.class.getSimpleName();
        
    /**
     * Each request built here reads the server choice, logging flag and session parameters from
     * this FrontierLib when it is built, not when the client was constructed.
     */
    protected FrontierLib mFR;                                       // FrontierLib associated with this client            
    protected String mDeviceID;                                      // Device ID assigned to this tracking session            
    private com.android.volley.RequestQueue mNetworkQueue = null;    // once we create this queue, we'll toss our network requests here           
    private String mLocSet = null;                                   // flag to indicate if GPS / network available for location determination
    private DeviceParams mDeviceParams;                              // Static parameters describing the physical device
        
    /**
     * Constructor
     * 
     * @param fr
     */
    public AbstractTrackingClient(FrontierLib fr)                                 
    {
        mFR = fr;
        mDeviceID = DeviceId.getDeviceGuid(DeviceId.DeviceIDType.Type3PP);        // generate the device ID
        // Volley.newRequestQueue builds and starts a queue with its own worker threads, so every
        // client instance owns a separate queue.
        mNetworkQueue = Volley.newRequestQueue(mFR.getContext());                 // create the network queue for our tracking client       
        mDeviceParams = new DeviceParams(mFR.getContext());                       // set the default params
    }
    
    
    /**
     * Constructor
     * 
     * @param fr
     * @param sessionParams
     */
    public AbstractTrackingClient(FrontierLib fr, TrackingSessionParams sessionParams)
    {
        mFR = fr;
        // initDeviceId runs before getDeviceGuid so the GUID is read from an initialised DeviceId;
        // of the three constructors only this one calls it.
        DeviceId.initDeviceId(mFR.getContext());
        mDeviceID = DeviceId.getDeviceGuid(DeviceId.DeviceIDType.Type3PP);
        mNetworkQueue = Volley.newRequestQueue(mFR.getContext());
        mDeviceParams = new DeviceParams(mFR.getContext());
    }


    /**
     * Constructor
     * 
     * @param fr
     * @param sessionParams
     * @param deviceID
     */
    public AbstractTrackingClient(FrontierLib fr, TrackingSessionParams sessionParams, String deviceID)
    {
        mFR = fr;
        // The caller's ID is stored as given and DeviceId is not consulted; a null or empty value
        // is kept as is.
        mDeviceID = deviceID;
        mNetworkQueue = Volley.newRequestQueue(mFR.getContext());
        mDeviceParams = new DeviceParams(mFR.getContext());
    }
    
    /**
     * Get the locations that are enabled on the device in a string form.
     * 
     * @return
     */
    private String getLocSet()
    {
            // Returns one of "0", "1", "3", "4" or "5". Providers are checked first, so a device
            // with no enabled provider reports "0" even when acquisition is switched off. "1"
            // means a provider exists but the session forbids acquisition. The opt-out flag comes
            // from FrontierLib's standard tracking session params, not from params handed to this
            // client's constructor.
            LocationManager locationManager = (LocationManager)mFR.getContext().getSystemService(Context.LOCATION_SERVICE);
            
            // does the device want to return accurate locations?
            boolean hasGPS = hasSomeProvider(locationManager, true).equals(LocationManager.GPS_PROVIDER);
            
            // network location acquisition?
            boolean hasNetwork = hasSomeProvider(locationManager, false).equals(LocationManager.NETWORK_PROVIDER);
            
            // hasGPS holds only when the best enabled fine-accuracy provider is GPS itself, and
            // hasNetwork only when the best enabled low-power provider is the network provider.
            if(!(hasGPS || hasNetwork))
                return "0";                            // no location provider available
            else if (!mFR.getStandardTracking().getTrackingSessionParams().mEnableLocationAcquisition)
                return "1";                            // user forbids us from acquiring location explicity
            else if(hasGPS && hasNetwork)
                return "3";
            else if(hasGPS && !hasNetwork)
                return "4";
            
            // last case, no GPS but we have network
            return "5";
    }
    
    /**
     * Determine if a provider exists that is capable of delivering the criteria the supplicant is interested in.
     * 
     * @param locationManager       The location manager instance we'll use to query
     * @param bestProvider              True if the most accurate method the location manager can deliver is desired
     * 
     * @return
     */
    private String hasSomeProvider(LocationManager locationManager, boolean bestProvider)
    {
        // Exactly one criterion is set: fine accuracy when bestProvider is true, low power
        // otherwise. getBestProvider is asked for enabled providers only and yields null when none
        // matches; that becomes "", so callers can call equals on the result without a null check.
        Criteria criteria = new Criteria();
        
        if(bestProvider)
            criteria.setAccuracy( Criteria.ACCURACY_FINE );

        if(!bestProvider)
            criteria.setPowerRequirement( Criteria.POWER_LOW );
        
        String stringReturn = locationManager.getBestProvider( criteria, true);
        
        if(stringReturn == null)
            stringReturn = "";
        
        return stringReturn;
    }
    
    /**
     * Send a list of events to the server
     * 
     * @param events         List of events
     */
    protected void send(List<TrackingEventParams> events)
    {
        // Instantiate the RequestQueue.
        InFlightRequest callback = new InFlightRequest(this);
        // One MTSRequest carries the whole list. The loc set and UTC offset are computed now, at
        // send time, not when the events were created. The same InFlightRequest serves as both the
        // success and the error listener.
        MTSRequest request = new MTSRequest(mFR.getContext(),                    // all we need for a CTX 
                                            mFR.getMTSSettings().mUseProductionServer,     // determine if developer to use the test server over production
                                            getLocSet(),                         // gets the loc set string for this device
                                            mFR.getStandardTracking().getTrackingSessionParams(),
                                            events,                                 // List of events
                                            mDeviceID,                              // The device ID for the session
                                            mDeviceParams,                          // The device parameters
                                            getUTCOffset(),                         // Get the time offset in UTC
                                            callback,                               // The success callback also handles queue management
                                            callback);                              // Adapt to error handler as well
        
        // set the logging value                        
        request.setLogging(getLogging());
        request.setEndpointUrl(mFR.getMTSSettings().mEndpointUrl);
        
        // Add request to the queue...
        callback.setRequest(request);
        // setRequest above must run before add: once queued, Volley may deliver an error at any
        // time, and the error handler dereferences the stored request.
        getNetworkQueue().add(request);
    }
        
    /**
     * The default error returned by this request queue when there is an upload problem.
     * Sub-classes can override this implementation to be given a chance to react, but they
     * should call this as well.
     * 
     * @param error     Volley error that just happened
     * @param r             Original network request that caused the error
     */
    public void onErrorResponse(VolleyError error, MTSRequest r) 
    {
        // The dump below is diagnostic only. An AuthFailureError from getHeaders or getBody just
        // ends it, and notifyOfUpload still runs with success false. The body is decoded with the
        // platform default charset.
        if(getLogging())
        {
            Log.e(TAG, "Network error " + error.toString());
            
            try
            {
                Log.e(TAG , r.getUrl());
                
                Map<String, String> headers = r.getHeaders();
                
                for (Map.Entry<String, String> entry : headers.entrySet()) 
                {
                    Log.e(TAG, (entry.getKey() + ": " + entry.getValue()));
                }
                
                Log.e(TAG , new String(r.getBody()));
                
            } catch (AuthFailureError e)
            {
                e.printStackTrace();
            }
            
        }
        notifyOfUpload(false, r);
    }
        
    /**
     * Default success handler, this local version may be implemented if wanted
     * 
     * @param r 
     */
    public void onResponse(MTSRequest r)
    {
        if(getLogging())
        {
            Log.d(TAG, "MTSTrackRequest OK ");
        }
        notifyOfUpload(true, r);
    }
    
    /**
     * Fire the hook to allow an implementation to know whats happened
     * 
     * @param success       True on success
     * @param r
     */
    protected void notifyOfUpload(boolean success, MTSRequest r)
    {
        // The listener is looked up on the standard tracking session params at each notification,
        // so replacing m_listener there affects uploads already in flight. Without a listener
        // nothing happens.
        MTSListener listener = mFR.getStandardTracking().getTrackingSessionParams().m_listener;
        
        if(listener != null)
        {       
            ErrorBase[] errors=null;
                
            try
            {
                // errors stays null on success and on a failure with no error list; otherwise it
                // is an array copy of the request's errors.
                if(success == false && r.mErrors != null)
                {
                    errors = new ErrorBase[r.mErrors.size()];
                    r.mErrors.toArray(errors);
                }
                // The request must hold at least one event. Only the last event's name is
                // reported, so a batch of 13 reports the 13th. An AuthFailureError from getBody
                // skips the listener call.
                int c = r.getEventParams().size();
                TrackingEventParams params =  r.getEventParams().get(c-1);
                listener.onUpload(success, params.getName(), new String(r.getBody()), r.mParsed, errors);
            } catch (AuthFailureError e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * One instance per request. Volley's ErrorListener receives only the error, so the request is
     * kept here to attach errors to it. As a Response.Listener it receives the MTSRequest itself
     * as the response.
     */
    private class InFlightRequest implements Response.Listener<MTSRequest>, Response.ErrorListener
    {
        /**
         * On this class we define the actual request that is about to go out the door
         * this allows queue recycling and allows us to push multiple request out the door
         */
        private AbstractTrackingClient mClient;        // track down the caller
        MTSRequest mRequest;                                // the request that is going to go out, we can leverage it as well
        
        /**
         * Set things up
         * 
         * @param client
         */
        public InFlightRequest(AbstractTrackingClient client)
        {
            mClient = client;
        }
        
        /**
         * Store the request so we have it as well..
         * 
         * @param r
         */
        public void setRequest(MTSRequest r)
        {
            mRequest = r;
        }
        
        /**
         * Handle the error
         * 
         * @param error
         */
        @Override
        public void onErrorResponse(VolleyError error)
        {
            // Errors already on the request are kept and not reclassified. Otherwise exactly one
            // ErrorBase is added, tested in this order: any Volley message gives "101", a timeout
            // gives "100", an HTTP 500 gives "500" with the server body when it can be inflated,
            // and anything else gives a generic "500".
            if(mRequest.mErrors == null)
            {
                // parse it and respond correctly

                mRequest.mErrors = new ArrayList<ErrorBase>();
                
                // Do we have an actual error message from the server?
                
                String message = error.getMessage();
                
                if(message != null)
                {
                    mRequest.mErrors.add(new ErrorBase("101", message));
                }
                else
                {
                    error.getCause();
                    if (error instanceof com.android.volley.TimeoutError)
                    {
                        mRequest.mErrors.add(new ErrorBase("100", "Network timeout"));
                    }

                    // problem case.. we have that error from the server 
                    else if(error.networkResponse != null && error.networkResponse.statusCode == 500)
                    {
                        // check to see if the reason there is no message is because there is 
                        // a gzipped page observed by this client 
                        
                        byte[] bytes = error.networkResponse.data;
                        new String(bytes);
                        
                        // The header is looked up by the exact key "Content-Encoding"; containsKey
                        // guards the get before contains is called on its value.
                        if(error.networkResponse.headers.containsKey("Content-Encoding") && error.networkResponse.headers.get("Content-Encoding").contains("gzip"))
                        {
                            try
                            {
                                ByteArrayInputStream ins = new ByteArrayInputStream(error.networkResponse.data);
                                
                                GZIPInputStream gz =  new GZIPInputStream(ins);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                
                                int value = 0;
                                
                                // Inflate one byte at a time until read returns -1 at the end of
                                // the stream.
                                while(value != -1)
                                {
                                    value = gz.read();
                                    
                                    if(value != -1)
                                        baos.write(value);
                                }
                                gz.close();
                                baos.close();
                                
                                // decode using the charset given in the response headers
                                    
                                String parsed = new String(baos.toByteArray(), HttpHeaderParser.parseCharset(error.networkResponse.headers));
                                mRequest.mErrors.add(new ErrorBase("500", parsed));
                                
                                if(getLogging())
                                {
                                    Log.e(TAG, parsed);
                                }
                                
                            } catch (IOException e)
                            {
                                // A corrupt or truncated gzip body still yields a single "500"
                                // error, with a fixed message.
                                mRequest.mErrors.add(new ErrorBase("500", "Server returned error 500 with unparsable data"));
                                if(getLogging())
                                {
                                    Log.e(TAG, "Server returned error 500 with unparsable data");
                                }
                            }
                        }
                        else
                        {
                            // not gzip, just tell the requestor
                            mRequest.mErrors.add(new ErrorBase("500", "Server returned error 500, with not gzipped data"));
                            
                            if(getLogging())
                            {
                                Log.e(TAG, new String(error.networkResponse.data));
                            }
                        }
                    }
                    else 
                    {
                        // any other failure
                        mRequest.mErrors.add(new ErrorBase("500", "Generic error"));
                        if(getLogging())
                        {
                            Log.e(TAG, "Generic error");
                        }
                    }
                }

                if(getLogging())
                    Log.e(TAG, "Upload failed, " + message);
                
            }
            else
            {
                if(getLogging())
                Log.e(TAG, "Upload failed, with server errors");
            }
            
            // Reached on both branches, so the client, and through it the listener, is told of
            // every failure once errors are attached.
            mClient.onErrorResponse(error, mRequest);
            
        }
     
        /**
         *  Called when the request has completed successfully; logs and hands it to the client
         * 
         * @param r               request that has gone out the door!
         */
        public void onResponse(MTSRequest r)
        {
            // Not marked @Override, but this implements Response.Listener; Volley calls it with
            // the request as the response.
            if(getLogging())
            {
                Log.d(TAG, "Uploaded completed.");
            }
            
            mClient.onResponse(r);
        }
    }
    
    private RequestQueue getNetworkQueue()
    {
        return mNetworkQueue;
    }
    
    /**
     *  Get the device ID
     *  
     * @return
     */
    public String getDeviceID()
    {
        return mDeviceID;
    }
    
    /**
     * Get the device name
     * 
     * @return
     */
    public String getDeviceName()
    {
        return mDeviceParams.getDeviceName();
    }
    
    /**
     * Set the device name
     * 
     * @param deviceName
     */
    public void setDeviceName(String deviceName)
    {
        mDeviceParams.setDeviceName(deviceName);;
    }
    
    /**
     * Get the carrier name
     * 
     * @return
     */
    public String getCarrier()
    {
        return mDeviceParams.getCarrier();
    }
    
    /**
     * Set the Carrier
     * 
     * @param carrier
     */
    public void setCarrier(String carrier)
    {
        mDeviceParams.setCarrier(carrier);
    }
    
    /**
     * Get the network type (wifi / mobile / etc)
     * 
     * @return
     */
    public String getNetworkType()
    {
        return mDeviceParams.getNetworkType(); 
    }
    
    /**
     * Get a string as height x width as pixel count
     * 
     * @return
     */
    public String getScreenPixels()
    {
        return mDeviceParams.getScreenPixels();
    }
    
    /**
     * Return the UTC offset in hours as a string
     * 
     * @return
     */
    public String getUTCOffset()
    {
        // Zone plus DST offset at the current instant in hours, printed as a float. For example,
        // +5:30 is 19800000 ms and gives "5.5", -3:30 gives "-3.5", and UTC gives "0.0".
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        mCalendar.getTimeZone();

        int offsetInMillis;
        
        offsetInMillis = mCalendar.get(Calendar.ZONE_OFFSET) + mCalendar.get(Calendar.DST_OFFSET);
        
        String offset = Float.toString(offsetInMillis / 3600000f);

        return offset;
    }
    
    /**
     * Get the name of the actual time zone so we get a slightly better time
     * @return
     */
    public String getTimeZoneName()
    {
        // Returns the zone ID of the device default, such as "Europe/Berlin".
        return TimeZone.getDefault().getID();
    }
    
    /**
     * Get the current logging state
     */
    public boolean getLogging()
    {
        // Callbacks call this each time, so a change applies to them at once. Each request instead
        // gets the value current when send built it.
        return mFR.getMTSSettings().mLogging;
        
    }
    /**
     * Enable or disable logging
     * 
     * @param logging       if true, application logs extra information about the tracking process
     */
    public void setLogging(boolean logging)
    {
        mFR.getMTSSettings().mLogging = logging;
    }
    
    /**
     * Is the library using the production server or the QA test server.  If set to false, then all tracking requests
     * go through the QA
     * 
     * @return
     */
    public boolean getUseProductionServers()
    {
        return mFR.getMTSSettings().mUseProductionServer;
    }
    
    /**
     * Control the server our tracking goes up against.  Set this value to false to go through the
     * QA server, otherwise the production server is used
     * 
     * @param useProductionServers            True to go to the production server
     */
    public void setUseProductionServers(boolean useProductionServers)
    {
        // Read when send builds each request, so a change affects later sends only.
        mFR.getMTSSettings().mUseProductionServer = useProductionServers;
    }
    
    /**
     * Quick hack to grab the current orientation
     * 
     * @return
     */
    protected String getCurrentOrientation()
    {
        // The default label sits before the portrait case and falls into it. Every value other
        // than landscape, including undefined or square, therefore yields "p".
        int orientationNumber = mFR.getContext().getResources().getConfiguration().orientation;
        String orientation;
        
        switch(orientationNumber)
        {
            case Configuration.ORIENTATION_LANDSCAPE: orientation = "l"; break;
            default:
            case Configuration.ORIENTATION_PORTRAIT: orientation = "p"; break;
        }
        return orientation;
    }
}
