package com.mivador.acsysmobile.blelck;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.utils.BluetoothUtils;
import com.mivador.acsysmobile.utils.EncryptDecrypt;
import com.mivador.acsysmobile.utils.ValidationUtils;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.WebServiceUtilsLck;

import org.json.JSONObject;

/**
 * Android Activity to check Last Accessed Lock Status
 *
 */
public class ActivityBleLckL2Access extends AActivityBase implements BleComInterface {

    String lastUserFromServer;      // User (IMEI) From Server
    String lastOperationOnLockFromServer; // Lock operation from Server
    String lastLockIDFromServer;

    EditText etLockId = null;
    EditText etPinCode = null;
    TextView tvLastAccessed = null;

    String mLockId = null;
    String mPinCode = null;

    Handler mHandler = null;
    View menuView = null;

    Animation mAnimation = null;

    BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Holds "C" or "O" as stored under key@operation. "C" is assumed until stored or server data
     * says otherwise.
     */
    String lastOperation = "C";  // Last operation on the lock
    /**
     * Always the opposite of the lock's current state; setUserInterfaceByAccess sets it. It
     * selects the branch taken in onRequestLockInfoResponse and the status sent by
     * updateOperation.
     */
    String currOperation = "C";  // Operation to be requested next

    WebServiceUtilsLck wbHandler = null; // Object for web service utilities

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // call for super class
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_blelck_access);

        // set shared app data
        setAppIntData("key@activity", 300);

        String titlebar = getString(R.string.title_ble_lock_access);
        setTitle(titlebar);

        View titleLayout = findViewById(R.id.layAccessResult);
        TextView mainTitle = (TextView) titleLayout.findViewById(R.id.txtTitlebar);
        mainTitle.setText(titlebar);

        // get UI objects
        etLockId = (EditText) findViewById(R.id.rm_et_lockid);
        etPinCode = (EditText) findViewById(R.id.rm_et_pincode);
        tvLastAccessed = (TextView) findViewById(R.id.txt_last_lock);

        View menuItems = findViewById(R.id.btRegisterLockMenu);
        menuItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRegisterLockClicked();
            }
        });

        menuItems = findViewById(R.id.btDeleteLockMenu);
        menuItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteLockClicked();
            }
        });

        menuItems = findViewById(R.id.btn01);
        menuItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAccessLockHint();
            }
        });

        // Disable Menu
        menuView = findViewById(R.id.layBleLckMenu);
        menuView.setVisibility(View.GONE);
        menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });

        View menuBtn = findViewById(R.id.imgMenu);
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });

        // showMessage posts through this handler, so it must exist before any server response
        // arrives.
        if (mHandler == null)
            mHandler = new Handler();
    }

    private void showMenu() {
        menuView = findViewById(R.id.layBleLckMenu);
        if (menuView != null) {
            if (menuView.getVisibility() == View.GONE) {
                menuView.setVisibility(View.VISIBLE);
                // Fades in over 350 ms when showing and out over 250 ms when hiding. The view is
                // re-found on each call.
                mAnimation = new AlphaAnimation(0.0f,1.0f);
                mAnimation.setDuration(350);
                menuView.startAnimation(mAnimation);
            } else if (menuView.getVisibility() == View.VISIBLE) {
                menuView.setVisibility(View.GONE);
                mAnimation = new AlphaAnimation(1.0f,0.0f);
                mAnimation.setDuration(250);
                menuView.startAnimation(mAnimation);
            }

        }
    }

    /**
     * Resumes the access
     */
    @Override
    public void onResume() {

        // Runs on every return to this screen, including back from the communication activity. It
        // resets the task flag, restarts Bluetooth, then refreshes state from storage and the
        // server.
        super.onResume();

        // On resume, set activity task
        setAppIntData("key@activity@task", 0);

        // On activity resume, enable BLE and start service
        mBluetoothAdapter = BluetoothUtils.getBleAdapter(this);

        // Check whether BLE is enabled and then start service
        BluetoothUtils.startBluetooth(mBluetoothAdapter, this);

        onStatusResumed();
    }

    /**
     * Executes when access activity is resumed, check for last access of lock
     */
    public void onStatusResumed () {

        // by default, result view will be not visible
        findViewById(R.id.layAccessResult).setVisibility(View.GONE);

        // get last operation of this lock
        lastOperation = getAppData("key@operation", "C");

        // based on lastOperation of this lock, update the layout
        setUserInterfaceByAccess(lastOperation);

        onStatusRequest();
    }

    /**
     * Utility method called from onStatusResponse(), to set UI
     * @param operation // last operation of this lock
     */
    public void setUserInterfaceByAccess (String operation) {

        // Any value other than "C" is treated as open. When closed, the lock id field is cleared
        // and editable for a new lock. When open, it is filled from key@lockid and disabled, so
        // the close request targets the lock that was opened. The pin field is cleared in both
        // cases.
        lastOperation = operation;

        // Clear other EditText Boxes
        etPinCode.setText("");

        if (operation.equals("C")) {

            // Lock is closed, next request is to open it
            etLockId.setText("");
            etLockId.setEnabled(true);
            etLockId.requestFocus();

            currOperation = "O";
            TextView tvLogin = (TextView) findViewById(R.id.l_tv_login);
            tvLogin.setText(R.string.get_open_code);

            findViewById(R.id.btnOpen).setVisibility(View.VISIBLE);
            findViewById(R.id.btnClose).setVisibility(View.GONE);
        }
        else {
            currOperation = "C";
            mLockId = getAppData("key@lockid");
            etLockId.setText(mLockId);
            etLockId.setEnabled(false);

            etPinCode.requestFocus();

            TextView tvLogin = (TextView) findViewById(R.id.l_tv_login);
            tvLogin.setText(R.string.get_close_code);

            findViewById(R.id.btnOpen).setVisibility(View.GONE);
            findViewById(R.id.btnClose).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from Menu - Register a lock
     */
    public void onRegisterLockClicked() {
        menuView.setVisibility(View.GONE);
        Intent intent = new Intent(this, ActivityBleLckL2Register.class);
        startActivity(intent);
    }

    /**
     * Called from Menu - Delete a lock
     */
    public void onDeleteLockClicked() {
        menuView.setVisibility(View.GONE);
        Intent intent = new Intent(this, ActivityBleLckL2DeLock.class);
        startActivity(intent);
    }

    /**
     * UTILITY FUNCTION - Returns string value of the edit text
     * @param editTxt - Edit text from UI Form
     * @return - String
     */
    String getValueFromEditText(EditText editTxt) {
        // Returns trimmed text, or null. Together with isNullCheck this rejects whitespace-only
        // input.
        if (editTxt != null) {
            CharSequence chrSq = editTxt.getText();
            if (chrSq != null) {
                return chrSq.toString().trim();
            }
        }
        return null;
    }

    /**
     * UTILITY FUNCTION - Checks whether a string is null or empty
     * @param value - String
     * @return - true or false
     */
    boolean isNullCheck(String value) {
        if (value == null || value.length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Request to get the current status from server
     */
    public void onStatusRequest() {

        // begin the process
        ViewUtils.createProcessingDialog(this, getString(R.string.info_please_wait));

        // The handler is created on the main thread, so the response is handled on the UI thread.
        // The callback reads whichever wbHandler is current when the message arrives.
        wbHandler = new WebServiceUtilsLck(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // On response from server
                if (wbHandler != null) {

                    String responseStr = wbHandler.requestResponseString().toString();

                    // Call for response method
                    onStatusResponse(responseStr);
                }
            }
        });
        wbHandler.requestLastStatus();
    }

    /**
     * Response from lock last status request
     * @param responseStr
     */
    void onStatusResponse (String responseStr) {

        // local data for this instance
        JSONObject json;  // HOLD JSON OBJECT
        // Reset before parsing so values from an earlier response are not shown. The last user
        // defaults to this device's IMEI.
        lastLockIDFromServer = null; // Lock ID From Server
        lastOperationOnLockFromServer = null; // Lock operation from Server
        lastUserFromServer = getAppData("com.mivador.IMEI"); // IMEI of this device

        // Dismiss the Dialog
        ViewUtils.dismissDialog();

        // check for null or no response
        if (responseStr != null) {

            try {

                // Get JSON Object From Response String
                json = new JSONObject(responseStr);

                if (json.has("LockId")) {
                    lastLockIDFromServer = EncryptDecrypt.decryptText(json.getString("LockId"));
                }

                // No lock id from server: treat lock as closed
                if (lastLockIDFromServer == null || lastLockIDFromServer.trim().length() == 0) {

                    // Update Activity status on phone
                    lastOperationOnLockFromServer = "C";
                    setAppData("key@operation", lastOperationOnLockFromServer);
                    setUserInterfaceByAccess(lastOperationOnLockFromServer);
                    return;
                }
                else {

                    if (json.has("Status")) {
                        lastOperationOnLockFromServer = EncryptDecrypt.decryptText(json.getString("Status"));
                    }
                    // Any status other than "O", a missing one included, becomes "C", so only two
                    // states reach the UI and stored data.
                    if (lastOperationOnLockFromServer == null || !lastOperationOnLockFromServer.equals("O")) {
                        lastOperationOnLockFromServer = "C";
                    }

                    // Save last lock id from server
                    if (lastLockIDFromServer != null) {
                        // setUserInterfaceByAccess reads this stored id to fill the disabled lock
                        // id field when the lock is open.
                        setAppData("key@lockid", lastLockIDFromServer);
                    }

                    // Set last operation of lock from server
                    if (lastOperationOnLockFromServer != null) {
                        setAppData("key@operation", lastOperationOnLockFromServer);

                        setUserInterfaceByAccess(lastOperationOnLockFromServer);
                    }
                }
            }
            catch (Exception e) {
            }
        }

        // set last accessed lock id
        if (lastLockIDFromServer != null) {

            // This runs after the try block. The label is updated whenever LockId was decoded,
            // even if later parsing threw and the exception was swallowed.
            setLastAccessed(tvLastAccessed, getString(R.string.str_last_accessed_site), lastLockIDFromServer);
        }
    }

    /**
     * Validates the input and shows the user hint before requesting access
     */
    public void onAccessLockHint() {

        // Checks run in order: lock id present, pin present, pin format. The first failure marks
        // and focuses its field and stops. The request is sent only after OK in the hint overlay.
        mLockId = getValueFromEditText(etLockId);
        if (isNullCheck(mLockId)) {
            etLockId.setError(getString(R.string.hint_input_siteid));
            etLockId.requestFocus();
            return;
        }

        mPinCode = getValueFromEditText(etPinCode);
        if (isNullCheck(mPinCode)) {
            etPinCode.setError(getString(R.string.hint_input_pincode));
            etPinCode.requestFocus();
            return;
        }

        if (!ValidationUtils.isPincodeFormat(mPinCode)) {
            etPinCode.setError(getString(R.string.error_invalid_pincode));
            etPinCode.requestFocus();
            return;
        }

        View usrView = findViewById(R.id.layoutUserHint);
        usrView.setVisibility(View.VISIBLE);
        usrView = findViewById(R.id.btOk);
        // This listener sends mLockId and mPinCode as they were when the hint was shown. Edits
        // made while the hint is visible are not re-read when OK is pressed.
        usrView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.layoutUserHint).setVisibility(View.GONE);
                onRequestClicked();
            }
        });
    }

    /**
     * Requests open or close access for the entered lock from the server
     */
    public void onRequestClicked () {

        // Stored before the request is sent, whatever the server replies.
        setAppData("key@lockid", mLockId);

        // begin process and send a request for lock status info
        ViewUtils.createProcessingDialog(this, getString(R.string.info_please_wait));

        wbHandler = new WebServiceUtilsLck(this, new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // On response from server
                if (wbHandler != null) {

                    String respStr = wbHandler.requestResponseString().toString();

                    // Call for response method
                    onRequestLockInfoResponse(respStr);
                }
            }   // End of handleMessage() method
        });

        // The same request is used for both open and close. currOperation decides what is done
        // with the response.
        wbHandler.requestLockOpenAccess(mLockId, mPinCode);
    }

    /**
     * Response from the server for lock open access
     * @param responseStr
     */
    public void onRequestLockInfoResponse (String responseStr) {

        // local data for this instance
        JSONObject json;  // HOLD JSON OBJECT
        String lockPassword;

        // Dismiss the Dialog
        ViewUtils.dismissDialog();

        // check for null or no feedback
        if (responseStr != null) {

            try {

                // Get JSON Object From Response String
                json = new JSONObject(responseStr);

                // Read result property
                int resultProp = Integer.parseInt(json.get("Result").toString());

                // Result property found is equal to one then valid operation else display error msg
                if (resultProp == 1) {

                    // clear
                    lastOperationOnLockFromServer = null;
                    lastUserFromServer = null;

                    // mLockId is replaced by the server's id. A blank id is not stored but still
                    // replaces mLockId.
                    if (json.has("LockId")) {
                        mLockId = EncryptDecrypt.decryptText(json.getString("LockId"));

                        if (mLockId.trim().length() > 0)
                            setAppData("key@lockid", mLockId);
                    }

                    if (json.has("Status")) {
                        lastOperationOnLockFromServer = EncryptDecrypt.decryptText(json.getString("Status"));
                    }

                    if (lastOperationOnLockFromServer == null)
                        lastOperationOnLockFromServer = "C";

                    if (json.has("IMEI")) {
                        lastUserFromServer = EncryptDecrypt.decryptText(json.getString("IMEI"));
                    }

                    String imei = getAppData("com.mivador.IMEI");
                    // LockPassword is required. If it is missing, getString throws and the catch
                    // shows the invalid-feedback message.
                    lockPassword = EncryptDecrypt.decryptText(json.getString("LockPassword"));

                    // When opening: a closed lock starts BLE communication. A lock opened by this
                    // device switches the stored and shown state to Close mode without contacting
                    // the lock. A lock opened by another device only shows a message.
                    // Any other status also starts communication.
                    if (currOperation.equals("O")) {

                        if (lastOperationOnLockFromServer.equals("C")) {
                            openForAccessCommunication(lockPassword);
                        }
                        else if (lastOperationOnLockFromServer.equals("O")) {

                            if (lastUserFromServer.equals(imei)) {

                                showMessage(getString(R.string.response_lockisopenedbyyou));
                                setAppData("key@operation", "O");
                                setAppData("key@lockid", mLockId);
                                setUserInterfaceByAccess("O");
                            }
                            else {
                                showMessage(getString(R.string.response_lockisopen));
                            }

                        }
                        else
                            openForAccessCommunication(lockPassword);
                    }
                    else if (currOperation.equals("C")) {

                        // Closing is allowed only when the server reports the lock open and the
                        // last user is this device's IMEI. Otherwise the "lock is open" message is
                        // shown.
                        if (lastOperationOnLockFromServer.equals("O") && imei.equals(lastUserFromServer)) {
                            openForAccessCommunication(lockPassword);
                        }
                        else {
                            showMessage(getString(R.string.response_lockisopen));
                        }
                    }
                }
                else {
                    // dismiss dialog
                    ViewUtils.dismissDialog();

                    // Any Result other than 1 shows the server's Description text.
                    showMessage(json.getString("Description"));

                }
            }
            catch (Exception e) {
                ViewUtils.dismissDialog();
                showMessage(getString(R.string.error_invalid_feedback_1));

            }
        }
    }


    /**
     * UTILITY FUNCTION - Shows the message on UI Handler
     * @param message - String message to be shown
     */
    @Override
    public void showMessage(final String message) {
        // Null messages are dropped.
        if (message != null) {
            showMessage(mHandler, message, false);
        }
    }

    /**
     * Calls communication activity for opening or closing the lock
     * @param password - String
     */
    public void openForAccessCommunication(String password) {

        // A null password does nothing. Otherwise the operation, password and key@activity 300 are
        // stored for ActivityBleLckL2Communication to read.
        if (password != null) {

            // Dismiss
            ViewUtils.dismissDialog();

            // Save operation
            setAppData("key@coperation", currOperation);

            // Save password
            setAppData("key@password", password);

            // set shared app data so that the next activity has the information
            setAppIntData("key@activity", 300);

            // open communication to open or close a lock
            Intent intent = new Intent(this, ActivityBleLckL2Communication.class);

            // start activity
            startActivity(intent);
        }
    }

    /**
     * Update the operation on OPEN or CLOSE press
     * Updates the operation on lock after closing it
     */
    public void updateOperation() {

        // begin process
        ViewUtils.createProcessingDialog(this, getString(R.string.info_please_wait));

        // The lock id is re-read from the field. An empty id returns before any request is sent.
        mLockId =  getValueFromEditText(etLockId);
        if (isNullCheck(mLockId)) {
            etLockId.setError(getString(R.string.hint_input_lockid));
            etLockId.requestFocus();
            return;
        }

        setAppData("key@lockid", mLockId);

        wbHandler = new WebServiceUtilsLck(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // On response from server
                if (wbHandler != null) {

                    // Call for response method
                    onResponseUpdateOperation(wbHandler.requestResponseString().toString());
                }
            }
        });
        // Sends currOperation as the new lock status. A Result of 1 makes it the stored
        // lastOperation.
        wbHandler.requestUpdateStatusAccess(mLockId, currOperation);
    }

    /**
     * Response on operation updation for a lock
     * @param responseStr
     */
    public void onResponseUpdateOperation (String responseStr) {
        // local data for this instance
        JSONObject json = null;  // HOLD JSON OBJECT

        // Dismiss the Dialog
        ViewUtils.dismissDialog();

        // check for null or no response
        if (responseStr != null) {

            try {
                // Get JSON Object From Response String
                json = new JSONObject(responseStr);

                // Read result property
                int resultProp = Integer.parseInt(json.get("Result").toString());

                // Result property equal to one means a valid operation
                if (resultProp == 1) {

                    // set last operation and end
                    lastOperation = currOperation;
                    // Updated only when Result is 1. Other results and parse errors leave the
                    // stored operation unchanged.
                    setAppData("key@operation", lastOperation);
                }
            }
            catch (Exception e) {

            }

        }
    }

    /**
     * Back button delegates to onBackClicked()
     */
    @Override
    public void onBackPressed () {
        onBackClicked();
    }
}
