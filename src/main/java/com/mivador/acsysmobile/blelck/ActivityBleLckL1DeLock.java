/*
 * Deregisters a lock in two stages: the server is asked for the lock's state, and only a closed
 * lock ("C" once decrypted) goes on to a Bluetooth LE scan, connect and a three-command exchange.
 * Control moves through callbacks: the web handler calls onRequestLockInfoResponse, the scanner
 * calls startRegisteringLock, and the GATT callbacks drive sendAction one command per reply. When
 * every command has been sent and answered, endOfCommunication checks the login reply and, only if
 * it succeeded, sends the server delete request. Shared fields (flags, action arrays, indexes,
 * mLockId, wbHandler) carry state between these asynchronous steps, so they are reset at the start
 * of each stage.
 */
package com.mivador.acsysmobile.blelck;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.mivador.acsysmobile.AActivityBase;
import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.service.BleLckCallbacks;
import com.mivador.acsysmobile.service.BleLckManager;
import com.mivador.acsysmobile.utils.BluetoothUtils;
import com.mivador.acsysmobile.utils.EncryptDecrypt;
import com.mivador.acsysmobile.utils.Logger;
import com.mivador.acsysmobile.utils.ViewUtils;
import com.mivador.acsysmobile.utils.WebServiceUtilsLck;

import java.util.HashMap;

import org.json.JSONObject;

public class ActivityBleLckL1DeLock  extends AActivityBase {

    /**
     * Input field read by isValidData; its trimmed text becomes mLockId.
     */
    EditText etLockId;

    /**
     * Replaced for each server request; its response handler reads whichever instance is current
     * when the reply arrives.
     */
    WebServiceUtilsLck wbHandler = null;

    /**
     * Set only by isValidData and reused for the open-access request, the delete request and the
     * result messages.
     */
    String mLockId;

    BluetoothAdapter mBluetoothAdapter;

    ScannerBleLock scannerBleLock = null;

    BluetoothDevice selectedBLEDevice = null;

    /**
     * Set true when the device reports ready and cleared in endOfCommunication; while true,
     * further scan detections are ignored.
     */
    boolean isCommunicationStarted = false;
    /**
     * Becomes true only when the login command got a success reply; it also stops the scan-end
     * callback from reporting a failure.
     */
    boolean isCommunicationSuccess = false;

    /**
     * actionList, actionData and actionResult are index-aligned: actionList[i] is the command code
     * sent with actionData[i], and actionResult maps a command code to 1 or 0.
     */
    int[] actionList = null;
    byte[][] actionData = null;
    HashMap<Integer, Integer> actionResult = null;

    /**
     * actionIndex counts commands handed to sendActionHandler; receiveIndex counts non-ignored
     * replies.
     */
    int actionIndex = 0;
    int receiveIndex = 0;

    BleLckManager mBleLckManager = null;

    /**
     * Main-thread handler used for the delayed command sends, the delayed delete request and
     * showMessage.
     */
    Handler mHandler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_blelck_deregister);

        init();
    }

    void init() {

        // Created only once, so calling init again keeps any runnables already posted.
        if (mHandler == null)
            mHandler = new Handler();

        setTitle(R.string.deregisterlck);

        etLockId = (EditText)findViewById(R.id.rm_et_lockid);

        View tvRegister = findViewById(R.id.rm_tv_register);
        tvRegister.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                onRequestLockInfoClicked();
            }
        });

        // Fills mBluetoothAdapter, which initBlankLock passes to the scanner later.
        isDeviceSupported();
    }

    // utils
    String getValueFromEditText(EditText et) {
        // Trims the text, so a field holding only spaces gives an empty string.
        if (et != null && et.getText() != null)
            return et.getText().toString().trim();
        else
            return null;
    }

    /**
     * True for null or zero length; with the trimming above, whitespace-only input counts as
     * empty.
     */
    boolean isNullCheck(String data) {
        if (data == null || data.length()==0)
            return true;
        else
            return false;
    }

    /**
     * Stores the trimmed lock id in mLockId as a side effect; when it is empty it marks the field
     * with an error, focuses it and returns false.
     */
    boolean isValidData() {
        mLockId = getValueFromEditText(etLockId);
        if (isNullCheck(mLockId) == true) {
            etLockId.setError(getString(R.string.hint_input_lockid));
            etLockId.requestFocus();
            return false;
        }

        return true;
    }

    // activity feedback
    public void onRequestLockInfoClicked() {

        if (isValidData() == false)
            return;

        // On the success path this dialog stays open through the whole BLE exchange. It is
        // dismissed on a server error, an open lock, a parse failure, a lock not found or not
        // deleted, or the delete response.
        ViewUtils.createProcessingDialog(this, getString(R.string.info_please_wait));

        // Runs when the web request completes and passes the raw response text on for parsing.
        wbHandler = new WebServiceUtilsLck(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (wbHandler != null) {
                    String jsonResponse = wbHandler.requestResponseString().toString();
                    onRequestLockInfoResponse(jsonResponse);
                }
            }
        });
        wbHandler.requestLockOpenAccess(mLockId, "");
    }

    /**
     * A null response does nothing here.
     */
    public void onRequestLockInfoResponse(String jsonResponse) {

        if (jsonResponse != null) {
            try {
                JSONObject obj = new JSONObject(jsonResponse);

                // Going through toString accepts Result as either a number or a numeric string;
                // any other value throws and is handled by the catch below.
                int status =  Integer.parseInt(obj.get("Result").toString());

                if (status == 1) {
                    // Only the decrypted value "C" leads to the Bluetooth stage; any other value
                    // ends the flow with the lock-open message.
                    String lockStatus =  EncryptDecrypt.decryptText(obj.getString("Status"));

                    if (lockStatus.equals("C") == true) {
                        initBlankLock();
                    }
                    else {

                        ViewUtils.dismissDialog();

                        showMessage(mHandler, "Lock is Open, Close before delete the lock", true);
                    }
                }
                else {
                    showMessage(mHandler, obj.getString("Description"), true);

                    ViewUtils.dismissDialog();
                }

            } catch (Exception e) {
                showMessage(getString(R.string.error_invalid_feedback_1));
                ViewUtils.dismissDialog();
            }
        }
    }

    // BLE Initialize
    boolean isDeviceSupported() {

        // Shows a message and returns false when the system lacks BLE support or no adapter is
        // available.
        if (!BluetoothUtils.systemSupportBle(this)) {
            showMessage(getString(R.string.ble_not_supported));
            return false;
        }

        mBluetoothAdapter = BluetoothUtils.getBleAdapter(this);

        if (mBluetoothAdapter == null) {
            showMessage(getString(R.string.error_bluetooth_not_supported));
            return false;
        }
        return true;
    }

    public void initBlankLock() {

        // Reset so that the scan-end callback for this run reports a failure unless the login
        // succeeds.
        isCommunicationSuccess = false;
        scannerBleLock = new ScannerBleLock(this, mBluetoothAdapter, new ScannerBleLock.ScannerBleListener() {
            @Override
            public void onDeviceDetected(BluetoothDevice device) {
                Logger.writeToSDFile(device.getName() + "::" + device.getAddress());
                startRegisteringLock(device);
            }

            @Override
            public void onDeviceScanStart() {
                Logger.writeToSDFile("onDeviceScanStart");
            }

            @Override
            public void onDeviceScanEnd(boolean isDeviceFound) {
                // isDeviceFound is not consulted; whether a failure is shown depends only on
                // isCommunicationSuccess at that moment.
                onDeviceNotDetected();
                Logger.writeToSDFile("onDeviceScanEnd");
            }
        }, new Handler(){

        }
        );
        // Starts a scan for a device advertising this name; the listener above receives the
        // detections and the end of the scan.
        scannerBleLock.findDeviceByName("LOCCESS");
    }

    public void onDeviceNotDetected() {

        if (isCommunicationSuccess == false) {
            ViewUtils.dismissDialog();
            showMessage(mHandler, "BLE Lock not responded !!!", false);
        }
    }

    public void startRegisteringLock(BluetoothDevice device) {

        // Ignores detections once the device has reported ready and until endOfCommunication
        // clears the flag.
        if (isCommunicationStarted == true)
            return;

        isCommunicationSuccess = false;

        // A null device leaves the scan waiting; the scan-end callback then reports the failure.
        if (device == null)
            return;

        selectedBLEDevice = device;

        InitBLECommunication();
    }

    /**
     * Builds the command sequence, resets the results and indexes, then connects; the first
     * command goes out only after onDeviceReady.
     */
    void InitBLECommunication() {

        // battery, admin login, reset
        actionList = new int[]{
                8000,
                4000,
                9000};

        // Payloads must stay in the same order as actionList, since both are read with the same
        // actionIndex.
        actionData = new byte[][]{
                PrepareCmd.getBatteryData(),
                PrepareCmd.getDefaultLoginData("admin", "123456"),
                PrepareCmd.getResetData()};

        if (actionResult == null)
            actionResult = new HashMap<>();

        // Cleared so results from an earlier attempt cannot make the login check in
        // endOfCommunication pass.
        actionResult.clear();

        actionIndex = 0;
        receiveIndex = 0;

        // A new manager is created on every attempt, with callbacks bound to this run's state.
        mBleLckManager = new BleLckManager(this);
        mBleLckManager.setGattCallbacks(new BleLckCallbacks() {
                                         @Override
                                         public void onDataReceived(int command, byte[] data) {

                                             Logger.writeToSDFile("onDataReceived::" + command + "::" + Logger.getByteValue(data));

                                             // A reply with command -1 records nothing and does
                                             // not call sendAction, so the sequence waits for the
                                             // next reply.
                                             if (command == -1) {
                                                 // ignored response
                                             }
                                             else {

                                                 // A first byte of 0x55 marks any command as
                                                 // successful.
                                                 if ((data[0] & 0xff) == 0x55) {
                                                     actionResult.put(
                                                             command
                                                             , 1);
                                                 } else {

                                                     // For the login command, first bytes 0x12 and 0x11
                                                     // also count as success; any other byte leaves no
                                                     // entry, which endOfCommunication treats the same as
                                                     // a failure.
                                                     if (command == 4000) {
                                                         if ((data[0] & 0xff) == 0x12 || (data[0] & 0xff) == 0x11 || (data[0] & 0xff) == 0x55) {
                                                             actionResult.put(command, 1);
                                                         }
                                                     } else {
                                                         // The battery command is always recorded as
                                                         // successful, whatever its reply byte.
                                                         if (command == 8000) {
                                                             actionResult.put(command, 1);
                                                         }
                                                         else {
                                                             // Any other command, such as the reset, gets 0 on a
                                                             // non-0x55 reply.
                                                             actionResult.put(command, 0);
                                                         }
                                                     }
                                                 }

                                                 receiveIndex++;

                                                 // Each reply triggers the next send. With three
                                                 // commands, the fourth call (after the reset reply)
                                                 // finds actionIndex at 3 and ends the exchange.
                                                 sendAction();
                                             }
                                         }

                                         @Override
                                         public void onDataSent(int command, byte[] response) {
                                             Logger.writeToSDFile("onDataSent::" + command);
                                         }

                                         @Override
                                         public void onDeviceConnecting(BluetoothDevice device) {
                                             Logger.writeToSDFile("onDeviceConnecting");
                                         }

                                         @Override
                                         public void onDeviceConnected(BluetoothDevice device) {
                                             Logger.writeToSDFile("onDeviceConnected");
                                         }

                                         @Override
                                         public void onDeviceDisconnecting(BluetoothDevice device) {
                                             Logger.writeToSDFile("onDeviceDisconnecting");
                                         }

                                         @Override
                                         public void onDeviceDisconnected(BluetoothDevice device) {
                                             Logger.writeToSDFile("onDeviceDisconnected");
                                         }

                                         @Override
                                         public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {
                                             Logger.writeToSDFile("onServicesDiscovered :: " + device.getAddress() + ", " + device.getName());
                                         }

                                         @Override
                                         public void onDeviceReady(BluetoothDevice device) {
                                             Logger.writeToSDFile("onDeviceReady :: " + device.getAddress() + ", " + device.getName());
                                             // Marks the exchange as running and sends the first
                                             // command; later sends are triggered by replies.
                                             isCommunicationStarted = true;
                                             sendAction();
                                         }

                                         @Override
                                         public void onBondingRequired(BluetoothDevice device) {
                                             Logger.writeToSDFile("onBondingRequired");
                                         }

                                         @Override
                                         public void onBonded(BluetoothDevice device) {
                                             Logger.writeToSDFile("onBonded :: " + device.getAddress() + ", " + device.getName());
                                         }

                                         @Override
                                         public void onBatteryValueReceived(BluetoothDevice device, int value) {

                                         }

                                         @Override
                                         public void onLinklossOccur(BluetoothDevice device) {

                                         }

                                         @Override
                                         public void onError(BluetoothDevice device, String message, int errorCode) {
                                             Logger.writeToSDFile("onError :: " + device.getAddress() + ", msg : " + message + ", code : " + errorCode);
                                         }

                                         @Override
                                         public boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device) {
                                             return false;
                                         }

                                         @Override
                                         public void onDeviceNotSupported(BluetoothDevice device) {
                                             Logger.writeToSDFile("onDeviceNotSupported");
                                         }
                                     }
        );

        mBleLckManager.connect(selectedBLEDevice);
    }

    /**
     * Trace: on ready actionIndex is 0, so command 8000 goes out; the replies then send 4000 and
     * 9000, and the reply to 9000 reaches the length check with actionIndex 3.
     */
    public void sendAction() {

        if (actionIndex >= actionList.length) {
            endOfCommunication();
            return;
        }

        // Each command waits 500 ms after the previous reply (or after device ready) before it is
        // written.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendActionHandler();
            }
        }, 500);
    }

    void sendActionHandler() {

        if (actionIndex < actionList.length && mBleLckManager != null)
            mBleLckManager.send(actionList[actionIndex], actionData[actionIndex]);

        // Incremented even when nothing was sent, so the next sendAction moves past this slot.
        actionIndex++;
    }

    void endOfCommunication() {

        // Clearing the flag lets a later detection start a new exchange.
        isCommunicationStarted = false;

        if (actionResult != null) {
            // Only the login reply decides success; the battery and reset results are recorded but
            // not checked.
            Integer loginResult = actionResult.get(4000);
            if (loginResult != null && loginResult.intValue() == 1)
                isCommunicationSuccess = true;
        }

        // Disconnects before the server delete request is made, whichever way the exchange ended.
        if (mBleLckManager != null)
            mBleLckManager.disconnect();

        if (isCommunicationSuccess == true) {
            // The delete request runs 100 ms later on the main handler; the processing dialog
            // stays open until its response.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onDeleteLockRequest();
                }
            }, 100);
        }
        else {
            // On failure the dialog closes here and no server delete is attempted.
            ViewUtils.dismissDialog();
            showMessage(mHandler, "BLE Lock failed to delete", true);
        }
    }

    void onDeleteLockRequest() {

        // Replaces the earlier open-access handler, so this reply goes to onDeleteLockResponse.
        wbHandler = new WebServiceUtilsLck(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (wbHandler != null) {
                    String jsonResponse = wbHandler.requestResponseString().toString();
                    onDeleteLockResponse(jsonResponse);
                }
            }
        });
        // Uses the same mLockId that was checked with the server and reset over Bluetooth.
        wbHandler.requestDeleteLock(mLockId, "");
    }

    /**
     * A Result of 1 shows the deleted message; any other status or a parse failure shows the
     * failed-to-delete message. A null response ends silently once the dialog is closed.
     */
    void onDeleteLockResponse(String jsonResponse) {

        ViewUtils.dismissDialog();

        if (jsonResponse != null) {
            try {
                JSONObject obj = new JSONObject(jsonResponse);

                int status =  Integer.parseInt(obj.get("Result").toString());

                if (status == 1) {
                    showMessage(mHandler, "BLE Lock (" + mLockId + "), deleted successfully", true);
                }
                else showMessage(mHandler, "BLE Lock (" + mLockId + "), failed to delete", true);

            } catch (Exception e) {
                showMessage(mHandler, "BLE Lock (" + mLockId + "), failed to delete", true);
            }
        }
    }
}
