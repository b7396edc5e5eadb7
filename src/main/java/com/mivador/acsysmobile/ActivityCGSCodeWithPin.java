/*
 * Requests codes from the web service, lists them under a countdown, and handles authorization,
 * reopen and error replies. onCreate sends the request at once, or first waits on mGpsWaitTimer
 * when GPS is used and the location flag is "0". requestCGSCode sends one request through
 * WebServiceUtils, whose handler passes the reply to onResponseOfCGSCodeRequest. That method then
 * either fills the list via onShowCGSCode, starts polling on codeAuthHandler, raises the reopen
 * alert or shows a message. isRequestExecuted is the shared guard: a sent request sets it, and
 * onYesClicked or the polled value clear it. onDestroy stops the countdown, the GPS wait and the
 * polling.
 */
package com.mivador.acsysmobile;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivador.acsysmobile.utils.BackPressHandler;
import com.mivador.acsysmobile.utils.EncryptDecrypt;
import com.mivador.acsysmobile.utils.Logger;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.WebServiceUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityCGSCodeWithPin extends AActivityBase {
	/**
	 * Fallback countdown of 5 × 60 × 1000 = 300000 ms, kept when the remaining-time string can't
	 * be parsed.
	 */
	static final int DEFAULT_TIME = 5 * 60 * 1000; // 5分钟；
	int time = DEFAULT_TIME;
	View btn01, layoutCGSCode, layoutCGSMessage, btnHelper;
	TextView txtMessage;
	TextView txtTimer;
	LinearLayout layCgsContainer;
	View layContent;
	View btnOk = null;
	TextView btnStatus = null;

	String mLocFlag = null;
	CountDownTimer mGpsWaitTimer = null;

	JSONArray mCGSCode;
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.layout_cgscode);
		setTitle(getString(R.string.title_cgs_codes));
		layContent = findViewById(R.id.layContent);
		txtTimer = (TextView) findViewById(R.id.txtTimer);
		txtMessage = (TextView) findViewById(R.id.textView);
		layCgsContainer = (LinearLayout) findViewById(R.id.layCgsContainer);
		layoutCGSCode = findViewById(R.id.layCGSContent);
		layoutCGSMessage = findViewById(R.id.layCGSResponse);
		layoutCGSCode.setVisibility(View.VISIBLE);
		layoutCGSMessage.setVisibility(View.GONE);
		btnOk = findViewById(R.id.btn01);
		btnStatus = (TextView) findViewById(R.id.btnStatus);
		btnStatus.setText(R.string.ok);
		// A stored operation of "O" gives the opened label; any other value, null included, gives
		// the locked label.
		if("O".equals(getAppData("com.mivador.Operation")))
		{
			btnStatus.setText(R.string.str_btn_opened);
		}else{
			btnStatus.setText(R.string.str_btn_locked);
		}
		
		((TextView) findViewById(R.id.txtTitlebar)).setText(R.string.title_cgs_codes);
		findViewById(R.id.btnHelp).setVisibility(View.GONE);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		isRequestExecuted = 0;
		// With GPS in use and flag "0" (or no fix stored yet), the flag is polled every second for
		// up to 15 s. The request goes out once it turns "1", or at the end without a second
		// progress dialog.
		// isRequestExecuted turns every later call from onTick or onFinish into a no-op.
		if (getUseGps()) {
			mLocFlag = getAppData("com.mivador.GPSLocationFlag", "0");
			if (mLocFlag.equals("0")) {
				// The reply handler dismisses this dialog when the request's response arrives.
				ViewUtils.createProcessingDialog(this,"Loading...");
				mGpsWaitTimer = new CountDownTimer(15000, 1000) {
					@Override
					public void onTick(long millisUntilFinished) {
						mLocFlag = getAppData("com.mivador.GPSLocationFlag", "0");
						if (mLocFlag.equals("1")) {
							requestCGSCode(true);
						}
					}
					@Override
					public void onFinish() {
						requestCGSCode(false);
					}
				}.start();
			} else {
				requestCGSCode(true);
			}
		} else{
			requestCGSCode(true);
		}
	}
	
    
	@Override
	public void showMessage(String message) {
		// Acts only when a message exists and the view is set up. It swaps the code panel for the
		// message panel and resets the button label to OK.
		if (message != null && txtMessage != null) {
			btnStatus.setText(R.string.ok);
			txtMessage.setText(message);
			layoutCGSCode.setVisibility(View.GONE);
			layoutCGSMessage.setVisibility(View.VISIBLE);
		}
	}
	
	public void onShowCGSCode(String timer, JSONArray cgsCode) {
		if (cgsCode != null) {
			mCGSCode = cgsCode;

			// The remaining time comes as "h:m:s". For "01:02:03", time becomes (3600 + 120 + 3) ×
			// 1000 = 3723000 ms, and the first tick shows "1:02:02". A non-number or fewer than
			// three parts throws inside the try, which leaves the 5-minute default.
			if (TextUtils.isEmpty(timer) == false) {
				String str[] = timer.split(":");
				time = DEFAULT_TIME;
				try {
					time = (Integer.parseInt(str[0]) * 60 * 60 
							+ Integer.parseInt(str[1]) * 60 
							+  Integer.parseInt(str[2])) * 1000;
				} catch (Exception e) {}
				
				// Removing first keeps a single countdown chain when codes are shown again after a
				// resend.
				mHandler.removeCallbacks(postDelayOneSecond);
				mHandler.post(postDelayOneSecond);
			}
		}
		layoutCGSCode.setVisibility(View.VISIBLE);
		layoutCGSMessage.setVisibility(View.GONE);

		// The list is rebuilt from scratch each time, with one inflated row per array entry.
		layCgsContainer.removeAllViews();
		int size = cgsCode.length();
		
		for (int i = 0; i < size; i++) {
			try {
				JSONObject jo = (JSONObject) cgsCode.get(i);
				View v = View.inflate(this, R.layout.view_cgscode_item, null);
				TextView txtCGSCode = (TextView) v.findViewById(R.id.cgscode);
				String cgs = jo.getString("CGSCode");
				// The code is split into its first five characters, three spaces, then characters
				// five to ten, so "1234567890" becomes "12345   67890". A code shorter than ten
				// characters throws, and the catch drops that row.
				txtCGSCode.setText(cgs.substring(0, 5)
						+ "   "
						+ cgs.substring(5, 10));
				TextView txtName = (TextView) v.findViewById(R.id.name);
				txtName.setText(jo.getString("AssetType"));
				layCgsContainer.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			} catch (Exception e) {
				
			}
		}
		
		// The stored code list is cleared once the codes are on screen.
		setAppData("key@cgsCodeList", null);
		
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

		};
	};
	
	Runnable postDelayOneSecond =  new Runnable() {
        @Override
        public void run() {
            // 每秒减少一秒;
            if (time <= 0){
                // 操作完成
                mHandler.removeCallbacks(postDelayOneSecond);
                // On expiry the time is reset for a later run and the expired hint goes to
                // showMessage. showMessage hides the code panel, and the next line makes it
                // visible again next to the message.
                time = DEFAULT_TIME;
                btnStatus.setText(R.string.ok);
                showMessage(getString(R.string.str_cgscode_expired_hint));
				layoutCGSCode.setVisibility(View.VISIBLE);
            }else{
                time = time - 1000;
                int hours = time/60/60/1000;
                int minutes = time /60 / 1000 % 60;
                int seconds = time /1000 % 60;
                String temp;
                if(hours > 0){
                    temp = String.format("%d:%s:%s", hours, minutes < 10 ? "0" + minutes : minutes,seconds < 10 ? "0" + seconds : seconds);
					txtTimer.setText(temp);
                }else{
					txtTimer.setText(String.format("%s:%s",minutes < 10 ? "0" + minutes : minutes,seconds < 10 ? "0" + seconds : seconds));
                }
                
                mHandler.postDelayed(postDelayOneSecond, 1000);
            }
        }
    };
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	if (mHandler != null) {
    		mHandler.removeCallbacks(postDelayOneSecond);
    	}
    	// The GPS wait and the authorization polling end with the screen too.
    	if (mGpsWaitTimer != null) {
    		mGpsWaitTimer.cancel();
    	}
    	// Polling messages use what = -1, so removing that value stops the one-second loop.
    	if (codeAuthHandler != null) {
    		codeAuthHandler.removeMessages(-1);
    	}
    }
    
    BackPressHandler mBackPressHandler = null;
    
    @Override
	public void onBackPressed() {
    	if (mBackPressHandler == null) {
    		mBackPressHandler = new BackPressHandler(this);
    	}
    	// The screen closes only when BackPressHandler.onBackPress returns true.
    	if (mBackPressHandler.onBackPress()) {
    		finish();
    	}
    }

    /**
     * Selected assets are read once for the ATC request and kept here. A resend reuses them after
     * the stored selection has been cleared.
     */
    String 				assetList = null;
    WebServiceUtils 	mWSCGSCode = null;
    String 				mCGSRequestType = "O";
    /**
     * Stays 1 once a request is sent, and requestCGSCode returns early while it is 1.
     */
    int     isRequestExecuted = 0;
    String mWorkFlow = null;
    int mAccessType = -1;
    /**
     * Set to 1 on success so a new group id gets stored, or to 0 for workflow "B" with an asset
     * list.
     */
    int generateGroupID = -1;
    /**
     * onYesClicked sets it to 1, and it is passed with the next ATC request.
     */
    int isTicketReOpen = 0;
    
    
    public void requestCGSCode(boolean showProgress) {
    	// Only one request is sent per screen until onYesClicked or push 210 clears this flag.
    	if (isRequestExecuted == 1) {
    		return;
    	}
    	if (showProgress) {
    		ViewUtils.createProcessingDialog(this,"Loading...");
    	}
    	// Each request gets a new WebServiceUtils. Its handler hands the reply text to
    	// onResponseOfCGSCodeRequest.
    	mWSCGSCode = new WebServiceUtils(this, new Handler() {
    		public void handleMessage(Message msg) {
    			// refresh the code list
    			onResponseOfCGSCodeRequest(mWSCGSCode.requestResponseString().toString());
    		}
    	});
    	setAppData("key@cgsCodeList", null);
    	if (mWSCGSCode != null) {
    		// When no operation is stored the type is null and nothing is sent. The guard then
    		// stays 0, so a later call can still send.
    		mCGSRequestType = getAppData("com.mivador.Operation");
    	} else {
    		return;
    	}
    	
    	if (mWSCGSCode != null && mCGSRequestType != null) {
    		isRequestExecuted = 1;
    		// App type 16 uses the ATC request; workflow "B" sends the selected assets and clears
    		// them after sending. A resend from this screen asks for the same assets.
    		if (currentAppType != K.MIVADOR_MOBILE_151) {
    			mWSCGSCode.requestCGSCode(mCGSRequestType);
    		} else {
    			mWorkFlow = getAppData("WorkFlow", "A");
    			// The access type is kept for the reply: a "134" result gets it appended before
    			// the message lookup.
    			mAccessType = getAppIntData("key@access@base", 0);
    			if (mWorkFlow.equals("B")){
    				if (assetList == null)
    					assetList = getAppData("key@selectedAssets");
    				mWSCGSCode.requestCGSCodeATC(mCGSRequestType, assetList, isTicketReOpen);
    				setAppData("key@selectedAssets", null);
    			} else {
    				mWSCGSCode.requestCGSCodeATC(mCGSRequestType, null, isTicketReOpen);
    			}
    		}
    	}
    	
    	return;
    }
    
    public void onResponseOfCGSCodeRequest(String response) {
    	// The reply is logged and the progress dialog dismissed before parsing. Only the
    	// authorization branch opens a new dialog.
    	Logger.writeToSDFile(response);
    	ViewUtils.dismissDialog();
    	JSONObject jResponse = null;
    	String requestResult;
    	// A null reply, invalid JSON and a missing RequestResult all lead to the message for error
    	// code "0".
    	if (response != null) {
    		try{
    			jResponse = new JSONObject(response);
    			requestResult = jResponse.getString("RequestResult");

    		} catch (Exception e) {
    			/*error*/
    			requestCGSCodeErrResponse(String.valueOf(0));
    			return;
    		}
    	} else {
    		/*error*/
    		requestCGSCodeErrResponse(String.valueOf(0));
    		return;
    	}

    	try {
    		if (requestResult.equals("1")) {
    			// Workflow "B" with assets keeps the existing group id. Any other success of
    			// operation "O" stores the current time as "yyyyMMddHHmmss" under key@groupid.
    			generateGroupID = 1;
    			if (mWorkFlow != null && mWorkFlow.equals("B") && 
    					assetList != null) {
    				generateGroupID = 0;
    			} 
    			if (generateGroupID == 1 && mCGSRequestType.equals("O")) {
    				setAppData("key@groupid", getDateFormat("yyyyMMddHHmmss"));
    			}
    			
    			// Records this operation as the last one before the codes are shown.
    			setLastOperation(mCGSRequestType);
    			setAppData("key@cgsCodeList", null);
    			try {
    				// Description is decrypted and normalized into a JSON array of entries holding
    				// CGSCode and AssetType. A failure here, or an exception from onShowCGSCode,
    				// shows the error "0" message.
    				onShowCGSCode(jResponse.getString("RemainingTime"),
    						WebServiceUtils.normalizeJsonArray(
    								EncryptDecrypt.decryptText(jResponse.getString("Description")))
    						);
    			} catch (Exception e) {
    				requestCGSCodeErrResponse(String.valueOf(0));
    			}
    		} else {
    			if (requestResult.equals(String.valueOf(K.NCODE_AUTHENTICATION_REQ))) {
    				// Need to authorize.
    				codeAuthenticationRequired();
    			} else {
    				// For the ATC app type, "304" raises the reopen alert and still shows its
    				// message. A "134" result with access type 2 is looked up as "1342".
    				if (currentAppType == K.MIVADOR_MOBILE_151) {
    					if (requestResult.equals("304")) {
    						raiseReOpenAlert();
    					}
    					if (requestResult.equals("134")) {
    						requestResult += mAccessType;
    					}
    					showMessage(GlobalContext.getResponeString(getApplicationContext(), 
        						requestResult));
    				} else {
						showMessage(GlobalContext.getResponeString(getApplicationContext(), 
    						requestResult));
    				}
    			}
    		}
    	} catch (Exception e) {
    		/*error*/
    		requestCGSCodeErrResponse(String.valueOf(0));
    	}
    }
   
    View alertLayout = null;
    
    /**
     * Runs only when the layout holds the alert. OK is hidden, so only Yes and No can be pressed,
     * and Yes resends with the reopen flag set.
     */
    public void raiseReOpenAlert() {
    	alertLayout =  findViewById(R.id.layoutAlert);
    	if (alertLayout != null) {
    		alertLayout.setVisibility(View.VISIBLE);
    		alertLayout.findViewById(R.id.btOk).setVisibility(View.INVISIBLE); // invisible
    		((TextView)alertLayout.findViewById(R.id.txtMessage)).setText("Do you wish to reopen the ticket ?");
    		alertLayout.findViewById(R.id.btOk).setOnClickListener(
    				new View.OnClickListener(){
    					public void onClick(View vOK) {
    						onOkClicked(vOK);
    					}
    				});
    		alertLayout.findViewById(R.id.btYes).setOnClickListener(
    				new View.OnClickListener(){
    					public void onClick(View vYES) {
    						onYesClicked(vYES);
    					}
    				});
    		alertLayout.findViewById(R.id.btNo).setOnClickListener(
    				new View.OnClickListener(){
    					public void onClick(View vNO) {
    						onNoClicked(vNO);
    					}
    				});
    	}
    }
    
    void dismissAlert() {
    	if (alertLayout != null) {
    		alertLayout.setVisibility(View.GONE);
    	}
    }
    
    public void onOkClicked(View v) {
    	dismissAlert();
    	Logger.writeToSDFile("onOkClicked");
    }
    
    public void onYesClicked(View v) {
    	Logger.writeToSDFile("onYesClicked");
    	// Clearing the guard is needed here; otherwise requestCGSCode would return at once.
    	isTicketReOpen = 1;
    	isRequestExecuted = 0;
    	dismissAlert();
		requestCGSCode(true);
    }
    
    public void onNoClicked(View v) {
    	dismissAlert();
    	Logger.writeToSDFile("onNoClicked");
    }
    
    /**
     * Looks up the text for an error code and shows it in the message panel.
     */
    public void requestCGSCodeErrResponse(String errCode) {
    	showMessage(GlobalContext.getResponeString(getApplicationContext(), 
    			errCode));
    	return;
    }
    
    Handler codeAuthHandler = null;
    /**
     * The dialog stays until the reply to the resent request dismisses it. The handler is created
     * once and reused by later calls.
     */
    public void codeAuthenticationRequired() {
    	ViewUtils.createProcessingDialog(this,
    			getString(R.string.response_code_authentication));
    	if (codeAuthHandler == null) {
    		codeAuthHandler = new Handler() {
    			public void handleMessage(Message msg) {
    				super.handleMessage(msg);
    				checkForCodeNotification();
    			}
    		};
    	}
    	// checkForCodeNotification runs one second later, and then every second.
    	codeAuthHandler.sendEmptyMessageDelayed(-1, 1000);
    	
    	return;
    }
    
    String notificationCode = null;
    public void checkForCodeNotification() {
    	// Push 210 tells that the code was authorized; the request is then sent again.
    	notificationCode = getAppData("key@push@notify", null);
    	// Clearing the stored value means another authorization round needs a new push value. Any
    	// other value, null included, keeps the loop going.
    	if ("210".equals(notificationCode)) {
    		setAppData("key@push@notify", null);
    		isRequestExecuted = 0;
    		requestCGSCode(true);
    	} else {
    		codeAuthHandler.sendEmptyMessageDelayed(-1, 1000);
    	}
    	return;
    }

}
