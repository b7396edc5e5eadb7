/*
 * Shared constants for the app: shared-preference and intent keys, push-notification ids and
 * codes, operation and access-type numbers, language indexes, and the string booleans used for
 * stored flags. Fields of an interface are implicitly public, static and final, so classes read
 * them as K.NAME or by implementing K.
 */
package com.mivador.acsysmobile;

public interface K {
    /**
     * TOPIC_GLOBAL is the messaging topic GlobalContext subscribes to once a device token exists.
     */
    String SHARED_PREF = "ah_firebase", TOPIC_GLOBAL = "global";
    String REGISTRATION_COMPLETE = "registrationComplete";
    String PUSH_NOTIFICATION = "pushNotification";
    int NOTIFICATION_ID = 100,NOTIFICATION_ID_BIG_IMAGE = 101;
    /**
     * Notification codes use 201–210, apart from the 100 and 101 notification ids above, so the
     * two sets of values do not overlap.
     */
    int NCODE_SITEHANDOVER = 201, NCODE_SITEHANDOVER_DISMISS = 202, NCODE_UPDATE_INFO = 203, NCODE_AUTHENTICATION_REQ = 204, NCODE_AUTHENTICATION_MANAGER = 205, NCODE_AUTHENTICATION_NOTRESPONSE = 206, NCODE_AUTHENTICATION_CODE = 210;
    String KEY_PUSH_NOTIFY = "key@push@notify";
    String KEY_PN_MSG = "key@push@notify@msg";
    String KEY_PN_DESC = "key@push@notify@desc";
    String KEY_PN_CODE = "key@push@notify@code";
    String KEY_STATUS = "status";
    int MIVADOR_MOBILE_15 = 15, MIVADOR_MOBILE_151 = 16, MIVADOR_MOBILE_BLE = 25, MIVADOR_MOBILE_BLELCK = 30;
    int MIVADOR_MOBILE_10 = 10;
    String KEY_REGISTER_RESULT = "key@registered@result";
    /**
     * GlobalContext stores the session flag under this key as TRUE or FALSE.
     */
    String KEY_SESSION = "key@session";
    String CHECKIN = "CI";
    String CHECKOUT = "CO";
    String OPEN = "O";
    String CLOSE = "C";
    String REOPEN = "RO";
    String K_CLOUD = "com.mivador.Cloud";
    String K_GATEWAY = "com.mivador.Gateway";
    String K_SERVERID = "com.mivador.ServerId";
    String K_KEYSERIAL = "com.mivador.KeySerialNumber";
    String K_KEYMODE = "com.mivador.KeyMode";
    String K_PINTYPE = "com.mivador.PinType";
    String K_LOCATION_FLAG = "com.mivador.GPSLocationFlag";
    String K_LOCATION_OBJ = "com.mivador.GPSLocation";
    String K_LOGINFLAG = "com.mivador.LoginFlag";
    String K_LANGUAGE = "com.mivador.Language";
    String K_LANGUAGE_INDEX = "com.mivador.LanguageIndex";
    String K_NEEDSITESTATUSFROMSERVER = "com.mivador.NeedGetSiteStatusFromServer";
    String K_PASSWORD = "com.mivador.Password";
    String K_OPERATION = "com.mivador.Operation";
    String K_SITEID = "com.mivador.SiteId";
    String K_CONFIRM = "com.mivador.Confirm";
    String K_PIN = "com.mivador.Pin";
    String K_LOPERATION = "com.mivador.LOperation";
    String K_CODE_TIME = "key@cgs@time";
    String K_BLUEADD = "com.mivador.BluetoothAddress";
    String K_CLOUDNAME = "com.mivador.CloudName";
    String K_USEGPS = "com.mivador.UseGps";
    String K_FOOTPRINT = "com.mivador.FootPrint";
    String K_FOOTPRINTID = "com.mivador.FootPrintId";
    String K_APPINFOSTATUS = "com.mivador.AppInfoStatus";
    String K_APPINFOVALUE = "com.mivador.AppInfoValue";
    String K_GROUP_ID = "key@groupid";
    String K_GROUP_LIST="key@groupid@list";
    String K_BACKFROMOPENCLOSEDOOR = "com.mivador.BackFromOpenCloseDoor";
    String K_IMEI = "com.mivador.IMEI";
    String K_CGSCODE = "cgsCode";
    String K_CGSCODE_TIME = "lastCGSCodeSaveTime";
    String K_BATTERYLEVEL = "key@batterylevel";
    String K_AKBLE_TIMESYNC = "requestRTCTimeSync";
    String K_AKBLE_CODETRANSFER = "requestCodeTransfer";
    String K_AKBLE_CONFIRM = "requestCloseCodeOfConfirm";
    /**
     * Holds the Firebase instance token written by GlobalContext.initializeFirebase.
     */
    String K_DEVICETOKEN = "key@device@token";
    String K_IMAGE_SHOW = "key@image@show";

    String KEY_LASTSITE_STATUS = "resultstatus";

    /**
     * Entries follow the order of OPERATION_OPEN through OPERATION_CHECKOUT (0–3), so
     * mStatus[OPERATION_CHECKIN] is "CHECKIN". Being an array, its elements can still be changed
     * at run time even though the field itself is final.
     */
    String[] mStatus = {"OPENED", "CLOSED", "CHECKIN", "CHECKOUT"};

    String DIR_IMGPROC = ".mivador";

    int OPERATION_OPEN = 0;
    int OPERATION_CLOSE = 1;
    int OPERATION_CHECKIN = 2;
    int OPERATION_CHECKOUT = 3;

    /**
     * Access types are numbered 0–3 in the order site, ticket, routine, incident.
     */
    int ACCESS_SITE = 0;
    int ACCESS_TICKET = 1;
    int ACCESS_ROUTINE = 2;
    int ACCESS_INCIDENT = 3;

    int LANG_EN = 0;
    int LANG_PT = 1;

    /**
     * Flags are stored as these strings rather than booleans; GlobalContext.getSession treats any
     * value but FALSE as true.
     */
    String TRUE = "true";
    String FALSE = "false";

    String KEY_REGISTERED = "user_registered";

    String KEY_ACCESS_BASE = "key@access@base";
    String KEY_CODE_LIST = "key@cgsCodeList";
    String KEY_PIN = "pin";
    String KEY_ASSET_LIST = "key@assetList";
    String KEY_APPPASS = "app_password";

    String KEY_WORKFLOW = "WorkFlow";
    String WORKFLOW_A = "A";
    String WORKFLOW_B = "B";
    String KEY_EXTDATA = "CGSCode";
    String KEY_DESCRIPTION = "Description";
    String KEY_RESULT_CODE = "RequestResult";
    String KEY_SELECTED_ASSET = "key@selectedAssets";
    String KEY_SITE = "site";
    String KEY_WRONG_PASSWORD_COUNT="key@wrong_password_count";
    String KEY_WRONG_PASSWORD_TIME="key@wrong_password_time";
    /**
     * Digits only, with no separators; a timestamp formats to 14 characters, four for the year and
     * two for each other field.
     */
    String FORMAT_DATE = "yyyyMMddHHmmss";
    String KEY_LOCALID = "LocalId";
    String KEY_DISMISS_ALERT = "key@dismiss@alert";


}
