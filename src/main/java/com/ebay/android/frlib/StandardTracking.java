package com.ebay.android.frlib;

import android.content.Context;

import com.ebay.android.frlib.deviceid.DeviceId;
import com.ebay.android.frlib.mts.TrackingSessionParams;
import com.ebay.android.frlib.standardtracking.StandardTrackingClient;

import java.security.InvalidParameterException;

/**
 * Provides singleton access to tracking services 
 */
public class StandardTracking {
    private final static String LOG_TAG = StandardTracking.class.getSimpleName();
    private Context mContext;
    private static StandardTracking mSingleton;
    private FrontierLib mFR;
    private StandardTrackingClient mTC;
    /**
     * Default delta of 4000 ms (4 seconds), handed to the client on every onPause.
     */
    private long mBackgroundToForegroundDeltaMs = 4000; // default
    protected TrackingSessionParams mTrackingParams;

    /**
     * Returns an instance of Tracking.
     * @param fr The Frontier library instance
     * @return instance of StandardTracking
     */
    public static StandardTracking getInstance(FrontierLib fr) {
        // Only the first call's fr is used; later calls return the existing instance and ignore
        // their argument.
        if (mSingleton == null) {
            synchronized (StandardTracking.class) {
                // Rechecked under the lock so two threads racing on the first call still construct
                // a single instance.
                if (mSingleton == null) {
                    mSingleton = new StandardTracking(fr);
                }
            }
        }

        return mSingleton;
    }

    /**
     * Constructs class
     * @param fr The Frontier library instance
     */
    private StandardTracking(FrontierLib fr) {
        // Context is taken once from the first fr and kept for the life of the singleton.
        mContext = fr.getContext();
        mFR = fr;
        mTrackingParams = new TrackingSessionParams(fr);
    }

    /**
     * Same as {@link #onApplicationCreate(TrackingSessionParams)} but using instance from {@link FrontierLib#getDefaultTrackingSessionParams} 
     * @see #onApplicationCreate(TrackingSessionParams)
     */
    public void onApplicationCreate() {
        // Throws if mFR supplies null params, since the overload rejects null.
        onApplicationCreate(mFR.getDefaultTrackingSessionParams());
    }

    /**
     * This must be called as early in the lifecycle of the process as possible, and may only be called once
     * @param tsp Configuration of tracking session
     * @see #onApplicationCreate()
     */
    public void onApplicationCreate(TrackingSessionParams tsp) {
        // Checked before the once-only guard, so a null tsp throws without using up the single
        // allowed call.
        if (tsp == null) {
            throw new InvalidParameterException ("TrackingSessionParams cannot be null");
        }
        // mTC doubles as the created flag, so any second call throws, even with different params.
        if (mTC != null) {
            throw new IllegalStateException ("onApplicationCreate may only be called once per process");
        }

        // The client receives tsp directly; mTrackingParams is a separate object and is not passed
        // to it.
        mTC = new StandardTrackingClient(mFR, tsp, DeviceId.getDeviceGuid(DeviceId.DeviceIDType.Type3PP));
    }

    /**
     * @return A context object per construction of tracking instance
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Must call onApplicationCreate before any public method
     * @see #onApplicationCreate()
     */
    private void sequenceCheck() {
        // Guards every client-backed member. getContext, the session params and the delta
        // accessors skip it and work before onApplicationCreate.
        if (mTC == null) {
            throw new IllegalStateException("onApplicationCreate must be called prior to this");
        }
    }

    /**
     * Call this from onPause of activity
     */
    public void onPause() {
        sequenceCheck();
        // The delta is read on each pause, so a new setBackgroundToForegroundDeltaMs value applies
        // from the next onPause.
        mTC.onPause (mTC, null, getBackgroundToForegroundDeltaMs());
    }

    /**
     * This should be called before the first resumption of any activity
     *  @see #onApplicationCreate()
     */
    public void onResume() {
        sequenceCheck();
        // Uses the context captured at construction, not one from the resuming activity.
        mTC.onResume(mContext, null);
    }

    /**
     * @return Returns previously set DeviceName string during call to {@link #setDeviceName}
     */
    public String getDeviceName() {
        sequenceCheck();
        return mTC.getDeviceName();
    }

    /**
     * Sets the device name.
     * @param deviceName name to use as default for sessions
     */
    public void setDeviceName (String deviceName) {
        sequenceCheck();
        mTC.setDeviceName(deviceName);
    }


    /**
     * @return Returns previously set Carrier string during call to {@link #setCarrier}
     */
    public String getCarrier() {
        sequenceCheck();
        return mTC.getCarrier();
    }

    /**
     * Sets the Carrier.
     * @param carrier new carrier name
     */
    public void setCarrier(String carrier) {
        sequenceCheck();
        mTC.setCarrier(carrier);
    }

    /**
     * @return Returns previously set MaxAgeOfNotification value during call to {@link #setMaxAgeOfNotification}
     */
    public long getMaxAgeOfNotification() {
        sequenceCheck();
        return mTC.getMaxAgeOfNotification();
    }

    /**
     * Sets the Maximum Age of a Notification.
     * @param ms maximum age in milliseconds
     */
    public void setMaxAgeOfNotification (long ms) {
        sequenceCheck();
        mTC.setMaxAgeOfNotification(ms);
    }

    /**
     * @return Returns previously set MaxAgeOfLocation value during call to {@link #setMaxAgeOfLocation}
     */
    public long getMaxAgeOfLocation() {
        sequenceCheck();
        return mTC.getMaxAgeOfLocation();
    }

    /**
     * Sets the Maximum Age of a Location.
     * @param ms maximum age in milliseconds
     */
    public void setMaxAgeOfLocation(long ms) {
        sequenceCheck();
        mTC.setMaxAgeOfLocation(ms);
    }

    /**
     * @return Returns current Network Type
     */
    public String getNetworkType() {
        sequenceCheck();
        return mTC.getNetworkType();
    }

    /**
     * @return Returns current Screen Pixels resolution of device
     */
    public String getScreenPixels() {
        sequenceCheck();
        return mTC.getScreenPixels();
    }

    /**
     * @return Maximum time to wait for location updates from OS
     */
    public long getMaxLocationWaitTime() {
        sequenceCheck();
        return mTC.getMaxLocationWaitTime();
    }

    /**
     * @param ms Maximum time to wait for location updates from OS
     */
    public void setMaxLocationWaitTime(long ms) {
        sequenceCheck();
        mTC.setMaxLocationWaitTime(ms);
    }

    /**
     * @return The default value for enabling library logcat messages
     * @see #setLogging
     */
    public boolean getLogging() {
        sequenceCheck();
        return mTC.getLogging();
    }

    /**
     * Sets the default value for enabling library logcat messages
     * @param logging true to enable logcat messages
     * @see #getLogging
     */
    public void setLogging (boolean logging) {
        sequenceCheck();
        mTC.setLogging(logging);
    }

    /**
     * @return true if library will be using production end-points
     */
    public boolean getUseProductionServers() {
        sequenceCheck();
        return mTC.getUseProductionServers();
    }

    /**
     * Determines if the library uses production endpoints or not.
     * @param useProductionServers If true then library will use production end-points
     */
    public void setUseProductionServers(boolean useProductionServers) {
        sequenceCheck();
        mTC.setUseProductionServers (useProductionServers);
    }

    /**
     * @return Returns the tracking session params
     * @see #setTrackingSessionParams
     */
    public TrackingSessionParams getTrackingSessionParams() {
        // Returns the stored instance itself, so changes made through it alter this singleton's
        // params.
        return mTrackingParams;
    }

    /**
     * Sets the new tracking session params
     * @param params new params to use, input params will be copied
     * @see #getTrackingSessionParams
     */
    public void setTrackingSessionParams (TrackingSessionParams params) {
        // Stores a new instance built from params rather than the caller's reference.
        mTrackingParams = new TrackingSessionParams (params);
    }

    public long getBackgroundToForegroundDeltaMs() {
        return mBackgroundToForegroundDeltaMs;
    }

    public void setBackgroundToForegroundDeltaMs(long backgroundToForegroundDeltaMs) {
        this.mBackgroundToForegroundDeltaMs = backgroundToForegroundDeltaMs;
    }
}
