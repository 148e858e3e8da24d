package com.ebay.android.frlib.mts;

import android.util.Pair;

import com.ebay.android.frlib.FrontierLib;
import com.ebay.android.frlib.MTSListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one set of values for production and one for QA. The fields are public.
 * AbstractTrackingClient reads mEnableLocationAcquisition when each request is built and
 * m_listener when each upload is reported.
 */
public class TrackingSessionParams
{
    /**
     * Only the copy constructor sets this; otherwise it stays true unless the field is changed
     * directly.
     */
    public boolean mEnableMTSUpload = true;             // by default we upload MTS events
    public boolean mEnableLocationAcquisition = false;  // no location
    
    public String m_appNameProduction;          // Application name (internal to eBay)
    public String m_appVersionProduction;       // Internal tracking version number
    public String m_appIDProduction;            // Friendly application ID (numeric)
    public String m_MTSAppIDProduction;         // MTS application ID, num
    public String m_globalIDProduction;         // GlobalID        
    public String m_soaAppNameProduction;
    
    public String m_appNameQA;          // Application name (internal to eBay)
    public String m_appVersionQA;       // Internal tracking version number
    public String m_appIDQA;            // Friendly application ID (numeric)
    public String m_MTSAppIDQA;         // MTS application ID, num
    public String m_globalIDQA;         // GlobalID
    public String m_soaAppNameQA;

    public MTSListener m_listener;              // if set, hook this up to the MTSRequest being returned
    public List<Pair<String, String>> m_extraData;           // Extra data for general tracking chunk
       
    /**
     * Set up application specific parameters so we don't have to continuously pass in a bunch of parameters over and over and over again darn it
     * 
     * @param fr                 The FrontierLib instance to read defaults from
     * @param enableLocationAcquisition
     * @param listener
     * @param extraData
     */
    public TrackingSessionParams(FrontierLib fr, boolean enableLocationAcquisition, MTSListener listener, List<Pair<String, String>> extraData)
    {
        // Each environment's values are taken from the matching FrontierLib general settings.
        mEnableLocationAcquisition = enableLocationAcquisition;
        
        FrontierLib.GeneralSettings gs = fr.getGeneralSettingsProduction();
        m_appNameProduction = gs.mApplicationName;           
        m_appVersionProduction = gs.mApplicationVersion;        
        m_appIDProduction = gs.mApplicationID;
        m_MTSAppIDProduction = gs.mMTSApplicationID;
        m_globalIDProduction = gs.mSiteID;
        m_soaAppNameProduction = gs.mSOAAppName;
        
        gs = fr.getGeneralSettingsQA();
        m_appNameQA = gs.mApplicationName;
        m_appVersionQA = gs.mApplicationVersion;
        m_appIDQA = gs.mApplicationID;
        m_MTSAppIDQA = gs.mMTSApplicationID;
        m_globalIDQA = gs.mSiteID;
        m_soaAppNameQA = gs.mSOAAppName;
        
        // Only the global IDs are turned from null into ""; other fields may stay null.
        if(m_globalIDProduction == null)
            m_globalIDProduction = "";

        if(m_globalIDQA == null)
            m_globalIDQA = "";
        
        m_listener = listener;
        
        // The list is copied, so later changes to the caller's list are not seen; the Pair objects
        // themselves are shared.
        if(extraData == null)
            m_extraData = new ArrayList<Pair<String, String>>();
        else
            m_extraData = new ArrayList<Pair<String, String>>(extraData);
        
    }
    
    /**
     * Copies everything, including mEnableMTSUpload. The listener is shared, the extra-data list
     * is copied, and a null list becomes empty.
     */
    public TrackingSessionParams(TrackingSessionParams other)
    {
        mEnableMTSUpload = other.mEnableMTSUpload;
        mEnableLocationAcquisition = other.mEnableLocationAcquisition;
        
        m_appIDProduction = other.m_appIDProduction;
        m_MTSAppIDProduction = other.m_MTSAppIDProduction;
        m_appNameProduction = other.m_appNameProduction;
        m_appVersionProduction = other.m_appVersionProduction;
        m_globalIDProduction = other.m_globalIDProduction;
        m_soaAppNameProduction = other.m_soaAppNameProduction;
        
        m_appIDQA = other.m_appIDQA;
        m_MTSAppIDQA = other.m_MTSAppIDQA;
        m_appNameQA = other.m_appNameQA;
        m_appVersionQA = other.m_appVersionQA;
        m_globalIDQA = other.m_globalIDQA;
        m_soaAppNameQA = other.m_soaAppNameQA;
        
        m_listener = other.m_listener;
        
        if(other.m_extraData == null)
            m_extraData = new ArrayList<Pair<String, String>>();
        else
            m_extraData = new ArrayList<Pair<String, String>>(other.m_extraData);
    }
    
    /**
     * Construct using all the good stuff
     * 
     * @param enableLocationAcquisition
     * @param appIDProduction           The RoverPlatform app ID
     * @param mtsAppIDProduction        MTS Application ID
     * @param appNameProduction         App name
     * @param appVersionProduction      App Version no.
     * @param globalIDProduction        Site ID
     * @param listener                  Callback handler for assorted results
     * @param extraData
     */
    public TrackingSessionParams(boolean enableLocationAcquisition,         // do we allow location acquistion?
                                String appIDProduction,                      // RoverPlatform appID
                                String mtsAppIDProduction,                   // MTS app ID
                                String appNameProduction,                    // Application name that appears as a tag to the tracking
                                String appVersionProduction,                 // Version no to appear on the tag
                                String globalIDProduction,                   // the global ID assocated with the activity
                                String soaAppNameProduction,
                                String appIDQA,                      // RoverPlatform appID
                                String mtsAppIDQA,                   // MTS app ID
                                String appNameQA,                    // Application name that appears as a tag to the tracking
                                String appVersionQA,                 // Version no to appear on the tag
                                String globalIDQA,                    // the global ID assocated with the activity
                                String soaAppNameQA,                 // SOA App Name
                                MTSListener listener,                // MTS Listener for when the send is complete
                                List<Pair<String,String>> extraData)
    {
        // Unlike the FrontierLib constructor, this one stores null global IDs as null.
        mEnableLocationAcquisition = enableLocationAcquisition;
        
        m_appIDProduction = appIDProduction;
        m_MTSAppIDProduction = mtsAppIDProduction;
        m_appNameProduction = appNameProduction;           
        m_appVersionProduction = appVersionProduction;         
        m_globalIDProduction = globalIDProduction;
        m_soaAppNameProduction = soaAppNameProduction;
        
        m_appIDQA = appIDQA;
        m_MTSAppIDQA = mtsAppIDQA;
        m_appNameQA = appNameQA;           
        m_appVersionQA = appVersionQA;         
        m_globalIDQA = globalIDQA;
        m_soaAppNameQA = soaAppNameQA;
        
        m_listener = listener;
        
        if(extraData == null)
            m_extraData = new ArrayList<Pair<String,String>>();
        else
            m_extraData = new ArrayList<Pair<String,String>>(extraData);
    }
    
    /**
     * Use the same values for the production and the QA settings
     * 
     * @param enableLocationAcquisition             True to try to collect geographical location
     * @param appID                                         application ID for the app
     * @param mtsAppID                                      MTS application ID
     * @param appName                                       name of the app
     * @param appVersion                                    Version no.  This can be anything the developer wants, will end up in the tracking tag
     * @param globalID                                      generally the appropriate site for this, not parsed
     * @param soaAppName                                    SOA app name
     * @param listener                                      Listener that is notified on receiving the response from the server
     */
    public TrackingSessionParams(boolean enableLocationAcquisition,
                                 String appID,
                                 String mtsAppID,
                                 String appName,
                                 String appVersion,
                                 String globalID,
                                 String soaAppName,
                                 MTSListener listener)
    {
        // Passes each value for both production and QA, with null extra data, which becomes an
        // empty list.
        this(enableLocationAcquisition, appID, mtsAppID, appName, appVersion, globalID, soaAppName, appID, mtsAppID, appName, appVersion, globalID, soaAppName, listener, null);
    }
    
    /**
     * Location off, no listener and no extra data.
     */
    public TrackingSessionParams(FrontierLib fr)
    {
        this(fr, false, null, null);
    }

    public TrackingSessionParams(FrontierLib fr, boolean enableLocationAcquisition)
    {
        this(fr, enableLocationAcquisition, null, null);
    }

    public TrackingSessionParams(FrontierLib fr, boolean enableLocationAcquisition, MTSListener listener)
    {
        this(fr, enableLocationAcquisition, listener, null);
    }
    
    /**
     * Location off; only the listener is set.
     */
    public TrackingSessionParams(FrontierLib fr, MTSListener listener)
    {
        this(fr, false, listener, null);
    }
}
