/*
 * Drives a screen where a user checks in to or out of a site. Each resume loads the stored last
 * result, asks the web service for the site status and switches the form between check-in and
 * check-out mode. A button press validates the site ID or ticket and the PIN, saves them in app
 * data and asks for the site status again. Delayed messages on one handler then send the check-in
 * or check-out request, and the result code picks a message and whether closing it opens the PIN
 * screen. App data keys such as "resultstatus", "com.mivador.SiteId" and "com.mivador.Operation"
 * carry state between these steps and other screens. The screen also keeps a GPS fix, uploads
 * pending image records one at a time, polls for a site handover alert, shows the site on a map
 * and offers SMS when offline.
 */
package com.mivador.acsysmobile;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.TextKeyListener;
import android.text.method.TextKeyListener.Capitalize;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mivador.acsysmobile.data.MyLocation;
import com.mivador.acsysmobile.service.RequestGPSServ;
import com.mivador.acsysmobile.utils.EncryptDecrypt;
import com.mivador.acsysmobile.utils.InternetUtils;
import com.mivador.acsysmobile.utils.Logger;
import com.mivador.acsysmobile.utils.PasswordTransformMethod;
import com.mivador.acsysmobile.utils.StorageUtil;
import com.mivador.acsysmobile.utils.ValidationUtils;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.WebServiceUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityCheckIn extends AActivityBase {

    /**
     * RequestResult codes from the check-in/out reply that onResponseOfCheckInOut branches on. Any
     * other code falls through to the server text lookup in GlobalContext.getResponeString.
     */
    public final static int RESULT_CHECKEDIN = 502;
    public final static int RESULT_ALREADY_CLOSED = 120;
    public final static int RESULT_USERCAN_REQ_CLOSE = 512;
    public final static int RESULT_CHECKEDOUT = 513;
    public final static int RESULT_SITE_OPENED_BY_WINDOWS_APP = 503;
    public final static int RESULT_SITENOTOPEN = 501;
    /**
     * Message codes for requestHandler, each mapped to one step: 100 loads the resume status, 200
     * reads the status before a check, 300 sends the check-in/out request, 400 shows the invalid
     * reply message and 500 looks up the site location.
     */
    public final static int REQ_SITE_STATUS_1 = 100;
    public final static int REQ_SITE_STATUS_2 = 200;
    public final static int REQ_CHECKINOUT = 300;
    public final static int REQ_INVALID_RESPONSE = 400;
    public final static int REQ_SITE_LOCATION = 500;

    View btCheckIn;
    View btCheckOut;
    View btMap, btSyncRtc;

    EditText editSiteId;
    EditText editPinCode;

    TextView txtLocation;
    /**
     * Static, so the manager outlives this activity instance. onStartLocationService and onPause
     * remove the listener's updates before setting it to null.
     */
    static LocationManager lm;

    View backLayout;
    /**
     * Also static and paired with lm. It is replaced on each onStartLocationService and cleared in
     * onPause.
     */
    static LocationListener ll;
    View btImagePro, btImageUpload;

    TextView txtLastAccessedSite;
    /**
     * Passed to onImageProcessClicked(int), which opens the image screen only for BEFORE or the
     * value 2.
     */
    public final static int BEFORE = 0;
    public final static int AFTER = 1;
    /**
     * Reset value for mCheckInCount before each status reply is parsed, so a reply without
     * CheckInCount counts as zero check-ins.
     */
    public final static int INITIAL_CHECKINCOUNT = 0;

    public final static int REQUEST_AKBLE = 100;
    View settingLayout;

    /**
     * Kept unchanged during an upload run so that imageIndex keeps pointing at the same entries.
     */
    JSONArray imageArray = null;
    /**
     * Copy of the same list in which uploaded entries are set to null. removeImageIndex writes its
     * non-null entries back to app data.
     */
    JSONArray imageArraySave = null;
    /**
     * Position in imageArray of the entry now uploading. It advances by one after each accepted
     * reply.
     */
    int imageIndex = 0;
    StorageUtil storageUtil = null;
    /**
     * The upload reply handler reads each response back from this field.
     */
    WebServiceUtils wbImageUploading = null;
    String currentImageId = null;

    /**
     * The pending image IDs come from the JSON list stored under "key@groupid@list". They are
     * uploaded one at a time, and each reply starts the next upload. A reply of "Success", or JSON
     * with RequestResult 1, removes the current entry and moves on. Any other reply, or unparsable
     * JSON, ends the chain at the current index, closes the dialog and shows the error.
     */
    public void onImageUploadClicked() {
        storageUtil = new StorageUtil(".mivador");
        // The handler runs once per upload reply and decides whether the chain goes on, so only
        // one upload request is out at a time.
        wbImageUploading = new WebServiceUtils(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (wbImageUploading != null) {
                    String rs = wbImageUploading.getResponseString().toString();
                    if (rs.equals("Success")) {
                        removeImageIndex();
                        imageIndex++;
                        uploadImageByIndex();
                    } else {
                        try {
                            JSONObject json = new JSONObject(rs);
                            int requestResult = json.getInt("RequestResult");
                            if (requestResult == 1) {
                                removeImageIndex();
                                imageIndex++;
                                uploadImageByIndex();
                            } else {
                                ViewUtils.dismissDialog();
                                showCheckMessage(GlobalContext.getResponeString(getApplicationContext(), String.valueOf(requestResult)), false, null);
                            }
                        } catch (Exception e) {
                            ViewUtils.dismissDialog();
                            showCheckMessage(getString(R.string.error_invalid_feedback_1), false, null);
                        }

                    }
                }
            }
        });
        // The "[]" default and the equality test skip parsing when nothing is pending. A list that
        // does not parse is ignored and no dialog is shown.
        String jsonText = getAppData("key@groupid@list", "[]");
        if (jsonText != null && !jsonText.equals("[]")) {
            Logger.writeToSDFile(jsonText);
            try {
                imageArray = new JSONArray(jsonText);
                // Two separate parses, not one shared array, so nulling entries in imageArraySave
                // does not shift the positions used to read imageArray. Example: for
                // ["a","b","c"], after "a" is accepted the save copy is [null,"b","c"] and the
                // stored list becomes ["b","c"]. imageIndex 1 still finds "b" in imageArray.
                imageArraySave = new JSONArray(jsonText);
                if (imageArray.length() > 0) {
                    // The dialog opens only when there is something to send. uploadImageByIndex
                    // updates its text and dismisses it after the last entry, and a rejected reply
                    // dismisses it in the handler.
                    ViewUtils.createProcessingDialog(this,"Uploading");
                    uploadImageByIndex();
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Sends the entry at imageIndex, or ends the run once the index reaches the list length. The
     * reply comes back to the handler built in onImageUploadClicked, which calls this method again
     * for the next entry.
     */
    public void uploadImageByIndex() {
        if (imageIndex < imageArray.length()) {
            // The shown count is one-based: imageIndex 0 in a three-entry list reads "Uploading (
            // 1/3 )".
            ViewUtils.updateProcessingDialog("Uploading ( "+(imageIndex+1)+"/"+imageArray.length()+" )");
            try {
                currentImageId = imageArray.get(imageIndex).toString();
                // setTimeStamp and then init run before the currentJsonText fields are read.
                // removeImageIndex uses the same order before deleting those files.
                storageUtil.setTimeStamp(currentImageId);
                storageUtil.init();
                String[] strJsonArray = new String[2];
                // The B file goes first and the A file second, and that is the order of the
                // objects in the uploaded array.
                strJsonArray[0] = storageUtil.readFile(storageUtil.currentJsonTextB);
                strJsonArray[1] = storageUtil.readFile(storageUtil.currentJsonTextA);
                JSONObject[] jsonObjs = new JSONObject[strJsonArray.length];
                JSONArray jsonArray = new JSONArray();
                // A file whose text does not parse as a JSON object is skipped, so the uploaded
                // array holds two, one or zero objects.
                for (int i = 0; i < jsonObjs.length; i++) {
                    try {
                        jsonObjs[i] = new JSONObject(strJsonArray[i]);

                    } catch (Exception e) {
                        // continue skips the put below, so no null slot enters the array.
                        continue;
                    }
                    jsonArray.put(jsonObjs[i]);
                }

                if (wbImageUploading != null) {
                    wbImageUploading.setTimeOut(30000);
                    // The request body is the array's text, such as "[{...},{...}]" when both
                    // files parse.
                    wbImageUploading.requestUploadImage(jsonArray.toString());

                }

            } catch (Exception b) {

            }

        } else {
            // Reached after the last entry. With imageIndex equal to the length, removeImageIndex
            // changes nothing and only the dialog closes.
            removeImageIndex();
            ViewUtils.dismissDialog();
        }
    }


    /**
     * Drops the entry at imageIndex from the stored pending list and deletes its two files. An
     * index at or past the end does nothing.
     */
    public void removeImageIndex() {
        if (imageIndex < imageArray.length()) {
            try {
                storageUtil.setTimeStamp(imageArray.get(imageIndex).toString());
                storageUtil.init();

                // Setting null instead of removing keeps the save copy the same length as
                // imageArray, so later indexes still line up.
                imageArraySave.put(imageIndex, null);


                // The stored list is rebuilt from non-null entries only. After each accepted
                // upload, app data holds just the entries not yet sent.
                JSONArray arrayImages = new JSONArray();
                try {
                    for (int j = 0; j < imageArraySave.length(); j++) {
                        // opt() returns null for removed entries instead of throwing
                        Object item = imageArraySave.opt(j);
                        if (item != null) {
                            arrayImages.put(item);
                        }
                    }
                    setAppData("key@groupid@list", arrayImages.toString());
                } catch (Exception b) {

                }
                // The two files are deleted after the list update, using the paths chosen by the
                // setTimeStamp and init calls above.
                if (storageUtil != null) {
                    storageUtil.deleteFile(storageUtil.currentJsonTextB);
                    storageUtil.deleteFile(storageUtil.currentJsonTextA);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    TextView txtTitle=null;
    /**
     * Binds the views, wires each button to its handler and loads the app info flag. The site
     * status request waits for onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_checkin);
        setTitle(getString(R.string.title_request_checkin));
        btCheckIn = findViewById(R.id.btn01); // Check In
        btCheckOut = findViewById(R.id.btn02); // Check Out
        btSyncRtc = findViewById(R.id.pm_sycn_rtc);

        btMap = findViewById(R.id.pm_nav_tv);
        btImagePro = findViewById(R.id.pm_image_process);
        btImageUpload=findViewById(R.id.pm_image_upload);

        editSiteId = (EditText) findViewById(R.id.rm_et_siteid);
        editPinCode = (EditText) findViewById(R.id.rm_et_password);
        txtLastAccessedSite = (TextView) findViewById(R.id.txt_last_accessed_site);

        txtLocation = (TextView) findViewById(R.id.txtLocation);

        btCheckIn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCheckInClicked(v);
            }
        });

        btCheckOut.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCheckOutClicked(v);
            }
        });

        btSyncRtc.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSyncRTCClicked(v);
            }
        });


        btMap.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onMapClicked(v);
            }
        });

        // The image buttons get listeners only when image processing is on; otherwise both are
        // hidden.
        if (GlobalContext.isImageProcessing) {
            btImagePro.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onImageProcessClicked(v);
                }
            });
            btImageUpload.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onImageUploadClicked();
                }
            });
        } else {
            btImagePro.setVisibility(View.GONE);
            btImageUpload.setVisibility(View.GONE);
        }
        // This local hides the txtTitle field, which stays null until setCheckInOut assigns it.
        // raiseSiteHandOverAlert writes to the field.
        TextView txtTitle = (TextView) findViewById(R.id.txtTitlebar);
        txtTitle.setText(R.string.title_request_checkin);

        backLayout = findViewById(R.id.back_layout);

        // Tapping the background closes the soft keyboard.
        backLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context
                        .INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        // Setting
        settingLayout = findViewById(R.id.btSettings);
        settingLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityCheckIn.this, ActivitySetting.class);
                startActivity(intent);
            }
        });

        // Help
        View helpLayout = findViewById(R.id.btHelp);
        helpLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityCheckIn.this, ActivityHelp.class);
                startActivity(intent);
            }
        });

        // The PIN shows as bullet characters instead of the typed ones.
        editPinCode.setTransformationMethod(new PasswordTransformMethod('\u2022'));

        // Reads "com.mivador.AppInfoStatus" into appInfoSendStatus. onResume reads it again
        // through requestAppInfoCheck.
        loadAppInfoStatus();
    }

    private int step;
    /**
     * Counts resumes so the hardware check in onResume runs only on the first one.
     */
    int resumeCount = 0;
    /**
     * Drives the one-second poll of "key@dismiss@alert". onPause removes its pending message.
     */
    Handler handlerAutoClose = null;

    @Override
    public void onResume() {
        super.onResume();

        // The ticket setting defaults to true when it was never saved. It decides the site field
        // hint in setCheckInOut and the ticket format check in validityCheckIn.
        boolean hasTicketCheckingIn = getAppBoolData(ActivitySetting.KEY_SETTING_PARN, true);
        AppSettings.setTicketCheckIn(hasTicketCheckingIn);

        resumeCount++;
        // A failed check on the first resume returns early, so that pass does no location restore,
        // GPS start or status request. Later resumes skip the check.
        if (resumeCount == 1) {
            if (!hasHardwareRequirement( this,false)) {
                return;
            }
        }

        // Restores the fix saved by updateLocation. Bad JSON or a missing key leaves MY_LOCATION
        // as it was.
        String strLocation = getAppData("com.mivador.GPSLocation");
        if (strLocation != null) {
            JSONObject location = null;
            try {
                location = new JSONObject(strLocation);
            } catch (Exception e) {

            }
            if (location != null) {
                try {
                    RequestGPSServ.MY_LOCATION = new MyLocation(location.getDouble("lat"), location.getDouble("long"), location.getDouble("acc"));
                    // This label is only visible in debug mode, as set just below.
                    txtLocation.setText("S:" + RequestGPSServ.MY_LOCATION.mLat + "," + RequestGPSServ.MY_LOCATION.mLon);
                } catch (Exception e) {

                }
            }
        }
        if (!AppSettings.isDebug()) {
            txtLocation.setVisibility(View.GONE);
        } else {
            txtLocation.setVisibility(View.VISIBLE);
        }

        if (getUseGps()) {
            onStartLocationService();
        }
        editSiteId.requestFocus();

        // isMapClicked gates the resume status request, which goes out 50 ms later through
        // requestHandler under a Loading dialog. The flag is set back to 0 afterwards.
        if (isMapClicked == 0) {
            ViewUtils.createProcessingDialog(this,"Loading...");
            requestHandler(REQ_SITE_STATUS_1,50); // Site Status


        }
        isMapClicked = 0;
        // Each resume retries the app info send while the stored flag is not "1", and checks for a
        // pending site handover push.
        requestAppInfoCheck();
        checkPushNotification();
    }

    /**
     * Shows the handover alert when the stored push code equals NCODE_SITEHANDOVER. It then starts
     * polling the dismiss flag once a second through handlerAutoClose.
     */
    void checkPushNotification() {
        String code = getAppData("key@push@notify@code", null);
        getAppData("key@push@notify@msg", null);
        if (code != null) {
            if (code.equals(String.valueOf(NCODE_SITEHANDOVER))) {
                showSiteHandoverAlert();
            }
        }
        // The flag is cleared before polling starts, so a true value left from earlier does not
        // close the alert on the first poll.
        setAppBoolData("key@dismiss@alert", false);
        handlerAutoClose = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                monitorCloseCode();
            }
        };
        // The what value -1 is the poll's own message code, and monitorCloseCode and onPause
        // remove it by that code.
        handlerAutoClose.sendEmptyMessageDelayed(-1, 1000);
    }

    /**
     * Runs once per poll. A true flag closes dialogSMS and stops the poll; a false flag schedules
     * the next check 1000 ms later.
     */
    void monitorCloseCode() {
        boolean dismiss = getAppBoolData("key@dismiss@alert",false);
        if (dismiss) {
            if (dialogSMS != null) {
                dialogSMS.dismissDialog();
            }
            if (handlerAutoClose != null) {
                handlerAutoClose.removeMessages(-1);
            }
        } else {
            if (handlerAutoClose != null) {
                handlerAutoClose.sendEmptyMessageDelayed(-1, 1000);
            }
        }
    }

    /**
     * Shared by the handover alert and the no-signal alert in networkNone. Each dismisses the old
     * dialog before creating a new one.
     */
    DialogMivadorAlert dialogSMS = null;
    int isUserClicked = 0;

    /**
     * Removes the handover notification from the status bar, replaces any open alert and shows a
     * non-cancellable yes/no question. The answer goes to allowSiteHandover or
     * dismissSiteHandover.
     */
    void showSiteHandoverAlert() {
        isUserClicked = 0;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // cancel sits inside try, so a failure here does not stop the alert from showing.
            notificationManager.cancel(NCODE_SITEHANDOVER);
        } catch (Exception e) {
        }

        if (dialogSMS != null) {
            dialogSMS.dismissDialog();
        }
        dialogSMS = new DialogMivadorAlert(this, R.layout.dialog_alert);
        dialogSMS.setTitle(getString(R.string.title_request_sitehandover));
        dialogSMS.setNonCancellable();
        dialogSMS.setMessage(getString(R.string.request_sitehandover));
        dialogSMS.setPositive(getString(R.string.yes), new OnClickListener() {

            @Override
            public void onClick(View v) {
                allowSiteHandover();
            }
        });
        dialogSMS.setNegative(getString(R.string.no), new OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissSiteHandover();
            }
        });
        dialogSMS.showDialog();
    }

    WebServiceUtils wsObject = null;
    /**
     * Remembers the user's answer so siteHandOverResponse can pick the message for that answer.
     */
    boolean allow = false;
    JSONObject json = null;

    /**
     * Must run before requestSiteHandover. It builds the fresh wsObject, whose handler passes the
     * reply to siteHandOverResponse, and shows the Loading dialog with the 30000 value.
     */
    void initSiteHandOver() {
        wsObject = new WebServiceUtils(this, new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                siteHandOverResponse(wsObject.getResponseString().toString());
            }
        });
        ViewUtils.createProcessingDialog(this,"Loading...", 30000);
    }

    void allowSiteHandover() {

        initSiteHandOver();
        // Clearing the stored push code stops checkPushNotification from showing the alert again
        // on the next resume. dismissSiteHandover clears it the same way.
        setAppData("key@push@notify@code", null);
        isUserClicked = 1;
        allow = true;
        if (wsObject != null) {
            // true sends acceptance; dismissSiteHandover sends false through the same call.
            wsObject.requestSiteHandover(true);
        }
    }

    void dismissSiteHandover() {

        initSiteHandOver();
        setAppData("key@push@notify@code", null);
        isUserClicked = 1;
        allow = false;
        if (wsObject != null) {
            wsObject.requestSiteHandover(false);
        }
    }

    /**
     * Picks one of four messages from the reply and the stored answer. RequestResult 1 gives
     * response_sitehandover_1 for yes and _3 for no; any other code gives _2 for yes and _4 for
     * no. A reply that does not parse shows the text for code "0", and a null reply only closes
     * the Loading dialog and leaves the question open.
     */
    void siteHandOverResponse(String arg) {
        Logger.writeToSDFile(arg);
        ViewUtils.dismissDialog();
        isUserClicked = 1;
        if (arg != null) {
            try {
                json = new JSONObject(arg);
                int requestResult = json.getInt("RequestResult");
                int resMessage = -1;
                if (requestResult == 1) {
                    if (allow) {
                        resMessage = R.string.response_sitehandover_1;
                    } else {
                        resMessage = R.string.response_sitehandover_3;
                    }
                } else {
                    if (allow) {
                        resMessage = R.string.response_sitehandover_2;
                    } else {
                        resMessage = R.string.response_sitehandover_4;
                    }
                }
                if (resMessage != -1) {
                    showCheckMessage(getString(resMessage), false, null);
                }

            } catch (Exception e) {
                showCheckMessage(GlobalContext.getResponeString(this, "0"), false, null);
            }
            // isUserClicked is set to 1 just above, so the question dialog closes after any
            // non-null reply.
            if (isUserClicked == 1) {
                if (dialogSMS != null) {
                    dialogSMS.dismissDialog();
                }
            }
        }
    }

    /**
     * Static flag set to 1 when the map app is started from onSiteLocationResponse.
     */
    static public int isMapOpenedForSiteLocation = 0;
    int isMapClicked = 0;
    /**
     * Tap counter and timestamps used by onAppIconClicked.
     */
    int iconTapCount = 0;
    long lastClickMillis = 0;
    long currClickMillis = 0;

    /**
     * Time of the last location start or saved fix.
     */
    long lastMillis = 0;

    /**
     * Registers a fresh GPS listener on the static lm after removing any earlier one. Each fix
     * merges into RequestGPSServ.MY_LOCATION, is saved by updateLocation and sets requestLocation
     * to 1.
     */
    public void onStartLocationService() {
        // Because lm is static, an earlier registration may come from another instance. It is
        // removed first, and requestLocation goes back to 0 until the new listener gets a fix.
        if (lm != null) {
            lm.removeUpdates(ll);
            lm = null;
            requestLocation = 0;
        }
        lastMillis = System.currentTimeMillis();

        if (lm == null) {
            lm = (LocationManager) this.getSystemService(LOCATION_SERVICE);
            ll = new LocationListener() {

                long locLastMillis = 0;

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {


                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {


                }

                @Override
                public void onLocationChanged(Location location) {

                    RequestGPSServ.MY_LOCATION = MyLocation.updateMyLocation(RequestGPSServ.MY_LOCATION, location);
                    updateLocation("R");
                    // Once this is set, getSiteStatusWhileCheckInOut waits 10000 ms instead of 500
                    // before asking for the status.
                    requestLocation = 1;
                    locLastMillis = System.currentTimeMillis();

                }
            };
            // Without location permission, requestLocationUpdates throws SecurityException, which
            // is swallowed. No fixes then arrive and requestLocation stays 0.
            try {
                // the second argument is the minimum time, the third the minimum distance
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 1, ll);
                lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            } catch (SecurityException e) {

            }
        }
    }

    /**
     * 1 after the current listener has delivered a fix, 0 otherwise. onStartLocationService and
     * onPause reset it.
     */
    int requestLocation = 0;

    /**
     * The fix is saved under "com.mivador.GPSLocation" with the keys lat, long and acc, which are
     * the same keys onResume reads back.
     */
    public void updateLocation(String mode) {

        // With no fix yet nothing is saved, so an older stored fix stays available to onResume.
        if (RequestGPSServ.MY_LOCATION != null) {
            long diff = 0;
            try {
                diff = (System.currentTimeMillis() - lastMillis) / 1000000 / 1000;


            } catch (Exception ex) {

            }
            lastMillis = System.currentTimeMillis();
            JSONObject location = null;
            try {
                location = new JSONObject();
                location.put("lat", RequestGPSServ.MY_LOCATION.mLat);
                location.put("long", RequestGPSServ.MY_LOCATION.mLon);
                location.put("acc", RequestGPSServ.MY_LOCATION.mAcc);
            } catch (Exception ex) {

            }
            if (location != null) {
                setAppData("com.mivador.GPSLocation", location.toString());
            }
        }
    }

    /**
     * Stops the poll and releases GPS. ll is cleared too, so onStartLocationService builds a new
     * listener on the next resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        // onResume starts the dismiss flag polling and the location updates again.
        if (handlerAutoClose != null) {
            handlerAutoClose.removeMessages(-1);
        }
        if (lm != null) {
            lm.removeUpdates(ll);
            lm = null;
            ll = null;
            requestLocation = 0;
        }
    }

    /**
     * "CI" or "CO". requestForCheckInOut sends it, and onResponseSiteStatusWhileCheckInOut sets it
     * from the fresh site status just before.
     */
    private String mCheckOperation = "CI";

    /**
     * Filled from "resultstatus" by loadLastSiteInfo. mLastSite stands in for an empty SiteId on
     * resume, and mLastSiteStatus picks the mode when the resume reply does not parse.
     */
    private String mLastSite = "";
    private String mLastSiteStatus = "";

    /**
     * Resets the form to check-in mode, then reads site and status from "resultstatus". An absent
     * or unparsable entry leaves both fields as they were, but site is still taken when only
     * status is missing.
     */
    private void loadLastSiteInfo() {
        setCheckInOut("CI");
        try {
            String arg = getAppData("resultstatus");
            if (arg != null) {
                JSONObject json = new JSONObject(arg);

                mLastSite = json.getString("site");
                mLastSiteStatus = json.getString("status");

            }
        } catch (Exception ex) {

        }
    }

    /**
     * This updates site and status in the stored JSON and keeps its other keys, such as pin. If
     * nothing is stored, it does nothing. If the stored text does not parse, it is replaced by
     * JSON holding only site and status. A null siteId falls back to the stored
     * "com.mivador.SiteId".
     */
    public static void setSiteInfo(AActivityBase act, String siteId, String status) {
        try {
            String arg = act.getAppData("resultstatus");
            if (arg != null) {
                JSONObject json = new JSONObject(arg);
                if (siteId == null) {
                    siteId = act.getAppData("com.mivador.SiteId");
                }
                json.put("site", siteId);
                json.put("status", status);
                act.setAppData("resultstatus", json.toString());
            }
        } catch (Exception e) {
            try {
                JSONObject json1 = new JSONObject();
                if (siteId == null) {
                    siteId = act.getAppData("com.mivador.SiteId");
                }
                json1.put("site", siteId);
                json1.put("status", status);
                act.setAppData("resultstatus", json1.toString());

            } catch (Exception ez) {

            }
        }

    }

    public void showMap(int val) {
        if (btMap != null) {
            btMap.setVisibility(val);
        }
    }

    /**
     * Holds OPERATION_CHECKIN or OPERATION_CHECKOUT. validityCheckIn checks the ticket format only
     * in check-in mode.
     */
    int currentCheckStatus = OPERATION_CHECKIN;

    /**
     * Maps the code to a mode: "CI" and "O" mean check-in, "CO" and "C" mean check-out, and any
     * other non-null code means check-in; null changes nothing. It always clears the PIN. Only
     * check-in mode clears and enables the site field, so in check-out mode the site already shown
     * stays and cannot be edited.
     */
    public void setCheckInOut(String type) {
        if (type != null) {
            // The field is assigned here so raiseSiteHandOverAlert can use it.
            txtTitle=(TextView) findViewById(R.id.txtTitlebar);
            mCheckOperation = type;
            editPinCode.setText("");
            currentCheckStatus = OPERATION_CHECKIN;

            if (type.equals("CI") || type.equals("O")) {
                currentCheckStatus = OPERATION_CHECKIN;
            } else if (type.equals("CO") || type.equals("C")) {
                currentCheckStatus = OPERATION_CHECKOUT;
            } else {
                currentCheckStatus = OPERATION_CHECKIN;
            }
            int hintStrId = R.string.site_id;
            int titleStrId;
            if (currentCheckStatus == OPERATION_CHECKIN) {
                titleStrId = R.string.title_request_checkin;
                // With ticket check-in on, the site field asks for a ticket number, but only in
                // check-in mode.
                if (AppSettings.hasTicketCheckIn()) {
                    hintStrId = R.string.ticket_no;
                }
                editSiteId.setText("");
                editSiteId.setEnabled(true);
                btCheckIn.setVisibility(View.VISIBLE);
                btCheckOut.setVisibility(View.GONE);
                ((TextView) (btCheckOut.findViewById(R.id.l_tv_login_2))).setText(R.string.btn_checkout);
                showMap(View.VISIBLE);
            } else {
                titleStrId = R.string.title_request_checkout;
                editSiteId.setEnabled(false);
                btCheckIn.setVisibility(View.GONE);
                btCheckOut.setVisibility(View.VISIBLE);
                ((TextView) (btCheckOut.findViewById(R.id.l_tv_login_2))).setText(R.string.btn_checkout);
                showMap(View.INVISIBLE);
            }
            txtTitle.setText(titleStrId);

            // Typed letters are capitalized. validityCheckIn also upper-cases the value before it
            // is saved.
            editSiteId.setKeyListener(TextKeyListener.getInstance(false, Capitalize.CHARACTERS));
            editSiteId.setHint(hintStrId);
            editPinCode.setHint(R.string.pin_code_hint);
        }
    }

    /**
     * Builds a new request object on each call. Its handler passes the reply to
     * onResponseSiteStatusWhileResuming.
     */
    public void getSiteStatusWhileResuming() {
        mWebJsonStatus = new WebServiceUtils(ActivityCheckIn.this, new Handler() {

            @Override
            public void handleMessage(Message msg) {
                String arg = mWebJsonStatus.requestResponseString().toString();
                onResponseSiteStatusWhileResuming(arg);
            }
        });
        mWebJsonStatus.requestSiteStatus();
    }

    /**
     * Status and site ID from the resume request. onResponseSiteStatusWhileCheckInOut compares
     * them with the fresh values to spot a change between resume and the button press.
     */
    int mSiteStatusWhileResuming = -1;
    String mSiteIDWhileResuming = "";
    int mSiteStatusWhileCheckInOut = -1;
    String mSiteIDWhileCheckInOut = "";
    WebServiceUtils mWebJsonStatus = null;
    /**
     * Check-in count from the last status reply. A count of 2 or more with the site open marks a
     * handover case.
     */
    int mCheckInCount = INITIAL_CHECKINCOUNT;
    /**
     * True while the last status reply showed CheckInCount of at least 2 and Operation OPEN. The
     * check buttons then raise the handover alert instead of sending a request.
     */
    boolean isSiteHandOver = false;

    /**
     * Updates the form from the site status read on resume. OPEN or CHECKIN puts it in check-out
     * mode with the server's site ID and locks the settings button; CLOSE or CHECKOUT puts it in
     * check-in mode with an empty field. Any other value keeps the check-in mode set by
     * loadLastSiteInfo, and a reply that does not parse falls back to mLastSiteStatus.
     */
    public void onResponseSiteStatusWhileResuming(String arg) {


        // Settings are unlocked first and locked again below only for an open or checked-in site,
        // so after each parsed reply the lock follows that reply.
        settingLayout.setAlpha(1.0f);
        settingLayout.setEnabled(true);
        settingLayout.invalidate();

        ViewUtils.dismissDialog();
        if (arg != null) {
            mCheckInCount = INITIAL_CHECKINCOUNT;
            try {
                JSONObject json = new JSONObject(arg);
                int operation = json.getInt("Operation");
                mSiteStatusWhileResuming = operation;
                String siteId = EncryptDecrypt.decryptText(json.getString("SiteId"));
                mSiteIDWhileResuming = siteId;
                if (!json.has("SiteId")) {
                    siteId = null;
                }
                // An empty SiteId falls back to the last site from "resultstatus".
                if (siteId != null) {
                    if (siteId.length() == 0) {
                        siteId = mLastSite;
                    }
                }

                if (siteId != null && siteId.trim().length() > 0) {
                    txtLastAccessedSite.setVisibility(View.VISIBLE);
                    txtLastAccessedSite.setText(getString(R.string.str_last_accessed_site) + " " + siteId);
                } else {
                    txtLastAccessedSite.setVisibility(View.GONE);
                }
                txtLastAccessedSite.invalidate();

                if (json.has("CheckInCount")) {
                    mCheckInCount = json.getInt("CheckInCount");
                }
                isSiteHandOver = false;
                // Example: CheckInCount 2 with Operation OPEN sets the handover flag; CheckInCount
                // 1, or a CHECKIN operation, leaves it false.
                if (mCheckInCount >= 2 && operation == OPERATION_OPEN) {
                    isSiteHandOver = true;
                }

                if (operation == OPERATION_OPEN || operation == OPERATION_CHECKIN) {

                    if (settingLayout != null) {
                        settingLayout.setAlpha(0.5f);
                        settingLayout.setEnabled(false);
                        settingLayout.invalidate();
                    }
                    // The field is filled before setCheckInOut("CO"), which keeps its text in
                    // check-out mode. For CLOSE and CHECKOUT, check-in mode clears it anyway.
                    if (siteId != null) {
                        editSiteId.setText(siteId);
                    }
                } else {
                    editSiteId.setText("");
                }

                if (operation == OPERATION_OPEN) {
                    // An open site offers the image screen with BEFORE and a checked-in site with
                    // 2. onImageProcessClicked(int) decides whether it actually opens.
                    onImageProcessClicked(BEFORE);
                    setCheckInOut("CO");
                } else if (operation == OPERATION_CLOSE) {
                    setCheckInOut("CI");
                } else if (operation == OPERATION_CHECKIN) {
                    onImageProcessClicked(2);
                    setCheckInOut("CO");
                } else if (operation == OPERATION_CHECKOUT) {
                    setCheckInOut("CI");
                }
            } catch (Exception ex) {

                // With "CO" saved as the last status, a failed reply still shows check-out mode.
                setCheckInOut(mLastSiteStatus);
            }
        }
    }

    int appInfoSendStatus = 0;

    /**
     * Only the stored string "1" counts as sent. Any other value, or no value, gives 0.
     */
    void loadAppInfoStatus() {
        String appinfoStatus = getAppData("com.mivador.AppInfoStatus", "0");
        if (appinfoStatus.equals("1")) {
            appInfoSendStatus = 1;
        } else {
            appInfoSendStatus = 0;
        }
        Logger.writeToSDFile("AppInfoStatus:::"+appinfoStatus + "/" + appInfoSendStatus);
    }

    /**
     * Sends app info and returns true when the flag is 0; otherwise returns false. sendAppInfoTest
     * runs in both cases.
     */
    boolean requestAppInfoCheck() {
        loadAppInfoStatus();
        if (appInfoSendStatus == 0) {
            sendApplicationInfo();
            sendAppInfoTest();
            return true;
        } else {
            sendAppInfoTest();
        }
        return false;
    }

    WebServiceUtils mWSAppInfo = null;

    public void sendApplicationInfo() {
        Logger.writeToSDFile("sendApplicationInfo");
        ViewUtils.createProcessingDialog(this,"Loading...");
        mWSAppInfo = new WebServiceUtils(ActivityCheckIn.this, new Handler() {

            @Override
            public void handleMessage(Message msg) {
                String arg = mWSAppInfo.requestResponseString().toString();
                onAppInfoResponse(arg);
            }
        });
        // The version passed is currentAppVer, and the last argument is the fixed string "-1".
        mWSAppInfo.requestAppInformation(this, currentAppVer, "-1");
    }

    /**
     * RequestResult 1 stores "1", so later resumes stop sending. Any other code sets 0, so the
     * next resume tries again. A reply that does not parse sets -1 in memory only, and the next
     * loadAppInfoStatus replaces it with the stored value.
     */
    public void onAppInfoResponse(String arg) {

        ViewUtils.dismissDialog();
        Logger.writeToSDFile("onAppInfoResponse:::"+arg);
        if (arg != null) {
            try {
                JSONObject json = new JSONObject(arg);
                int requestResult = json.getInt("RequestResult");
                if (requestResult == 1) {
                    setAppData("com.mivador.AppInfoStatus", "1");
                    appInfoSendStatus = 1;
                } else {
                    appInfoSendStatus = 0;
                }
            } catch (Exception e) {
                appInfoSendStatus = -1;
            }
        }
    }

    /**
     * Checks in order: the site field is not empty, the ticket format when ticket check-in is on
     * in check-in mode, the PIN is not empty, and the PIN format. The first failure puts an error
     * on its field, focuses it and returns false.
     */
    boolean validityCheckIn() {
        // check Site ID
        String siteId = editSiteId.getText().toString().trim();
        if (TextUtils.isEmpty(siteId)) {
            editSiteId.setError(getString(R.string.hint_input_siteid));
            // The ticket wording replaces the site wording only in ticket check-in mode.
            if (AppSettings.hasTicketCheckIn() && currentCheckStatus == OPERATION_CHECKIN) {
                editSiteId.setError(getString(R.string.hint_input_ticket));
            }

            editSiteId.requestFocus();
            return false;
        } else {
            // The field is rewritten trimmed and upper-cased, so the SiteId the callers save next
            // is upper-case.
            editSiteId.setText(siteId.toUpperCase());
        }

        if (AppSettings.hasTicketCheckIn()) {
            if (currentCheckStatus == OPERATION_CHECKIN) {
                // In check-out mode the ticket format is not checked.
                if (!ValidationUtils.isTicketFormat(siteId.toUpperCase().trim())) {
                    editSiteId.setError(getString(R.string.error_invalid_ticketno));
                    editSiteId.requestFocus();
                    return false;
                }
            }
        }

        // check Pin Code
        String pinCode = editPinCode.getText().toString().trim();
        if (TextUtils.isEmpty(pinCode)) {
            editPinCode.setError(getString(R.string.hint_input_pincode));
            editPinCode.requestFocus();
            return false;
        } else if (!ValidationUtils.isPincodeFormat(pinCode)) {
            editPinCode.setError(getString(R.string.error_invalid_pincode));
            editPinCode.requestFocus();

            ViewUtils.dismissDialog();
            return false;
        }


        return true;
    }

    boolean isInternetConnected = true;
    /**
     * Set to 1 by raiseSiteHandOverAlert when the check-out button becomes the handover button.
     * The next check-out press reads it and clears it.
     */
    int changeToSiteHandOverAction = 0;
    Activity mActivity = null;

    /**
     * Order: GPS hardware check, internet check, form check, saving SiteId and Pin, handover
     * check, then the status request. A failing step returns before any request goes out.
     */
    void onCheckInClicked(View v) {
        if(!hasHardwareRequirementForGPS( this)){
            return;
        }
        isInternetConnected = true;
        InternetUtils.dismiss();
        if (!InternetUtils.isConnected(this) && !InternetUtils.isShowing()) {
            isInternetConnected = false;
            InternetUtils.showAlertDialog(this);
            InternetUtils.setNegativeListener(getString(R.string.cancel), new OnClickListener() {

                @Override
                public void onClick(View v) {
                    InternetUtils.dismiss();
                }
            });
            return;
        }

        if (!validityCheckIn()) {
            ViewUtils.dismissDialog();
            return;
        }
        // Saved before the handover check, so onResponseOfCheckInOut, requestBySMS and later
        // screens read them from app data.
        setAppData("com.mivador.SiteId", editSiteId.getText().toString().trim());
        setAppData("com.mivador.Pin", editPinCode.getText().toString().trim());

        if (isSiteHandOver) {
            raiseSiteHandOverAlert();
            ViewUtils.dismissDialog();
            return;
        }

        // "cgsCode" is cleared before each new request.
        setAppData("cgsCode", null);
        // A null view makes the status request run without its Loading dialog.
        if (v != null) {
            getSiteStatusWhileCheckInOut(true);
        } else {
            getSiteStatusWhileCheckInOut(false);
        }
    }

    /**
     * In handover mode the press goes straight to the PIN screen with operation "C" and clears the
     * mode, skipping all field checks. Otherwise it checks the site and PIN fields, without
     * check-in's ticket and internet checks, then follows the same save, handover and status
     * steps.
     */
    void onCheckOutClicked(View v) {

        if(!hasHardwareRequirement( this,true)){
            return;
        }

        if (changeToSiteHandOverAction == 1) {
            changeToSiteHandOverAction = 0;
            redirectToPinRequest("C");
            return;
        }
        // check Site ID
        String siteId = editSiteId.getText().toString().trim();
        if (TextUtils.isEmpty(siteId)) {
            editSiteId.setError(getString(R.string.hint_input_siteid));
            editSiteId.requestFocus();
            return;
        }


        // check Pin Code
        String pinCode = editPinCode.getText().toString().trim();
        if (TextUtils.isEmpty(pinCode)) {
            editPinCode.setError(getString(R.string.hint_input_pincode));
            editPinCode.requestFocus();
            return;
        } else if (!ValidationUtils.isPincodeFormat(pinCode)) {
            editPinCode.setError(getString(R.string.error_invalid_pincode));
            editPinCode.requestFocus();
            return;
        }

        setAppData("com.mivador.SiteId", editSiteId.getText().toString().trim());
        setAppData("com.mivador.Pin", editPinCode.getText().toString().trim());

        if (isSiteHandOver) {
            raiseSiteHandOverAlert();
            return;
        }

        setAppData("cgsCode", null);
        getSiteStatusWhileCheckInOut(true);
    }

    /**
     * Offers to send the request by SMS when there is no data connection. Yes runs requestBySMS;
     * no only closes the alert.
     */
    public void networkNone() {
        mActivity = this;
        if (dialogSMS != null) {
            dialogSMS.dismissDialog();
        }
        dialogSMS = new DialogMivadorAlert(mActivity, R.layout.dialog_alert);
        dialogSMS.setTitle(mActivity.getString(R.string.title_signal_not_cover));
        dialogSMS.setMessage(mActivity.getString(R.string.msg_signal_not_cover));
        dialogSMS.setPositive(mActivity.getString(R.string.yes), new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialogSMS != null) {
                    dialogSMS.dismissDialog();
                }
                requestBySMS();
            }
        });
        dialogSMS.setNegative(mActivity.getString(R.string.no), new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialogSMS != null) {
                    dialogSMS.dismissDialog();
                }
            }
        });
        dialogSMS.showDialog();
    }

    /**
     * Builds the text operation,site,pin,10M,APP from app data, opens the SMS app addressed to the
     * stored gateway and then finishes this activity. Example: operation "O", site "AB12" and PIN
     * "1234" give "O,AB12,1234,10M,APP".
     */
    public void requestBySMS() {

        if (!validityCheckIn()) {
            return;
        }
        setAppData("com.mivador.SiteId", editSiteId.getText().toString().trim());
        setAppData("com.mivador.Pin", editPinCode.getText().toString().trim());

        // The operation is the one last saved by redirectToPinRequest.
        String operation = getAppData("com.mivador.Operation");
        String siteId = getAppData("com.mivador.SiteId");
        String pinCode = getAppData("com.mivador.Pin");

        String messageToSend = operation + "," + siteId + "," + pinCode + ",10M,APP";
        String address = getAppData("com.mivador.Gateway", "");
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + address));
        sendIntent.putExtra("sms_body", messageToSend);
        startActivity(sendIntent);
        finish();
    }

    /**
     * With CheckInCount of 2 or more, the form turns into handover mode: the check-out button
     * shows the handover label, the title changes and changeToSiteHandOverAction becomes 1. The
     * handover message shows in every case.
     */
    private void raiseSiteHandOverAlert() {
        if (mCheckInCount >= 2) {
            showMap(View.INVISIBLE);
            btCheckIn.setVisibility(View.GONE);
            btCheckOut.setVisibility(View.VISIBLE);
            ((TextView) (btCheckOut.findViewById(R.id.l_tv_login_2))).setText(R.string.btn_sitehandover);
            // Uses the txtTitle field, which setCheckInOut assigns.
            txtTitle.setText(R.string.title_request_sitehandover);
            btCheckOut.invalidate();
            txtTitle.invalidate();
            changeToSiteHandOverAction = 1;
        }
        showCheckMessage(getString(R.string.response_sitehandover), false, null);
    }

    /**
     * Example: with GPS on and a fix received, the status request waits 10000 ms; otherwise it
     * waits 500 ms.
     */
    public void getSiteStatusWhileCheckInOut(boolean showDialog) {

        if (showDialog) {
            ViewUtils.createProcessingDialog(this,"Loading...", 30000);
        }
        if (getUseGps() && requestLocation == 1) {
            requestHandler(REQ_SITE_STATUS_2,10000);
        } else {
            requestHandler(REQ_SITE_STATUS_2,500);
        }
    }

    /**
     * Builds a new request object. Its handler passes the reply to
     * onResponseSiteStatusWhileCheckInOut.
     */
    public void requestSiteStatusWhileCheckInOut() {
        mWSSiteStatus = new WebServiceUtils(ActivityCheckIn.this, new Handler() {

            @Override
            public void handleMessage(Message msg) {
                String arg = mWSSiteStatus.requestResponseString().toString();
                onResponseSiteStatusWhileCheckInOut(arg);
            }
        });
        mWSSiteStatus.requestSiteStatus();
    }

    WebServiceUtils mWSSiteStatus = null;
    /**
     * Created once on first use and shared by every step, so removeMessages in requestHandler can
     * cancel a step queued earlier.
     */
    Handler mHandler = null;

    /**
     * Queues step what after mills ms on the main thread. The check flow runs through it in order:
     * code 200 gets the status, and its reply queues 300 after 1000 ms to send the check, or 400
     * after 500 ms when the reply does not parse.
     */
    public void requestHandler(int what,int mills) {
        if (mHandler == null) {
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Logger.writeToSDFile("requestHandler-handleMessage " + msg.what);
                    if (msg.what == REQ_SITE_STATUS_1) { //100

                        loadLastSiteInfo();
                        getSiteStatusWhileResuming();
                    } else if (msg.what == REQ_SITE_STATUS_2) { // 200
                        requestSiteStatusWhileCheckInOut();
                    } else if (msg.what == REQ_CHECKINOUT) { // 300
                        requestForCheckInOut();
                    } else if (msg.what == REQ_INVALID_RESPONSE) {
                        showInvalidServerError();
                    } else if (msg.what == REQ_SITE_LOCATION) { // 500
                        requestSiteLocation();
                    }
                }
            };
        }
        // A step still waiting is replaced, so it is not sent twice.
        mHandler.removeMessages(what);
        mHandler.sendEmptyMessageDelayed(what, mills);
    }

    /**
     * reqSiteID is the site ID saved before the check request. It is put back into the field when
     * the reply fails or is rejected.
     */
    String resDescription = null, resSiteID = null, reqSiteID = null;

    /**
     * Reads the fresh site status before a check. A handover case shows the alert and stops. If
     * the site matches the one from resume but its status changed, an open site shows the
     * already-opened message and a closed or checked-out site switches to check-in mode; both stop
     * there. Otherwise OPEN or CHECKIN selects "CO" and any other value "CI", and the check
     * request is queued 1000 ms later with the Loading dialog left open. A null reply does
     * nothing.
     */
    public void onResponseSiteStatusWhileCheckInOut(String arg) {
        if (arg != null) {
            // The count is reset so a reply without CheckInCount counts as zero.
            mCheckInCount = INITIAL_CHECKINCOUNT;
            Logger.writeToSDFile("OnResponseSiteStatusWhileCheckInOut ::: "+arg);
            try {
                JSONObject json = new JSONObject(arg);
                int operation = json.getInt("Operation");
                mSiteStatusWhileCheckInOut = operation;mSiteIDWhileCheckInOut = EncryptDecrypt.decryptText(json.getString("SiteId"));



                if (json.has("CheckInCount")) {
                    mCheckInCount = json.getInt("CheckInCount");
                }
                isSiteHandOver = false;
                if (mCheckInCount >= 2 && operation == OPERATION_OPEN) {
                    isSiteHandOver = true;
                }

                if (isSiteHandOver) {
                    ViewUtils.dismissDialog();
                    raiseSiteHandOverAlert();
                    return;
                }

                // Example: resume saw site AB12 as CHECKIN, and it is now OPEN with CheckInCount
                // below 2. The user is told it is already opened, and closing the message opens
                // the PIN screen with "C".
                if (mSiteIDWhileResuming.equals(mSiteIDWhileCheckInOut) && mSiteStatusWhileResuming != mSiteStatusWhileCheckInOut) {
                    if (mSiteStatusWhileCheckInOut == OPERATION_OPEN) {

                        setAppData("com.mivador.SiteId", mSiteIDWhileCheckInOut);
                        editSiteId.setText(mSiteIDWhileCheckInOut);
                        // "XYZ" in the text is replaced with the site ID.
                        showCheckMessage(getString(R.string.response_site_opened_already).replace("XYZ", mSiteIDWhileCheckInOut), true, "C");
                        ViewUtils.dismissDialog();
                        return;
                    } else if (mSiteStatusWhileCheckInOut == OPERATION_CLOSE ||
                            mSiteStatusWhileCheckInOut == OPERATION_CHECKOUT) {
                        ViewUtils.dismissDialog();
                        setCheckInOut("CI");
                        return;
                    }
                }

                mCheckOperation = "CI";
                if (operation == OPERATION_OPEN) {
                    mCheckOperation = "CO";

                } else if (operation == OPERATION_CLOSE) {
                    mCheckOperation = "CI";

                } else if (operation == OPERATION_CHECKIN) {
                    mCheckOperation = "CO";

                } else if (operation == OPERATION_CHECKOUT) {
                    mCheckOperation = "CI";
                }

                requestHandler(REQ_CHECKINOUT,1000);

            } catch (Exception ex) {
                Logger.writeToSDFile(ex.toString());
                ViewUtils.dismissDialog();
                requestHandler(REQ_INVALID_RESPONSE,500);
            }
        }
    }

    public void showInvalidServerError() {

        showCheckMessage(getString(R.string.error_invalid_feedback_1), false, null);


    }

    /**
     * Sends mCheckOperation. With no fix yet, it first seeds RequestGPSServ.MY_LOCATION from the
     * request object's last known location.
     */
    public void requestForCheckInOut() {

        if (mCheckOperation != null) {
            mWebJson = new WebServiceUtils(ActivityCheckIn.this, new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    String arg = mWebJson.requestResponseString().toString();
                    onResponseOfCheckInOut(arg);
                }
            });
            if (RequestGPSServ.MY_LOCATION == null) {
                RequestGPSServ.MY_LOCATION = MyLocation.updateMyLocation(RequestGPSServ.MY_LOCATION, mWebJson.getLastKwnLocation());
            }
            mWebJson.requestCGSCode(mCheckOperation);

        }
    }

    WebServiceUtils mWebJson = null;

    /**
     * Decodes the check reply and saves "resultstatus" with the site, the PIN and the next mode,
     * which loadLastSiteInfo reads later. 502 and 513 switch the form and ask for the status again
     * when the message closes. 501 and 120 lead to the PIN screen with "O", 503 with "C", and 512
     * opens it with "C" at once, without a message. Other codes show the server text for the code,
     * with no redirect, and put the requested site back in the field.
     */
    public void onResponseOfCheckInOut(String arg) {

        ViewUtils.dismissDialog();
        if (arg != null) {
            String msg = null;
            boolean isRedirectPin = true;
            int status;

            String redirectOperation = null;
            try {
                JSONObject json = new JSONObject(arg);
                status = json.getInt("RequestResult");
                resDescription = EncryptDecrypt.decryptText(json.getString("Description"));
                JSONObject result = new JSONObject();
                reqSiteID = getAppData("com.mivador.SiteId");
                // In ticket mode the reply's CGSCode replaces the saved SiteId when it is
                // non-empty and not the text "null", so the messages and the saved result use that
                // value.
                if (AppSettings.hasTicketCheckIn()) {
                    resSiteID = EncryptDecrypt.decryptText(json.getString("CGSCode"));
                    if (resSiteID != null && resSiteID.length() > 0) {
                        if (!resSiteID.equals("null")) {
                            setAppData("com.mivador.SiteId", resSiteID);
                            editSiteId.setText(resSiteID);
                        }
                    }
                }
                result.put("site", getAppData("com.mivador.SiteId"));
                result.put("pin", getAppData("com.mivador.Pin"));


                if (status == RESULT_CHECKEDIN) {
                    result.put("status", "CO");
                    // setLastOperation records the operation just done, while status holds the
                    // mode the form moves to next.
                    setLastOperation("CI");
                    editPinCode.setText("");
                    setAppData("resultstatus", result.toString());
                    msg = getString(R.string.response_checkin_successfully).replace("XYZ", getAppData("com.mivador.SiteId"));
                    redirectOperation = "status";
                    setCheckInOut("CO");
                } else if (status == RESULT_CHECKEDOUT) {
                    editPinCode.setText("");
                    setLastOperation("CO");
                    result.put("status", "CI");
                    setAppData("resultstatus", result.toString());

                    msg = getString(R.string.response_checkout_successfully).replace("XYZ", getAppData("com.mivador.SiteId"));

                    redirectOperation = "status";
                    setCheckInOut("CI");

                } else if (status == RESULT_SITENOTOPEN) { // Not Open Site

                    editPinCode.setText("");
                    result.put("status", "CI");
                    setAppData("resultstatus", result.toString());

                    msg = getString(R.string.response_site_closed).replace("XYZ", getAppData("com.mivador.SiteId"));
                    redirectOperation = "O";



                } else if (status == RESULT_ALREADY_CLOSED) { // Site already closed

                    result.put("status", "CI");
                    setAppData("resultstatus", result.toString());

                    msg = getString(R.string.response_site_closed).replace("XYZ", getAppData("com.mivador.SiteId"));
                    redirectOperation = "O";



                } else if (status == RESULT_USERCAN_REQ_CLOSE) {
                    result.put("status", "CO");
                    setAppData("resultstatus", result.toString());
                    // msg stays null here, so no message is shown and the PIN screen opens
                    // directly.
                    redirectToPinRequest("C");


                } else if (status == RESULT_SITE_OPENED_BY_WINDOWS_APP) { // site opened by windows application

                    editPinCode.setText("");
                    result.put("status", "CI");
                    setAppData("resultstatus", result.toString());
                    msg = getString(R.string.response_site_opened_already).replace("XYZ", getAppData("com.mivador.SiteId"));
                    redirectOperation = "C";

                } else {
                    msg = GlobalContext.getResponeString(getApplicationContext(), String.valueOf(status));

                    redirectOperation = "O";
                    isRedirectPin = false;
                    editSiteId.setText(reqSiteID);
                    if (AppSettings.hasTicketCheckIn()) {
                        // With ticket check-in on, code 116 uses the "116T" text instead of the
                        // "116" text.
                        if (status == 116) {
                            msg = GlobalContext.getResponeString(getApplicationContext(), "116T");

                        }
                    }

                }


            } catch (Exception ex) {
                // A reply that does not parse shows the generic error, with no redirect, and puts
                // the requested site back.
                redirectOperation = "O";
                isRedirectPin = false;
                editSiteId.setText(reqSiteID);
                msg = getString(R.string.error_invalid_feedback_1);
            }
            if (msg != null) {
                showCheckMessage(msg, isRedirectPin, redirectOperation);
            }
        }
    }

    /**
     * Shows str in the message panel with a 500 ms fade-in, or hides the panel with a fade-out
     * when str is null. The redirect choice is kept in fields and read when the close button is
     * pressed, so a later call replaces what an earlier message would have done.
     */
    public void showCheckMessage(String str, boolean redirectPin, String operation) {
        needRedirectToPin = redirectPin;
        needRedirectOperation = operation;
        View checkResult = findViewById(R.id.layoutMessage);
        if (str != null) {
            checkResult.setVisibility(View.VISIBLE);
            TextView txtMessage = ((TextView) checkResult.findViewById(R.id.txtMessage));
            txtMessage.setText(str);
            checkResult.findViewById(R.id.btCloseMsg).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (needRedirectToPin) {
                        // "O" and "C" open the PIN screen with that operation. "status" shows a
                        // Loading dialog and asks for the site status again 500 ms later.
                        if (needRedirectOperation.equals("O") || needRedirectOperation.equals("C")) {
                            redirectToPinRequest(needRedirectOperation);

                        } else if (needRedirectOperation.equals("status")) {
                            ViewUtils.createProcessingDialog(ActivityCheckIn.this,"Loading...");
                            requestHandler(REQ_SITE_STATUS_1,500);
                        }
                    }
                    // Closing always hides the panel through the null branch.
                    showCheckMessage(null, false, null);
                }
            });
            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(500);
            checkResult.startAnimation(anim);
        } else {
            checkResult.setVisibility(View.GONE);
            Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(500);
            checkResult.startAnimation(anim);
        }
    }

    boolean needRedirectToPin = false;
    String needRedirectOperation = null;

    /**
     * Location updates stop before leaving this screen. The operation is saved under
     * "com.mivador.Operation", which requestBySMS also reads.
     */
    public void redirectToPinRequest(String operation) {
        if (operation != null) {
            if (lm != null) {
                lm.removeUpdates(ll);
                lm = null;
            }

            setAppData("com.mivador.Operation", operation);
            Intent intent = new Intent(this, ActivityCheckInSiteAccess.class);
            startActivity(intent);

        }
    }

    WebServiceUtils getSiteLocation = null;
    JSONObject jsonObject = null;

    /**
     * Runs as step 500 of requestHandler. Offline, it shows the internet alert, whose continue
     * button offers SMS through networkNone. Online, it requests the site location and hands the
     * reply to onSiteLocationResponse.
     */
    private void requestSiteLocation() {
        isInternetConnected = true;
        InternetUtils.dismiss();
        if (!InternetUtils.isConnected(this) && !InternetUtils.isShowing()) {
            isInternetConnected = false;
            InternetUtils.showAlertDialog(this);
            InternetUtils.setNegativeListener(getString(R.string.str_continue), new OnClickListener() {

                @Override
                public void onClick(View v) {
                    InternetUtils.dismiss();
                    networkNone();
                }
            });
            return;
        }

        ViewUtils.createProcessingDialog(this,"Loading...");

        getSiteLocation = new WebServiceUtils(this, new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                onSiteLocationResponse(getSiteLocation.requestResponseString().toString());
            }
        });
        getSiteLocation.requestSiteLocation();
    }

    /**
     * Decrypts Latitude and Longitude, parses them and opens a map at that point. A null reply,
     * bad JSON, unparsable numbers or a zero coordinate each show the incorrect-location message.
     */
    public void onSiteLocationResponse(String result) {
        Double dblLat = 0.00, dblLong = 0.00;
        String msg = getString(R.string.error_incorrect_siteid_location);
        ViewUtils.dismissDialog();
        if (result != null) {
            Logger.writeToSDFile(result);
            try {
                jsonObject = new JSONObject(result);
                String strLatitude = jsonObject.getString("Latitude");
                String strLongitude = jsonObject.getString("Longitude");
                strLatitude = EncryptDecrypt.decryptText(strLatitude);
                strLongitude = EncryptDecrypt.decryptText(strLongitude);

                try {
                    dblLat = Double.parseDouble(strLatitude);
                    dblLong = Double.parseDouble(strLongitude);
                } catch (Exception ex) {
                    dblLat = 0.00;
                    dblLong = 0.00;
                }

                // A zero in either value counts as missing: latitude 0.0 with longitude 51.2 shows
                // the error.
                if (dblLat != 0.00 && dblLong != 0.00) {

                    // The query takes the form "geo:0,0?q=lat,long", for example
                    // "geo:0,0?q=12.5,-3.25".
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + dblLat + "," + dblLong));
                    // The map starts only if some app handles the intent; if none does, nothing is
                    // shown.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        isMapOpenedForSiteLocation = 1;
                        startActivity(intent);
                    }
                } else {
                    showCheckMessage(msg, false, null);
                }
            } catch (Exception ex) {
                showCheckMessage(msg, false, null);
            }
        } else {

            showCheckMessage(msg, false, null);
        }
    }

    /**
     * Opens the image screen only when image processing is on, type is BEFORE or 2, and
     * "key@image@show" is true, which is its default.
     */
    public void onImageProcessClicked(int type) {

        try {
            if (GlobalContext.isImageProcessing) {
                if (type == 2 || type == BEFORE) {
                    boolean isImagePopup = getAppBoolData("key@image@show", true);
                    if (isImagePopup) {
                        onImageProcessClicked(null);
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Needs a stored "key@groupid"; without it nothing opens. It sets "key@image@show" to true
     * before starting the screen.
     */
    public void onImageProcessClicked(View v) {
        String groupId = getAppData("key@groupid");
        if (groupId == null) {
            return;
        }

        setAppBoolData("key@image@show", true);
        try {
            Intent intent = new Intent(this, ActivityImageProcessing.class);
            startActivity(intent);
        } catch (Exception ex) {

        }
    }

    /**
     * A null view does nothing. An empty site field shows the ticket or site hint; otherwise the
     * site ID is saved and the location lookup is queued 500 ms later.
     */
    public void onMapClicked(View v) {

        if(!hasHardwareRequirement( this,false)){
            return;
        }
        if (v != null) {

            String siteId = editSiteId.getText().toString().trim();
            if (TextUtils.isEmpty(siteId)) {
                if (AppSettings.hasTicketCheckIn()) {
                    editSiteId.setError(getString(R.string.hint_input_ticket));
                } else {
                    editSiteId.setError(getString(R.string.hint_input_siteid));
                }

                editSiteId.requestFocus();
                return;
            }
            setAppData("com.mivador.SiteId", siteId);

            requestHandler(REQ_SITE_LOCATION,500);
        }
    }

    /**
     * Returns early when the hardware check fails. Otherwise it opens the BLE connect screen with
     * the extra requestRTCTimeSync set to true.
     */
    public void onSyncRTCClicked(View v) {

        if(!hasHardwareRequirement( this,false)){
            return;
        }

        Intent it=new Intent();
        it.setClass(this,ActivityBleConnect.class);
        it.putExtra("requestRTCTimeSync",true);
        startActivity(it);

    }

    /**
     * Each tap within 750 ms of the previous one adds 1, and a slower tap resets the count to 0.
     * The fifth tap in a quick run brings iconTapCount to 4 and opens the BLE scan.
     */
    public void onAppIconClicked(View v) {


        Logger.log("COUNT:" + iconTapCount);
        currClickMillis = System.currentTimeMillis();
        if ((currClickMillis - lastClickMillis) < 750) {
            iconTapCount++;
        } else {
            iconTapCount = 0;
        }
        lastClickMillis = currClickMillis;
        if (iconTapCount > 3) {
            // After opening, the count restarts at 0, so four more quick taps open the scan again.
            iconTapCount = 0;
            try {
                Intent intent = new Intent();
                intent.putExtra("pinMain", true);
                intent.setClass(this, ActivityBleScan.class);
                startActivity(intent);
            } catch (Exception ex) {
                ViewUtils.showToastMessage(this, ex.toString());
            }

        }

    }


}
