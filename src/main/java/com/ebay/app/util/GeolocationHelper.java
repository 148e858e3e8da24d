package com.ebay.app.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Toast;

import com.ebay.app.R;

/**
 * Handles obtaining a user's location through GPS or network providers and reporting it to the owner's callbacks.
 *
 */
public class GeolocationHelper {
  private static final String TAG = GeolocationHelper.class.getSimpleName();

  private static final int TWO_MINUTES = 120000;
  private static final int TWENTY_SECONDS = 20000;

  private static final int LOCATION_TIMEOUT_DURATION = TWO_MINUTES;
  private static final int LOCATION_TIMEOUT_UPDATE_INTERVAL = TWENTY_SECONDS;

  private final Context context;
  private final Object callbackObject;
  private final GeolocationCallbacks callbacks;

  private LocationManager locationManager;
  private LocationListener localLocationListener;
  private CountDownTimer locationTimer;

  private boolean isRunning = false;

  public GeolocationHelper(Context context, Object object, GeolocationCallbacks callbacks) {
    this.context = context;
    this.callbackObject = object;
    this.callbacks = callbacks;
  }

  /**
   * Attempts to update the last location using the default criteria for GPS
   * @return true if we are attempting request for new GPS location
   */
  public boolean getGPSLocation() {
    return getGPSLocation(new Criteria());
  }

  /**
   * Attempts to update the last location using the criteria for GPS
   *
   * @param criteria - Criteria to use with Location manager to determine the best provider
   *
   * @return true if we are attempting request for new GPS location
   */
  public boolean getGPSLocation(Criteria criteria) {
    if (callbacks == null || criteria == null)
      return false;

    Log.d(TAG, "starting GPS lookup");

    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    // determine best provider and check if gps is enabled
    String provider = locationManager.getBestProvider(criteria, true);
    // getBestProvider with enabledOnly true returns null when no provider is enabled. Null and
    // "passive" are both reported through gpsDisabled().
    if (provider != null && !provider.equals("passive")) // passive provider won't help, so don't even try
    {
      // first, try getting last known location
      final Location lastLocation = getBestAvailableRecentLocation(locationManager);

      if (lastLocation != null) {
        Log.d(TAG, "recent GPS location found: latitude " + lastLocation.getLatitude() + " longitude " + lastLocation.getLongitude());
        callbacks.gpsLocationFound(lastLocation.getLatitude(), lastLocation.getLongitude(), callbackObject);
        // False here means no updates were requested. The owner has already received the location
        // through gpsLocationFound.
        return false;
      } else {
        // This branch runs only when lastLocation is null, so every isBetterLocation(x,
        // lastLocation) call below returns true for any non-null x.
        localLocationListener = new LocationListener() {

          @Override
          public void onStatusChanged(String provider, int status, Bundle extras) {
          }

          @Override
          public void onProviderEnabled(String provider) {
          }

          @Override
          public void onProviderDisabled(String provider) {
            // still try to fetch a location, maybe wi-fi can do it
            String tempProvider = locationManager.getBestProvider(new Criteria(), true);
            // Re-registers this same listener on the best enabled provider, with no minimum time
            // or distance, so a disabled provider does not end the lookup.
            if (tempProvider != null)
              locationManager.requestLocationUpdates(tempProvider, 0, 0, this);
          }

          @Override
          public void onLocationChanged(Location location) {
            if (location != null && isBetterLocation(location, lastLocation)) {
              // cancel the timer and cleanup
              if (locationTimer != null)
                locationTimer.cancel();

              // Updates are removed so the owner is notified at most once per update. isRunning
              // stays true until stopGPS().
              locationManager.removeUpdates(this);

              Log.d(TAG, "new GPS location found: latitude " + location.getLatitude() + " longitude " + location.getLongitude());

              callbacks.gpsLocationFound(location.getLatitude(), location.getLongitude(), callbackObject);
            }
          }
        };

        // give up on the lookup once the timeout has passed
        locationTimer = new CountDownTimer(LOCATION_TIMEOUT_DURATION, LOCATION_TIMEOUT_UPDATE_INTERVAL) {

          // Counts only the ticks seen while the owner is busy. The first busy tick shows nothing,
          // the second shows the "searching" toast, and later ones show "still searching".
          int tickCount = 0;

          @Override
          public void onTick(long millisUntilFinished) {
            if (callbacks.isOwnerBusy()) {
              if (tickCount > 0) {
                Toast.makeText(context, tickCount == 1 ? R.string.SearchingForGPSLocation : R.string.StillSearchingForGPSLocation, Toast.LENGTH_LONG).show();
              }

              tickCount++;
            }

            // check if there is a better location available (e.g. wi-fi has now provided one).
            final Location newLastLocation = getBestAvailableRecentLocation(locationManager);
            // Polls the last known fixes every 20 s, so a fix delivered to another client still
            // ends this lookup.
            if (newLastLocation != null && isBetterLocation(newLastLocation, lastLocation)) {
              Log.d(TAG, "better GPS location found: latitude " + newLastLocation.getLatitude() + " longitude " + newLastLocation.getLongitude());

              callbacks.gpsLocationFound(newLastLocation.getLatitude(), newLastLocation.getLongitude(), callbackObject);
              if (localLocationListener != null)
                locationManager.removeUpdates(localLocationListener);

              // Cancelling the timer also prevents onFinish, so gpsTooSlow is not reported after a
              // success.
              cancel();
            }
          }

          @Override
          public void onFinish() {
            // gps is too slow - return to previous condition
            locationManager.removeUpdates(localLocationListener);

            // gpsTooSlow is reported only if the owner is still busy after the full two minutes.
            // Otherwise the timeout is silent.
            if (callbacks.isOwnerBusy()) {
              Log.d(TAG, "GPS is too slow");

              callbacks.gpsTooSlow();
            }
          }
        }.start();

        // all right, now we can request location updates
        try {
          // Both providers are requested whatever getBestProvider chose. If either call throws,
          // stopGPS() clears the timer and any registration already made, and gpsError() is
          // reported.
          locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, localLocationListener);
          locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, localLocationListener);

          // Set only when both requests succeed. Only stopGPS() resets it.
          isRunning = true;

          return true;
        } catch (Exception e) {
          Log.e(TAG, "unable to start location updates.", e);

          stopGPS();

          callbacks.gpsError();
        }
      }
    } else {
      Log.d(TAG, "GPS is disabled");

      callbacks.gpsDisabled();
    }

    return false;
  }

  public void stopGPS() {
    Log.d(TAG, "stopping GPS lookup");

    if (locationTimer != null) {
      Log.d(TAG, "cancelled location timer");

      locationTimer.cancel();
    }

    if (locationManager != null && localLocationListener != null) {
      Log.d(TAG, "removed LocationManger updates");

      locationManager.removeUpdates(localLocationListener);
    }

    isRunning = false;
  }

  public boolean isRunning() {
    return isRunning;
  }

  /**
   * Callbacks through which the owner is notified when {@link GeolocationHelper} finishes (either succeeding/failing).
   *
   */
  public interface GeolocationCallbacks {
    void gpsDisabled();

    boolean isOwnerBusy();

    void gpsTooSlow();

    void gpsError();

    void gpsLocationFound(double latitude, double longitude, Object object);
  }

  /**
   * Determines the best location to go with, include either recent GPS or Network location.
   *
   * @param locationManager the location manager to query
   * @return The best last known location
   */
  private static Location getBestAvailableRecentLocation(LocationManager locationManager) {
    final Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    final Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    // When both fixes exist, the one with the later fix time wins. Equal times go to the network
    // fix.
    Location bestLocation = networkLocation;
    if (networkLocation != null && gpsLocation != null) {
      //both are available so take latest
      bestLocation = gpsLocation.getTime() > networkLocation.getTime() ? gpsLocation : networkLocation;
    } else if (gpsLocation != null) {
      bestLocation = gpsLocation;
    }
    // a fix older than two minutes is not recent enough to report as the current location
    if (bestLocation != null && System.currentTimeMillis() - bestLocation.getTime() > TWO_MINUTES) {
      return null;
    }
    return bestLocation;
  }


  /**
   * Determines whether one Location reading is better than the current Location fix
   *
   * @param location            The new Location that you want to evaluate
   * @param currentBestLocation The current Location fix, to which you want to compare the new one
   */
  private static boolean isBetterLocation(Location location, Location currentBestLocation) {

    if (currentBestLocation == null) {
      // a new location is always better than no location
      return true;
    }

    // A fix at exactly the same coordinates is never better, even if it is newer or more accurate.
    if (location.getLatitude() == currentBestLocation.getLatitude() && location.getLongitude() == currentBestLocation.getLongitude()) {
      return false;
    }

    // Check whether the new location fix is newer or older
    final long timeDelta = location.getTime() - currentBestLocation.getTime();
    // Example: a fix 150 s newer is accepted without checking accuracy, and one 150 s older is
    // rejected. Within ±120 s, accuracy decides.
    final boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
    final boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
    final boolean isNewer = timeDelta > 0;

    // If it's been more than two minutes since the current location, use the new location
    if (isSignificantlyNewer) {
      return true;
      // If the new location is more than two minutes older, it must be worse
    } else if (isSignificantlyOlder) {
      return false;
    }

    // Check whether the new location fix is more or less accurate
    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
    // The float difference in meters is truncated toward zero, so 10.5 m vs 10.9 m gives 0, which
    // does not count as more accurate.
    final boolean isMoreAccurate = accuracyDelta < 0;
    // In the return below, && binds tighter than ||. Example: a fix 30 s newer and 150 m less
    // accurate is accepted, one 250 m less accurate is rejected, and a more accurate one is
    // accepted even if it is older.
    final boolean isSignificantlyLessAccurate = accuracyDelta > 200;

    // Determine location quality using a combination of timeliness and accuracy
    return isMoreAccurate || isNewer && !isSignificantlyLessAccurate;
  }
}
