/*
 * Builds each padlock request as a GET URL from app data and hands it to the inherited
 * requestWebService with mRequestTimeOut. Each public method only chooses the method name and its
 * own query parameters, and request() adds the shared prefix.
 */
package com.mivador.acsysmobile.utils;

import android.os.Handler;

import com.mivador.acsysmobile.AActivityBase;

/**
 * Padlock requests. Each is a GET of Cloud + "Mobile.aspx?Method=<name>&IMEI=..&ServerId=..&"
 * plus its own parameters; text values go through EncryptDecrypt, the operation ("O"/"C") is
 * plain. The reply arrives as in WebServiceUtils.
 */
public class WebServiceUtilsLck extends WebServiceUtils {

	public WebServiceUtilsLck(AActivityBase activity, Handler handler) {
		super(activity, handler);
	}

	public void requestUserRegistration() {
		request("UserRegistration", "PIN=" + enc(mActivity.getAppData("com.mivador.Pin")));
	}

	public void requestLastStatus() {
		request("LastStatus", "PIN=" + enc(mActivity.getAppData("com.mivador.Pin")));
	}

	public void requestLockOpenAccess(String lockId, String pin) {
		request("LockOpenAccess", "LockId=" + enc(lockId) + "&PIN=" + enc(pin));
	}

	/**
	 * The operation goes into the URL unencrypted, unlike the lock id.
	 */
	public void requestUpdateStatusAccess(String lockId, String operation) {
		request("UpdateStatusAccess", "LockId=" + enc(lockId) + "&Operation=" + operation);
	}

	public void requestRegisterLockUpdate(String lockId) {
		request("RegisterLockUpdate", "LockId=" + enc(lockId));
	}

	public void requestDeleteLock(String lockId, String pin) {
		request("DeleteLock", "LockId=" + enc(lockId) + "&PIN=" + enc(pin));
	}

	public void requestLastLockStatus(String lockId, String pin) {
		request("LastLockStatus", "LockId=" + enc(lockId) + "&PIN=" + enc(pin));
	}

	public void requestLockRegistration(String lockId, String siteId, String assetId, String pin) {
		request("LockRegistration", "LockId=" + enc(lockId) + "&SiteId=" + enc(siteId)
				+ "&AssetId=" + enc(assetId) + "&PIN=" + enc(pin));
	}

	/**
	 * Values are not URL-encoded here. With encryption on, the output is URL-safe Base64, and with
	 * it off, the text is inserted as is. A null result is appended as "null".
	 */
	private static String enc(String value) {
		return EncryptDecrypt.encryptText(value);
	}

	/**
	 * For DeleteLock with lock L and PIN P, the URL is Cloud +
	 * "Mobile.aspx?Method=DeleteLock&IMEI=" + enc(imei) + "&ServerId=" + id + "&LockId=" + enc(L)
	 * + "&PIN=" + enc(P). The Cloud value must end with its separator, since nothing is inserted
	 * between it and "Mobile.aspx".
	 */
	private void request(String method, String params) {
		mUrl = mActivity.getAppData("com.mivador.Cloud") + "Mobile.aspx?Method=" + method + "&";
		mUrl += "IMEI=" + enc(mActivity.getAppData("com.mivador.IMEI")) + "&";
		mUrl += "ServerId=" + mActivity.getAppData("com.mivador.ServerId") + "&";
		mUrl += params;
		Logger.writeToSDFile(mUrl);
		requestWebService(mUrl, null, GET_REQUEST, mRequestTimeOut);
	}
}
