package com.mivador.acsysmobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mivador.acsysmobile.data.MyLocation;

/**
 * Holds the latest position fix in MY_LOCATION (null until the first fix); the screens' own
 * location listeners write it.
 */
public class RequestGPSServ extends Service {

    public static MyLocation MY_LOCATION = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
