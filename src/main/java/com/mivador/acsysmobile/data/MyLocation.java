package com.mivador.acsysmobile.data;

import android.location.Location;

/**
 * Latest position fix: latitude, longitude and accuracy in metres.
 */
public class MyLocation {
    public double mLat;
    public double mLon;
    public double mAcc;

    public MyLocation(double lat, double lon, double acc) {
        mLat = lat;
        mLon = lon;
        mAcc = acc;
    }

    /**
     * Copies the fix into current (a new object when current is null). A null fix returns current
     * unchanged.
     */
    public static MyLocation updateMyLocation(MyLocation current, Location loc) {
        if (loc == null) {
            return current;
        }
        if (current == null) {
            return new MyLocation(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy());
        }
        current.mLat = loc.getLatitude();
        current.mLon = loc.getLongitude();
        current.mAcc = loc.getAccuracy();
        return current;
    }
}
