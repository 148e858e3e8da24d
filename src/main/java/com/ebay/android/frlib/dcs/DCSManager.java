package com.ebay.android.frlib.dcs;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.ebay.android.frlib.FrontierLib;
import com.ebay.android.frlib.dcs.impl.DCSRequest;
import com.ebay.android.frlib.dcs.impl.DCSResponse;
import com.ebay.android.frlib.dcs.network.NetworkUtils;

import java.util.ArrayList;

/**
 * DCSManager singleton
 *
 * <pre>
 * DCSManager fetches and gives access to a DCS configuration.
 *
 * Public interface summary:
 *
 * 		Optional to call 	Method Type  					Semantics
 * 		yes					DCSManager		getInstance(fr)
 * 		yes					boolean 		getUseProductionServer()
 * 		yes					void 			setLogging()
 * 		yes					void 			setUseProductionServer(..)
 * 		yes					void 			start(...)
 * 		yes					void 			startAutoRefresh(...)
 * 		yes					void 			stop(...)
 * 		yes					String 			getString(...)
 * 		yes					boolean 		getBoolean(...)
 * 		yes					int 			getInt(...)
 *
 * 		optional to check
 * 			after			boolean			hasValidConfiguration()
 * </pre>
 *
 * @see DCSConfiguration
 *
 */
public final class DCSManager
{
    /**
     * Created once. The FrontierLib passed to later getInstance calls is ignored.
     */
    private static DCSManager mSingleton = null;

    private static final String TAG = DCSManager.class.getSimpleName();

    private FrontierLib mFR;

    private RequestQueue mRequestQueue;

    private Context mContext;

    private boolean mUserHasStarted = false;

    private ArrayList<DCSListener> mListeners = new ArrayList<DCSListener>();

    private boolean mRepeatedlyGetConfiguration = false;

    /**
     * 1000 * 60 * 15 = 900000 ms. init overwrites this when auto refresh starts, and startTaskNow
     * sets it to 0.
     */
    private long mRepeatMS = 1000L * 60L * 15L; // 15 minutes, default

    private boolean mGetConfigurationImmediately = false;

    private DCSConfiguration mAppConfiguration = null;

    /**
     * This interface is used to inform the caller that it should keep track of
     * updates to its DCSConfiguration
     */
    public interface DCSListener
    {
        /**
         * An error occurred during retrieval of the configuration. This will include service
         * errors returned AND errors at the Volley library level (network availability, timeouts, etc...).
         * VolleyError.networkResponse.data has the raw content of the response from the server for parsing if desired.
         * @param manager this manager
         * @param error the error that occurred
         */
        void onError(DCSManager manager, VolleyError error);

        /**
         * The configuration has been updated.
         * Use getConfiguration(), getBoolean(), getString() or getInt()
         * to read out the various values you are interested in.
         * 
         * @param manager
         */
        void onUpdate(DCSManager manager);
    }

    private static class MyOKListener implements Response.Listener<DCSResponse>
    {
        private DCSManager mDCS;

        public MyOKListener(DCSManager dcs)
        {
            mDCS = dcs;
        }

        public void onResponse(DCSResponse response)
        {
            // Replaces the configuration with whatever was parsed. This may be an error-only
            // configuration or null, which makes hasValidConfiguration() false.
            mDCS.mAppConfiguration = response.getConfiguration();
            for (DCSListener obs : mDCS.mListeners)
            {
                obs.onUpdate(mDCS);
            }
        }
    }

    private static class MyErrorListener implements Response.ErrorListener
    {
        private DCSManager mDCS;

        public MyErrorListener(DCSManager dcs)
        {
            mDCS = dcs;
        }

        /**
         * The current configuration is left in place, so values from the last successful fetch
         * stay readable after a failed refresh.
         */
        public void onErrorResponse(VolleyError error)
        {
            if (mDCS.mFR.getDCSSettings().mLogging)
            {
                Log.e(TAG, "onMakeDCSRequest: DCS Configuration retrieval failure");
            }
            for (DCSListener obs : mDCS.mListeners)
            {
                obs.onError(mDCS, error);
            }
        }
    }

    /**
     * private constructor. Use getInstance to get a ref and start or
     * startAutoRefresh to start
     */
    private DCSManager(FrontierLib fr)
    {
        mFR = fr;
        mContext = fr.getContext();
        // The Handler binds to the Looper of the thread making the first getInstance call. That
        // thread must have a Looper, and dcsTask runs on it.
        dcsRequestHandler = new Handler();
        mRequestQueue = Volley.newRequestQueue(mContext);
    }

    /**
     * Returns DCSManager singleton, creating it on first use.
     * 
     * @return the prepared, thread safe DCSManager singleton
     */
    public static DCSManager getInstance(FrontierLib fr)
    {
        // Double-checked locking, so only the first call pays for the lock.
        if (DCSManager.mSingleton == null)
        {
            synchronized (DCSManager.class)
            {
                if (DCSManager.mSingleton == null)
                {
                    mSingleton = new DCSManager(fr);
                }
            }
        }
        return mSingleton;
    }

    /**
     * sets what build configuration to use for DCS. This should be called
     * before start or startAutoRefresh. This fact can be ignored, but not
     * recommended.
     * 
     * @param b
     *            true = use production server, false = use qa
     */
    public void setUseProductionServer(boolean b)
    {
        FrontierLib.ComponentSettings s = mFR.getDCSSettings();
        // Switching servers drops the old configuration and restarts with the current interval in
        // seconds, for example 900000 ms gives 900. Only the first listener is carried over.
        if (s.mUseProductionServer != b)
        {
            s.mUseProductionServer = b;
            mAppConfiguration = null;
            init(mRepeatMS / 1000, mListeners.size() > 0 ? mListeners.get(0) : null);
        }
    }

    /**
     * returns a flag indicating if production server is being used or qa
     * server is being used
     * 
     * @return boolean flag indicating if production server is being used or qa
     *         server is being used
     */
    public boolean getUseProductionServer()
    {
        return mFR.getDCSSettings().mUseProductionServer;
    }

    /**
     * Gets DCS configuration once. Call this once before any calls to getBoolean, getInt,
     * or getString.
     * 
     * @param listener
     */
    public void start(DCSListener listener)
    {
        // One-shot fetch. Interval 0 and immediate posting make dcsTask run once without
        // rescheduling.
        mUserHasStarted = true;
        mGetConfigurationImmediately = true;
        mRepeatedlyGetConfiguration = false;
        init(0L, listener);
    }

    /**
     * For auto refreshing the DCS configurations, getting the configuration
     * immediately. Call this before any calls to getBoolean, getInt, or
     * getString.
     * 
     * @param interval_s
     *            the interval, in seconds, after which we'll refresh the
     *            configuration
     * @param listener
     *            a listener for when updated the configuration is available
     */
    public void startAutoRefresh(long interval_s, DCSListener listener)
    {
        startAutoRefresh(interval_s, /* get immediately? */true, listener);
    }

    /**
     * For auto refreshing the DCS configurations. Call this before any calls
     * to getBoolean, getInt, or getString.
     * 
     * @param interval_s
     *            the interval, in seconds, after which we'll refresh the
     *            configuration
     * @param getConfigNow
     *            flag indicating whether to grab the conf immediately or wait
     *            interval_s
     * @param listener
     *            a listener for when updated the configuration is available
     */
    public void startAutoRefresh(long interval_s, boolean getConfigNow, DCSListener listener)
    {
        mUserHasStarted = true;
        mRepeatedlyGetConfiguration = true;
        mGetConfigurationImmediately = getConfigNow;
        init(interval_s, listener);
    }

    /**
     * Initializes this object for either auto refresh of the configuration or
     * just getting a configuration. Will stop before proceeding. Won't set up a
     * Runnable if start or startAutoRefresh has not been called explicitly.
     * 
     * @param interval_s
     *            seconds between automatic refresh
     * @param listener
     *            a class to notify when a new DCS configuation is available
     */
    private void init(long interval_s, DCSListener listener)
    {
        // Removes any pending dcsTask first so a restart never leaves two scheduled runs. The
        // listener set is replaced, not added to.
        stopTask();
        changeListener(listener);
        if (mUserHasStarted)
        {
            if (mRepeatedlyGetConfiguration)
            {
                if (mGetConfigurationImmediately)
                {
                    mRepeatedlyGetConfiguration = false;
                    // startTaskNow zeroes mRepeatMS to post at once. The interval must be assigned
                    // after it, otherwise the next run would also be posted without delay.
                    startTaskNow();
                    mRepeatedlyGetConfiguration = true;
                    mRepeatMS = interval_s * 1000L;
                }
                else
                {
                    // First fetch waits a full interval, for example 900 s gives a delay of 900000
                    // ms.
                    mRepeatMS = interval_s * 1000L;
                    startTask();
                }
            }
            else
            {
                if (mGetConfigurationImmediately)
                {
                    startTaskNow();
                }
            }
        }
    }

    /**
     * Stops automatic refresh, wipes all listeners, and stops any current DCS
     * task
     */
    public void stop()
    {
        // The configuration and mUserHasStarted are kept, so values stay readable after stopping.
        stopTask();
        mListeners.clear();
        mRepeatedlyGetConfiguration = false;
    }

    /**
     * when we setup a new listener, then remove any previous listeners
     * 
     * @param listener
     */
    private void changeListener(DCSListener listener)
    {
        mListeners.clear();
        if (listener != null)
        {
            mListeners.add(listener);
        }
    }

    /**
     * For starting ASAP
     */
    private void startTaskNow()
    {
        // Zero makes startTask post without delay. After a one-shot start it stays 0.
        mRepeatMS = 0L;
        startTask();
    }

    /**
     * Starts a task
     */
    private void startTask()
    {
        // A zero interval means post now; any other value is a delay in milliseconds.
        if (mRepeatMS == 0)
        {
            dcsRequestHandler.post(dcsTask);
        }
        else
        {
            dcsRequestHandler.postDelayed(dcsTask, mRepeatMS);
        }
    }

    /**
     * Stops any current task
     */
    private void stopTask()
    {
        if (dcsRequestHandler != null && dcsTask != null)
        {
            dcsRequestHandler.removeCallbacks(dcsTask);
        }
    }

    private String getEndpoint()
    {
        if (mFR.getDCSSettings().mEndpointUrl != null)
            return mFR.getDCSSettings().mEndpointUrl;
        return mFR.getDCSSettings().mUseProductionServer ? "https://svcs.dcs.example/services/mobile/v1/DeviceConfigurationService"
                : "https://api4.qa.dcs.example/services/mobile/v1/DeviceConfigurationService";
    }

    /**
     * Main method to call to get application configuration settings from the
     * dcs.
     * 
     * @return a DCSConfiguration object representing the server's configuration
     *         values. Can be null if no configuration has been received yet.
     */
    public DCSConfiguration getConfiguration()
    {
        return mAppConfiguration;
    }

    /**
     * For access to configuration, because we cannot guarantee the order in
     * which network callbacks are completed
     * 
     * @return
     */
    public boolean hasValidConfiguration()
    {
        return mAppConfiguration != null && !mAppConfiguration.hasError();
    }

    /**
     * Builds and returns a dcs volley request
     *
     * @return the volley request created
     */
    private DCSRequest buildRequest(String endpoint)
    {
        if (mFR.getDCSSettings().mLogging)
        {
            Log.d(TAG, "onMakeDCSRequest:making dcs request");
        }
        // Application settings come from the same flag as the endpoint, so name, version and site
        // match the chosen server. The current configuration version is always sent empty.
        FrontierLib.GeneralSettings s = mFR.getDCSSettings().mUseProductionServer ? mFR.getGeneralSettingsProduction()
                : mFR.getGeneralSettingsQA();
        DCSRequest request = new DCSRequest(endpoint, s.mApplicationName, s.mApplicationVersion, "", s.mSiteID, new MyOKListener(this),
                new MyErrorListener(this));
        request.setLogging(mFR.getDCSSettings().mLogging);
        return request;
    }

    /**
     * sets logging state
     *
     * @param b
     *            flag to turn on/off logging in DCS object
     */
    public void setLogging(boolean b)
    {
        mFR.getDCSSettings().mLogging = b;
    }

    /**
     * Returns null rather than the default until a configuration has arrived. Assigning the result
     * to a primitive then throws NullPointerException. An error-only configuration returns the
     * defaults. The same applies to getString and getInt.
     */
    public Boolean getBoolean(String name, boolean defau)
    {
        return mAppConfiguration == null ? null : mAppConfiguration.getBoolean(name, defau);
    }

    public String getString(String name, String defau)
    {
        return mAppConfiguration == null ? null : mAppConfiguration.getString(name, defau);
    }

    public Integer getInt(String name, int defau)
    {
        return mAppConfiguration == null ? null : mAppConfiguration.getInt(name, defau);
    }

    /**
     * This Runnable is used to make a dcs request for a configuration. Every
     * condition for starting a network connection will be verified - but will
     * NOT update the UI and alert the user. This method can therefore be used
     * silently.
     */
    private final Runnable dcsTask = new Runnable()
    {
        // Without a network, listeners get a made-up VolleyError and no request is queued.
        public void run()
        {
            // check network availability
            if (!NetworkUtils.networkAvailable(mContext))
            {
                if (mFR.getDCSSettings().mLogging)
                {
                    Log.e(TAG, "Network unavailable.");
                }
                VolleyError error = new VolleyError("Network unavailable.");
                for (DCSListener listener : mListeners)
                {
                    listener.onError(mSingleton, error);
                }
            }
            else
            {
                DCSRequest r = buildRequest(getEndpoint());
                mRequestQueue.add(r);
            }
            // Rescheduling happens when the request is queued, not when it completes. The interval
            // is therefore measured between starts, and auto refresh keeps running through network
            // outages.
            if (mRepeatedlyGetConfiguration)
            {
                startTask();
            }
        }
    };

    /**
     * posts a task that invokes Runnable dcsTask in a certain number of ms.
     */
    private final Handler dcsRequestHandler;

}
