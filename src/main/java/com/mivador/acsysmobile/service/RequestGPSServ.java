package com.mivador.acsysmobile.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.mivador.acsysmobile.data.MyLocation;

/**
 * Holds the latest position fix in MY_LOCATION (null until the first fix). When started with
 * com.mivador.UseGps "true", it asks for GPS fixes and merges each one into MY_LOCATION; the
 * screens' own location listeners write it too. Nothing in the app starts it.
 */
public class RequestGPSServ extends Service {

    public static MyLocation MY_LOCATION = null;

    LocationManager locationManager = null;
    LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            MY_LOCATION = MyLocation.updateMyLocation(MY_LOCATION, location);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String useGps = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getString("com.mivador.UseGps", "false");
        if (!useGps.equals("true")) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 1, locationListener);
            } catch (SecurityException se) {
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
