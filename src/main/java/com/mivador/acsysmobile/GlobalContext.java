/*
 * Application subclass that keeps a static handle to itself, registers the device with Firebase
 * Cloud Messaging and tracks a login session flag in the package-named shared preferences. On
 * startup it marks the session open, starts a repeating timer and sets up messaging. The timer
 * polls whether the process is in front and clears the session once it has stayed in the
 * background past a limit. currTime and lastTime are shared between those checks and
 * initLogin/updateSession, which reset them. A lazily created GetResponseMessage, held statically,
 * turns response codes into display text.
 */
package com.mivador.acsysmobile;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.mivador.acsysmobile.utils.GetResponseMessage;
import com.mivador.acsysmobile.utils.Logger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

public class GlobalContext extends Application {
    private static final String TAG = "GlobalContext";

    public static boolean isImageProcessing = true;

    static GlobalContext mContext = null;
    static GetResponseMessage mGetResponseManager = null;
    public static GlobalContext getInstance() {return mContext;}

    /**
     * currTime is the time of the latest background check and lastTime that of the latest
     * foreground check; their difference is how long the app has been out of view.
     */
    CountDownTimer mTimer = null;
    long currTime = 0;
    long lastTime = 0;
    int isApplicationAtTop = 0;




    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;

        // A VmPolicy built with no detect calls replaces the process's VM policy, so no VM
        // violations are reported.
        StrictMode.VmPolicy vmPolicy = new android.os.StrictMode.VmPolicy.Builder()
                .build();

        android.os.StrictMode.setVmPolicy(vmPolicy);
        // Each process start marks the session open before the checker starts polling.
        setSession(K.TRUE);
        initSessionChecker();
        initializeFirebase();
    }

    public void initializeFirebase()
    {
        // Notification channels exist only from Android 8.0 (API 26).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            String channelId  = getString(R.string.default_fcm_channel);
            String channelName = getString(R.string.default_fcm_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW));
        }

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        Log.d(TAG, "FCM_ID:::" + token);

                        // The token is stored even when null; putString with a null value removes
                        // the key, so an old token does not survive. Subscribing needs a token,
                        // hence the null check.
                        GlobalContext.this.setAppData(K.K_DEVICETOKEN, token);
                        if (token != null) {
                            subscribeToGlobal();
                        }
                    }
                });
    }
    void subscribeToGlobal()
    {
        // Only success is logged; a failed subscription is not retried here.
        FirebaseMessaging.getInstance().subscribeToTopic(K.TOPIC_GLOBAL)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Logger.writeToSDFile("Subscribed to global successfully");
                        }
                    }
                });
    }

    public void setAppData(String key, String data) {
        // A null key is ignored; commit writes synchronously before returning.
        if (key == null)
            return;
        getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().putString(key, data).commit();
    }

    @Override
    public void onTerminate() {
        // Unregister the registration receiver before the application terminates.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);

        super.onTerminate();
    }

    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * Lazily creates the shared GetResponseMessage from the first non-null context; with a null
     * context and no instance yet it returns null.
     */
    public static GetResponseMessage getResponseHandler(Context context) {
        if(mGetResponseManager == null) {
            if(context==null) {
                return mGetResponseManager;}
            else
            {
                mGetResponseManager = new GetResponseMessage(context);
                return mGetResponseManager;
            }
        }
        return mGetResponseManager;
    }

    public static String getResponeString(Context context, String responseCode) {
        try {
            // Falls back to the application instance when the caller has no context; before
            // onCreate both are null and null is returned.
            if (context == null) context = mContext;
            if (context == null) return null;
            if (mGetResponseManager == null) {
                mGetResponseManager = getResponseHandler(context);
            }
            // The invalid-feedback string is the default text, kept only if no handler could be
            // created.
            String result = context.getString(R.string.error_invalid_feedback_1);
            if (mGetResponseManager != null) {
                result = mGetResponseManager.getResponseMessage(responseCode);
            }
            Logger.writeToSDFile("Response:::" + result);
            return result;
        }
        catch (Exception e)
        {
        }
        return  null;
    }

    // Session Timeout ---------
    public void initLogin() {
        // Setting both stamps to now makes the elapsed background time zero at login.
        currTime = System.currentTimeMillis();
        lastTime = System.currentTimeMillis();
    }

    public void initSessionChecker() {
        if (mTimer == null) {
            // Ticks call checkSession about every 2.5 s over 10 s, and onFinish restarts the
            // timer, so the check keeps running. The null guard stops a second call from starting
            // another timer.
            mTimer = new CountDownTimer(10000 /*Time in Millis*/, 2500 /*Tick interval in Millis*/) {
                @Override
                public void onTick(long millisUntilFinished) {
                    checkSession();
                }

                @Override
                public void onFinish() {
                    start();
                }
            }.start();
        }
    }

    public void checkSession() {
        isApplicationAtTop = 0;

        // From API 21 the running tasks are only this app's own, so the process importance tells
        // whether one of its screens is in front.
        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(processInfo);

        // Any importance other than foreground counts as background and advances currTime;
        // foreground advances lastTime.
        if (processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            isApplicationAtTop = 0;
            currTime = System.currentTimeMillis();
        } else {
            isApplicationAtTop = 1;
            lastTime = System.currentTimeMillis();
        }
        if (isApplicationAtTop == 0) {
            // Example: last seen in front at 0 s with checks every 2.5 s; the check at 32.5 s
            // gives 32 500 ms > 30 000 ms. The session is cleared, so closure lands within one
            // tick after 30 s.
            if (currTime - lastTime > 30 * 1000) {
                Logger.log("Session Closed");
                // The session is cleared only when a current activity exists and it is not the
                // login screen; with no current activity nothing changes.
                if (AActivityBase.currActivity != null) {
                    if (AActivityBase.currActivity instanceof ActivityLogin) {
                        Logger.log("Session Alive");
                    } else
                        setSession(K.FALSE);

                }
            } else
                Logger.log("Session Alive");
        }
    }

    public void setSession(String session) {
        Logger.log("SetSession:::" + session);
        getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().putString(K.KEY_SESSION, session).commit();
    }

    public boolean getSession() {
        // A missing key reads as FALSE; any stored value other than FALSE, not only TRUE, counts
        // as an open session.
        String session = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getString(K.KEY_SESSION, K.FALSE);
        Logger.log("getSession:::"+session);
        return  session.equals(K.FALSE)?false:true;
    }

    public void updateSession() {
        Logger.log("updateSession");
        // Same effect as initLogin: both stamps get one instant, so the background interval
        // restarts at zero.
        lastTime = System.currentTimeMillis();
        currTime = lastTime;
    }
    //-------------------------------
}
