/*
 * Lets the user pick an open or close operation, shows the cached site id and PIN read-only,
 * validates them, checks connectivity, clears stored code data and, for the BLE app type, hands
 * over to the Bluetooth connect screen. The chosen tab is saved under "com.mivador.Operation" as
 * "O" or "C" whenever a tab is set selected, and onResume reads it back to restore the selection.
 * A separate web request path sends that stored operation, parses a JSON "RequestResult" and
 * either records the operation or shows text in an overlay message panel that fades in and out.
 */
package com.mivador.acsysmobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivador.acsysmobile.utils.InternetUtils;
import com.mivador.acsysmobile.utils.Logger;
import com.mivador.acsysmobile.utils.PasswordTransformMethod;
import com.mivador.acsysmobile.utils.ValidationUtils;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.WebServiceUtils;

import org.json.JSONObject;

public class ActivityCheckInSiteAccess extends AActivityBase {
    
 /**
  * 10 * 60 * 1000 = 600000 ms, i.e. ten minutes.
  */
 private final static int DEFAULT_TIME =  10 * 60 * 1000;
 /**
  * requestCGSCode gives the web service 500 ms less than this, i.e. 44500 ms.
  */
 private final static int TIMEOUT = 45000;   // 45s
    
 /**
  * Tab views; after any switch only the selected tab stays visible and the other is set GONE.
  */
 View btnOpen, btnClose;
 ImageView openImage, closeImage, openSelectedImage, closeSelectedImage;
 TextView openText, closeText;
 
 EditText editSiteId = null;
 EditText editPin = null;
 
 /**
  * Holds the text posted by showCheckMessageHandler until its delayed runnable runs; a second call
  * within 100 ms overwrites it, so both runnables show the later text.
  */
 String showMessage;
 
 /**
  * A Handler with no overrides; here it only posts delayed runnables onto the thread that created
  * the activity.
  */
 Handler mHandler = new Handler(){
 };
 
 
 @Override
 public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.layout_checkin_site_access);
	
	initTest();
 }
 
 /**
  * Must run after setContentView, since every lookup here reads the inflated layout. Both tabs
  * share one listener that tells them apart by view id, and btn01 starts requestCodeClicked.
  */
 void initTest(){
	editSiteId = (EditText)findViewById(R.id.rm_et_siteid);
	editPin = (EditText)findViewById(R.id.sp_et_password);
	
	setTitle(getString(R.string.title_request_codes));
	
	OnClickListener tabListener = new OnClickListener() {
		@Override public void onClick(View v) {
		    switchState(v);
		}
	};
	btnOpen = findViewById(R.id.btnOpen);
	btnClose = findViewById(R.id.btnClose);
	btnOpen.setOnClickListener(tabListener);
	btnClose.setOnClickListener(tabListener);
	
	openImage = (ImageView)findViewById(R.id.open_icon);
	closeImage = (ImageView)findViewById(R.id.close_icon);
	openText = (TextView)findViewById(R.id.open_text);
	closeText = (TextView)findViewById(R.id.close_text);
	openSelectedImage = (ImageView)findViewById(R.id.open_selected_icon);
	closeSelectedImage = (ImageView)findViewById(R.id.close_selected_icon);
	
	findViewById(R.id.btn01).setOnClickListener(
		new OnClickListener() {
		    @Override
		    public void onClick(View arg0) {
			requestCodeClicked();
		    }
		}
	);
	
	editPin.setTransformationMethod(new PasswordTransformMethod('\u2022'));
 }
 
 @Override
 public void onPause() {
	super.onPause();
 }

 /**
  * Any stored operation other than "O" selects the close tab, while nothing stored falls back to
  * "O" and selects open.
  */
 @Override
 public void onResume() {
	super.onResume();
	
	//select last pressed button.
	if (getAppData("com.mivador.Operation", "O").equals("O")) {
	    // Only the state set to true writes "com.mivador.Operation", so the stored value stays as it
	    // was read.
	    openLockStatus(true);
	    closeLockStatus(false);
	} else {
	    openLockStatus(false);
	    closeLockStatus(true);
	}
	
	//restore cached site id and pin code
	editSiteId.setText(getAppData("com.mivador.SiteId"));
	editPin.setText(getAppData("com.mivador.Pin"));
	
	// The fields show stored values only, so the user cannot edit the site id or PIN on this
	// screen.
	editSiteId.setEnabled(false);
	editPin.setEnabled(false);
 }
 
 
 //when pressed a tab, set states of both buttons.
 void switchState(View v){
	// Clicks from any view other than the two tabs leave both states unchanged.
	if (v.getId() == R.id.btnOpen) {
		openLockStatus(true);
		closeLockStatus(false);
	} else if (v.getId() == R.id.btnClose) {
		openLockStatus(false);
		closeLockStatus(true);
	}
 }
 
 /**
  * Selected flags drive the tab's state-based drawables. Only a true call writes "O", so in a pair
  * of calls the order does not change what is stored. A false call hides the whole tab with GONE.
  */
 void openLockStatus(boolean setState){
	btnOpen.setSelected(setState);
	openImage.setSelected(setState);
	openText.setSelected(setState);
	openSelectedImage.setVisibility((setState) ? View.VISIBLE : View.INVISIBLE);
	if (setState) {
	    btnOpen.setVisibility(View.VISIBLE);
	    
	    setAppData("com.mivador.Operation", "O");
	} else {
	    btnOpen.setVisibility(View.GONE);
	}
 }

 /**
  * Mirrors openLockStatus, but a true call stores "C".
  */
 void closeLockStatus(boolean setState){
	btnClose.setSelected(setState);
	closeImage.setSelected(setState);
	closeText.setSelected(setState);
	closeSelectedImage.setVisibility((setState) ? View.VISIBLE : View.INVISIBLE);
	
	if (setState) {
	    btnClose.setVisibility(View.VISIBLE);
	    setAppData("com.mivador.Operation", "C");
	} else {
	    btnClose.setVisibility(View.GONE);
	}
 }
 
 /**
  * Checks run in order: site id non-empty, then PIN non-empty, then PIN format. The first failure
  * sets the error, moves focus to that field and returns false, so at most one error appears per
  * call.
  */
 boolean inputValidation(){
     if(android.text.TextUtils.isEmpty(editSiteId.getText().toString())){
	 editSiteId.setError(getString(R.string.hint_input_siteid));
         editSiteId.requestFocus();
         return false;
     }
     
     String pin = editPin.getText().toString();
     if (android.text.TextUtils.isEmpty(pin)) {
	 editPin.setError(getString(R.string.hint_input_pincode));
	 editPin.requestFocus();
	 return false;
     } else if (!ValidationUtils.isPincodeFormat(pin)) {
	 editPin.setError(getString(R.string.error_invalid_pincode));
	 editPin.requestFocus();
	 return false;
     }
     return true;
 }
 
 public void requestCodeClicked(){
         
         //0. validate site_id and pin code
         if(inputValidation()){
         
	     //1. check internet.
	     InternetUtils.dismiss();
	     // When offline, a cancel-only alert is shown and the method returns before any stored
	     // data is cleared.
	     if(!InternetUtils.isConnected(this) && !InternetUtils.isShowing()){
		 InternetUtils.showAlertDialog(this);
		 InternetUtils.setNegativeListener(getString(R.string.cancel), new OnClickListener() {
		     @Override
		     public void onClick(View v) {
			 InternetUtils.dismiss();
		     }
		 });
		 return;
	     }
             
             //2. clear old CGS code data.
	     setAppData("cgsCode", "");
	     setAppData("lastCGSCodeSaveTime", "");
             
             //3. jump to bluetooth scan page.             
             if (currentAppType == MIVADOR_MOBILE_BLE) {
             	Intent i = new Intent();
             	i.putExtra("requestCodeTransfer", true);
                i.setClass(this, ActivityBleConnect.class);
                startActivity(i);
                finish();
             }
         }
 }
 
 
 //send web service request to ask codes.
 WebServiceUtils mWSCGSCode = null;
 String mCGSRequestType = "O"; // O: open, C: close
 int isRequestExecuted = 0; //0:not request, 1:requesting... 2:request complete.
 
 /**
  * Resets the state to 0, shows a processing dialog and builds a WebServiceUtils whose handler
  * passes the response string to onResponseOfCGSCodeRequest. The request is sent, and the state
  * set to 1, only when a stored operation string is found.
  */
 public void requestCGSCode(){
	isRequestExecuted = 0;
	ViewUtils.createProcessingDialog(this, "Loading...");
	mWSCGSCode = new WebServiceUtils(this,  new Handler(){
	    @Override
	    public void handleMessage(Message msg) {
		 onResponseOfCGSCodeRequest(mWSCGSCode.requestResponseString().toString());
	    }
	});
	if(mWSCGSCode != null){
	    mCGSRequestType = getAppData("com.mivador.Operation");
	    if(mWSCGSCode != null && mCGSRequestType != null){
		isRequestExecuted = 1;
		mWSCGSCode.setTimeOut(TIMEOUT - 500);
		mWSCGSCode.requestCGSCode(mCGSRequestType);
	    }
	}
 }
 
 /**
  * The raw result is logged first. A "RequestResult" of "1" sets the state to 2 and records the
  * requested operation. Any other value dismisses the dialog and shows its mapped text. A null
  * result or any exception dismisses the dialog and reports code "0".
  */
 public void onResponseOfCGSCodeRequest(String result){
	//7. record result for log.
	Logger.writeToSDFile(result);

	//8. handle result.
	if(result != null){
	     try{
		     JSONObject respObj = new JSONObject(result);
		     // A response without "RequestResult" leaves this null; the equals call below then
		     // throws, and the catch reports error code "0".
		     String requestResult = null;
		     if(respObj.has("RequestResult")){
		         requestResult = respObj.getString("RequestResult");
		     }
		     if(requestResult.equals("1")){
			 isRequestExecuted = 2;
			 
			 setLastOperation(mCGSRequestType);
		     }else{
			 ViewUtils.dismissDialog();
			 showCheckMessage(GlobalContext.getResponeString(getApplicationContext(), requestResult));
		     }
	     }catch(Exception e){
			ViewUtils.dismissDialog();
			requestCGSCodeErrResponse(String.valueOf(0));
	     }
	}else{
	    ViewUtils.dismissDialog();
	    requestCGSCodeErrResponse(String.valueOf(0));
	}
 }
 
 /**
  * GlobalContext.getResponeString maps the code to display text, so "0" covers both null and
  * unparsable responses.
  */
 public void requestCGSCodeErrResponse(String errCode){
	showCheckMessage(GlobalContext.getResponeString(getApplicationContext(), errCode));
 }
	
 
 //show message.
 public void showCheckMessageHandler(String message) {
	// The message is shown 100 ms later, and closing it finishes the activity.
	showMessage = message;
	if (mHandler != null) {
		    mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
			    showCheckMessage(showMessage, new OnClickListener() {
				@Override
				public void onClick(View v) {
				    finish();
				}
			    });
			}
		    }, 100);
	}
 }
 
 public void showCheckMessage(String message) {
	showCheckMessage(message, null);
 }
 
 /**
  * A null message hides the panel. Otherwise the close button's listener is replaced on each call;
  * it runs the caller's listener, if any, before hiding the panel, and the panel fades in over 500
  * ms.
  */
 public void showCheckMessage(final String message, final OnClickListener onClickListener){
     View layoutMessage = findViewById(R.id.layoutMessage);
     if(message != null){
	 layoutMessage.setVisibility(View.VISIBLE);
	 TextView txtMessage = (TextView)layoutMessage.findViewById(R.id.txtMessage);
	 txtMessage.setText(message);
	 layoutMessage.findViewById(R.id.btCloseMsg).setOnClickListener(new OnClickListener() {
	    @Override public void onClick(View v) {
		if(onClickListener != null) onClickListener.onClick(v);
		dismissMessage();
	    }
	 });
	 Animation animation = new AlphaAnimation(0, 1);
	 animation.setDuration(500);
	 layoutMessage.startAnimation(animation);
     }else {
	 dismissMessage();
     }
 }

 /**
  * Visibility becomes GONE at once, and the 500 ms fade-out runs after that.
  */
 void dismissMessage() {
	View layoutMessage = findViewById(R.id.layoutMessage);
	if (layoutMessage != null) {
	    layoutMessage.setVisibility(View.GONE);
	    Animation animation = new AlphaAnimation(1, 0);
	    animation.setDuration(500);
	    layoutMessage.startAnimation(animation);
	}
 }
 
}
