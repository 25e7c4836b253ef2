/*
 * Keeps one process-wide listener that tracks the latest latitude and longitude reported by the
 * network and GPS providers. Callers get the single instance with getInstance and call
 * setLocationServiceEnabled to start updates and seed the coordinates. They read the coordinates
 * through getLatitude, getLongitude or getLocation, and call stopLocationService to unregister.
 * getCurrentLocation queries the best enabled provider through its own short-lived listener, which
 * also writes the shared coordinates if it fires.
 */
package com.sybevik.ratings.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Direct API calls for the {@link LocationManager} class and Location services.
 *
 */

public class LocationManagerImpl implements LocationListener {

    /**
     * Created on the first getInstance call and kept in this static field afterwards.
     */
    private static LocationManagerImpl _instance = null;

    private Context _context = null;

    private LocationManager _locationManager;

    private double _latitude;

    private double _longitude;

    private boolean _isLocationSet;

    private LocationManagerImpl(Context c) {
        _context = c;
        _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
    }


    /**
     * Only the context passed on the first call is stored; later calls return the existing
     * instance and ignore their argument.
     */
    public static LocationManagerImpl getInstance(Context context) {
        if (_instance == null) {
            _instance = new LocationManagerImpl(context);
        }
        return _instance;
    }

    public double getLatitude() {
        return _latitude;
    }

    public double getLongitude() {
        return _longitude;
    }

    /**
     * Builds a Location from the cached coordinates when the latitude is non-zero. A latitude of
     * exactly 0 counts as no fix and falls back to the last known location of the first provider
     * in getAllProviders, which may be null.
     */
    public Location getLocation() {
        Location loc;
        if (_latitude!=0) {
            loc = new Location("");
            loc.setLatitude(_latitude);
            loc.setLongitude(_longitude);
        } else {
            loc = _locationManager.getLastKnownLocation(_locationManager.getAllProviders().get(0));
        }

        return loc;
    }


    /**
     * Enables the location services from Network and GPS
     */
    public void setLocationServiceEnabled() {
        // A minimum time of 0 ms and distance of 0 m ask both providers for every update they
        // produce, each delivered to onLocationChanged.
        _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, this);
        _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, this);
        // Seeds the coordinates from the first listed provider's last known location so
        // getLocation has values before any update arrives; if it is null the fields keep their
        // earlier values.
        if (_locationManager.getLastKnownLocation(_locationManager.getAllProviders().get(0))!=null) {
            _latitude = _locationManager.getLastKnownLocation(_locationManager.getAllProviders().get(0)).getLatitude();
            _longitude = _locationManager.getLastKnownLocation(_locationManager.getAllProviders().get(0)).getLongitude();
        }
    }


    /**
     * stops listening for location service updates.
     */
    public void stopLocationService() {
        if (_locationManager!=null) {
            _locationManager.removeUpdates(this);
        }
    }

    public void setLocationSet(boolean isLocationSet) {
        this._isLocationSet = isLocationSet;
    }

    public boolean isLocationSet() {
        return _isLocationSet;
    }

    // listeners
    @Override
    public void onLocationChanged(Location location) {
        // Null updates are ignored so the last good coordinates stay in place.
        if (location != null) {
            _latitude = location.getLatitude();
            _longitude = location.getLongitude();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }





    public Location getCurrentLocation() {
        LocationManager locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        // The true flag limits the choice to enabled providers; with none enabled the method
        // returns null.
        String provider = locationManager.getBestProvider(new Criteria(), true);
        Location location = null;

        if (provider != null) {
            LocationListener locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    _latitude = location.getLatitude();
                    _longitude = location.getLongitude();
                }

                @Override
                public void onProviderDisabled(String provider) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };
            // The listener is registered and removed around a single getLastKnownLocation read, so
            // the result is whatever the provider had cached; if the listener fires in between, it
            // also overwrites the shared coordinates.
            locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
            location = locationManager.getLastKnownLocation(provider);
            locationManager.removeUpdates(locationListener);
        }

        return location;

    }


}
