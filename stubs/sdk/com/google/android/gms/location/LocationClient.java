// Stand-in for the Google Play Services LocationClient: hands on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {

    private final LocationManager locationManager;
    private final GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connecting = false;
    private boolean connected = false;

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The failure listener is dropped: connecting here never fails, while the library reports
        // failed connections to it.
        this.connectionCallbacks = connectionCallbacks;
    }

    /**
     * There is no service to bind: the connection completes on the main looper's next turn.
     */
    public void connect() {
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                connected = true;
                connectionCallbacks.onConnected(null);
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * The newest of the enabled providers' last known locations, or null.
     */
    public Location getLastLocation() {
        Location last = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return last;
    }

    /**
     * Asks the best enabled provider for the request's priority; updates stop after the
     * request's number of updates or when it expires. With no enabled provider nothing comes.
     */
    public void requestLocationUpdates(final LocationRequest request, final LocationListener listener) {
        // No connection check is made, unlike the library, which throws IllegalStateException when
        // this is called before the client is connected.
        Criteria criteria = new Criteria();
        if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
        } else {
            criteria.setPowerRequirement(Criteria.POWER_LOW);
        }
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider == null) {
            return;
        }

        final android.location.LocationListener updates = new android.location.LocationListener() {
            private int remaining = request.getNumUpdates();

            @Override
            public void onLocationChanged(Location location) {
                if (--remaining <= 0) {
                    locationManager.removeUpdates(this);
                }
                listener.onLocationChanged(location);
            }
        };
        locationManager.requestLocationUpdates(provider, 0L, 0f, updates, Looper.getMainLooper());

        if (request.getExpirationDuration() != Long.MAX_VALUE) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    locationManager.removeUpdates(updates);
                }
            }, request.getExpirationDuration());
        }
    }
}
