/*
 * Shows a status screen with a yes/no dialog for one of two server requests, chosen by an action
 * key that is read first from app data and then from the launch intent. onResume matches the key
 * against the site-handover or authentication-request code and opens the matching dialog. A tap
 * builds a WebServiceUtils whose handler passes the response string to the matching parser, which
 * sets the status icon and text from RequestResult and dismisses the dialog. Separately, a Handler
 * polls the stored dismiss flag once a second from creation and finishes the screen once the flag
 * reads true. Back is ignored, so the OK button or that flag closes the screen.
 */
package com.mivador.acsysmobile;

import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivador.acsysmobile.utils.Logger;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.WebServiceUtils;

import org.json.JSONObject;

public class ActivityUpdate extends AActivityBase
{
	TextView txtStatus					= null;
	ImageView imgStatus					= null;
	String actionKey					= null;
	Handler handlerAutoClose			= null;
		
	/**
	 * One dialog instance shared by both request flows; isUserClicked is set to 0 when a dialog
	 * opens and to 1 once a response is handled.
	 */
	DialogMivadorAlert dialogMivadorAlert 	= null;
	int isUserClicked					= 0;
	WebServiceUtils wsObject				= null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		initTest();
	}
	
	void initTest()
	{
		setContentView(R.layout.layout_app_update);
		txtStatus = (TextView)findViewById(R.id.txtStatus);
		imgStatus = (ImageView)findViewById(R.id.imgStatus);
		// Starts with the failure icon; only a successful response replaces it.
		imgStatus.setImageResource(R.drawable.ic_register_failed);
		
		findViewById(R.id.rs_tv_ok).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		// Stored app data takes precedence over the intent extra; the extra is consulted only when
		// app data yields null.
		if(this.actionKey == null)
			actionKey = getAppData("key@push@notify");
		if(this.actionKey == null)
			actionKey = getIntent().getStringExtra("key@push@notify");

		Logger.writeToSDFile("ACTION_KEY:::" + actionKey);
		// The dismiss flag is reset before polling starts, so a true value still stored from
		// earlier does not close this screen at once.
		setAppBoolData("key@dismiss@alert", false);
		
		// Each message with what -1 runs monitorCloseCode, which either finishes or posts the next
		// -1 message a second later, giving a one-second poll.
		handlerAutoClose = new Handler() 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				super.handleMessage(msg);
				monitorCloseCode(); 
			}
		};
		handlerAutoClose.sendEmptyMessageDelayed(-1, 1000);
	}
	
	void monitorCloseCode()
	{
		boolean closeCode = getAppBoolData("key@dismiss@alert", false);
		if(closeCode)
		{
			finish();

			// Pending -1 messages are cleared so no poll runs after finish.
			if(handlerAutoClose != null)
				handlerAutoClose.removeMessages(-1);
		}
		else
		{
			if(handlerAutoClose != null)
				handlerAutoClose.sendEmptyMessageDelayed(-1, 1000);
		}
	} 
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The dismiss flag polling ends with the screen.
		if(handlerAutoClose != null)
			handlerAutoClose.removeMessages(-1);
	}
	
	/***
	 *	Ignore back key
	 */
	@Override
	public void onBackPressed() {	
	
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		Logger.writeToSDFile("ACTION_KEY:::" + actionKey);
		
		// A key that matches neither code opens no dialog, leaving only the status layout.
		if(actionKey != null)
		{
			// The int codes are compared in their decimal string form, since actionKey is stored
			// as text.
			if(actionKey.equals(String.valueOf(NCODE_SITEHANDOVER)))
			{
				showSiteHandoverAlert();
			}
			else if(actionKey.equals(String.valueOf(NCODE_AUTHENTICATION_REQ)))
			{
				showAuthenticationRequest();
			}
		}
	}

	/**
	 * Clear pending notifications.
	 * 
	 */
	private void clearNotification()
	{
		// Cancels the notification with id NCODE_SITEHANDOVER and those with ids 200 through 219;
		// any exception from the manager is swallowed.
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		try
		{
			notificationManager.cancel(NCODE_SITEHANDOVER);
			for(int i=200; i<220; i++)
				notificationManager.cancel(i);
		}
		catch(Exception e){}
	}
	
	/**
	 * ===================================================
	 * 
	 * 				= Site Handover Request Alert =
	 * 
	 * ===================================================
	 *
	 */
	void showSiteHandoverAlert()
	{
		isUserClicked = 0;
		clearNotification();
		setTitle(getString(R.string.title_request_sitehandover));
		
		// Built and configured only on the first call; later calls reuse the instance, so its
		// title, message and buttons stay those of the flow that created it.
		if(dialogMivadorAlert == null)
		{
			dialogMivadorAlert = new DialogMivadorAlert(this, R.layout.dialog_alert);
			dialogMivadorAlert.setTitle(getString(R.string.title_request_sitehandover));
			// Set before the first showDialog so the builder is non-cancelable when the dialog is
			// created from it.
			dialogMivadorAlert.setNonCancellable();
			dialogMivadorAlert.setMessage(getString(R.string.request_sitehandover));
			dialogMivadorAlert.setPositive(getString(R.string.yes), new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					allowSiteHandover();
				}
			});
			dialogMivadorAlert.setNegative(getString(R.string.no), new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{	
					dismissSiteHandover();
				}
			});
		}
		dialogMivadorAlert.showDialog();
	}
	
	void initSiteHandOver()
	{
		// Each call replaces wsObject with a fresh client whose handler parses the reply using the
		// allow flag; callers must set allow after this returns, since this resets it to false.
		allow = false;
		wsObject = new WebServiceUtils(this, new Handler() 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				super.handleMessage(msg);
				siteHandOverResponse(wsObject.getResponseString().toString());
			}
		});
		ViewUtils.createProcessingDialog(this, "Loading...", 30000);
	}
	
	/**
	 * Records the user's answer; the response parsers pick their message from it, so it must be
	 * set before the request is sent.
	 */
	boolean allow						= false;
	void allowSiteHandover()
	{
		initSiteHandOver();
		allow = true;
		if(wsObject != null)
			wsObject.requestSiteHandover(true);
	}
	void dismissSiteHandover()	
	{
		initSiteHandOver();
		allow = false;
		if(wsObject != null)
			wsObject.requestSiteHandover(false);
	}
	
	JSONObject json						= null;
	/**
	 * Example: {"RequestResult":1} after a yes shows the success icon and response_sitehandover_1;
	 * any other result after a no shows the failure icon and response_sitehandover_4. Unparseable
	 * text or a missing RequestResult throws, and the catch shows the text for "0" both in the
	 * status line and as a long toast.
	 */
	void siteHandOverResponse(String obj)
	{
		Logger.writeToSDFile(obj);
		
		// Closes the processing dialog opened by initSiteHandOver before the result is shown.
		ViewUtils.dismissDialog();
		
		isUserClicked = 1;
		imgStatus.setImageResource(R.drawable.ic_register_failed);
		
		if(obj != null)
		{
			try
			{
				json = new JSONObject(obj);
				if(json.getInt("RequestResult") == 1)
				{
					imgStatus.setImageResource(R.drawable.ic_register_success);
					if(allow)
						txtStatus.setText(R.string.response_sitehandover_1);
					else
						txtStatus.setText(R.string.response_sitehandover_3);
				}
				else
				{
					imgStatus.setImageResource(R.drawable.ic_register_failed);
					if(allow)
						txtStatus.setText(R.string.response_sitehandover_2);
					else
						txtStatus.setText(R.string.response_sitehandover_4);
				}
			}
			catch(Exception e)
			{
				imgStatus.setImageResource(R.drawable.ic_register_failed);
				txtStatus.setText(GlobalContext.getResponeString(this, "0"));
				ViewUtils.showLongToastMessage(this, GlobalContext.getResponeString(this, "0"));
			}
			
			if(isUserClicked == 1)
			{
				if(dialogMivadorAlert != null)
					dialogMivadorAlert.dismissDialog();
			}
		}
	}
	
	/**
	 * ===================================================
	 * 
	 * 			= Code Authentication Request Alert =
	 * 
	 * ===================================================
	 *
	 */
	void showAuthenticationRequest()
	{
		isUserClicked = 0;
		setTitle(getString(R.string.title_code_authentication));
		
		// Unlike clearNotification, only the NCODE_SITEHANDOVER notification is cancelled here.
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		try
		{
			nm.cancel(NCODE_SITEHANDOVER);
		}
		catch(Exception e){}
		
		if(dialogMivadorAlert == null)
		{
			dialogMivadorAlert = new DialogMivadorAlert(this, R.layout.dialog_alert);
			dialogMivadorAlert.setTitle(getString(R.string.title_code_authentication));
			dialogMivadorAlert.setNonCancellable();
			dialogMivadorAlert.setMessage(getString(R.string.request_code_authentication));
			dialogMivadorAlert.setPositive(getString(R.string.yes), new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					allowCodeAuthentication();
				}
			});
			dialogMivadorAlert.setNegative(getString(R.string.no), new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{	
					dismissCodeAuthentication();
				}
			});
		}
		dialogMivadorAlert.showDialog();
	}
	
	/**
	 * Same setup as initSiteHandOver, but the reply is routed to codeAuthenticationResponse.
	 */
	void initCodeAuthentication()
	{
		allow = false;
		wsObject = new WebServiceUtils(this, new Handler() 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				super.handleMessage(msg);
				codeAuthenticationResponse(wsObject.getResponseString().toString());
			}
		});
		ViewUtils.createProcessingDialog(this, "Loading...", 30000);
	}
	
	void allowCodeAuthentication()
	{
		initCodeAuthentication();
		allow = true;
		if(wsObject != null)
			wsObject.requestCodeAuthentication(true);
	}
	void dismissCodeAuthentication()	
	{
		initCodeAuthentication();
		allow = false;
		if(wsObject != null)
			wsObject.requestCodeAuthentication(false);
	}
	
	void codeAuthenticationResponse(String obj)
	{
		Logger.writeToSDFile(obj);
		
		ViewUtils.dismissDialog();
		
		isUserClicked = 1;
		imgStatus.setImageResource(R.drawable.ic_register_failed);
		
		if(obj != null)
		{
			try
			{
				json = new JSONObject(obj);
				// Here the icon depends on both values: result 1 with a yes shows success and
				// response_auth_1, result 1 with a no shows failure and response_auth_2, and any
				// other result shows error_invalid_feedback_1 whatever the answer.
				if(json.getInt("RequestResult") == 1)
				{
					if(allow)
					{
						imgStatus.setImageResource(R.drawable.ic_register_success);
						txtStatus.setText(R.string.response_auth_1);
					}
					else
					{
						imgStatus.setImageResource(R.drawable.ic_register_failed);
						txtStatus.setText(R.string.response_auth_2);
					}
				}
				else
				{
					imgStatus.setImageResource(R.drawable.ic_register_failed);
					txtStatus.setText(R.string.error_invalid_feedback_1);
				}
			}
			catch(Exception e)
			{
				imgStatus.setImageResource(R.drawable.ic_register_failed);
				txtStatus.setText(GlobalContext.getResponeString(this, "0"));
				ViewUtils.showLongToastMessage(this, GlobalContext.getResponeString(this, "0"));
			}
			
			if(isUserClicked == 1)
			{
				if(dialogMivadorAlert != null)
					dialogMivadorAlert.dismissDialog();
			}
		}
	}
}
