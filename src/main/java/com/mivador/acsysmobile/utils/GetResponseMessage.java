/*
 * Maps server and app response codes, held as strings, to message text and to string resource ids
 * so callers can show an error for a reply code. The constructor stores the context and calls
 * init, which fills both maps through addResponseCode; the two getters then only read them. Text
 * is resolved from the context when each code is added, so messages keep the language in effect at
 * construction. Codes are matched by exact string, so "116" and "116T" are separate entries.
 */
package com.mivador.acsysmobile.utils;

import android.content.Context;

import com.mivador.acsysmobile.R;

import java.util.HashMap;

public class GetResponseMessage {
	/**
	 * App-side codes 900 and 901 lie outside the server codes listed in init, and each is
	 * registered there under its decimal string.
	 */
	public static final int NO_GPS_LOCATION = 900;

	public static final int LOAD_SYS_INFO_FAILED = 901;

	/**
	 * Code 0 doubles as the fallback key: getResponseMessage returns its text when no code is
	 * given.
	 */
	public static final int INVALID_RESPONSE = 0;
	
	Context mContext = null;
	
	/**
	 * Filled in step with mapCodeInteger by addResponseCode, so both maps hold the same keys.
	 */
	HashMap<String, String> mapCodeMessage = null;
	
	HashMap<String, Integer> mapCodeInteger = null;
	
	public GetResponseMessage(Context context) {
		mContext = context;
		
		init();
		
	}
	
	/**
	 * Creates the maps only if absent, so calling init again keeps them and re-adds every entry,
	 * overwriting each with the same value. Several codes share one message, such as 102 and 104,
	 * or 116T and 1341.
	 */
	public void init(){
		if(mapCodeMessage == null){
			mapCodeMessage = new HashMap<String, String>();
		}
		
		if(mapCodeInteger == null){
			mapCodeInteger = new HashMap<String, Integer>();
		}
		
		addResponseCode(String.valueOf(INVALID_RESPONSE), R.string.error_invalid_feedback_1);//invalid ack response
		addResponseCode(String.valueOf(LOAD_SYS_INFO_FAILED), R.string.load_system_info_failed);
		
		addResponseCode("-1", R.string.error_connect_async_failure);
		addResponseCode("-2", R.string.error_connect_async_failure);
		addResponseCode("94", R.string.err_emptyphonenumber);
		addResponseCode("95", R.string.err_emptypincode);
		addResponseCode("96", R.string.err_emptycodetype);
		addResponseCode("97", R.string.err_wrongphonenumber);
		addResponseCode("98", R.string.err_wrongcodetype);
		addResponseCode("99", R.string.err_wrongrequestformat);
		
		addResponseCode("100", R.string.error_wrong_pincode);
		addResponseCode("101", R.string.error_wrong_imei_key);
		addResponseCode("102", R.string.error_deleted_key);
		addResponseCode("103", R.string.error_blacklisted_key);
		addResponseCode("104", R.string.error_deleted_key);
		addResponseCode("105", R.string.error_blank_key);
		addResponseCode("106", R.string.error_server_busy);
		addResponseCode("107", R.string.error_incorrect_location);
		addResponseCode("108", R.string.error_wrong_keyid);
		addResponseCode("109", R.string.error_not_associate_key);
		addResponseCode("110", R.string.error_not_cgs_key);
		addResponseCode("111", R.string.err_notactivedkeyuser);
		addResponseCode("112", R.string.err_noassociatedcgspluslock);
		addResponseCode("113", R.string.err_sitenotclosed);
		addResponseCode("115", R.string.err_siteisoutofrange);
		addResponseCode("116", R.string.err_sitenotexist);
		addResponseCode("116T", R.string.error_invalid_ticket);
		addResponseCode("117", R.string.error_expired_key);
		addResponseCode("118", R.string.err_invalidcloserequest);
		addResponseCode("119", R.string.error_no_access_right);
		addResponseCode("120", R.string.error_site_already_closed);
		addResponseCode("121", R.string.err_accesslognotupload);
		addResponseCode("122", R.string.err_assetlocknotclosed);
		addResponseCode("123", R.string.err_cannotrequestcloseassetagain);
		addResponseCode("124", R.string.err_assetlocknotopened);
		addResponseCode("125", R.string.err_notfindassetlockinsite);
		addResponseCode("126", R.string.err_cannotrequestopenagain);
		addResponseCode("127", R.string.err_openfrontgatenotice);
		addResponseCode("128", R.string.err_assetlockisdeleted);
		
		addResponseCode("204", R.string.response_code_authentication);//Authentication
		addResponseCode("1341", R.string.error_invalid_ticket);//invalid ticket
		addResponseCode("1342", R.string.error_invalid_routine);//invalid routine
		addResponseCode("1343", R.string.error_invalid_incident);//invalid incident
		addResponseCode("304", R.string.error_ticketclosed_request_reopen);//ticket_closed_request_reopen
		addResponseCode("305", R.string.error_ticketclosed_request);//ticket_closed_request
		addResponseCode("306", R.string.error_ticket_notclosed);//ticket_not_closed
		
		addResponseCode(String.valueOf(NO_GPS_LOCATION), R.string.error_search_timeout);
		
	}
	
	public void addResponseCode(String code, int id){
		// A null code or an id of -1 is ignored; a code already present is replaced, since
		// HashMap.put overwrites.
		if(code == null || id == -1){
			return;
		}
		
		if(mapCodeMessage == null || mapCodeInteger == null){
			return;
		}
		
		mapCodeMessage.put(code, mContext.getString(id));
		mapCodeInteger.put(code, id);
	}
	
	public String getResponseMessage(String code){
		String msg = null;
		if(mapCodeMessage != null){
			// A null or empty code returns the text for code 0; any other code not in the map, for
			// example "999", yields null.
			msg = mapCodeMessage.get(String.valueOf(INVALID_RESPONSE)); 
			
			if(code != null && code.length() > 0){
				msg = mapCodeMessage.get(code);
			}
		}
		return msg;
	}
	
	public Integer getResponseMessageID(String code){
		Integer msgId = null;
		if(mapCodeInteger != null){
			// Mirrors getResponseMessage: a null or empty code gives the invalid-feedback id, an
			// unknown code gives null, and null is also returned if the map was never made.
			msgId = R.string.error_invalid_feedback_1;
			
			if(code != null && code.length() > 0){
				msgId = mapCodeInteger.get(code);
			}

		}
		
		return msgId;
		
	}
}
