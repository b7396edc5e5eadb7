package com.mivador.acsysmobile.blelck;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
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
 * Android Activity to Remove Lock
 *
 */
public class ActivityBleLckL2DeLock extends AActivityBase implements BleComInterface {

    EditText etLockId = null;
    EditText etPinCode= null;
    TextView tvLastAccessed = null;

    String mLockId = null;
    String mPinCode = null;
    String lockPasswordFromServer = null;


    Handler mMsgHandler = null;
    Handler mHandler = null; // handler for handling ui

    BluetoothAdapter mBluetoothAdapter = null;

    WebServiceUtilsLck wbHandler = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // call for super class
        super.onCreate(savedInstanceState);

        init();
    }

    /**
     * initializing the layout and handler
     */
    void init() {

        // set shared app data
        setAppIntData("key@activity", 200);

        // get UI objects
        setContentView(R.layout.layout_blelck_deregister);

        // set title for the activity
        setTitle(R.string.deregisterlck);

        // Created once on the main thread; showMessage posts through mHandler.
        if (mHandler == null)
            mHandler = new Handler();

        if (mMsgHandler == null)
            mMsgHandler = new Handler();

        etLockId = (EditText) findViewById(R.id.rm_et_lockid);
        etPinCode = (EditText) findViewById(R.id.rm_et_pincode);
        tvLastAccessed = (TextView) findViewById(R.id.txt_last_lock);

        // Set Last deleted lock id
        String lastDelLockId = getAppData("key@lockid@deleted", "-");
        // "-" is shown until a lock id has been stored as deleted.
        setLastAccessed(tvLastAccessed, getString(R.string.str_last_deleted_lock), lastDelLockId);

        // Set for onclick
        findViewById(R.id.rm_tv_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteLockHint();
            }
        });

        // Check whether BLE device supported in this device, if not display message
        isDeviceSupported();
    }

    /**
     * Utility method to know whether BLE feature is supported on the device
     * @return true - if supported, else false
     */
    boolean isDeviceSupported() {

        // get bluetooth adapter object from the utilities
        mBluetoothAdapter = BluetoothUtils.getBleAdapter(this);

        // check bluetooth is enabled or enable it
        if (mBluetoothAdapter != null) {

            // enable BLE and start service
            BluetoothUtils.startBluetooth(mBluetoothAdapter, this);
        }

        // check bluetooth is null
        if (mBluetoothAdapter == null) {
            // Without an adapter, Bluetooth is not started and only this message is shown. init
            // ignores the return value.
            showMessage(getString(R.string.error_bluetooth_not_supported));
            return false;
        }

        // bluetooth feature is supported
        return true;
    }

    /*
		Activity lifecycle methods
	 */
    @Override
    public void onResume() {

        // call for super classes method
        super.onResume();

        // A task value of 1 closes this screen on return. openCommunicationForDeleteLock resets it
        // to 0 before launching, so only a value written afterwards finishes this activity.
        if (getAppIntData("key@activity@task") == 1) {
            finish();
        }
    }

    /**
     * UTILITY FUNCTION - Returns string value of the edit text
     * @param editTxt - Edit text from UI Form
     * @return - String
     */
    String getValueFromEditText(EditText editTxt) {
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
     * Validates the lock id and pin code input for deleting a lock
     * @return true if the input is valid, else false
     */
    boolean isValidData() {

        // The pin is checked only after the lock id passes, so at most one field shows an error.
        boolean isValid = true;

        mLockId =  getValueFromEditText(etLockId);
        if (isNullCheck(mLockId)) {
            etLockId.setError(getString(R.string.hint_input_lockid));
            etLockId.requestFocus();
            isValid = false;
        }
        else if (!ValidationUtils.isLockSerialFormat(mLockId)) {
            etLockId.setError("Lock Id has 8 characters exactly. Ex.BLCK0001");
            etLockId.requestFocus();
            isValid = false;
        }
        if(isValid) {
            mPinCode = getValueFromEditText(etPinCode);
            if (isNullCheck(mPinCode)) {
                etPinCode.setError(getString(R.string.hint_input_pincode));
                etPinCode.requestFocus();
                isValid = false;
            }
            else if (!ValidationUtils.isPincodeFormat(mPinCode)) {
                etPinCode.setError(getString(R.string.error_invalid_pincode));
                etPinCode.requestFocus();
                isValid = false;
            }
        }

        return isValid;
    }

    /**
     * Gets hint to delete a lock
     */
    public void onDeleteLockHint() {

        // Continues only when the input passed validation.
        if (!isValidData()) {
            return;
        }

        View usrView = findViewById(R.id.layoutUserHint);
        usrView.setVisibility(View.VISIBLE);
        usrView = findViewById(R.id.btOk);
        usrView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.layoutUserHint).setVisibility(View.GONE);
                onDeleteLockClicked();
            }
        });
    }

    /**
     * When Delete Lock option is selected get latest information of lock if locked or opened
     * If Open ask for close, if locked permit for delete lock
     */
    public void onDeleteLockClicked () {

        // Validation runs again on OK because the fields may have changed while the hint was
        // shown. This also refreshes mLockId and mPinCode before the request.
        if (!isValidData()) {
            return;
        }

        // begin process
        ViewUtils.createProcessingDialog(this, getString(R.string.info_please_wait));

        wbHandler = new WebServiceUtilsLck(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // On response from server
                if (wbHandler != null) {

                    String responseStr = wbHandler.requestResponseString().toString();

                    // Call for response method
                    onLastLockStatusResponse(responseStr);
                }
            }
        });

        // submit a request to the service for a last update
        wbHandler.requestLastLockStatus(mLockId, mPinCode);
    }

    /**
     * Response call for last lock status request
     * @param responseStr
     */
    public void onLastLockStatusResponse(String responseStr) {

        if (responseStr != null) {
            try {
                JSONObject json = new JSONObject(responseStr);

                // Read result property
                int resultProp = Integer.parseInt(json.get("Result").toString());

                // Result property found is equal to one then valid operation else display error msg
                if (resultProp == 1) {

                    // getString throws if Status is missing. The catch then shows the
                    // invalid-feedback message.
                    String lastOperation = json.getString("Status");
                    if (lastOperation != null) {

                        lastOperation = EncryptDecrypt.decryptText(lastOperation);
                    }

                    // set default lock status as CLOSE, if empty from server
                    if (lastOperation == null  || lastOperation.trim().length() == 0)
                        lastOperation = "C";

                    // Only a closed lock may be deleted. An empty or missing decrypted status
                    // counts as closed.
                    if (lastOperation.equals("C")) {
                        // set the lock password
                        lockPasswordFromServer = json.getString("LockPassword");
                        if (lockPasswordFromServer != null) {

                            lockPasswordFromServer = EncryptDecrypt.decryptText(lockPasswordFromServer);
                        }

                        openCommunicationForDeleteLock();
                    }
                    else {
                        // dismiss the dialog a response from server
                        ViewUtils.dismissDialog();

                        // An open lock blocks deletion until it is closed.
                        showMessage(mHandler, "Lock is Open, Close before delete the lock", true);
                    }
                }
                else {
                    // display a message
                    showMessage(mHandler, json.getString("Description"), true);

                    // dismiss the dialog a response from server
                    ViewUtils.dismissDialog();
                }
            }
            catch (Exception e) {
                showMessage(getString(R.string.error_invalid_feedback_1));

                // dismiss the dialog a response from server
                ViewUtils.dismissDialog();
            }
        }

    }

    /**
     * Opens a communication bridge with the lock if it finds appropriate action is verified from the server
     * respect to this user
     */
    public void openCommunicationForDeleteLock () {

        // Stores the lock id, the decrypted password as key@oldpassword, and action 200 for
        // ActivityBleLckL2Communication. A null password closes the processing dialog, shows the
        // invalid-response message and does not navigate.
        if (lockPasswordFromServer != null) {

            ViewUtils.dismissDialog();

            // reset application task
            setAppIntData("key@activity@task", 0);

            // set lock id received
            setAppData("key@lockid", mLockId);

            // set the lock password received
            setAppData("key@oldpassword", lockPasswordFromServer);

            // set the action to remove a lock
            setAppIntData("key@action", 200);

            Intent intent = new Intent(this, ActivityBleLckL2Communication.class);
            startActivity(intent);
        }
        else {
            ViewUtils.dismissDialog();
            showMessage(getString(R.string.error_invalid_feedback_1));
        }

    }
}
