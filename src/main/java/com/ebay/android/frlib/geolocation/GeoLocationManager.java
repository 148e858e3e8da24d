package com.ebay.android.frlib.geolocation;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.ebay.android.frlib.mts.TrackingSessionParams;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

/**
 * Caveat: "If either the fine or coarse location permissions have not been requested, invoking this method will trigger a SecurityException."
 * For now, the caller needs to have dealt with that.
 * 
 */
public class GeoLocationManager implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	private static final String TAG = GeoLocationManager.class.getSimpleName();
	
	private static GeoLocationManager mSingleton = null;
    private Context mContext;
    private LocationClient mLocationClient;
    
	private int mRequestedAccuracy = LocationRequest.PRIORITY_HIGH_ACCURACY;
	
	private boolean mLogging = false;
	private static int mTimerCounter = 0;
	
	private TimerReceiver mLocationRequestTimer  = null;
	private MyLocationListener mLocationListener = null;
	private boolean mNeedLocation = false;
	
	/*
	 * remember this location to serve the "last fix" API
	 */
	private Location m_lastLocation = null;
	private long mMaxTimeToWait = 30 * 1000;
	
	public static interface GeoLocationListener {
		public void timerExpired();
		public void onLocation(Location l);
	}
	
	GeoLocationListener mGeoLocationListener = null;
	
	/**
	 * The first caller's Context is kept for the life of the singleton, and later contexts are
	 * ignored. The double check inside the class lock means concurrent first calls build only one
	 * instance.
	 */
	public static GeoLocationManager getInstance(final Context context) {

		if (mSingleton == null) {
			synchronized (GeoLocationManager.class) {
				if (mSingleton == null) {
					mSingleton = new GeoLocationManager(context);
				}
			}
		}

		return mSingleton;
	}	
	
	private GeoLocationManager(final Context context) {
		
		mContext = context;
		initAndConnect();
		return;
	}
	
	/**
	 * This does nothing if a client already exists. If Play services report anything other than
	 * SUCCESS, mLocationClient stays null, and each getLocation call retries through here.
	 */
	private void initAndConnect() {

		if (mLocationClient == null) {
			
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
			if ( resultCode == ConnectionResult.SUCCESS) {
		        // Create the location listener and client, then connect
				mLocationListener = new MyLocationListener();
				mLocationClient = new LocationClient(mContext, this, this);
				if (!mLocationClient.isConnected() && !mLocationClient.isConnecting()) {
					mLocationClient.connect();
				}
			}
		}
	}
	
	public boolean getLogging() {
		return mLogging;
	}
	
	public void setLogging(boolean newState) {
		mLogging = newState;
	}
	
	private void log(String msg) {
		
		if (mLogging) {
			log(TAG, msg);
		}

		return;
	}
	
	private void log(String tag, String msg) {
		
		if (mLogging) {
			Log.d(tag, msg);
		}

		return;
	}

	/**
	 * Returns the best enabled provider for the requested precision, or "" if none.
	 * @param precise
	 */
	private String hasSomeProvider(Context contex, boolean precise) {
		
		// Precise asks for fine accuracy, otherwise low power. Only enabled providers are
		// considered, and "" stands for none instead of null.
		LocationManager lm = (LocationManager)contex.getSystemService(Context.LOCATION_SERVICE);
		
		//TODO: do we want to have static Criteria that don't have to reallocate?
		Criteria c = new Criteria();
		if (precise) {
			c.setAccuracy(Criteria.ACCURACY_FINE);
		}
		
		if (!precise) {
			c.setPowerRequirement(Criteria.POWER_LOW);
		}
		
		String bestProvider =  lm.getBestProvider(c, true);
		if (bestProvider == null) {
			bestProvider = "";
		}
		
		return bestProvider;
	}

	/**
	 * TODO: add debug logging to show the before after difference on reconfiguration
	 * @param oldSessionParams
	 * @param newSessionParams
	 */
	public void reconfigure(TrackingSessionParams oldSessionParams,
			TrackingSessionParams newSessionParams) {
		if (oldSessionParams.mEnableLocationAcquisition != newSessionParams.mEnableLocationAcquisition) {
			if (newSessionParams.mEnableLocationAcquisition) {
				// TODO: enable location subsystem. No-op on Android 
			}
		}
	}
	
	

	/**
	 * Starts a one-shot alarm that fires the timeout receiver after the given time.
	 * @return the registered receiver
	 */
	public TimerReceiver startTimer(long maxTimeToWait) {
		//TODO: log time remaining
		log("startTimer");

		//setup receiver to be fired by timer
        TimerReceiver t = new TimerReceiver(this);
        // The receiver is registered before the alarm is set, so the broadcast for this action has
        // somewhere to go.
        mContext.registerReceiver(t, new IntentFilter("com.ebay.android.geocheckin.OneShotTimer") );
        Intent intent1 = new Intent("com.ebay.android.geocheckin.OneShotTimer");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 55, intent1, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);


        // ELAPSED_REALTIME_WAKEUP counts from boot including sleep and wakes the device, so
        // wall-clock changes do not move the deadline.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
        		(SystemClock.elapsedRealtime() + maxTimeToWait), pendingIntent);
        
        // The caller keeps the receiver and must unregister it exactly once, whether a fix arrives
        // or the timer expires.
        return t;
	}
	
	/**
	 * Requests a single location update. If the client is not connected yet,
	 * the request is issued once the connection is established.
	 * 
	 * We need to start our own timer just in case the OS doesn't fire the timer
	 */
	public void getLocation(long maxTimeToWait, GeoLocationListener cb) {
		//TODO: only get the location when we don't have one or when it is too old (when stale)?
		mGeoLocationListener = cb;
		
		//TODO: We should probably synchronize access of mLocationRequestTimer to be sure only 1 request is outstanding at a time
		if (mLocationRequestTimer != null) {
			log("getLocation already has a request outstanding, skip");
		} else if (mLocationClient == null) {
			Log.e(TAG, "No LocationClient, create and connect, get location when connected");
			initAndConnect(); // OnConnected will come on different thread
			// onConnected replays this request with the stored wait time and listener.
			mNeedLocation = true;
			mMaxTimeToWait = maxTimeToWait;
		} else {
			if (!mLocationClient.isConnected()) {
				log("getLocation called but not connected, will get when connected");
				mNeedLocation = true;
				mMaxTimeToWait = maxTimeToWait;
			} else {
				// find the best location we can get within the time of a request
				mNeedLocation = false;
				log("getLocation asking OS for a location ");
	
				// The alarm fires 1000 ms after the request expires. For example, a 30000 ms wait
				// puts the alarm at 31000 ms, so a last-moment fix normally beats timerExpired.
				mLocationRequestTimer = startTimer(maxTimeToWait +1000);
				
				LocationRequest request = new LocationRequest();
				request.setExpirationDuration(maxTimeToWait);
				// Only one fix is delivered, after which the request ends by itself.
				request.setNumUpdates(1);
				request.setPriority(mRequestedAccuracy);
				mLocationClient.requestLocationUpdates(request, mLocationListener);
			}
		}
		
		return;
	}
	
	/**
	 * Return the most recent location update, if available. If none has
	 * come in previously, this call may return null.
	 * 
	 * We do save the location time and fail this call if the location is too old.
	 * 
	 * @param maxAgeOfExistingFix, if the fix is older than this, consider it "not there"
	 * @return the last location, or null if none or too old
	 */
	public Location getLastLocation(long maxAgeOfExistingFix) {
		
		// Wall-clock time is compared with the fix's own time. A fix 45000 ms old with a max of
		// 30000 ms is cleared here, so later calls return null until a new fix arrives, even with
		// a larger max.
		final long now=System.currentTimeMillis();
		
		if (m_lastLocation != null &&
			now - m_lastLocation.getTime() > maxAgeOfExistingFix
			) {
			log(String.format("The last location is too old to use, age %dms, max %dms", 
					(now - m_lastLocation.getTime()), 
					maxAgeOfExistingFix));
			m_lastLocation = null;
		}
		
		return m_lastLocation;
	}
	
	/**
	 * Returns the location client's last known location, regardless of its age.
	 * (Contrast with getLastLocation(), which drops stale fixes)
	 * Note: this can also return null
	 * @return
	 */
	public Location getLastKnownLocation() {
		Location l = null;
		
		// This returns null whenever the client is missing or not yet connected.
		if (mLocationClient != null && mLocationClient.isConnected()) {
			l = mLocationClient.getLastLocation();
		}
		return l;
	}
	
	/**
	 * @return the Accuracy we are requesting
	 */
	public int getRequestedAccuracy() {
		return mRequestedAccuracy;
	}

	/**
	 * One-shot timer that reports a timeout when no location arrived in time.
	 * 
	 */
	public static class TimerReceiver extends BroadcastReceiver {
		
		/**
		 * mSN only numbers receivers in the log, drawing on a counter shared by all instances.
		 */
		GeoLocationManager mManager = null;
		private int mSN = 0;
		
		public TimerReceiver(GeoLocationManager manager) {
			mManager = manager;
			mSN = ++ mTimerCounter;
			mManager.log("TimerReceiver", "constructor #" + mSN);
		}

		public void onReceive(Context context, Intent intent) {
			mManager.log("TimerReceiver", "onReceive #" + mSN + ", expired ");
			
			//TODO: make sure we remove ourselves from the list of Receivers
			
			// drop the pending timer
			if (mManager.mLocationRequestTimer != null) {
				mManager.mLocationRequestTimer.unregister(mManager.mContext);
				mManager.mLocationRequestTimer = null;
			}
			
			if (mManager.mGeoLocationListener != null) {
				mManager.mGeoLocationListener.timerExpired();
			}
			
			// Clearing the listener limits it to at most one callback per request.
			mManager.mGeoLocationListener = null;	
		}

		public void unregister(Context c) {
			
			mManager.log("TimerReceiver", "unregister TimerReceiver #" + mSN);
			c.unregisterReceiver(this);
		}
		
	}
	
	private class MyLocationListener implements LocationListener {
		
		public void onLocationChanged(Location location) {
			// The fix is also kept to serve getLastLocation.
			m_lastLocation = location;
			log("update our last reported location to " + m_lastLocation.toString());

			if (mLocationRequestTimer != null) {
				mLocationRequestTimer.unregister(mContext);
				mLocationRequestTimer = null;
			}
			
			if (mGeoLocationListener != null) {
				mGeoLocationListener.onLocation(m_lastLocation);
			}

			mGeoLocationListener = null;
		}
	}

	/* (non-Javadoc)
	 * @see com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener#onConnectionFailed(com.google.android.gms.common.ConnectionResult)
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		log("onConnectionFailed for LocationClient");
		// Dropping the client makes the next getLocation call reconnect through initAndConnect.
		mLocationClient = null;
		return;
	}

	/* (non-Javadoc)
	 * @see com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks#onConnected(android.os.Bundle)
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		if (mNeedLocation) {
			log("onConnected to LocationClient, issue pending request");
			// mNeedLocation is reset inside getLocation once the connected branch runs.
			getLocation(mMaxTimeToWait, mGeoLocationListener);
		} else {
			log("onConnected to LocationClient");
		}
			
		return;
	}

	/* (non-Javadoc)
	 * @see com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks#onDisconnected()
	 */
	@Override
	public void onDisconnected() {
		log("onConnected to LocationClient, drop possibly dead object");
		// As on failure, a null client forces a fresh connect on the next request.
		mLocationClient = null;
		return;
	}



}
