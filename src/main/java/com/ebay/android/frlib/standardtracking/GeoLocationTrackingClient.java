/*
 * Reports the device's location to the tracking service as a single GeoLocationEvent. When
 * location acquisition is enabled, sendGeoLocation asks GeoLocationManager for a fix no older than
 * mMaxAgeOfLocation. The manager answers through onLocation; timerExpired, when called, uses the
 * last known location instead. Both paths build one event and hand it to the inherited send. Each
 * event carries a location-settings code from getLocSet plus position, bearing, speed, altitude,
 * accuracy, age and granularity tags, with fixed placeholder values when no location is available.
 */
package com.ebay.android.frlib.standardtracking;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.ebay.android.frlib.FrontierLib;
import com.ebay.android.frlib.dcs.DCSManager;
import com.ebay.android.frlib.geolocation.GeoLocationManager;
import com.ebay.android.frlib.mts.AbstractTrackingClient;
import com.ebay.android.frlib.mts.TrackingEventParams;
import com.ebay.android.frlib.mts.TrackingSessionParams;

import java.util.ArrayList;
import java.util.List;

public class GeoLocationTrackingClient extends AbstractTrackingClient implements GeoLocationManager.GeoLocationListener
{
	static private final String TAG = GeoLocationTrackingClient.class.getSimpleName();
  static public final String	MTS_SETTINGS_PREF		= "MTS_SETTINGS_PREF";

	private long																mMaxAgeOfNotification	= 1000 * 60 * 2;
	/**
	 * 30 seconds. sendGeoLocation passes this to getLocation; the notification age and wait time
	 * only have accessors in this class.
	 */
	private long																mMaxAgeOfLocation	= 1000*30;
	protected GeoLocationManager								mGLM = null;
	private long																mMaxAgeOfFix;

	// singleton:
	private static GeoLocationTrackingClient sSingleton = null;

	/**
	 * Lazily creates the shared instance with double-checked locking; once it exists, the
	 * FrontierLib passed on later calls is ignored.
	 */
	public static GeoLocationTrackingClient getInstance(FrontierLib fr)
	{
		if (sSingleton == null)
		{
			synchronized (DCSManager.class)
			{
				if (sSingleton == null)
				{
					sSingleton = new GeoLocationTrackingClient(fr);
				}
			}
		}
		return sSingleton;
	}

	private GeoLocationTrackingClient(FrontierLib fr)
	{
		super(fr);
		mFR = fr;
		mGLM = GeoLocationManager.getInstance(mFR.getContext());
		mGLM.setLogging(mFR.getMTSSettings().mLogging);
	}

	/**
	 * Creates an instance separate from the singleton, with explicit session parameters and device
	 * ID.
	 */
	public GeoLocationTrackingClient(FrontierLib fr, TrackingSessionParams params, String deviceID)
	{
		super(fr, params, deviceID);
		mFR = fr;
		mGLM = GeoLocationManager.getInstance(mFR.getContext());
		mGLM.setLogging(mFR.getMTSSettings().mLogging);
	}

	private Context getContext()
	{
		return mFR.getContext();
	}

	public void sendGeoLocation()
	{
		// While acquisition is off in the standard tracking session parameters, nothing is
		// requested, so no event is sent.
		if (mFR.getStandardTracking().getTrackingSessionParams().mEnableLocationAcquisition)
		{
			mGLM.getLocation(mMaxAgeOfLocation, this);
		}
	}

	@Override
	public void setLogging(boolean b)
	{
		super.setLogging(b);
		// The manager's logging follows the MTS settings flag, not the argument b.
		mGLM.setLogging(mFR.getMTSSettings().mLogging);
	}

	/**
	 * Returns a one-character code. It is 0 when neither the fine-accuracy nor the low-power
	 * lookup yields its expected provider, and 1 when one does but acquisition is turned off.
	 * Otherwise it is 3 for both GPS and network, 4 for GPS only and 5 for network only. For
	 * example, GPS matched, network not matched and acquisition on give 4.
	 */
	private String getLocSet(Context context)
	{
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsPermitted = hasSomeProvider(lm, true).equals(LocationManager.GPS_PROVIDER);
		boolean networkPermitted = hasSomeProvider(lm, false).equals(LocationManager.NETWORK_PROVIDER);

		if (!gpsPermitted && !networkPermitted)
		{
			return "0";
		}

		if (!mFR.getStandardTracking().getTrackingSessionParams().mEnableLocationAcquisition)
		{
			return "1";
		}

		if (gpsPermitted && networkPermitted)
		{
			return "3";
		}

		if (gpsPermitted && !networkPermitted)
		{
			return "4";
		}

		return "5";
	}

	/**
	 * Returns the best enabled provider meeting fine accuracy (requireAccuracy true) or low power
	 * (false). It returns an empty string when none matches, so callers can use equals without a
	 * null check.
	 */
	private String hasSomeProvider(LocationManager lm, boolean requireAccuracy)
	{
		Criteria c = new Criteria();

		if (requireAccuracy)
		{
			c.setAccuracy(Criteria.ACCURACY_FINE); // just GPS
		}
		if (!requireAccuracy)
		{
			c.setPowerRequirement(Criteria.POWER_LOW); // just network
		}

		String provider = lm.getBestProvider(c, true);
		if (provider == null)
		{
			provider = "";
		}

		return provider;
	}

	@Override
	public void timerExpired()
	{
		// The last known location may be null, in which case assembleEvent writes placeholder
		// values.
		Location loc = mGLM.getLastKnownLocation();
		sendLocation(loc);
		if (mFR.getStandardTracking().getLogging())
		{
			Log.d(TAG, "Timer expired getting location");
		}
	}

	@Override
	public void onLocation(Location location)
	{
		sendLocation(location);
	}

	private void sendLocation(Location location)
	{
		List<TrackingEventParams> eps = new ArrayList<TrackingEventParams>();
		eps.add(assembleEvent(location));
		send(eps);
	}

	private TrackingEventParams assembleEvent(Location location)
	{
		long now;
		TrackingEventParams ep = new TrackingEventParams("GeoLocationEvent");

		now = System.currentTimeMillis();

		ep.addTag("mlocset", getLocSet(getContext()));

		// A null location first falls back to the last known one; the placeholders, with mlocage
		// -1, go out only if that is also null.
		if (location == null)
		{
			location = mGLM.getLastKnownLocation();
		}

		if (location == null)
		{
			ep.addTag("mloc", "0, 0");
			ep.addTag("mlocdir", "0");
			ep.addTag("mlocspeed", "0");
			ep.addTag("mlocalt", "0");
			ep.addTag("mlocacc", "0");
			ep.addTag("mlocage", "-1");
			ep.addTag("mlocgran", "None");
		}
		else
		{
			// Written as "latitude, longitude", for example "37.5, -122.1".
			ep.addTag("mloc", Double.toString(location.getLatitude()) + ", " + Double.toString(location.getLongitude()));
			ep.addTag("mlocdir", Float.toString(location.getBearing()));
			ep.addTag("mlocspeed", Float.toString(location.getSpeed()));
			ep.addTag("mlocalt", Double.toString(location.getAltitude()));
			ep.addTag("mlocacc", Double.toString(location.getAccuracy()));
			setupLocGran(ep, location);
			// Age in milliseconds between now, read once above, and the fix time; a fix taken 5000
			// ms earlier gives 5000.
			ep.addTag("mlocage", Long.toString(now - location.getTime()));
		}
		return ep;
	}
	
  /**
   * Maps the fix's provider to a granularity: GPS is High, network is Low, and fused depends on
   * the accuracy the manager requested. Any other or null provider adds no mlocgran tag at all.
   */
  private void setupLocGran(TrackingEventParams ep, Location location)
  {

  	String locProvider = location.getProvider();
  	
	  if(locProvider != null && locProvider.equals(LocationManager.GPS_PROVIDER))
	  {
	  	ep.addTag("mlocgran", "High");
	  }
	  else if(locProvider != null && locProvider.equals(LocationManager.NETWORK_PROVIDER))
	  {
	  	ep.addTag("mlocgran", "Low");
	  }
	  else if(locProvider != null && locProvider.equals("fused"))
	  {
	  	switch(mGLM.getRequestedAccuracy())
	  	{
	  	case 100: // high accuracy priority
	  		ep.addTag("mlocgran", "High");	  		
	  		break;	  		
	  	case 105: // no power priority
	  		ep.addTag("mlocgran", "Low");	  		
	  		break;
	  	default:
	  		ep.addTag("mlocgran", "Medium");	  		
	  		break;
	  	}
	  }
  }
  
	private boolean hasAnyProviderNow()
	{
		Criteria c = new Criteria();
		c.setCostAllowed(true);

		LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
		String provider = lm.getBestProvider(c, true);
		return provider != null;
	}

	/**
	 * how old a notification event can be before we don't send it.
	 */
	public long getMaxAgeOfNotification()
	{
		return mMaxAgeOfNotification;
	}

	public void setMaxAgeOfNotification(long msec)
	{
		mMaxAgeOfNotification = msec;
	}

	/**
	 * how old a location can be before we don't use it.
	 */
	public long getMaxAgeOfLocation()
	{
		return mMaxAgeOfLocation;
	}

	public void setMaxAgeOfLocation(long msec)
	{
		mMaxAgeOfLocation = msec;
	}

	private long	mMaxLocationWaitTime	= 1000 * 30;

	/**
	 * how long we will wait to acquire a new location before relying on an old one
	 */
	public long getMaxLocationWaitTime()
	{
		return mMaxLocationWaitTime;
	}

	public void setMaxLocationWaitTime(long ms)
	{
		mMaxLocationWaitTime = ms;
	}

}
