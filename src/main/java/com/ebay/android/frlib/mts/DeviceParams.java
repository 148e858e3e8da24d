package com.ebay.android.frlib.mts;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * A snapshot taken once at construction. Network type, carrier and screen values are not refreshed
 * later.
 */
public class DeviceParams
{
    private String m_deviceName;
    private String m_carrier;
    private String mNetworkType;
    private String mScreenPixels;
    private String mScreenSize;
    private String mDPI;
    
    public DeviceParams(Context context)
    {
        setDeviceName(android.os.Build.MODEL);

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        // Height comes first, so a 1080-wide, 1920-high display gives "1920x1080". The metrics
        // follow the current rotation, so the value depends on orientation at construction.
        setScreenPixels(Integer.toString(metrics.heightPixels) + "x" + Integer.toString(metrics.widthPixels));
        
        // Formatted with the default locale, so a comma-decimal locale gives "320,0x320,0" rather
        // than "320.0x320.0".
        String dpi = String.format("%.1fx%.1f", metrics.xdpi, metrics.ydpi);
        setDPI( dpi);   
        
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    
        // Get the current network connection information
        NetworkInfo info = cm.getActiveNetworkInfo();
        
        // No active network gives "None"; types not listed below give "Unknown".
        if (info != null) 
        {
            int networkType = info.getType();
           
            switch(networkType)
            {
                case ConnectivityManager.TYPE_WIFI:                 setNetworkType("WiFi"); break;
                case ConnectivityManager.TYPE_MOBILE:               setNetworkType("Mobile"); break;
                case ConnectivityManager.TYPE_MOBILE_DUN:           setNetworkType("Mobile-DUN"); break;
                case ConnectivityManager.TYPE_MOBILE_HIPRI:         setNetworkType("Mobile-HiPriority"); break;
                case ConnectivityManager.TYPE_MOBILE_MMS:           setNetworkType("Mobile-MMS"); break;
                case ConnectivityManager.TYPE_MOBILE_SUPL:          setNetworkType("Mobile-SUPL"); break;
                case ConnectivityManager.TYPE_WIMAX:                setNetworkType("WiMax"); break;
                default: setNetworkType("Unknown"); break;
            }
        }
        else
        {
            setNetworkType("None");
        }
        
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        setCarrier(telephonyManager.getNetworkOperatorName());
        
        // Only null is replaced; an empty operator name is kept as is.
        if(getCarrier() == null)
            setCarrier("Unavailable");        
    }
    
    /**
     * Clone the device parameters
     * 
     * @param other             The other object we want to clone
     */
    public DeviceParams(DeviceParams other)
    {
        // Copies field references. All fields are immutable strings, so later setter calls on
        // either object do not affect the other.
        m_deviceName = other.m_deviceName;
        m_carrier = other.m_carrier;
                
        mNetworkType = other.mNetworkType;
        mScreenPixels = other.mScreenPixels;
        mScreenSize = other.mScreenSize;
        mDPI = other.mDPI;
    }

    /**
     * Get the device name
     * 
     * @return
     */
    public String getDeviceName()
    {
        return m_deviceName;
    }

    /**
     * Set the device name
     * 
     * @param deviceName        User seeable device name
     */
    public void setDeviceName(String deviceName)
    {
        m_deviceName = deviceName;
    }
    
    /**
     * Get the screen pixles
     * 
     * @return        A string that gives the screen size in pixels.
     */
    public String getScreenPixels()
    {
        return mScreenPixels;
    }

    /**
     * Set the screen size in pixels
     * 
     * @param pixels        A string that gives the screen size
     */    
    public void setScreenPixels(String pixels)
    {
        mScreenPixels = pixels;
    }
 
    /**
     * Get the current network type
     * 
     * @return
     */
    public String getNetworkType()
    {
        return mNetworkType;
    }

    /**
     * Set the current network type
     * 
     * @param networkType       As a strrng, says what kind of radio the device currently using
     */
    public void setNetworkType(String networkType)
    {
        mNetworkType = networkType;
    }

    /**
     * Get the carrier name
     * 
     * @return
     */
    public String getCarrier()
    {
        return m_carrier;
    }

    /**
     * Set the carrier name
     * 
     * @param carrier
     */
    public void setCarrier(String carrier)
    {
        m_carrier = carrier;
    }

    /**
     * Set the DPI;
     * 
     * @param dpi
     */
    public void setDPI(String dpi)
    {
        mDPI = dpi;
    }
    
    /**
     * Get the DPI string 
     * 
     * @return
     */
    public String getDPI()
    {
        return mDPI;
    }
}
