/*
 * Receives Firebase Cloud Messaging pushes: a data payload goes to handleData, while a
 * notification payload is only written to the logs. handleData parses the Description field into
 * the notifyData key/value map via setData, which getData then reads. It records the code,
 * description and message in the package-named shared preferences. It then either stores gateway,
 * server and relay settings or posts a system notification picked by the numeric code. dJson is a
 * separate store filled only through setJsonData and read through getJsonData.
 */
package com.mivador.acsysmobile.service;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.mivador.acsysmobile.ActivityLogin;
import com.mivador.acsysmobile.ActivityMain;
import com.mivador.acsysmobile.GlobalContext;
import com.mivador.acsysmobile.K;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.utils.Logger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService implements K {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Set only by setJsonData and read only by getJsonData; stays null until setJsonData is
     * called.
     */
    JSONObject dJson = null;
    /**
     * Created lazily by setData and reused across messages, so each call to setData replaces the
     * previous message's pairs.
     */
    HashMap<String, String> notifyData = null;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            Logger.writeToSDFile("DATA");
            handleData(remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Logger.writeToSDFile("NOTIFICATION");
            Logger.writeToSDFile(remoteMessage.getNotification().getBody());
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Called when a new FCM registration token is issued.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }



    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    private void scheduleJob() {
    }

    /**
     * The body is empty, so a refreshed token is only logged by onNewToken.
     */
    private void sendRegistrationToServer(String token) {
    }

    PendingIntent getPendingIntent(String notifyKey, String data) {
        // From API 21 the running tasks are only this app's own, so the process importance tells
        // whether one of its screens is in front.
        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        // Fills processInfo for the calling process; only its importance field is read below.
        ActivityManager.getMyMemoryState(processInfo);
        // Open the login screen only when another app is in the foreground
        boolean mustOpenLogin = false;
        if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            mustOpenLogin = false;
        } else {
            mustOpenLogin = true;
        }

        Intent intent = null;
        if (mustOpenLogin)
            intent = new Intent(this, ActivityLogin.class);

        // Reached when the process is in the foreground. CLEAR_TOP brings an existing ActivityMain
        // to the front and finishes the activities above it, instead of stacking a new copy.
        if (intent == null) {
            intent = new Intent(this, ActivityMain.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // Request code 0 with FLAG_ONE_SHOT gives an intent that can be sent only once.
        return PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);
    }

    private void sendNotification(int notificationID, String title, String body, String notifyKey, String data) {
        PendingIntent pendingIntent = null;

        // Only these two codes end the session and get a tap action. Every other code posts a
        // notification that does nothing when tapped, and auto-cancel is off so it stays after a
        // tap.
        if (notificationID == NCODE_SITEHANDOVER || notificationID == NCODE_AUTHENTICATION_REQ) {
            ((GlobalContext) getApplicationContext()).setSession("false");
            pendingIntent = getPendingIntent(notifyKey, data);
        }

        setAppData(notifyKey, data);
        String channelId = getString(R.string.default_fcm_channel);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(false);

        if (pendingIntent != null)
            notificationBuilder.setContentIntent(pendingIntent);

        // Plays the default notification sound directly, apart from the notification itself; any
        // failure, such as no ringtone being available, is printed and ignored.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // A dismiss sets the dismiss flag and removes the pending site-handover notification. It
        // then still posts its own takeover notification under its own id.
        if (notificationID == NCODE_SITEHANDOVER_DISMISS) {
            try {
                setAppBoolData("key@dismiss@alert", true);
                notificationManager.cancel(NCODE_SITEHANDOVER);
            } catch (Exception E) {
            }
        }
        // Posting with an id already shown replaces that notification, so each code keeps at most
        // one entry on screen.
        notificationManager.notify(notificationID, notificationBuilder.build());
    }

    public void setJsonData(JSONObject json) {
        dJson = json;
    }

    /**
     * Returns "" when the key is null, no JSON has been set, the key is absent or reading fails;
     * otherwise it returns the stored value as is.
     */
    public Object getJsonData(String key) {
        Object data = "";

        if (key != null) {
            try {
                if (dJson != null) {
                    if (dJson.has(key)) {
                        data = dJson.get(key);
                    }
                }
            } catch (Exception e) {
                return "";
            }
        }

        return data;
    }

    void setData(String description) {
        if (description != null) {
            try {
                if (notifyData == null) {
                    notifyData = new HashMap<String, String>();
                }
                // Clearing before parsing means a Description that is not a valid JSON array
                // leaves the map empty rather than holding the previous message's data.
                notifyData.clear();

                JSONArray jsonArray = new JSONArray(description);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonData = jsonArray.getJSONObject(i);
                    try {
                        // Expects objects shaped like {"Key":"message","Value":"A1"}, after which
                        // getData("message") gives "A1". An entry lacking either field is skipped,
                        // and a repeated key keeps its last value.
                        notifyData.put(jsonData.getString("Key"), jsonData.getString("Value"));
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns null when the key is null, no Description has been parsed, or the key is absent.
     */
    String getData(String key) {
        String data = null;
        if (notifyData != null && key != null && notifyData.containsKey(key)) {
            data = notifyData.get(key);
        }
        return data;
    }

    public void handleData(Map<String, String> data) {
        if (data == null) {
            return;
        }
        Logger.writeToSDFile(data.toString());

        String description = null;
        // Stays -1 when NotificationCode is missing or not an integer; for example "abc" fails
        // parseInt and leads to the "Testing" notification below.
        int notificationCode = -1;

        if (data.containsKey("NotificationId")) {
            String notifyId = data.get("NotificationId");
        }

        if (data.containsKey("Description")) {
            description = data.get("Description");
            setData(description);
        }

        if (data.containsKey("NotificationCode")) {
            try {
                notificationCode = Integer.parseInt(data.get("NotificationCode"));
            } catch (Exception E) {
                notificationCode = -1;
            }
        }

        // getData returns null when the Description had no "message" entry, so notifyMsg can be
        // null here.
        String notifyMsg = "";
        try {
            notifyMsg = getData("message");
        } catch (Exception E) {
        }

        // These three values are stored before the code is examined, so they are written for every
        // data message, including unknown codes that post nothing. Passing a null value to
        // putString removes that key.
        setAppData("key@push@notify@code", String.valueOf(notificationCode));
        setAppData("key@push@notify@desc", description);
        setAppData("key@push@notify@msg", notifyMsg);

        if (notificationCode == NCODE_UPDATE_INFO) {
            try {
                String smsGateway = getData("smsgateway");
                String serverId = getData("serverid");
                String relayId = getData("relayid");

                if (smsGateway != null) {
                    setAppData("com.mivador.Gateway", smsGateway);
                }

                if (serverId != null) {
                    setAppData("com.mivador.ServerId", serverId);
                }

                if (relayId != null) {
                    String cloud = relayId.trim().toLowerCase();
                    if (!cloud.startsWith("http")) {
                        cloud = "http://" + cloud + "/";
                    }

                    if (!cloud.endsWith("/"))
                        cloud = cloud + "/";

                    setAppData("com.mivador.Cloud", cloud);
                }

            } catch (Exception e) {

            }
        } else {
            if (notificationCode == -1) {
                sendNotification(notificationCode, getString(R.string.app_name), "Testing", "key@push@notify", String.valueOf(notificationCode));
                return;
            }

            // The string resource holds a #KEY# placeholder that is replaced by the message, or by
            // nothing when the message is null.
            if (notificationCode == NCODE_SITEHANDOVER) {
                String msg = getString(R.string.notification_sitehandover);
                msg = msg.replace("#KEY#", notifyMsg != null ? notifyMsg : "");
                sendNotification(notificationCode, getString(R.string.app_name), msg, "key@push@notify", String.valueOf(notificationCode));
            } else if (notificationCode == NCODE_SITEHANDOVER_DISMISS) {
                String msg = getString(R.string.notification_sitetakeover);
                msg = msg.replace("#KEY#", notifyMsg != null ? notifyMsg : "");
                sendNotification(notificationCode, getString(R.string.app_name), msg, "key@push@notify", String.valueOf(notificationCode));
            } else if (notificationCode == NCODE_AUTHENTICATION_REQ) {
                String msg = "Code authentication";
                sendNotification(notificationCode, getString(R.string.app_name), msg, "key@push@notify", String.valueOf(notificationCode));
            } else if (notificationCode == NCODE_AUTHENTICATION_CODE) {
                String msg = "Code authentication";
                sendNotification(notificationCode, getString(R.string.app_name), msg, "key@push@notify", String.valueOf(notificationCode));
            }

        }
    }

    public void setAppData(String key, String value) {
        if (key != null) {
            Logger.log(key + ":::" + value);
            // commit writes synchronously, so the value is saved before the caller continues; the
            // returned success flag is not checked.
            getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putString(key, value).commit();
        }
    }

    /**
     * Writes to the same package-named preferences file as setAppData.
     */
    public void setAppBoolData(String key, boolean value) {
        if (key != null) {
            getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putBoolean(key, value).commit();
        }
    }

}
