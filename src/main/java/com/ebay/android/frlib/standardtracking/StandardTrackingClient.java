/*
 * Sends app lifecycle notifications to the tracking service, each as a one-event batch tagged with
 * the current orientation. onPause starts a one-shot alarm. If onResume comes before the alarm
 * fires, its receiver is unregistered and nothing is sent. If the alarm fires first, timerExpired
 * sends Background; the next onResume then finds no timer and sends Foreground, triggers a
 * geolocation report and sends the MTS and DCS init notices. notifyMTS drops every event while MTS
 * upload is disabled in the standard tracking session parameters.
 */
package com.ebay.android.frlib.standardtracking;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import com.ebay.android.frlib.FrontierLib;
import com.ebay.android.frlib.geolocation.GeoLocationManager;
import com.ebay.android.frlib.mts.AbstractTrackingClient;
import com.ebay.android.frlib.mts.TrackingEventParams;
import com.ebay.android.frlib.mts.TrackingSessionParams;

import java.util.ArrayList;
import java.util.List;

public class StandardTrackingClient extends AbstractTrackingClient
{
	static private final String TAG = StandardTrackingClient.class.getSimpleName();
  static public final String	MTS_SETTINGS_PREF		= "MTS_SETTINGS_PREF";
	static private int					mTimerCounter				= 0;
	private long																mMaxAgeOfNotification	= 1000 * 60 * 2;
	private long																mMaxAgeOfLocation			= 1000 * 60 * 2;
	protected GeoLocationManager								mGLM = null;
	private long																mMaxAgeOfFix;

	public enum MTSNotification { Launch, Foreground, Background, FRLibInitDCS, FRLibInitMTS };
	
	public StandardTrackingClient(FrontierLib fr, TrackingSessionParams params, String deviceID)
	{
		super(fr, params, deviceID);
		// The geolocation manager exists only when acquisition is enabled at construction, which
		// is why setLogging checks it for null.
		if(params.mEnableLocationAcquisition)
		{
			mGLM = GeoLocationManager.getInstance(fr.getContext());
			mGLM.setLogging(fr.getMTSSettings().mLogging);			
		}
	}

	private Context getContext()
	{
		return mFR.getContext();
	}

	public void onApplicationCreate(Context context, Intent intent)
	{
	}

	/**
	 * Non-null from onPause until the matching onResume or the timer firing. onResume uses it to
	 * tell a short pause apart from a return after Background was sent.
	 */
	private TimerReceiver	mBackgroundEventTimer = null;

	public void onPause(AbstractTrackingClient fms, Intent intent, long timerDuration)
	{
		// timerDuration is in milliseconds; startTimer adds it to elapsedRealtime.
		mBackgroundEventTimer = startTimer(timerDuration);
	}

	public void onResume(Context context, Intent intent)
	{
		if (mBackgroundEventTimer == null)
		{
			notifyMTS(MTSNotification.Foreground, getCurrentOrientation());
			// start getting geo location business
			mFR.getGeoLocationTracking().sendGeoLocation();
			notifyMTS(MTSNotification.FRLibInitMTS, getCurrentOrientation());
			notifyMTS(MTSNotification.FRLibInitDCS, getCurrentOrientation());			
		}
		else
		{
			// Unregistering the receiver before the alarm fires is what skips the Background event
			// for a short pause.
			mBackgroundEventTimer.unregister(context);
			mBackgroundEventTimer = null;
		}
	}

	private TimerReceiver startTimer(long time)
	{
		TimerReceiver tr = new TimerReceiver(this);
		// The receiver is registered at runtime for the same action the alarm broadcasts, so it
		// lives only as long as this process.
		getContext().registerReceiver(tr, new IntentFilter("com.ebay.android.geocheckin.OneShotTimer2"));

		Intent intent = new Intent("com.ebay.android.geocheckin.OneShotTimer2");
		// FLAG_ONE_SHOT lets this PendingIntent be sent only once.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 55, intent, PendingIntent.FLAG_ONE_SHOT);
		AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);

		// elapsedRealtime is milliseconds since boot
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time, pendingIntent);

		return tr;
	}

	/**
	 * Static nested receiver that holds its client explicitly; each instance takes a serial number
	 * from the counter shared by all instances.
	 */
	static private class TimerReceiver extends BroadcastReceiver
	{
		StandardTrackingClient mManager = null;

		private int	mSN	= ++mTimerCounter;

		public TimerReceiver(StandardTrackingClient manager)
		{
			mManager = manager;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			mManager.timerExpired();
		}

		public void unregister(Context c)
		{
			c.unregisterReceiver(this);
		}
	}

	@Override
	public void setLogging(boolean b)
	{
		super.setLogging(b);
		if (mGLM != null)
		{
			mGLM.setLogging(mFR.getMTSSettings().mLogging);
		}
	}

	/**
	 * Clearing the timer before sending Background makes the next onResume take the full
	 * foreground path.
	 */
	public void timerExpired()
	{
		if (mBackgroundEventTimer != null)
		{
			mBackgroundEventTimer.unregister(getContext());
			mBackgroundEventTimer = null;
		}
		notifyMTS(MTSNotification.Background, getCurrentOrientation());
	}

	private void notifyMTS(MTSNotification notification, String orientation)
	{
		if (mFR.getStandardTracking().getTrackingSessionParams().mEnableMTSUpload)
		{
			if (mFR.getMTSSettings().mLogging) Log.d(TAG, "queue MTS notification " + notification.toString());
			TrackingEventParams e = assembleEvent(notification, orientation);
			send(e);
		}
		else
		{
			if (mFR.getMTSSettings().mLogging) Log.d(TAG, "Upload of MTS events disable, ignore notification " + notification.toString());
		}
	}

	/**
	 * Wraps one event in a list for the inherited batch send.
	 */
	private void send(TrackingEventParams e)
	{
		List<TrackingEventParams> eps = new ArrayList<TrackingEventParams>();
		eps.add(e);
		send(eps);
	}

	/**
	 * The event name is the enum constant's name, for example "Background", with a single ort tag.
	 */
	private TrackingEventParams assembleEvent(MTSNotification notification, String orientation)
	{
		TrackingEventParams ep = new TrackingEventParams(notification.toString());
		ep.addTag("ort", orientation);
		return ep;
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
