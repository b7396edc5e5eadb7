/*
 * Builds requests for a cloud web service from values stored by the activity, sends them over HTTP
 * on background threads, and reports completion through a Handler. Each request method reads
 * settings with getAppData, encrypts most values with EncryptDecrypt, assembles a query URL and
 * passes it to requestWebService. requestWebService stores the URL, body and timeout in fields and
 * starts a RequestThread. That thread runs the GET or POST method, which fills the shared response
 * buffer and then sends empty message -1 to the handler. The handler's owner reads the result with
 * getResponseString or requestResponseString, so one instance holds the outcome of its most recent
 * request only.
 */
package com.mivador.acsysmobile.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.AppSettings;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.data.MyLocation;
import com.mivador.acsysmobile.service.RequestGPSServ;
import com.mivador.acsysmobile.utils.bluetooth.ParserJsonData;

import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebServiceUtils {

	public static final String ENCODE_BYTE = "UTF-8";

	/**
	 * Not read anywhere in this class.
	 */
	public static final int MAX_REQUEST_COUNT = 7;

	/**
	 * Type codes that RequestThread compares against to choose between the POST and GET paths.
	 */
	public static int POST_REQUEST = 100;
	public static int GET_REQUEST = 200;
	/**
	 * 90 seconds in milliseconds; requestWebService raises any smaller timeout to this value, so
	 * it acts as a floor rather than a default.
	 */
	public static int TIME_OUT = 90 * 1000 ;

	/**
	 * Created on first use and cleared at the start of every GET or POST, so it holds only the
	 * latest response body, status text or exception text.
	 */
	private StringBuffer mResponseBody = null;

	/**
	 * Receives empty message -1 when a GET, POST or log upload finishes, including when it fails.
	 */
	Handler mHandler = null;
	AActivityBase mActivity = null;
	String mWebServiceUrl = null;
	String mJsonParam = null;
	String mUrl = null;

	private Handler mLocationHandler = null;

	int requestCGSByLocationCount = 0;

	/**
	 * Set by requestUploadingLogs before its thread starts; the thread reads them back as the log
	 * name and the LogType value.
	 */
	byte[] keySysName = null;
	int status = -1;
	/**
	 * Written by the log-upload thread just before it signals the handler, so the handler can read
	 * the outcome when message -1 arrives.
	 */
	public boolean uploadStatus = false;
	
	/**
	 * Delay in milliseconds before each RequestThread sends its request; -1 means no delay.
	 */
	int sleepTime = -1;

	int mRequestTimeOut = TIME_OUT;

	/**
	 * Reads mWebServiceUrl and mJsonParam when it runs rather than when it is built, so it sends
	 * whatever values those fields hold at that moment.
	 */
	class RequestThread extends Thread {

		WebServiceUtils mService = null;
		int mRequestType = 0;

		public RequestThread(WebServiceUtils service, int requestType) {
			mService = service;
			mRequestType = requestType;
		}

		@Override
		public void run() {

			// A failed or interrupted sleep is ignored and the request still goes out.
			if(sleepTime != -1){
				try{
					sleep(sleepTime);
				}catch(Exception e){}
			}

			// A type code that is neither POST_REQUEST nor GET_REQUEST sends nothing and never
			// signals the handler.
			if (mRequestType == POST_REQUEST) {
				requestWebServiceByPost(mWebServiceUrl, mJsonParam);
			} else if (mRequestType == GET_REQUEST) {
				requestWebServiceByGet(mWebServiceUrl);
			}

		}
	}

	public WebServiceUtils(AActivityBase activity, Handler handler) {

		mActivity = activity;
		mHandler = handler;
	}

	/**
	 * seqId travels as rand1. Every value comes from stored app data, and the IMEI and PIN are
	 * encrypted before being placed in the URL.
	 */
	public void requestKeySysInfo(int seqId) {

		String cloud = mActivity.getAppData("com.mivador.Cloud");
		String serverId = mActivity.getAppData("com.mivador.ServerId");
		String strIMEI = mActivity.getAppData("com.mivador.IMEI");

		String urlIMEI = EncryptDecrypt.encryptText(strIMEI);

		String pin =  mActivity.getAppData("com.mivador.Pin");
		String urlPin = EncryptDecrypt.encryptText(pin);

		mUrl = cloud + "MobileService/LoadSystemInfo.aspx?";
		mUrl += "serverId=" + serverId + "&";
		mUrl += "_IMEI=" + urlIMEI + "&";
		mUrl += "language=en-US&";
		mUrl += "rand1=" + String.valueOf(seqId) + "&";
		mUrl += "userPassword=" + urlPin + "&";

		
		Logger.writeToSDFile(mUrl);
		
		requestWebService(mUrl, null, GET_REQUEST, mRequestTimeOut);
	}

	/**
	 * Registers the device by sending the encrypted key serial number, IMEI and PIN together with
	 * the server id. Parameter names come from string resources.
	 */
	public void requestRegistration() {

		String cloud = mActivity.getAppData("com.mivador.Cloud");
		String serverId = mActivity.getAppData("com.mivador.ServerId");
		String key = mActivity.getAppData("com.mivador.KeySerialNumber");

		String encodedkeySerialNumber = EncryptDecrypt.encryptText(key);

		String encodedIMEI = EncryptDecrypt.encryptText(mActivity.getAppData("com.mivador.IMEI"));
		String encodePIN = EncryptDecrypt.encryptText(mActivity.getAppData("com.mivador.Pin"));

		mUrl = cloud + "Mobile.aspx?";
		mUrl += mActivity.getString(R.string.wp_method)
				+ "=MobileDeviceRegistration&";
		mUrl += mActivity.getString(R.string.wp_imei) + "=" + encodedIMEI + "&";
		mUrl += mActivity.getString(R.string.wp_lang) + "=en-US&";
		mUrl += mActivity.getString(R.string.wp_key) + "=" + encodedkeySerialNumber + "&";
		mUrl += mActivity.getString(R.string.wp_pin) + "=" + encodePIN + "&";
		mUrl += mActivity.getString(R.string.wp_server_id) + "=" + serverId + "&";

		requestWebService(mUrl, null, GET_REQUEST, mRequestTimeOut);
	}

	
	/**
	 * Sends device and app details as an encrypted JSON body. The plain JSON is stored under
	 * AppInfoValue, where sendAppInfo reads it later.
	 */
	public void requestAppInformation(Activity activityContext, String appId, String packageInfo){
		
		String cloud = mActivity.getAppData("com.mivador.Cloud");
		String serverId = mActivity.getAppData("com.mivador.ServerId");
		
		mUrl = cloud + "Mobile.aspx?";		
		mUrl += activityContext.getString(R.string.wp_method) + "=AppInformation&";
		mUrl += activityContext.getString(R.string.wp_server_id) + "=" + serverId + "&";
		
		// On success the caller's packageInfo is replaced by the version code. If the lookup
		// fails, the caller's value is sent as the build.
		try {
			PackageInfo pi = activityContext.getPackageManager().getPackageInfo(activityContext.getPackageName(), 0);
			packageInfo = String.valueOf(pi.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String enc_appInfoString = null;
		
		String appInfoString = null;
		try {
			
			JSONObject appInfoObj = new JSONObject();
			
			appInfoObj.put("app", appId);
			appInfoObj.put("build", packageInfo);

			// totalRamMemorySize returns megabytes, so this rounds up to whole gigabytes: 3,800 MB
			// becomes 3.71 and then 4.0, sent as "4.0GB".
			double totalMem = (double)totalRamMemorySize(activityContext)/1024;
			totalMem = Math.ceil(totalMem);

			appInfoObj.put("brand", Build.MANUFACTURER + "|" + Build.MODEL + "|" + totalMem + "GB");
			appInfoObj.put("platform",  "android");
			appInfoObj.put("platformv", Build.VERSION.RELEASE);

			String _cloud = cloud.trim();

			if(_cloud != null){
				_cloud = _cloud.replace("http://", "");
				_cloud = _cloud.replace("https://", "");
				_cloud = _cloud.replace("/", "");
			}

			appInfoObj.put("serverid", mActivity.getAppData("com.mivador.ServerId"));
			appInfoObj.put("imei", mActivity.getAppData("com.mivador.IMEI"));
			appInfoObj.put("keyid", mActivity.getAppData("com.mivador.KeySerialNumber"));
			appInfoObj.put("pin", mActivity.getAppData("com.mivador.Pin"));
			appInfoObj.put("cloud", mActivity.getAppData("com.mivador.CloudName"));
			appInfoObj.put("cloudid", _cloud);

			String deviceToken = mActivity.getAppData("key@device@token");

			appInfoObj.put("devicetoken", deviceToken);
			
			appInfoString = appInfoObj.toString();
			
			enc_appInfoString = EncryptDecrypt.encryptText(appInfoString);
			
			Logger.writeToSDFile(enc_appInfoString);
			
		} catch (Exception e) {
			// If building the JSON fails, the exception text is what gets stored under
			// AppInfoValue.
			appInfoString = e.toString();
		}
		
		Logger.writeToSDFile(mUrl);
		
		mActivity.setAppData("com.mivador.AppInfoValue", appInfoString);
		
		// The 5000 ms asked for here is raised to TIME_OUT (90,000 ms) inside requestWebService.
		requestWebService(mUrl, enc_appInfoString, POST_REQUEST, 5000);
	}

	
	/**
	 * Relies on requestAppInformation having stored AppInfoValue first. It returns without sending
	 * anything when that value is missing or blank.
	 */
	public void sendAppInfo(String fileName){
		
		String appInfoString = mActivity.getAppData("com.mivador.AppInfoValue");
		
		
		if(appInfoString == null || appInfoString.trim().length() <=0){
			return;
		}
		
		// post data to server
		
		String IMEI =  mActivity.getAppData("com.mivador.IMEI");
		String keyNumber =  mActivity.getAppData("com.mivador.KeySerialNumber");
		
		// The email field is built from the IMEI and the key serial joined by an underscore.
		String email = IMEI + "_" + keyNumber;
		
		JSONObject jsonVal = null;
		try{
			jsonVal = new JSONObject();
			jsonVal.put("user_appid", fileName);
			jsonVal.put("user_email", email);
			jsonVal.put("user_text", WebServiceUtils.base64Encoding(appInfoString));
		}catch(Exception e){jsonVal = null;}
		
		String jsonstring = null;
		
		if(jsonVal != null){
			
			jsonstring = jsonVal.toString();
			// The endpoint address is kept Base64-encoded and decoded here just before it is used.
			String apiURL = "aHR0cDovL3d3dy5yc21vYmFwaS5jb20vdXRpbGl0eS9hcHB1c2FnZS5waHA=";
			apiURL = WebServiceUtils.base64Decoding(apiURL);
			
			requestWebService(apiURL, jsonstring, POST_REQUEST, mRequestTimeOut);
		}
	}
	
	/**
	 * Strips every backslash before parsing, so an escaped array such as [{\"a\":1}] parses as
	 * [{"a":1}]. Backslashes inside string values are removed too. Returns null for null input or
	 * text that does not parse.
	 */
	public static JSONArray normalizeJsonArray(String jsonArray) {

		JSONArray jsonArrayResponse = null;

		if (jsonArray != null) {

			jsonArray = jsonArray.replace("\\", "");

			try {
				jsonArrayResponse = new JSONArray(jsonArray);
			} catch (Exception e) {
			}

		}

		return jsonArrayResponse;
	}

	/**
	 * MemoryInfo.totalMem is in bytes and is divided by 0x100000 (1,048,576) to give whole
	 * megabytes, for example 4,294,967,296 bytes gives 4096.
	 */
	public static long totalRamMemorySize(Activity activityContext) {
		long result = 0;
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) activityContext.getSystemService(Activity.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		result = mi.totalMem / 0x100000L;
		return result;
	}

	public void requestSiteStatus() {
		String cloud = mActivity.getAppData("com.mivador.Cloud");
		String serverId = mActivity.getAppData("com.mivador.ServerId");
		String imei = EncryptDecrypt.encryptText(mActivity.getAppData("com.mivador.KeySerialNumber"));

		// The IMEI query parameter carries the encrypted key serial number, not the stored IMEI.
		mUrl = cloud + "MobileService/GetUserRequiredSite.aspx?IMEI=" + imei + "&ServerID=" + serverId;
		requestWebService(mUrl, null, GET_REQUEST, mRequestTimeOut);
	}

	public void requestSiteStatusATC() {
		String cloud = mActivity.getAppData("com.mivador.Cloud");
		String serverId = mActivity.getAppData("com.mivador.ServerId");
		String imei = EncryptDecrypt.encryptText(mActivity.getAppData("com.mivador.IMEI"));

		mUrl = cloud + "MobileService/SiteTicketAccess.aspx?Method=RequestLastSiteStatus&IMEI=" + imei + "&ServerId=" + serverId;

		requestWebService(mUrl, null, GET_REQUEST, mRequestTimeOut);
	}

	public void requestSiteStatusMock(){
		String cloud = mActivity.getAppData("com.mivador.Cloud");
		String serverId = mActivity.getAppData("com.mivador.ServerId");
		String imei = mActivity.getAppData("com.mivador.IMEI");

		mUrl = "http://www.demoapi.example/demo/Access.php?method=RequestSiteSatus";

		requestWebService(mUrl, null, GET_REQUEST, mRequestTimeOut);
	}

	public void requestSiteLocation() {
		String cloud = mActivity.getAppData("com.mivador.Cloud");
		String serverId = mActivity.getAppData("com.mivador.ServerId");
		String siteId = EncryptDecrypt.encryptText(mActivity.getAppData("com.mivador.SiteId"));

		mUrl = cloud + "MobileService/GetSiteLocation.aspx?SiteId=" + siteId + "&ServerID=" + serverId;
		Logger.writeToSDFile(mUrl);
		requestWebService(mUrl, null, GET_REQUEST, mRequestTimeOut);
	}

	/**
	 * The key serial is sent unencrypted, and accept is sent as 1 or 0. requestCodeAuthentication
	 * below builds the same URL with a different Method.
	 */
	public void requestSiteHandover(boolean accept) {
		String cloud = mActivity.getAppData("com.mivador.Cloud");
		String serverId = mActivity.getAppData("com.mivador.ServerId");
		String key = mActivity.getAppData("com.mivador.KeySerialNumber");

		mUrl = cloud + "MobileService/PushNotification.aspx?Method=SiteHandOver&";
		mUrl += mActivity.getString(R.string.wp_server_id) + "=" + serverId + "&";
		mUrl += mActivity.getString(R.string.wp_key) + "=" + key + "&";
		mUrl += mActivity.getString(R.string.wp_accept) + "=" + String.valueOf(accept?1:0);

		Logger.writeToSDFile(mUrl);
		requestWebService(mUrl, null, GET_REQUEST, mRequestTimeOut);
	}

	public void requestCodeAuthentication(boolean accept) {
		String cloud = mActivity.getAppData("com.mivador.Cloud");
		String serverId = mActivity.getAppData("com.mivador.ServerId");
		String key = mActivity.getAppData("com.mivador.KeySerialNumber");

		mUrl = cloud + "MobileService/PushNotification.aspx?Method=CodeAuthorization&";
		mUrl += mActivity.getString(R.string.wp_server_id) + "=" + serverId + "&";
		mUrl += mActivity.getString(R.string.wp_key) + "=" + key + "&";
		mUrl += mActivity.getString(R.string.wp_accept) + "=" + String.valueOf(accept?1:0);

		Logger.writeToSDFile(mUrl);
		requestWebService(mUrl, null, GET_REQUEST, mRequestTimeOut);
	}

	/**
	 * picBytes becomes the POST body. Because the URL contains ImageProcessing, requestWebService
	 * also writes that body to the log.
	 */
	public void requestUploadImage(String picBytes) {
		String cloud = mActivity.getAppData("com.mivador.Cloud");
		String serverId = mActivity.getAppData("com.mivador.ServerId");
		String key = mActivity.getAppData("com.mivador.KeySerialNumber");

		mUrl = cloud + "Mobile.aspx?Method=ImageProcessing&";
		mUrl += mActivity.getString(R.string.wp_server_id) + "=" + serverId + "";

		requestWebService(mUrl, picBytes, POST_REQUEST, mRequestTimeOut);
	}

	public void setLocationHandler(Handler handler){
		mLocationHandler = handler;
	}

	/**
	 * Asks the location handler for empty message -1 after 3000 ms. The counter goes up even when
	 * no handler is set.
	 */
	public void requestCGSCodeByLocationHandler() {
		
		if(mLocationHandler != null){
			mLocationHandler.sendEmptyMessageDelayed(-1, 3000);
		}
		requestCGSByLocationCount++;
	}

	/**
	 * Uses a fixed demo URL with fixed values; operation does not appear in the request.
	 */
	public void requestCGSCodeMock(String operation){
		String address;

		address ="http://www.demoapi.example/demo/Access.php?method=SiteAccess" +
				"&SiteId=" + "A93" +
				"&IMEI=" + "1234567890" +
				"&PIN=" + "1234";

		mUrl = address;

		requestWebService(mUrl, null, GET_REQUEST, mRequestTimeOut);

	}

	public void requestCGSCodeMock(String operation, String partName){
		String address;

		address ="http://www.demoapi.example/demo/Access.php?method=SiteAccess" +
				"&SiteId=" + "A93" +
				"&IMEI=" + "1234567890" +
				"&PIN=" + "1234" +
				"&AssetName=" + android.net.Uri.encode(partName);

		mUrl = address;

		requestWebService(mUrl, null, GET_REQUEST, mRequestTimeOut);

	}

	/**
	 * Builds the URL twice: once under the current encryption setting for the request, and once
	 * with encryption turned off. The saved flag is restored before sending, so later callers see
	 * their own setting again.
	 */
	public void requestCGSCode(String operation) {

		mUrl = generateCGSCodeRequestUrl(operation);

		boolean cachedStatus = AppSettings.isEncrypted();
		AppSettings.setEncrypted(false);
		String dec_mUrl = generateCGSCodeRequestUrl(operation);
		AppSettings.setEncrypted(cachedStatus);
		
		requestWebService(mUrl, null, GET_REQUEST, mRequestTimeOut);
	}

	public void requestCGSCodeATC(String operation, String partName, int codeType) {

		mUrl = generateCGSCodeRequestUrlATC(operation, partName, codeType);

		boolean cachedStatus = AppSettings.isEncrypted();
		AppSettings.setEncrypted(false);
		String dec_mUrl = generateCGSCodeRequestUrlATC(operation, partName, codeType);
		AppSettings.setEncrypted(cachedStatus);
		
		requestWebService(mUrl, null, GET_REQUEST, mRequestTimeOut);
	}

	/**
	 * Chooses SiteAccess or FootPrintAccess from the stored access-base value (default 0). Only
	 * the footprint form adds the FootprintId and FootprintType parameters.
	 */
	public String generateCGSCodeRequestUrlATC(String operation, String partName,
			int codeType) {
		String address;
		String cloud = mActivity.getAppData("com.mivador.Cloud");
		String serverId = mActivity.getAppData("com.mivador.ServerId");

		int footPrintType = mActivity.getAppIntData("key@access@base", 0);

		//Site ID, Pin, IMEI
		String sitID = mActivity.getAppData("com.mivador.SiteId");
		String siteId = EncryptDecrypt.encryptText(sitID);

		String strIMEI = mActivity.getAppData("com.mivador.IMEI");
		String urlIMEI = EncryptDecrypt.encryptText(strIMEI);

		String strPIN = mActivity.getAppData("com.mivador.Pin");
		String urlPIN = EncryptDecrypt.encryptText(strPIN);

		String footPrintId = mActivity.getAppData("com.mivador.FootPrintId");
		footPrintId = EncryptDecrypt.encryptText(footPrintId);

		//Latitude & Longtitude
		double dLat = 0, dLon = 0, accuracy = 0;

		// A fix held by RequestGPSServ takes priority. Otherwise the stored GPSLocation JSON is
		// used, and any missing key or parse error leaves the values from that point on at 0.
		if (RequestGPSServ.MY_LOCATION != null) {

			Logger.writeToSDFile("Load Recent Location");

			dLat = RequestGPSServ.MY_LOCATION.mLat;
			dLon = RequestGPSServ.MY_LOCATION.mLon;
			accuracy = RequestGPSServ.MY_LOCATION.mAcc;

		} else {

			Logger.writeToSDFile("Load LastKnown Location");

			String location = mActivity.getAppData("com.mivador.GPSLocation");

			try{
				JSONObject locationObj = new JSONObject(location);
				dLat = locationObj.getDouble("lat");
				dLon = locationObj.getDouble("long");

				accuracy = locationObj.getDouble("acc");

			}catch (Exception e) {}
		}

		String lLat = EncryptDecrypt.encryptText(String.valueOf(dLat));
		String lLon = EncryptDecrypt.encryptText(String.valueOf(dLon));

		address = cloud + "MobileService/SiteTicketAccess.aspx?";

		if (footPrintType == 0) {
			address += mActivity.getString(R.string.wp_method) + "=SiteAccess&";
		} else {
			address += mActivity.getString(R.string.wp_method) + "=FootPrintAccess&";
		}

		address += mActivity.getString(R.string.wp_imei) + "=" + urlIMEI + "&";
		address += mActivity.getString(R.string.wp_lang) + "=en-US&";
		address += mActivity.getString(R.string.wp_lat) + "=" + lLat + "&";
		address += mActivity.getString(R.string.wp_long) + "=" + lLon + "&";
		// Accuracy is cut to an integer, so 12.8 is sent as 12.
		address += mActivity.getString(R.string.wp_accuracy) + "=" + (int)accuracy + "&";

		// With codeType 1, operation "O" is sent as "RO"; every other combination sends the
		// operation unchanged.
		if (codeType == 1 && operation.equals("O")) {
			address += mActivity.getString(R.string.wp_operation) + "=RO&";

		}  else {
			address += mActivity.getString(R.string.wp_operation) + "=" + operation + "&";
		}

		address += mActivity.getString(R.string.wp_pin) + "=" + urlPIN + "&";
		address += "ServerId" + "=" + serverId + "&";
		address += mActivity.getString(R.string.wp_siteid) + "=" + siteId + "&";

		if (footPrintType != 0) {

			address += "FootprintId" + "=" + footPrintId + "&";

			address += "FootprintType" + "=" + footPrintType + "&";
		}
		if (partName != null && partName.length() > 0) {
			// The asset name is URI-encoded, so "Door A" is sent as "Door%20A".
			address += "AssetName" + "=" + android.net.Uri.encode(partName) + "&";
		}

		address += mActivity.getString(R.string.wp_codetype) + "=5&";

		address += mActivity.getString(R.string.wp_apptype) + "=" + "MOPROAPP";

		// The plain form built with encryption off stays out of the log.
		if (AppSettings.isEncrypted()) {
			Logger.writeToSDFile(address);
		}
		
		return address;
	}

	/**
	 * Throws a NullPointerException if operation is null, because equals is called on it first.
	 */
	public String generateCGSCodeRequestUrl(String operation) {
		String address;
		String cloud = mActivity.getAppData("com.mivador.Cloud");
		String serverId = mActivity.getAppData("com.mivador.ServerId");

		//Site ID, Pin, IMEI
		String sitID = mActivity.getAppData("com.mivador.SiteId");

		// For check-in with ticket check-in enabled, "|parn" is added to the trimmed site id
		// before encryption, so " S1 " becomes "S1|parn".
		if(operation.equals("CI") && AppSettings.hasTicketCheckIn()){
			sitID = sitID.trim() + "|parn";
		}

		String siteId = EncryptDecrypt.encryptText(sitID);

		String strIMEI = mActivity.getAppData("com.mivador.IMEI");
		String urlIMEI = EncryptDecrypt.encryptText(strIMEI);

		String strPIN = mActivity.getAppData("com.mivador.Pin");
		String urlPIN = EncryptDecrypt.encryptText(strPIN);

		//Latitude & Longtitude
		double dLat = 0, dLon = 0, accuracy = 0;

		if (RequestGPSServ.MY_LOCATION != null) {

			Logger.writeToSDFile("Load Recent Location");

			dLat = RequestGPSServ.MY_LOCATION.mLat;
			dLon = RequestGPSServ.MY_LOCATION.mLon;
			accuracy = RequestGPSServ.MY_LOCATION.mAcc;

		} else {

			Logger.writeToSDFile("Load LastKnown Location");

			String location = mActivity.getAppData("com.mivador.GPSLocation");


			try{

				JSONObject locationObj = null;

				locationObj = new JSONObject(location);

				dLat = locationObj.getDouble("lat");
				dLon = locationObj.getDouble("long");

				accuracy = locationObj.getDouble("acc");

			}catch (Exception e) {}
		}

		String lLat = EncryptDecrypt.encryptText(String.valueOf(dLat));
		String lLon = EncryptDecrypt.encryptText(String.valueOf(dLon));

		address = cloud + "Mobile.aspx?";

		address += mActivity.getString(R.string.wp_method) + "=RequestCGSCode&";
		address += mActivity.getString(R.string.wp_imei) + "=" + urlIMEI + "&";
		address += mActivity.getString(R.string.wp_lang) + "=en-US&";
		address += mActivity.getString(R.string.wp_lat) + "=" + lLat + "&";
		address += mActivity.getString(R.string.wp_long) + "=" + lLon + "&";
		address += mActivity.getString(R.string.wp_accuracy) + "=" + (int)accuracy + "&";
		address += mActivity.getString(R.string.wp_operation) + "=" + operation + "&";
		address += mActivity.getString(R.string.wp_pin) + "=" + urlPIN + "&";
		address += mActivity.getString(R.string.wp_server_id) + "=" + serverId + "&";
		address += mActivity.getString(R.string.wp_siteid) + "=" + siteId + "&";
		address += mActivity.getString(R.string.wp_codetype) + "=5&";
		address += mActivity.getString(R.string.wp_apptype) + "=" + "MOPROAPP";

		// The plain form built with encryption off stays out of the log.
		if (AppSettings.isEncrypted()) {
			Logger.writeToSDFile(address);
		}

		return address;
	}

	/**
	 * Always tries the GPS provider's last fix first and then the network provider's. The provider
	 * chosen above only decides whether the lookup runs at all. Returns null when neither provider
	 * has a fix.
	 */
	public Location getLastKwnLocation(){

		LocationManager locationManager = (LocationManager) mActivity.getSystemService(Activity.LOCATION_SERVICE);

		Location lastLocation = null;

		String locationProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;

		if (locationProvider != null) {

			try{

				if(locationManager != null){
					lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}

				if(lastLocation != null){
					Logger.writeToSDFile("LocationFromGPS Provider");
					return lastLocation;
				}

				if(locationManager != null){
					lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}

				if(lastLocation != null){
					Logger.writeToSDFile("LocationFromNTWK Provider");
					return lastLocation;
				}
				
			}catch(SecurityException secExp){
				//If The user BLock The location Permission at SETTING Activity it might
				//Come as Exception here
			}
		}

		return null;
	}

	/**
	 * Runs on its own thread rather than through RequestThread, and signals the handler once,
	 * whatever the outcome.
	 */
	public void requestUploadingLogs(final byte[] keySysNameArr, final int status){

		keySysName = keySysNameArr;
		this.status = status;

		new Thread(){

			public void run(){

				try{

					Logger.writeToSDFile("updateLogsToServer-Open");

					// The pre-decrement runs the loop at most five times, for i = 4 down to 0, and
					// stops early after the first success.
					int i = 5;
					boolean uploadSuccessStatus = false;
					while(--i >= 0){

						String serverId = mActivity.getAppData("com.mivador.ServerId");

						StringBuffer params = new StringBuffer();
						params.append("keySysName=" + URLEncoder.encode(CommonUtils.getKeySysName(keySysName)));
						params.append(CommonUtils.appendStrings("serverId") + serverId);
						params.append("&LogType="+WebServiceUtils.this.status);

						Logger.writeToSDFile(params.toString());

						String cloud = mActivity.getAppData("com.mivador.Cloud");
						String uploadUrl = cloud + "MobileService/UploadUserKeyLogs.aspx?" + params.toString();
						Logger.d("test", "url:" + uploadUrl); // 테스트 참조url

						String resultStr = CommonUtils.uploadDataToServer(uploadUrl, "keylog.xml");

						Logger.writeToSDFile("RESULT : " + resultStr);
						Logger.d("test", "result:" + resultStr);

						boolean isSuccess = false;
						if(!TextUtils.isEmpty(resultStr)) {
							// Success is decided by parsing the server's reply; an empty reply
							// counts as a failure without being parsed.
							isSuccess = ParserJsonData.parserUploadResult(resultStr,null);
						}

						if(isSuccess){
							uploadSuccessStatus = true;
							break;
						}
					}

					if(uploadSuccessStatus){

						// The local log file is deleted only after a confirmed upload, so a failed
						// attempt leaves it in place to be sent again.
						String destSDPath = CommonUtils.getUserKeyLogPath() + "keylog.xml";
						File file = new File(destSDPath);

						if(file.exists()){
							file.delete();
						}

						Logger.writeToSDFile("updateLogsToServer-Close_SUCCESS");
						uploadStatus = true;
					} else {

						Logger.writeToSDFile("updateLogsToServer-Close_FAILED_1");
						uploadStatus = false;
					}

				}catch(Exception e){
					Logger.writeToSDFile("updateLogsToServer-Close_FAILED_2");
					uploadStatus = false;
				}

				requestHandler();
			}
		}.start();
	}

	/**
	 * Applies to every later RequestThread on this instance until it is changed.
	 */
	public void setSleepTime(int timeInMillis){
		this.sleepTime = timeInMillis;
	}

	/**
	 * requestWebService overwrites this with its own timeout argument, so the value set here lasts
	 * only until the next request.
	 */
	public void setTimeOut(int userTimeOut){
		mRequestTimeOut = userTimeOut;
	}

	/**
	 * URLs containing ".com" are kept out of the log, and a body is logged only for
	 * ImageProcessing requests.
	 */
	public void requestWebService(String urlAddress, String jsonParams, int type, int userTimeOut) {

		if(!urlAddress.contains(".com")){
			Logger.writeToSDFile(urlAddress);
		}

		
		if(jsonParams != null){
			if(urlAddress.contains("ImageProcessing")){
				Logger.writeToSDFile(jsonParams);	
			}
		}
		
		mRequestTimeOut = userTimeOut;
		
		// A timeout of 5000 becomes 90,000; larger values such as 120,000 are kept.
		if(mRequestTimeOut < WebServiceUtils.TIME_OUT){
			mRequestTimeOut = WebServiceUtils.TIME_OUT;
		}
		
		// These fields are read later by the thread, so calling this again before the thread has
		// started changes what the first thread sends.
		mWebServiceUrl = urlAddress;
		mJsonParam = jsonParams;
		RequestThread thread = new RequestThread(this, type);
		thread.start();
	}

	/**
	 *
	 * @param urlAddress
	 * @param jsonParams
	 */
	public void requestWebServiceByPost(String urlAddress, String jsonParams) {

		disableConnectionReuseIfNecessary();

		if (mResponseBody == null) {
			mResponseBody = new StringBuffer();
		}

		mResponseBody.setLength(0);

		HttpURLConnection conn = null;

		try {
			
			URL postWebService = new URL(urlAddress);
			conn = (HttpURLConnection) postWebService.openConnection();
			conn.setConnectTimeout(mRequestTimeOut);
			conn.setReadTimeout(mRequestTimeOut);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");

			
			// The fixed length and the PrintWriter both use the platform default charset, so the
			// declared length matches the bytes written.
			conn.setFixedLengthStreamingMode(jsonParams.getBytes().length);
			conn.setRequestProperty("Content-Type", "application/json");

			PrintWriter out = new PrintWriter(conn.getOutputStream());
			out.print(jsonParams);
			out.close();

			int nRespCode = conn.getResponseCode();

			// Any status other than 200 is reported as text in the buffer, for example "HTTP
			// STATUS CODE : 404", instead of being thrown. Callers therefore need to inspect the
			// text itself.
			if (nRespCode != HttpURLConnection.HTTP_OK) {
				mResponseBody.append("HTTP STATUS CODE : " + nRespCode);

			} else {

				int c;
				InputStreamReader in = new InputStreamReader(conn.getInputStream(), "UTF-8");
				// Decodes the body as UTF-8 one character at a time into the shared buffer.
				while ((c = in.read()) != -1) {
					mResponseBody.append((char) c);
				}
			}

		} catch (Exception e) {
			// A timeout is reported with a localized message; any other failure, including a null
			// body, is reported with the exception's text.
			if (e instanceof SocketTimeoutException) {
				mResponseBody.append(mActivity.getString(R.string.response_socket_timeout));
			} else {
				mResponseBody.append(e.toString());
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		// The handler is notified after disconnecting, whether the request succeeded or failed.
		requestHandler();
	}

	/**
	 * 
	 * @param urlAddress
	 */
	public void requestWebServiceByGet(String urlAddress) {

		disableConnectionReuseIfNecessary();

		if (mResponseBody == null) {
			mResponseBody = new StringBuffer();
		}

		mResponseBody.setLength(0);



		HttpURLConnection conn = null;

		try {

			URL webService = new URL(urlAddress);
			conn = (HttpURLConnection) webService.openConnection();
			conn.setConnectTimeout(mRequestTimeOut);
			conn.setReadTimeout(mRequestTimeOut);
			conn.setRequestMethod("GET");
			
			int nRespCode = conn.getResponseCode();

			if (nRespCode != HttpURLConnection.HTTP_OK) {
				mResponseBody.append("HTTP STATUS CODE : " + nRespCode);

			} else {

				int c;
				InputStreamReader in = new InputStreamReader(conn.getInputStream(), "UTF-8");
				while ((c = in.read()) != -1) {
					mResponseBody.append((char) c);
				}
			}

		} catch (Exception e) {

			if (e instanceof SocketTimeoutException) {
				mResponseBody.append(mActivity.getString(R.string.response_socket_timeout));
			} else {
				mResponseBody.append(e.toString());
			}
		} finally {

			if (conn != null) {
				conn.disconnect();
			}
		}
		
		requestHandler();
	}

	public StringBuffer getResponseString() {

		return mResponseBody;
	}

	/**
	 * Also logs the response unless the last URL contains ".com". Errors raised while logging are
	 * ignored, so the buffer is returned even before any request has run, when it may be null.
	 */
	public StringBuffer requestResponseString(){

		try{

			if(!mWebServiceUrl.contains(".com")){
				Logger.writeToSDFile(mResponseBody.toString());	
			}

		}catch(Exception e){}
		return mResponseBody;
	}

	/**
	 * Every completion uses the same message code, -1, so the handler cannot tell which kind of
	 * request finished.
	 */
	private void requestHandler() {

		if (mHandler != null) {

			mHandler.sendEmptyMessage(-1);
		}
	}

	@SuppressWarnings("deprecation")
	private void disableConnectionReuseIfNecessary() {
		// Turn off HTTP keep-alive before Froyo.
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	/**
	 * Encodes the UTF-8 bytes with Base64.DEFAULT, which adds line breaks to the output. Returns
	 * null for null input or when encoding fails.
	 */
	public static String base64Encoding(String input){

		if(input != null){
			try{

				byte[] dataToEncode= input.getBytes(WebServiceUtils.ENCODE_BYTE);
				return Base64.encodeToString(dataToEncode, Base64.DEFAULT);
			}catch(Exception e){}
		}

		return null;
	}

	/**
	 * The reverse of base64Encoding: decodes the Base64 text and reads the bytes as UTF-8. Returns
	 * null for null input or input that is not valid Base64.
	 */
	public static String base64Decoding(String input){

		if(input != null){
			try{

				byte[] dataToEncode= Base64.decode(input, Base64.DEFAULT);
				return new String(dataToEncode, WebServiceUtils.ENCODE_BYTE);
			}catch(Exception e){}
		}

		return null;
	}
}
