/*
 * Runs one session with a Bluetooth LE key device. It connects through a retry loop, maps the
 * vendor GATT service, fetches system info from the server, and then runs a command-by-command
 * exchange: handshake, set time, battery readings, log download and upload, then either code
 * transfer or log deletion. Progress and failures appear in one full-screen dialog. writeCmd sends
 * each command and records it in step; characteristicChanged posts step to mHandler when the key
 * replies, and handleMessage parses the reply and writes the next command. runToStep chooses what
 * follows the second handshake, and the mode flags from the launching intent choose between code
 * transfer, confirmation and time sync. Server replies come back on their own Handlers and rejoin
 * the same sequence through writeCmd or messages to mHandler.
 */
package com.mivador.acsysmobile;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivador.acsysmobile.data.CGSCodeList;
import com.mivador.acsysmobile.data.SCell;
import com.mivador.acsysmobile.data.SystemInfo;
import com.mivador.acsysmobile.service.bluetooth.BluetoothLeService;
import com.mivador.acsysmobile.service.bluetooth.GattAttributes;
import com.mivador.acsysmobile.service.bluetooth.GattStateCallback;
import com.mivador.acsysmobile.utils.BackPressHandler;
import com.mivador.acsysmobile.utils.BluetoothUtils;
import com.mivador.acsysmobile.utils.CommonUtils;
import com.mivador.acsysmobile.utils.EncodingUtils;
import com.mivador.acsysmobile.utils.EncryptDecrypt;
import com.mivador.acsysmobile.utils.InternetUtils;
import com.mivador.acsysmobile.utils.Logger;
import com.mivador.acsysmobile.utils.SystemUtility;
import com.mivador.acsysmobile.utils.UserKeyLog;
import com.mivador.acsysmobile.utils.ViewInject;
import com.mivador.acsysmobile.utils.WebServiceUtils;
import com.mivador.acsysmobile.utils.bluetooth.MoproCmdManager;
import com.mivador.acsysmobile.utils.bluetooth.UtilsHelper;
import com.mivador.acsysmobile.utils.bluetooth.encoder.EndCmd;
import com.mivador.acsysmobile.utils.bluetooth.encoder.GetAccessLogCmd;
import com.mivador.acsysmobile.utils.bluetooth.encoder.GetBatteryLevelCmd;
import com.mivador.acsysmobile.utils.bluetooth.encoder.HandShakeCmd;
import com.mivador.acsysmobile.utils.bluetooth.encoder.SetAccessCodeToKeyCmd;
import com.mivador.acsysmobile.utils.bluetooth.encoder.SetKeyTimeCmd;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The whole session lives in instance fields (step, counters, buffers, flags), so one activity
 * instance carries one key session from OK to finish.
 */
@SuppressWarnings("deprecation")
public class ActivityBleConnect extends AActivityBase {
    /**
     * Ten progress frames per colour. keyProgressProgress shows frame progress/10, so 30 % shows
     * the fourth frame. keyProgressStart picks red for confirmation requests and blue otherwise.
     */
    static final int[] RES_BLUE_KEY = {R.drawable.key_blue_1, R.drawable.key_blue_2, R.drawable.key_blue_3, R.drawable.key_blue_4, R.drawable.key_blue_5, R.drawable.key_blue_6, R.drawable.key_blue_7, R.drawable.key_blue_8, R.drawable.key_blue_9, R.drawable.key_blue_10};
    static final int[] RES_RED_KEY = {R.drawable.key_red_1, R.drawable.key_red_2, R.drawable.key_red_3, R.drawable.key_red_4, R.drawable.key_red_5, R.drawable.key_red_6, R.drawable.key_red_7, R.drawable.key_red_8, R.drawable.key_red_9, R.drawable.key_red_10};
    /**
     * Timeout in MS
     */
    private static final int TIME_OUT_INTERVAL = 45000;
    /**
     * Request code for the code-entry activity that startCGSPlusActivity opens.
     */
    public static final int CGS_ACTIVITY = 900;
    /**
     * Intent extra keys read in init. A non-empty address extra is also saved as the stored
     * Bluetooth address, which later launches without the extra fall back to.
     */
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    /**
     * Reply timeout. writeCmd arms TimeoutRunnable for 10 s after each command that expects an
     * answer.
     */
    private static final int TIME_OUT_INTERVAL_2 = 10 * 1000;
    private static final String TAG = "BLE_CONNECT";
    /**
     * pk0 and pk1 are the low and high bytes of the log-block counter sent with log requests, and
     * resetGetKeyLogVar restores 0x0E/0. GET_LOG_2, GET_LOG_3 and RE_GET_LOG_1 each add 2 to pk0
     * and carry into pk1 when pk0 wraps to 0. Read as one 16-bit value, the pair is 0x0E + 2 ×
     * round when the request for that round is written, for example 0x0472 at round 562.
     */
    private byte pk0 = 0x0E;
    private byte pk1 = 0;
    /**
     * Command last passed to writeCmd. handleMessage switches on it to interpret the reply. It is
     * set to -1 while codes are requested from the server, so replies arriving meanwhile match no
     * case.
     */
    private int step;
    // Command sequence to run after the handshake (20-29)
    private int runToStep = 0;
    /**
     * Set true only when the second handshake runs with runToStep 26. It lets SET_TIME_2 and
     * CONFIRM_GET_KEY_BATTERY go on to the next command; other runs stop there.
     */
    private boolean executeAllStep = false;
    /**
     * Created in init. Every runnable and message of the session is queued on it, so disconnectBLE
     * can drop them all at once.
     */
    private MessageHandler mHandler = null;
    /**
     * Lets only the first HANDSHAKE_1 reply move the dialog to 30 %. JUMP_TO_CGSCODE arms it
     * again.
     */
    private boolean isFirstHandshake = true;
    private String[] gpsInfo = {"", ""};
    /**
     * Server time from the system-info reply, sent to the key with SET_TIME_2.
     */
    private String serverTime;
    /**
     * Codes from the server. SET_CODE_1 writes the entry at setCodeCount.
     */
    private CGSCodeList cgsCodeList;
    /**
     * Written by isLogDataEmpty. It is true when the block that ended the log read was all 0xFF,
     * and dealWithLogs then pads the skipped blocks with 0xFF. An all-zero end leaves them zero
     * from the fresh buffer.
     */
    private boolean isAllFF = false;
    /**
     * First 5 decrypted bytes of the server's KeySysName, sent with the log upload.
     */
    private byte[] keySysName;
    /**
     * Index of the code being written. It rises after each confirmed code and returns to 0 after
     * the last one.
     */
    private int setCodeCount = 0;
    /**
     * Set on GATT connect and cleared only by a disconnect during the last scan window.
     * TimeoutRunnable reports a silent key only while it is true.
     */
    private boolean moproConnected = false;
    private boolean requestOpenCode = false;
    private boolean requestCloseCodeOfConfirm = false;
    private SCell scell;
    /**
     * Retry timing in milliseconds. ConnectRunnable reposts itself MIN_RETRY_INTERVAL, one second,
     * after each attempt.
     */
    static final int INC_RETRY_INTERVAL = 1000; // 1second
    static final int MAX_RETRY_INTERVAL = 3000; // 3seconds
    static final int MIN_RETRY_INTERVAL = 1000; // 1seconds
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set when END_COMMUNICATION is written. It is cleared when HANDSHAKE_1 is written or
     * answered, and on OK. onOverAllTimer reports a silent key only while it is false.
     */
    boolean isCommunicationEnded = false;
    /**
     * ConnectRunnable reports CONNECT_TIMEOUT once retryCount passes this value: on the 46th
     * attempt, about 45 s at one attempt per second.
     */
    static final int MAX_RETRY_COUNT = 45;
    int retryInterval = 0;
    /**
     * Connection retry loop. Each run drops and reopens the GATT connection to mDeviceAddress,
     * then reposts itself a second later. deviceConnect and the CONNECT_TIMEOUT branch end it
     * through stopConnectDevice.
     */
    public Runnable ConnectRunnable = new Runnable() {
        @Override
        public void run() {
            retryCount++;
            // The timeout message is only queued, so this run still reposts itself. The
            // CONNECT_TIMEOUT branch of handleMessage then removes the repost and resets
            // retryCount.
            if (retryCount > MAX_RETRY_COUNT) {
                Log.d(TAG, "timeout come in");
                mHandler.sendEmptyMessage(CONNECT_TIMEOUT);
            }
            // mBluetoothLeService is null until service binding completes. Attempts made before
            // then only count toward the limit.
            if (mBluetoothLeService != null) {
                mBluetoothLeService.disconnect();
                mBluetoothLeService.connect(mDeviceAddress);
            }
            retryInterval = (retryCount / 5 + 1) * INC_RETRY_INTERVAL;
            Logger.writeToSDFile("RETRY COUNT:" + retryCount + "::" + retryInterval);
            // On the fourth attempt a classic discovery starts as well; its receiver only logs the
            // addresses it finds.
            if (retryCount == 4) {//at the 4th retry, start scanning again
                startScanBLE();
            }
            if (retryInterval > MAX_RETRY_INTERVAL) {
                retryInterval = MAX_RETRY_INTERVAL;
            }

            if (retryInterval < MIN_RETRY_INTERVAL) {
                retryInterval = MIN_RETRY_INTERVAL;
            }

            // Removing first leaves a single pending copy, so a run started by another post does
            // not double the loop.
            mHandler.removeCallbacks(ConnectRunnable);
            mHandler.postDelayed(ConnectRunnable, MIN_RETRY_INTERVAL);
        }
    };
    /**
     * Full-screen dialog shown from OK until the session ends. Progress, failure and result views
     * are all swapped inside this one dialog.
     */
    private Dialog progressDialog;
    /**
     * Looked up in a dialog the first time it is needed and reused by later progress calls.
     */
    ImageView imgKeyPrg = null;
    TextView titleMsgTv = null;
    TextView titleProgressTv = null;
    TextView buttonTv = null;
    /**
     * Frame set chosen in keyProgressStart.
     */
    int[] imgKeyResId = null;
    /**
     * Status shown on the confirmation result screen. It is set true once the log passes its
     * checksum, then replaced by the status the upload reports.
     */
    boolean isConfirmationStatus = false;
    /**
     * Status shown on the time-sync result screen. It is set when the SET_TIME_2 reply arrives in
     * time-sync mode.
     */
    boolean isRTCUpdatedStatus = false;
    /**
     * Set once services are discovered and the system-info request starts. After that
     * onOverAllTimer does nothing, and OK clears it again.
     */
    boolean isBLEConnectWithApp = false;
    /**
     * Mode flags read from the launching intent under the K_AKBLE_* keys. Code transfer adds the
     * server code request and writing codes to the key.
     */
    boolean requestConfirmCommunication = false;
    boolean requestRTCTimeSync = false;
    boolean requestCodeTransfer = false;
    /**
     * Counts failed log checksums; the GET_LOG_2 case shows how retries and the failure follow
     * from it.
     */
    private int getLogErrCount = 0;
    /**
     * Set once the key battery confirm is handled. It is cleared on a key-block failure and in
     * startCGSPlusActivity.
     */
    boolean isKeyTimeUpdated = false;
    /**
     * 45-second guard that runs from OK until progress passes 0; see onOkClicked.
     */
    CountDownTimer mOverAllTimer;
    /**
     * Receiver for classic discovery broadcasts. It is created once and registered by
     * startScanBLE.
     */
    private PairingRequest mRequest = null;
    private IntentFilter mFilter = null;
    /**
     * The annotated view fields are also assigned with findViewById in initUIViews.
     */
    @ViewInject(id = R.id.mopro_tips)
    TextView tipTv;
    @ViewInject(id = R.id.ok_btn)
    LinearLayout confirmBtn;
    private boolean getGpsInfoSuccess = true;
    @ViewInject(id = R.id.mopro_help_layout)
    LinearLayout helpLayout;
    @ViewInject(id = R.id.request_layout)
    LinearLayout requestCloseCodeLayout;
    private int setCodeFailCount = 0;
    @ViewInject(id = R.id.txtTitlebar)
    TextView titleTv;
    List<UserKeyLog> logs;
    /**
     * Target device address, from the intent extra or the stored app data. onOkClicked does
     * nothing while it is empty.
     */
    private String mDeviceAddress;
    /**
     * Step names indexed by command value, used for logging.
     */
    private static final String[] STEP_NAMES = {"", "HANDSHAKE_1", "HANDSHAKE_2", "SET_TIME_1", "SET_TIME_2", "GET_MPRO_BATTERY", "GET_KEY_BATTERY", "GET_LOG_1", "GET_LOG_2", "GET_LOG_3",
            "SET_CODE_1", "", "END_COMMUNICATION", "RE_GET_LOG_1", "CONFIRM_GET_KEY_BATTERY", "JUMP_TO_CGSCODE", "LOADING_SYSTEM_INFO", "GET_CGSCODE", "CONNECT_TIMEOUT",
            "LOG_NOT_CORRECT", "GET_KEY_INFO_FAILURE", "GET_CGSCODE_FAILURE", "UPLOAD_KEY_LOG_FAILURE", "SET_CGSCODE_FAILURE", "KEY_NO_RESPONDING", "SET_CODE_CONFIRM",
            "UPLOAD_KEY_LOG_SUCCESS", "DELETE_ACCESS_CODE", "DELETE_CGSCODE_FAILURE", "", "", "SET_CGSCODE_FAILURE_BLCK", "", "", "", ""};
    /**
     * Command and message codes. Each value equals the index of its name in STEP_NAMES, which
     * writeCmd uses for logging.
     */
    private static final int HANDSHAKE_1 = 1;
    private static final int HANDSHAKE_2 = 2;
    private static final int SET_TIME_1 = 3;
    private static final int SET_TIME_2 = 4;
    private static final int GET_MPRO_BATTERY = 5;
    private static final int GET_KEY_BATTERY = 6;
    private static final int GET_LOG_1 = 7;
    private static final int GET_LOG_2 = 8;
    private static final int GET_LOG_3 = 9;
    private static final int SET_CODE_1 = 10;
    private static final int END_COMMUNICATION = 12;
    /**
     * Delay in ms before UPLOAD_KEY_LOG_SUCCESS is posted after a good log read.
     */
    public static final int TIME_UPLOAD = 2000;
    private static final int RE_GET_LOG_1 = 13;

    private static final int CONFIRM_GET_KEY_BATTERY = 14;
    private static final int JUMP_TO_CGSCODE = 15;
    private static final int LOADING_SYSTEM_INFO = 16;
    private static final int GET_CGSCODE = 17;
    private static final int CONNECT_TIMEOUT = 18;
    private static final int LOG_NOT_CORRECT = 19;
    private static final int GET_KEY_INFO_FAILURE = 20;
    private static final int GET_CGSCODE_FAILURE = 21;
    private static final int UPLOAD_KEY_LOG_FAILURE = 22;
    private static final int SET_CGSCODE_FAILURE = 23;
    private static final int KEY_NO_RESPONDING = 24;
    private static final int SET_CODE_CONFIRM = 25;
    private static final int UPLOAD_KEY_LOG_SUCCESS = 26;
    private static final int DELETE_ACCESS_CODE = 27;
    private static final int DELETE_CGSCODE_FAILURE = 28;
    private static final int SET_CGSCODE_FAILURE_BLCK = 31;
    /**
     * Intent extra keys for the three boolean mode flags read in init.
     */
    public static final String K_AKBLE_CONFIRM ="requestCloseCodeOfConfirm";
    public static final String K_AKBLE_TIMESYNC ="requestRTCTimeSync";
    public static final String K_AKBLE_CODETRANSFER ="requestCodeTransfer";
    /**
     * Message code posted by TimeoutRunnable. It is never passed to writeCmd.
     */
    private static final int CONFIRM_GET_KEY_BATTERY_TIMEOUT = 30;
    /**
     * Fallback remaining time in ms, and the starting value of TimerDown's countdown.
     */
    private static final int DEFAULT_TIME = 600000;//10min
    private BluetoothLeService mBluetoothLeService;
    /**
     * Characteristics of the vendor service, keyed by UUID. The map is null until
     * discoveredService, so writeCmd throws and only logs before then.
     */
    private Map<UUID, BluetoothGattCharacteristic> mGattCharacteristics;
    /**
     * Latest reply from the key. writeCmd nulls it for commands that expect an answer, so null
     * means still waiting.
     */
    private byte[] cmdBackData;
    /**
     * Index of the 16-byte log block being stored. Blocks 0 to 562 fill logArray.
     */
    private int round = 0;
    /**
     * 563 blocks × 16 bytes = 9008 bytes.
     */
    private byte[] logArray = new byte[9008];
    /**
     * Round at which an empty block ended the read. dealWithLogs pads from the block after it.
     */
    private int tempRound = 0;
    /**
     * Number of error replies answered with a fresh handshake so far; see the top of
     * handleMessage.
     */
    private int handshakeCount = 0;
    /**
     * Number of failed delete attempts. The third failure shows an error.
     */
    private int deleteCodeCount = 0;
    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };
    private int retryCount;
    /**
     * Posted when a scan finds mDeviceAddress. It installs the GATT callback and starts the
     * connect loop.
     */
    public Runnable BleCallbackRunnable = new Runnable() {

        @Override
        public void run() {
            mBluetoothLeService.setGattCallback(stateCallback);
            startConnectDevice();
            mHandler.removeCallbacks(BleCallbackRunnable);
        }
    };
    /**
     * Acts only while a scan window is open and the address matches. It then cancels both scan
     * runnables, so no scan timeout follows.
     */
    BluetoothAdapter.LeScanCallback BleScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Logger.d(TAG, "BleScanCallbackdevice Addr:" + device.getAddress());
            if (startScan && !TextUtils.isEmpty(mDeviceAddress) && mDeviceAddress.equals(device.getAddress())) {
                mHandler.removeCallbacks(StartScanRunnable);
                mHandler.removeCallbacks(StopScanRunnable);
                mHandler.post(BleCallbackRunnable);
                BluetoothUtils.getBleAdapter(ActivityBleConnect.this).stopLeScan(BleScanCallback);
            }
        }
    };
    /**
     * Opens a scan window; StopScanRunnable closes it after TIME_OUT_INTERVAL.
     */
    public Runnable StartScanRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.d(TAG, "StartScanRunnable");
            startScan = true;
            BluetoothUtils.getBleAdapter(ActivityBleConnect.this).startLeScan(BleScanCallback);
            mHandler.removeCallbacks(StartScanRunnable);
        }
    };
    /**
     * Number of scan windows restarted so far. It is reset to 0 when the last window times out.
     */
    int count = 0;
    boolean startScan = false;
    /**
     * Closes a scan window and opens another while count is under 2. Scanning therefore spans
     * three 45-second windows: count goes 0, 1, 2, and the third close reports CONNECT_TIMEOUT.
     */
    public Runnable StopScanRunnable = new Runnable() {
        @Override
        public void run() {
            startScan = false;
            BluetoothUtils.getBleAdapter(ActivityBleConnect.this).stopLeScan(BleScanCallback);
            mHandler.removeCallbacks(StopScanRunnable);
            Logger.d(TAG, "StopScanRunnable");
            if (count < 2) {
                mHandler.post(StartScanRunnable);
                mHandler.postDelayed(StopScanRunnable, TIME_OUT_INTERVAL);
                count++;
            } else {
                mHandler.sendEmptyMessage(CONNECT_TIMEOUT);
                count = 0;
            }
        }
    };
    /**
     * GATT events from BluetoothLeService. discoveredService starts the command sequence, and
     * characteristicChanged feeds each reply into it.
     */
    public GattStateCallback stateCallback = new GattStateCallback() {
        @Override
        public void deviceConnect() {
            Logger.d(TAG, "deviceConnect");
            // Once connected, the retry loop stops. The exchange itself waits for service
            // discovery.
            moproConnected = true;
            stopConnectDevice();
        }

        @Override
        public void deviceDisconnect() {
            Logger.d(TAG, "deviceDisconnect");
            // A drop counts as a timeout only during the last scan window, when count is 2. Drops
            // at other times are only logged.
            if (count >= 2) {
                moproConnected = false;
                mHandler.sendEmptyMessage(CONNECT_TIMEOUT);
            }
        }

        // Read results and write outcomes are only logged; replies come through
        // characteristicChanged.
        @Override
        public void successfulRead(BluetoothGattCharacteristic characteristic) {
            Logger.d(TAG, "successfulRead ");
            byte[] data = characteristic.getValue();
            if (data != null) {
                String s = new String(data);
                System.out.println(s);
                Logger.d(TAG, s);
            }
        }

        @Override
        public void failedRead() {
            Logger.d(TAG, "failedRead");
        }

        @Override
        public void successfulWrite() {
            Logger.d(TAG, "successfulWrite");
        }

        @Override
        public void failedWrite() {
            Logger.d(TAG, "failedWrite");
        }

        @Override
        public void discoveredService() {
            Logger.d(TAG, "discoveredService");
            // Only the vendor service is mapped. Characteristics of other services are skipped.
            List<BluetoothGattService> gattServices = mBluetoothLeService.getSupportedGattServices();
            mGattCharacteristics = new HashMap<>();
            int property;
            for (BluetoothGattService gattService : gattServices) {
                if (!gattService.getUuid().equals(GattAttributes.MIVADOR_SERVICE_UUID)) {
                    continue;
                }
                Logger.d(TAG, "service uuid:" + gattService.getUuid());
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    Logger.d(TAG, "characteristic uuid:" + gattCharacteristic.getUuid() + "property:" + gattCharacteristic.getProperties());
                    mGattCharacteristics.put(gattCharacteristic.getUuid(), gattCharacteristic);
                    if (gattCharacteristic.getUuid().equals(GattAttributes.MIVADOR_READ_UUID)) {
                        // Notifications are turned on for the read characteristic, because the
                        // key's replies arrive through characteristicChanged.
                        property = gattCharacteristic.getProperties() | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
                        if (property > 0) {//notify
                            mBluetoothLeService.setCharacteristicNotification(gattCharacteristic, true);
                            Log.d(TAG, "characteristic uuid:" + gattCharacteristic.getUuid() + "notify true");
                        } else {
                            Log.d(TAG, "characteristic uuid:" + gattCharacteristic.getUuid() + "notify false");
                        }
                    }
                    for (BluetoothGattDescriptor descriptor : gattCharacteristic.getDescriptors()) {
                        Log.d(TAG, "descriptors uuid:" + descriptor.getUuid());
                    }
                }
                // Only the first service with MIVADOR_SERVICE_UUID is mapped.
                break;
            }
            // System info is requested 50 ms after discovery, through mHandler. Its reply sends
            // the first handshake.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestSystemInfoFromServer();
                }
            }, 50);
        }

        @Override
        public void characteristicChanged(BluetoothGattCharacteristic characteristic) {
            Logger.d(TAG, "characteristicChanged");
            // The reply is taken from the mapped read characteristic. The message carries only
            // step, and handleMessage reads the bytes from cmdBackData.
            cmdBackData = mGattCharacteristics.get(GattAttributes.MIVADOR_READ_UUID).getValue();
            if (cmdBackData != null) {
                // A reply cancels the 10-second timeout that writeCmd armed.
                mHandler.removeCallbacks(TimeoutRunnable);
                Logger.writeComm("K=>" + Logger.getByteValue(cmdBackData));
                UtilsHelper.printHexString(TAG, "FROM KEY:", cmdBackData);
                mHandler.sendEmptyMessage(step);
            }
        }
    };
    /**
     * Fires 10 s after a command that expects an answer. If no reply has set cmdBackData and the
     * device is connected, the key is reported as not responding.
     */
    public Runnable TimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "timeout runnable" + "moproConnected" + moproConnected + (cmdBackData == null ? "empty" : "no empty"));
            if (cmdBackData == null && moproConnected) {
                Log.d(TAG, "come in timeout runnable");
                mHandler.sendEmptyMessage(CONFIRM_GET_KEY_BATTERY_TIMEOUT);
            }
            mHandler.removeCallbacks(TimeoutRunnable);
        }
    };
    /**
     * -1 means no failure is shown. showFailMessage sets it to the failure's type, which then
     * blocks later progress updates and decides what OK does.
     */
    public int currentMessageType = -1;
    /**
     * Remaining code validity in ms, stored for the success screen. It is set from the server's
     * remaining time, then reset to 600000 and counted down by TimerDown.
     */
    private int time;
    WebServiceUtils mWSCGSCode = null;
    /**
     * Operation type of the last code request, O by default. requestCGSCode overwrites it, and
     * onCGSCodeRequestSuccess stores it with setLastOperation.
     */
    String mCGSRequestType = "O";
    /**
     * Passed to the code-entry activity. It is set after a code response is parsed.
     */
    public boolean hasCGSCode=false;
    /**
     * Runs on mHandler for every message. When a reply is present, error tokens are checked first.
     * Then the case for step, not message.what, parses the reply and writes the next command.
     * After the switch, message.what picks the events that do not depend on step: server results,
     * timeouts and the upload outcome.
     */
    public void handleMessage(Message message) {
        Logger.writeToSDFile("handleMessage " + message.what);
        Logger.writeToSDFile("step " + step);
        Logger.writeToSDFile("runToStep " + runToStep);
        boolean uploadResult;
        if (cmdBackData != null) {
            // The first 7 payload bytes are compared with the key's error tokens. payloadOf
            // zero-fills short replies, so a short reply never matches.
            byte[] tmp = payloadOf(cmdBackData, 7);

            if (EncodingUtils.getAsciiString(tmp).equals("HANDERR") || EncodingUtils.getAsciiString(tmp).equals("KEY_ERR") ||
                    EncodingUtils.getAsciiString(tmp).equals("LOGSERR") || EncodingUtils.getAsciiString(tmp).equals("BATTERR") ||
                    EncodingUtils.getAsciiString(tmp).equals("CODEERR")) {
                // An error reply restarts at HANDSHAKE_1 with runToStep unchanged, so the same
                // branch resumes. handshakeCount runs 0 to 3 over four retries; the fifth error,
                // at count 4, resets it and reports the key as not responding.
                if (handshakeCount > 3) {
                    handshakeCount = 0;
                    onKeyNoResponding();
                } else {
                    writeCmd(HANDSHAKE_1);
                    handshakeCount++;
                }
                return;
            }
        }
        if (cmdBackData != null) {
            switch (step) {
                case HANDSHAKE_1:
                    isCommunicationEnded = false;
                    Logger.d(TAG, "HANDSHAKE_1");
                    if (isFirstHandshake) {
                        updateScheduleDialog(getResources().getString(R.string.mopro_step_handshake), 30);
                        isFirstHandshake = false;
                    }
                    UtilsHelper.printHexString(TAG, "return handshake1 data:", cmdBackData);
                    // HANDSHAKE_2 is sent only when the first reply is accepted; otherwise nothing
                    // further is written for this reply.
                    uploadResult = HandShakeCmd.dealWithHandShakeCmd(HandShakeCmd.STEP.ONE, cmdBackData);
                    if (uploadResult) {
                        writeCmd(HANDSHAKE_2);
                    }
                    break;
                case HANDSHAKE_2:
                    Logger.d(TAG, "HANDSHAKE_2");
                    UtilsHelper.printHexString(TAG, "return handshake2 data:", cmdBackData);
                    Logger.d(TAG, "uploadResult:" + HandShakeCmd.dealWithHandShakeCmd(HandShakeCmd.STEP.THREE, cmdBackData));
                    uploadResult = HandShakeCmd.dealWithHandShakeCmd(HandShakeCmd.STEP.THREE, cmdBackData);
                    // runToStep chooses what follows the handshake: 20 set time, 21 and 22 battery
                    // reads, 23 a fresh log read from block 0, 24 a re-read from the current
                    // counter, 25 write codes, 26 the full sequence, 27 end, 28 the log step
                    // before deletion, 29 delete. UPLOAD_KEY_LOG_SUCCESS and
                    // DELETE_CGSCODE_FAILURE are compared here only for their values, 26 and 28.
                    if (uploadResult) {
                        executeAllStep = false;
                        if (runToStep == 20) {
                            writeCmd(SET_TIME_1);
                        } else if (runToStep == 21) {
                            writeCmd(GET_MPRO_BATTERY);
                        } else if (runToStep == 22) {
                            writeCmd(GET_KEY_BATTERY);
                        } else if (runToStep == 23) {
                            resetGetKeyLogVar();
                            writeCmd(GET_LOG_1);
                        } else if (runToStep == 24) {
                            writeCmd(RE_GET_LOG_1);
                        } else if (runToStep == 25) {
                            updateScheduleDialog(getResources().getString(R.string.mopro_step_set_code), 95);
                            writeCmd(SET_CODE_1);
                        } else if (runToStep == UPLOAD_KEY_LOG_SUCCESS) {
                            executeAllStep = true;
                            resetGetKeyLogVar();
                            writeCmd(SET_TIME_1);
                        } else if (runToStep == 27) {
                            writeCmd(END_COMMUNICATION);
                        } else if (runToStep == DELETE_CGSCODE_FAILURE) {
                            writeCmd(GET_LOG_1);
                        } else if (runToStep == 29) {
                            writeCmd(DELETE_ACCESS_CODE);
                        }
                    }
                    break;
                case SET_TIME_1:
                    Logger.d(TAG, "SET_TIME_1");
                    updateScheduleDialog(getResources().getString(R.string.mopro_step_set_time), 40);
                    UtilsHelper.printHexString(TAG, "return get set time first data:", cmdBackData);
                    uploadResult = SetKeyTimeCmd.dealWithSetTimeCmd(SetKeyTimeCmd.STEP.ONE, cmdBackData);
                    if (uploadResult) {
                        writeCmd(SET_TIME_2);
                    }
                    break;
                case SET_TIME_2:
                    Logger.d(TAG, "SET_TIME_2");
                    UtilsHelper.printHexString(TAG, "return get set time second data:", cmdBackData);
                    if(requestRTCTimeSync){// requesting rtc sync, don't proceed to battery level
                        // In time-sync mode the reply itself is the result. It is not parsed; the
                        // result screen shows success and the session ends.
                        isRTCUpdatedStatus = true;
                        endCommunication(true);
                        return;
                    }
                    uploadResult = SetKeyTimeCmd.dealWithSetTimeCmd(SetKeyTimeCmd.STEP.TWO, cmdBackData);
                    // Without executeAllStep, as in a runToStep 20 run, the sequence stops here
                    // and nothing more is written.
                    if (uploadResult && executeAllStep) {
                        writeCmd(GET_MPRO_BATTERY);
                    }
                    break;
                case GET_MPRO_BATTERY:
                    Logger.d(TAG, "GET_MPRO_BATTERY");
                    updateScheduleDialog(getResources().getString(R.string.mopro_step_get_mopro_status), 50);
                    UtilsHelper.printHexString(TAG, "return get mopro battery data:", cmdBackData);
                    uploadResult = GetBatteryLevelCmd.dealWithGetBatteryLevelCmd(GetBatteryLevelCmd.STEP.ONE, cmdBackData);
                    if (uploadResult) {
                        writeCmd(GET_KEY_BATTERY);
                    }
                    break;
                case GET_KEY_BATTERY:
                    Logger.d(TAG, "GET_KEY_BATTERY");
                    updateScheduleDialog(getResources().getString(R.string.mopro_step_get_key_status), 60);
                    UtilsHelper.printHexString(TAG, "return get key battery data:", cmdBackData);
                    // The battery reply is also parsed as a code reply to read the key's block
                    // counter. In code-transfer mode, errorTime 3 shows the key-blocked failure
                    // and ends the session before any battery handling.
                    boolean uploadResult1 = SetAccessCodeToKeyCmd.dealWithSetAccessCodeCmd(cmdBackData);

                        if (uploadResult1) {
                            Logger.d(TAG, "key error time:" + SetAccessCodeToKeyCmd.errorTime + "result:" + SetAccessCodeToKeyCmd.result);
                        if (SetAccessCodeToKeyCmd.errorTime == 3 && requestCodeTransfer) {
                            isKeyTimeUpdated = false;
                            showFailMessage(getResources().getString(R.string.mopro_dialog_key_block), SET_CGSCODE_FAILURE_BLCK);
                            endCommunication(false);
                            return;
                        }
                    }
                    // The key data and the confirm are sent whatever the parse returns.
                    // CONFIRM_GET_KEY_BATTERY expects no reply, so a message self-posted 200 ms
                    // later runs its case while this reply is still in cmdBackData.
                    uploadResult = GetBatteryLevelCmd.dealWithGetBatteryLevelCmd(GetBatteryLevelCmd.STEP.TWO, cmdBackData);
                    if (uploadResult && requestCodeTransfer) {
                        GetBatteryLevelCmd.keyData = payloadOf(cmdBackData, 16);
                        writeCmd(CONFIRM_GET_KEY_BATTERY);
                        mHandler.sendEmptyMessageDelayed(CONFIRM_GET_KEY_BATTERY, 200);
                    } else {
                        GetBatteryLevelCmd.keyData = payloadOf(cmdBackData, 16);

                        writeCmd(CONFIRM_GET_KEY_BATTERY);
                        mHandler.sendEmptyMessageDelayed(CONFIRM_GET_KEY_BATTERY, 200);
                    }
                    break;
                case CONFIRM_GET_KEY_BATTERY:
                    Logger.d(TAG, "CONFIRM_GET_KEY_BATTERY");
                    // Only the full sequence, or a pending close-code confirmation, goes on to the
                    // log read; other runs stop here.
                    isKeyTimeUpdated = true;
                    if (executeAllStep) {
                        writeCmd(GET_LOG_1);
                    } else if (requestCloseCodeOfConfirm) {
                        writeCmd(GET_LOG_1);
                    }
                    break;
                case GET_LOG_1:
                    Logger.d(TAG, "GET_LOG_1");
                    Logger.d(TAG, "round=" + round);
                    // With runToStep 28 the first block is not stored. Its 16 payload bytes are
                    // kept in GetAccessLogCmd.logData; 200 ms later GET_LOG_3 is written and its
                    // case self-posted, since that command expects no reply.
                    if (runToStep == DELETE_CGSCODE_FAILURE) {
                        if (hasPayload(cmdBackData, 16) && cmdBackData[2] == 'R') {
                            byte[] data = new byte[16];
                            System.arraycopy(cmdBackData, 3, data, 0, data.length);
                            GetAccessLogCmd.logData = data;
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    writeCmd(GET_LOG_3);
                                    mHandler.sendEmptyMessageDelayed(GET_LOG_3, 200);
                                }
                            }, 200);
                        }
                    } else {
                        updateScheduleDialog(getResources().getString(R.string.mopro_step_get_key_log), 70);
                        // A reply counts only with a 16-byte payload and an 'R' at index 2. The
                        // block is stored at offset round × 16 in logArray.
                        if (hasPayload(cmdBackData, 16) && cmdBackData[2] == 'R' && round < 562) {
                            System.arraycopy(cmdBackData, 3, logArray, round * 16, 16);
                            // An all-zero or all-0xFF block marks the end of the stored records.
                            // round jumps to 561 and the counter to 0x0470, so the next GET_LOG_2
                            // asks for the final block 562 (counter 0x0472) and the blocks in
                            // between are skipped.
                            if (isLogDataEmpty(cmdBackData)) {
                                tempRound = round;
                                pk0 = (byte) 0x70;
                                pk1 = 0x04;
                                round = 561;
                            }
                            writeCmd(GET_LOG_2);
                        }
                    }
                    break;

                case GET_LOG_2:
                    // round counts the reply to the GET_LOG_2 just sent, so it is raised before
                    // the block is stored.
                    round++;
                    if (hasPayload(cmdBackData, 16) && cmdBackData[2] == 'R' && round < 562) {
                        System.arraycopy(cmdBackData, 3, logArray, round * 16, 16);
                        if (isLogDataEmpty(cmdBackData)) {
                            tempRound = round;
                            pk0 = (byte) 0x70;
                            pk1 = 0x04;
                            round = 561;
                        }
                        writeCmd(GET_LOG_2);
                        Logger.d(TAG, "round:" + round);
                        // Progress moves from 70 toward 79 during the read: round 57 shows 71 and
                        // round 561 shows 79.
                        updateScheduleDialog(getResources().getString(R.string.mopro_step_get_key_log), 70 + round / 57);
                    } else if (hasPayload(cmdBackData, 16) && cmdBackData[2] == 'R' && round == 562) {
                        System.arraycopy(cmdBackData, 3, logArray, round * 16, 16);
                        Logger.d(TAG, "round:" + round);

                        // Fills the skipped blocks with 0xFF when the read ended on an all-0xFF
                        // block.
                        dealWithLogs();

                        try {
                            // The checked buffer is cut into 1000 records of 9 bytes, so it must
                            // hold at least 9000 bytes. An exception here counts as a bad log, so
                            // the log is read again and nothing goes on as if it had been saved.
                            byte[] real = UtilsHelper.verifyMultiplePackCheckSum(logArray);
                            if (UtilsHelper.verifyLogFlag) {
                                List<byte[]> packs = new ArrayList<byte[]>();
                                for (int i = 0; i < 1000; i++) {
                                    byte[] value = new byte[9];
                                    System.arraycopy(real, i * 9, value, 0, 9);
                                    packs.add(value);
                                }
                                // Parsed records are written to the log file only if at least one
                                // is valid. The XML form is printed to standard output.
                                List<UserKeyLog> logs = UtilsHelper.getValidUserKeyLogs(packs);
                                if (logs.size() > 0)
                                    UtilsHelper.createUserKeyLogFile(logs);
                                System.out.println(UtilsHelper.convertUserKeyLogsToXml(logs));
                            } else {
                                System.out.println("getUserKeyLogsConfirm: at get log result is not correct");
                            }
                        } catch (Exception exp) {
                            exp.printStackTrace();
                            UtilsHelper.verifyLogFlag = false;
                        }
                        updateScheduleDialog(getResources().getString(R.string.mopro_step_get_key_log), 80);
                        Logger.writeToSDFile("UtilsHelper.verifyLogFlag : " + UtilsHelper.verifyLogFlag);
                        // A good read sets the confirmation status true and uploads the log file
                        // if one exists. UPLOAD_KEY_LOG_SUCCESS is posted 2 s later either way;
                        // the upload's own response only updates the status fields.
                        if (UtilsHelper.verifyLogFlag) {
                            updateScheduleDialog(getResources().getString(R.string.mopro_step_upload_log), 80);
                            tipTv.setText(getString(R.string.mopro_connect_un_plug_key));
                            helpLayout.setVisibility(View.GONE);
                            isConfirmationStatus = true;
                            if (isLogFileExist()) {
                                Logger.writeToSDFile("isLogFileExist : TRUE");
                                requestUploadingLogs(0);
                                onAfterUploadLogRequest(UPLOAD_KEY_LOG_SUCCESS, null, TIME_UPLOAD);
                            } else {
                                onAfterUploadLogRequest(UPLOAD_KEY_LOG_SUCCESS, null, TIME_UPLOAD);
                            }
                        } else {
                            // A bad checksum re-reads the log through a new handshake with
                            // runToStep 23. getLogErrCount is raised after this check, so counts
                            // 0, 1 and 2 retry. The fourth bad read, at count 3, shows
                            // LOG_NOT_CORRECT and leaves the count at 1.
                            if (getLogErrCount > 2) {
                                Logger.writeToSDFile(getResources().getString(R.string.mopro_get_log_fail));
                                showFailMessage(getResources().getString(R.string.mopro_get_log_fail), LOG_NOT_CORRECT);
                                getLogErrCount = 0;
                            } else {
                                runToStep = 23;
                                writeCmd(HANDSHAKE_1);
                            }
                            getLogErrCount++;

                        }
                    }
                    break;
                case GET_LOG_3:
                    Log.d(TAG, "request sever");
                    // In code-transfer mode the codes are requested from the server, and step
                    // becomes -1 so notifications arriving meanwhile match no case. Otherwise the
                    // delete command is written and endCommunication closes the session.
                    if (requestCodeTransfer) {
                        requestCGSCodeFromServer();
                        step = -1;
                    }else {
                        writeCmd(DELETE_ACCESS_CODE);
                        endCommunication(true);
                    }
                    break;
                case END_COMMUNICATION:
                    Logger.d(TAG, "END_COMMUNICATION");
                    UtilsHelper.printHexString(TAG, "return end data:", cmdBackData);
                    EndCmd.checkEndCmd(cmdBackData, (byte) -87);
                    break;
                case SET_CODE_1:
                    Logger.d(TAG, "SET_CODE_1");
                    UtilsHelper.printHexString(TAG, "return set code1 data:", cmdBackData);
                    uploadResult = SetAccessCodeToKeyCmd.dealWithSetAccessCodeCmd(cmdBackData);
                    if (uploadResult) {
                        Logger.writeToSDFile("BLCK:" + SetAccessCodeToKeyCmd.errorTime + "," + "RESULT:" + SetAccessCodeToKeyCmd.result);
                        // ACK for the code at setCodeCount. For the last code, the final confirm
                        // is written and the session ends. Otherwise the confirm is written, and a
                        // SET_CODE_CONFIRM self-posted 100 ms later raises setCodeCount and writes
                        // the next code. With three codes, indexes 0 and 1 take the second path
                        // and index 2 the first.
                        if (SetAccessCodeToKeyCmd.result.equals("ACK")) {
                            if (setCodeCount == cgsCodeList.getList().length - 1) {
                                SetAccessCodeToKeyCmd.codeData = payloadOf(cmdBackData, 16);
                                writeCmd(SET_CODE_CONFIRM);
                                // endCommunication(false) keeps the dialog open. The stored
                                // operation then advances the site state: O becomes C, and C
                                // becomes CI.
                                endCommunication(false);
                                setCodeCount = 0;
                                tipTv.setText(getString(R.string.mopro_connect_un_plug_key));
                                String ope = getAppData("com.mivador.Operation");
                                if (ope.equals("O")) {
                                    ActivityCheckIn.setSiteInfo(this,null,"C");
                                } else if (ope.equals("C")) {
                                    ActivityCheckIn.setSiteInfo(this,null,"CI");
                                }
                                showKeySuccessScreen();
                                // showKeySuccessScreen has already stored time before this countdown
                                // starts.
                                TimerDown();
                            } else {
                                Logger.d(TAG, "send confirm set code");
                                SetAccessCodeToKeyCmd.codeData = payloadOf(cmdBackData, 16);
                                writeCmd(SET_CODE_CONFIRM);
                                mHandler.sendEmptyMessageDelayed(SET_CODE_CONFIRM, 100);
                            }
                        } else {
                            // A refused code with errorTime 3 shows the key-blocked failure and
                            // ends the session. Any other refusal shows SET_CGSCODE_FAILURE, whose
                            // OK opens the code-entry screen outside confirmation and time-sync
                            // modes.
                            if (SetAccessCodeToKeyCmd.errorTime == 3) {
                                isKeyTimeUpdated = false;
                                showFailMessage(getResources().getString(R.string.mopro_dialog_key_block), SET_CGSCODE_FAILURE_BLCK);
                                endCommunication(false);
                            } else {
                                setCodeFailCount = 3;
                                showFailMessage(getResources().getString(R.string.mopro_dialog_set_code_fail_3), SET_CGSCODE_FAILURE);
                            }
                        }
                    }
                    break;
                case SET_CODE_CONFIRM:
                    Logger.d(TAG, "SET_CODE_CONFIRM");
                    // Runs from the message self-posted in SET_CODE_1, because the confirm expects
                    // no reply.
                    ++setCodeCount;
                    writeCmd(SET_CODE_1);
                    break;
                case DELETE_ACCESS_CODE:
                    UtilsHelper.printHexString(TAG, "return delete access code data:", cmdBackData);
                    // A successful delete starts a fresh log read from block 0. A failed delete is
                    // retried twice more, and the third failure shows DELETE_CGSCODE_FAILURE.
                    boolean deleteResult = SetAccessCodeToKeyCmd.dealWithDeleteCodeCmd(cmdBackData);
                    if (deleteResult) {
                        resetGetKeyLogVar();
                        writeCmd(GET_LOG_1);
                    } else {
                        deleteCodeCount++;
                        if (deleteCodeCount < 3)
                            writeCmd(DELETE_ACCESS_CODE);
                        else {
                            showFailMessage(getResources().getString(R.string.mopro_dialog_delete_code_fail), DELETE_CGSCODE_FAILURE);
                            deleteCodeCount = 0;
                        }
                    }
                    break;
            }
        }
        // The events below arrive as message.what from server calls, timeouts and the upload
        // delay, whatever step holds.
        if (message.what == JUMP_TO_CGSCODE) {
            isFirstHandshake = true;
            Logger.d(TAG, "jump");
            showKeySuccessScreen();

        } else if (message.what == LOADING_SYSTEM_INFO) {
            // arg1 1 means progress; any other value is a failure whose text is in obj.
            if (message.arg1 == 1) {
                updateScheduleDialog(getResources().getString(R.string.mopro_step_get_key_info_from_server), 10);
            } else {
                showFailMessage((String) message.obj, GET_KEY_INFO_FAILURE);
            }
        } else if (message.what == GET_CGSCODE) {
            if (message.arg1 == 1) {
                updateScheduleDialog(getResources().getString(R.string.mopro_step_get_cgscode), 90);
            } else {
                // Type -1 leaves currentMessageType at -1, so this failure does not block later
                // progress updates or failures.
                showFailMessage((String) (message.obj), -1);
            }
        } else if (message.what == CONNECT_TIMEOUT) {
            stopConnectDevice();
            onFailedToConnectAKBLE();
        } else if (message.what == UPLOAD_KEY_LOG_FAILURE) {
            // In code-transfer mode the code request goes ahead even after a failed upload;
            // otherwise the session ends.
            if (requestCodeTransfer) {
                requestCGSCodeFromServer();
            } else {
                endCommunication(true);
            }
        } else if (message.what == UPLOAD_KEY_LOG_SUCCESS) {
            // Without code transfer, a second handshake with runToStep 28 takes the GET_LOG_1 and
            // GET_LOG_3 path and then writes the delete command.
            if (requestCodeTransfer) {
                requestCGSCodeFromServer();
                step = -1;
            } else {
                updateScheduleDialog(getResources().getString(R.string.mopro_step_delete_key_log), 85);
                runToStep = DELETE_CGSCODE_FAILURE;
                writeCmd(HANDSHAKE_1);
            }
        } else if (message.what == CONFIRM_GET_KEY_BATTERY_TIMEOUT) {
            onKeyNoResponding();
        }
    }

    /**
     * Shows the connection failure with type CONNECT_TIMEOUT. Confirmation and time sync use the
     * first message text, code transfer the second.
     */
    private void onFailedToConnectAKBLE(){
        clearInitialHandler();
        if (requestConfirmCommunication || requestRTCTimeSync) {
            showFailMessage(getResources().getString(R.string.mopro_dialog_message_1),CONNECT_TIMEOUT);
        } else {
            showFailMessage(getResources().getString(R.string.mopro_dialog_message_2),CONNECT_TIMEOUT);
        }
    }
    /**
     * A silent key is also shown with type CONNECT_TIMEOUT, so its OK follows that branch in
     * showFailMessage.
     */
    private void onKeyNoResponding(){
        clearInitialHandler();
        onFailedToConnectAKBLE();
    }

    /**
     * Ends the session. In confirmation or time-sync mode the dialog stays and switches to the
     * result view. Otherwise showDialog true dismisses it and false keeps it, as after the last
     * code, where the success screen follows. disconnectBLE then sends END and closes the
     * connection.
     */
    public void endCommunication(boolean showDialog) {
        Logger.writeToSDFile("END-COMMUNICATION");
        if (mHandler != null) {
            if (requestConfirmCommunication || requestRTCTimeSync){ //check if requestConfirmCommunication
                if(progressDialog!=null){
                    keyProgressStop(progressDialog);
                }
            }else {
                if(showDialog) {
                    dismissDialog();
                }
            }
            disconnectBLE();
        }
    }
    /**
     * Cancels the 45-second guard. It does nothing when the guard is already gone.
     */
    public void clearInitialHandler(){
        if (mOverAllTimer != null) {
            mOverAllTimer.cancel();
            mOverAllTimer = null;
        }
    }
    /**
     * Drops every queued runnable and message on mHandler: the connect loop, the reply timeout and
     * pending self-posted steps. It writes END after 500 ms, then disconnects and closes the GATT
     * connection 1 s after that. Anything posted after this call, such as the finish in
     * showKeySuccessScreen, still runs.
     */
    public void disconnectBLE(){
        clearInitialHandler();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    writeCmd(END_COMMUNICATION);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mBluetoothLeService != null) {
                                mBluetoothLeService.disconnect();
                                mBluetoothLeService.close();
                            }
                        }
                    }, 1000);
                }
            }, 500);
        }
    }

    /**
     * True for an all-zero or all-0xFF 16-byte payload, and records which one in isAllFF for
     * dealWithLogs.
     */
    public boolean isLogDataEmpty(byte[] data) {
        UtilsHelper.printHexString("data", "log data", data);
        byte[] log = payloadOf(data, 16);
        UtilsHelper.printHexString("data", "logData data", log);
        byte[] allFF = new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
                (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
        if (Arrays.equals(log, new byte[]{0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0})) {
            isAllFF = false;
            return true;
        } else if (Arrays.equals(log, allFF)) {
            isAllFF = true;
            return true;
        }
        return false;
    }

    /**
     * Replies start with a 3-byte header, so a 16-byte payload needs a reply of at least 19 bytes.
     */
    private static boolean hasPayload(byte[] data, int length) {
        return data != null && data.length >= 3 + length;
    }

    /**
     * Copies up to length bytes from offset 3 into a zero-filled array of exactly length. A
     * 10-byte reply with length 16 gives 7 bytes followed by 9 zeros; null, or a reply of 3 bytes
     * or fewer, gives all zeros.
     */
    private static byte[] payloadOf(byte[] data, int length) {
        byte[] payload = new byte[length];
        if (data != null && data.length > 3) {
            System.arraycopy(data, 3, payload, 0, Math.min(length, data.length - 3));
        }
        return payload;
    }

    /**
     * Pads blocks tempRound+1 through 561 with 0xFF when the read ended on an all-0xFF block.
     * Block 562 keeps the last reply.
     */
    public void dealWithLogs(){
        if(isAllFF){
            byte[] allFF = new byte[]{(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,
                    (byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff};
            for(int i=tempRound+1;i<562;i++){
                System.arraycopy(allFF,0,logArray,i*16,16);
            }
        }
    }

    /**
     * Checks whether keylog.xml exists under the key-log path; an upload is requested only if it
     * does.
     */
    public boolean isLogFileExist() {
        return new File(CommonUtils.getUserKeyLogPath() + "keylog.xml").exists();
    }

    /**
     * Resets the block counter to 0x0E/0 and round to 0, and allocates a fresh zeroed buffer. Call
     * it before any log read that must start at block 0.
     */
    public void resetGetKeyLogVar() {
        pk0 = 0x0E;
        pk1 = 0;
        round = 0;
        logArray = new byte[9008];
    }

    /**
     * Starts the retry loop at once; stopConnectDevice ends it.
     */
    public void startConnectDevice() {
        mHandler.post(ConnectRunnable);
    }
    
    /**
     * Removes the pending retry and resets retryCount, so the next start again allows 45 attempts.
     */
    public void stopConnectDevice() {
        mHandler.removeCallbacks(ConnectRunnable);
        retryCount = 0;
    }
    /**
     * Opens a scan window and schedules its close after 45 s. BleScanCallback starts the connect
     * loop if the device is seen.
     */
    public void retryConnectDevice() {
        retryCount = 0;
        mHandler.post(StartScanRunnable);
        mHandler.postDelayed(StopScanRunnable, TIME_OUT_INTERVAL);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_bleconnect);
        setTitle(getString(R.string.title_cgs_codes));

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        init();
        initUIViews();
    }

    /**
     * Picks red frames for confirmation and blue for code transfer or time sync; if both flags are
     * set, time sync's blue wins. Then it shows the frame for iPos.
     */
    public void keyProgressStart(Dialog progressDialog, int iPos) {
        if (imgKeyPrg == null && progressDialog != null) {
            imgKeyPrg = (ImageView) progressDialog.findViewById(R.id.imgKeyProgressBar);
        }

        if(requestConfirmCommunication) {
            imgKeyResId = RES_RED_KEY;
        } else {
            imgKeyResId = RES_BLUE_KEY;
        }
        if(requestRTCTimeSync) {
            imgKeyResId = RES_BLUE_KEY;
        }
        keyProgressProgress(progressDialog, iPos);
    }

    /**
     * Shows frame iPos/10. The progress values used in this class run from 0 to 95, so the index
     * stays within 0 to 9; for example, 95 shows the tenth frame.
     */
    public void keyProgressProgress(Dialog progressDialog, int iPos) {
        if (imgKeyPrg != null) {
            int value = iPos / 10;
            if (value > 10) {
                value = imgKeyResId.length - 1;
            }
            imgKeyPrg.setImageResource(imgKeyResId[value]);
            imgKeyPrg.invalidate();
        }
    }

    /**
     * Hides the progress image. In confirmation or time-sync mode it then shows the result view
     * with the matching status.
     */
    public void keyProgressStop(Dialog progressDialog) {

        if (imgKeyPrg == null && progressDialog != null) {
            imgKeyPrg = (ImageView) progressDialog.findViewById(R.id.imgKeyProgressBar);
        }
        imgKeyPrg.setVisibility(View.GONE);
        if(requestConfirmCommunication) {
            if(this.progressDialog != null) {
                keyConfirmationCompleted(progressDialog, isConfirmationStatus);
            }
        }
        if(requestRTCTimeSync) {
            if(this.progressDialog != null) {
                keyConfirmationCompleted(progressDialog, isRTCUpdatedStatus);
            }
        }
    }


    /**
     * Turns the dialog into the result screen: success or failure icon, mode title and texts, and
     * an OK button that closes the activity. It also cancels the 45-second guard.
     */
    public void keyConfirmationCompleted(Dialog progressDialog, boolean status) {

        if (imgKeyPrg == null && progressDialog != null) {
            imgKeyPrg = (ImageView) progressDialog.findViewById(R.id.imgKeyProgressBar);
        }

        if(status) {
            imgKeyPrg.setImageResource(R.drawable.ic_register_success);
        } else {
            imgKeyPrg.setImageResource(R.drawable.ic_register_failed);
        }
        imgKeyPrg.invalidate();
        imgKeyPrg.setVisibility(View.VISIBLE);

        titleMsgTv = (TextView) progressDialog.findViewById(R.id.txtTitlebar);
        titleMsgTv.setText(R.string.title_request_codes);

        if(requestConfirmCommunication) {
            titleMsgTv.setText(R.string.title_request_confirmation);
        } else {
            if(requestRTCTimeSync) {
                titleMsgTv.setText(R.string.title_request_rtc);
            }
        }
        titleMsgTv = (TextView) progressDialog.findViewById(R.id.progressMsg);
        if (requestConfirmCommunication) {
            titleMsgTv.setText(R.string.str_update_site_status_1);
        } else if(requestRTCTimeSync) {
            titleMsgTv.setText(R.string.str_update_rtc_status_1);
        }
        titleMsgTv.setVisibility(View.VISIBLE);

        titleProgressTv = (TextView) progressDialog.findViewById(R.id.progressMsg2);
        if (requestConfirmCommunication) {
            // Confirmation button
            if(status) {
                titleProgressTv.setText(R.string.str_update_site_status_2);
            } else {
                titleProgressTv.setText(R.string.str_update_site_status_3);
            }
        } else if (requestRTCTimeSync) {
            if(status) {
                titleProgressTv.setText(R.string.str_update_rtc_status_2);
            } else {
                titleProgressTv.setText(R.string.str_update_rtc_status_3);
            }
        }
        titleProgressTv.setVisibility(View.VISIBLE);
        buttonTv = (TextView) progressDialog.findViewById(R.id.btnStatus);

        buttonTv.setText(R.string.ok);
        clearInitialHandler();

        progressDialog.findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                disconnectClose();
            }
        });
    }

    /**
     * Creates mHandler first, since every later step posts to it. It reads the mode flags, then
     * takes the address from the intent (and saves it) or from the stored address. Only the
     * stored-address path checks BLE support, gets the adapter and asks for Bluetooth to be
     * switched on.
     */
    public void init() {
        mHandler = new MessageHandler(this);

        // Get argument from request
        final Intent intent = getIntent();

        requestCodeTransfer = intent.getBooleanExtra(K_AKBLE_CODETRANSFER, false);
        requestConfirmCommunication = intent.getBooleanExtra(K_AKBLE_CONFIRM, false);
        requestRTCTimeSync = intent.getBooleanExtra(K_AKBLE_TIMESYNC,false);

        if (!TextUtils.isEmpty(intent.getStringExtra(EXTRAS_DEVICE_ADDRESS))) {
            String name = intent.getStringExtra(EXTRAS_DEVICE_NAME);

            mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
            if (!TextUtils.isEmpty(mDeviceAddress)) {
                setAppData("com.mivador.BluetoothAddress", mDeviceAddress);
            }
            Log.d(TAG, "name:" + name + "address:" + mDeviceAddress);
        } else {
            mDeviceAddress = getAppData("com.mivador.BluetoothAddress");
            // make sure device support ble
            if (!BluetoothUtils.systemSupportBle(this)) {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                finish();
            }
            mBluetoothAdapter = BluetoothUtils.getBleAdapter(this);
            if (mBluetoothAdapter == null) {
                Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                finish();
            }

            BluetoothUtils.startBluetooth(mBluetoothAdapter, this);
        }
        // The service is bound in both cases. Binding completes asynchronously, so
        // mBluetoothLeService can still be null when OK is pressed.
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }
    /**
     * Title and tip text follow the mode: confirmation first, then time sync, then code transfer.
     */
    public void initUIViews() {
        confirmBtn = (LinearLayout) findViewById(R.id.ok_btn);
        helpLayout = (LinearLayout) findViewById(R.id.mopro_help_layout);
        titleTv = (TextView) findViewById(R.id.txtTitlebar);
        tipTv = (TextView) findViewById(R.id.mopro_tips);

        if (requestConfirmCommunication) {
            // Confirmation button
            titleTv.setText(R.string.title_request_confirmation);
            tipTv.setText(R.string.str_pls_turn_on_akble_confirm);
         } else {
           if (requestRTCTimeSync) {
                titleTv.setText(R.string.title_request_rtc);
                tipTv.setText(R.string.str_pls_turn_on_akble_rtc);
            } else {
                titleTv.setText(R.string.title_request_codes);
                tipTv.setText(R.string.str_pls_turn_on_akble);
            }
       }
        confirmBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              onOkClicked();
            }
        });
    }

    /**
     * Runs when the 45-second guard expires. Once services have been discovered it does nothing.
     * Otherwise it disconnects and, unless END was already written, shows the connection failure.
     */
    public void onOverAllTimer() {
        Logger.writeToSDFile("mOHandler " + isCommunicationEnded);
        if(isBLEConnectWithApp) {
            return;
        }
        disconnectBLE();
        if (!isCommunicationEnded) {
            onKeyNoResponding();
        }

    }

    /**
     * Starts a session. It returns without action if the hardware check fails (code transfer
     * passes true), if Bluetooth is off (after asking to enable it), if there is no network, or if
     * no address is known. Otherwise it starts the guard, shows the dialog at 0 % and, if the
     * service is bound, starts the connect loop.
     */
    public void onOkClicked() {
        if(requestCodeTransfer) {
            if(!hasHardwareRequirement(this,true))
                return;
       }else if(!hasHardwareRequirement(this,false))
            return;

        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            BluetoothUtils.startBluetooth(mBluetoothAdapter, ActivityBleConnect.this);
            return;
        }
        // No message is shown when the network is missing.
        if(!InternetUtils.isConnected(this)){
            //need network
            return;
        }

        if (TextUtils.isEmpty(mDeviceAddress)) {
            return;
        }

        isCommunicationEnded = false;
        isBLEConnectWithApp = false;

        // mOverAllTimer belongs to this instance. It is created only when none exists and is
        // cleared by clearInitialHandler. It runs 45 s in total, and its ticks every 3 s only
        // write to the log.
        if (mOverAllTimer == null) {
            mOverAllTimer = new CountDownTimer(TIME_OUT_INTERVAL, MAX_RETRY_INTERVAL) {
                int i = 1;

                @Override
                public void onTick(long l) {
                    Logger.writeToSDFile("WAITING TO CONNECT..." + i);
                    i++;
                }

                @Override
                public void onFinish() {
                    Logger.writeToSDFile("WAITING TO CONNECT...[FINISH]" + i);
                    stopScanBLE();
                    onOverAllTimer();
                }
            };
        }
        // start() runs a reused timer again from the full 45 s.
        mOverAllTimer.start();

        this.createScheduleDialog(getResources().getString(R.string.mopro_connect), 0);

        // If the service is not bound yet, only the guard runs, and its expiry shows the
        // connection failure.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.setGattCallback(stateCallback);
            startConnectDevice();
        }
    }
    /**
     * Cancels any running discovery, then starts a classic discovery; the LE scan is handled
     * separately by StartScanRunnable. Receiver registration errors are ignored.
     */
    public void startScanBLE() {
        stopScanBLE();
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothUtils.getBleAdapter(ActivityBleConnect.this);
        }
        mFilter = new IntentFilter();
        mFilter.addAction(BluetoothDevice.ACTION_FOUND);
        mFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        mFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        try {
            if (mRequest == null) {
                mRequest = new PairingRequest();
            }
            registerReceiver(mRequest, mFilter);
        } catch (Exception e) {

        }
        mBluetoothAdapter.startDiscovery();
        Logger.writeToSDFile("startScanner");

    }

    /**
     * Errors here, including a null adapter, are ignored.
     */
    public void stopScanBLE() {
        try {
            mBluetoothAdapter.cancelDiscovery();
        } catch (Exception e) {

        }
    }
    /**
     * Opens the code-entry screen with hasCGSCode and closes this activity 2 s later, or at once
     * in confirmation mode. It then clears hasCGSCode and isKeyTimeUpdated; the extra has already
     * been read by then.
     */
    public void startCGSPlusActivity() {
        if(requestConfirmCommunication) {
            disconnectClose();
        }

        try {
            Intent intent = new Intent(this, ActivityCGSCodeWithPin.class);
            intent.putExtra("hasCGSCode",hasCGSCode);
            startActivityForResult(intent, CGS_ACTIVITY);
        } catch (Exception e) {
        }
        new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                disconnectClose();

            }
        }.start();
        hasCGSCode =false;
        isKeyTimeUpdated=false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Stops the connect loop and the reply timeout. The GATT connection and other queued steps are
     * left running.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopConnectDevice();
        mHandler.removeCallbacks(TimeoutRunnable);

    }

    /**
     * Cancels the guard, unregisters the discovery receiver, stops TimerDown's loop by clearing
     * mTimerDown, and unbinds the service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "onDestroy");
        clearInitialHandler();
        if (mRequest != null) {
            try {
                unregisterReceiver(mRequest);
            } catch (Exception e) {
            }
        }
        if (mTimerDown != null) {
            mTimerDown.cancel();
            mTimerDown = null;
        }
        unbindService(mServiceConnection);
        mBluetoothLeService = null;
    }

    /**
     * Records writeStep in step, arms the reply timeout when an answer is expected, logs the step
     * name and writes that step's command bytes to the vendor write characteristic. Any exception,
     * such as before discovery when mGattCharacteristics is null, is only logged; if it happens
     * before the assignment, step keeps its old value. Nothing is written when the characteristic
     * allows neither kind of write.
     */
    public void writeCmd(int writeStep) {
        try {
            Logger.d(TAG, "start");
            BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(GattAttributes.MIVADOR_WRITE_UUID);
            int charaProp = characteristic.getProperties();
            if ((charaProp & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                Logger.d("come in");
                step = writeStep;
                // These steps get no reply to wait for, so they neither clear cmdBackData nor arm
                // the reply timeout. Their next case is driven by a delayed message the handler
                // posts to itself, and that message re-enters handleMessage with the previous reply
                // still in cmdBackData. If a step is removed from this list, its self-posted
                // message finds cmdBackData null and skips the case.
                if (step != CONFIRM_GET_KEY_BATTERY && step != SET_CODE_CONFIRM && step != END_COMMUNICATION && step != GET_LOG_3) {
                    Log.d(TAG, "step come");
                    cmdBackData = null;
                    mHandler.removeCallbacks(TimeoutRunnable);
                    mHandler.postDelayed(TimeoutRunnable, TIME_OUT_INTERVAL_2);
                }
                Logger.writeToSDFile("CMD-" + writeStep);
                // The bounds check keeps step values outside STEP_NAMES from being looked up.
                if (writeStep < STEP_NAMES.length && writeStep >= 0) {
                    Logger.writeToSDFile(STEP_NAMES[writeStep]);
                }
                switch (writeStep) {
                    case HANDSHAKE_1:
                        isCommunicationEnded = false;
                        // Check which we will proceed with the transaction
                        if (requestConfirmCommunication) {
                            mBluetoothLeService.writeCharacteristic(characteristic, HandShakeCmd.constructHandshakeCmd(HandShakeCmd.STEP.ONE, "L"));
                        } else {
                            if (requestRTCTimeSync) {
                                mBluetoothLeService.writeCharacteristic(characteristic, HandShakeCmd.constructHandshakeCmd(HandShakeCmd.STEP.ONE, "R"));
                            } else {
                                mBluetoothLeService.writeCharacteristic(characteristic, HandShakeCmd.constructHandshakeCmd(HandShakeCmd.STEP.ONE, getAppData("com.mivador.Operation")));
                            }
                        }
                        break;
                    case HANDSHAKE_2:
                        mBluetoothLeService.writeCharacteristic(characteristic, HandShakeCmd.constructHandshakeCmd(HandShakeCmd.STEP.THREE, null));
                        break;
                    case SET_TIME_1:
                        mBluetoothLeService.writeCharacteristic(characteristic, SetKeyTimeCmd.constructSetKeyTimeCmd(SetKeyTimeCmd.STEP.ONE, null));
                        UtilsHelper.printHexString(TAG, "set time1 receivedBytes data:", SetKeyTimeCmd.constructSetKeyTimeCmd(SetKeyTimeCmd.STEP.ONE, null));
                        break;
                    case SET_TIME_2:
                        mBluetoothLeService.writeCharacteristic(characteristic, SetKeyTimeCmd.constructSetKeyTimeCmd(SetKeyTimeCmd.STEP.TWO, serverTime));
                        UtilsHelper.printHexString(TAG, "set time2 receivedBytes data:", SetKeyTimeCmd.constructSetKeyTimeCmd(SetKeyTimeCmd.STEP.TWO, serverTime));
                        break;
                    case GET_MPRO_BATTERY:
                        mBluetoothLeService.writeCharacteristic(characteristic, GetBatteryLevelCmd.constructGetMoproBatteryCmd());
                        break;
                    case GET_KEY_BATTERY:
                        mBluetoothLeService.writeCharacteristic(characteristic, GetBatteryLevelCmd.constructGetKeyBatteryCmd());
                        break;
                    case GET_LOG_1:
                        mBluetoothLeService.writeCharacteristic(characteristic, GetAccessLogCmd.constructGetAccessLogCmd(GetAccessLogCmd.STEP.ONE, pk0, pk1));
                        UtilsHelper.printHexString(TAG, "set get log1 receivedBytes data:", GetAccessLogCmd.constructGetAccessLogCmd(GetAccessLogCmd.STEP.ONE, pk0, pk1));
                        break;
                    case GET_LOG_2:
                        // The block counter advances before the request is sent, matching the
                        // round++ in this step's reply case.
                        pk0 = (byte) (pk0 + 2);
                        if (pk0 == 0) {
                            pk1 = (byte) (pk1 + 1);
                        }
                        mBluetoothLeService.writeCharacteristic(characteristic, GetAccessLogCmd.constructGetAccessLogCmd(GetAccessLogCmd.STEP.TWO, pk0, pk1));
                        break;

                    case GET_LOG_3:
                        pk0 = (byte) (pk0 + 2);
                        if (pk0 == 0) {
                            pk1 = (byte) (pk1 + 1);
                        }
                        mBluetoothLeService.writeCharacteristic(characteristic, GetAccessLogCmd.confirmGetLogSuccessCmd());
                        UtilsHelper.printHexString(TAG, "set get log3 receivedBytes data:", GetAccessLogCmd.confirmGetLogSuccessCmd());
                        break;
                    case DELETE_ACCESS_CODE:
                        Logger.d(TAG, "delete code");
                        mBluetoothLeService.writeCharacteristic(characteristic, SetAccessCodeToKeyCmd.constructDeleteCodeFromKeyCmd());
                        UtilsHelper.printHexString(TAG, "delete code receivedBytes data:", SetAccessCodeToKeyCmd.constructDeleteCodeFromKeyCmd());
                        break;
                    case SET_CODE_1:
                        Logger.d(TAG, "cgscode index:" + setCodeCount);
                        // Writes the code at setCodeCount as ASCII bytes, so cgsCodeList must
                        // already have been set by onCGSCodeRequestSuccess.
                        byte[] codes = EncodingUtils.getAsciiBytes(cgsCodeList.getList()[setCodeCount].getCGSCode());
                        mBluetoothLeService.writeCharacteristic(characteristic, SetAccessCodeToKeyCmd.constructSetAccessCodeToKeyCmd(codes));
                        UtilsHelper.printHexString(TAG, "set code receivedBytes data:", SetAccessCodeToKeyCmd.constructSetAccessCodeToKeyCmd(codes));
                        break;
                    case END_COMMUNICATION:
                        // Marks the session as ended for onOverAllTimer before the write.
                        isCommunicationEnded = true;
                        mBluetoothLeService.writeCharacteristic(characteristic, EndCmd.constructEndCmd());
                        break;
                    case RE_GET_LOG_1:
                        // Continues from the current counter; runToStep 24 does not reset pk0 and
                        // pk1 before this.
                        pk0 = (byte) (pk0 + 2);
                        if (pk0 == 0) {
                            pk1 = (byte) (pk1 + 1);
                        }
                        mBluetoothLeService.writeCharacteristic(characteristic, GetAccessLogCmd.constructGetAccessLogCmd(GetAccessLogCmd.STEP.RE_ONE, pk0, pk1));
                        break;
                    case CONFIRM_GET_KEY_BATTERY:
                        mBluetoothLeService.writeCharacteristic(characteristic, GetBatteryLevelCmd.confirmReceiveKeyBatteryCmd());
                        break;
                    case SET_CODE_CONFIRM:
                        Logger.d(TAG, "set code confirm");
                        mBluetoothLeService.writeCharacteristic(characteristic, SetAccessCodeToKeyCmd.confirmSetCodeSuccessToKeyCmd());
                        break;
                    default:
                }

            }
        } catch (Exception e) {
            Logger.writeToSDFile(e.toString());
        }
    }

    /**
     * Discovery receiver. Only ACTION_FOUND does anything: it logs the found address.
     */
    class PairingRequest extends BroadcastReceiver {
        public PairingRequest() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    Logger.writeToSDFile("Discovered:" + device.getAddress());
                }
            }
        }
    }

    /**
     * Replaces any showing dialog with a full-screen one that ignores back presses and outside
     * touches. It sets the mode texts and the first key frame, and leaves OK visible but without a
     * listener while the exchange runs. Cancel ends the session and finishes the activity.
     */
    public Dialog createScheduleDialog(String action, int iPos) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
        progressDialog.setContentView(R.layout.dialog_ble_progress);
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        TextView titleTxt = (TextView) progressDialog.findViewById(R.id.txtTitlebar);
        titleTxt.setVisibility(View.VISIBLE);
        TextView txtView = (TextView) progressDialog.findViewById(R.id.progressMsg);

        if (requestConfirmCommunication) {
            // Confirmation button
            titleTxt.setText(R.string.title_request_confirmation);
            txtView.setText(R.string.str_pls_turn_on_akble_confirm);
        } else if (requestRTCTimeSync) {
            titleTxt.setText(R.string.title_request_rtc);
            txtView.setText(R.string.str_pls_turn_on_akble_rtc);
        } else {
            titleTxt.setText(R.string.title_request_codes);
            txtView.setText(R.string.str_pls_turn_on_akble);
        }
        progressDialog.getWindow().setLayout(SystemUtility.getScreenWidth(),
                SystemUtility.getScreenHeight());
        keyProgressStart(progressDialog, iPos);

        if (action != null) {
            Logger.writeToSDFile("Progress-" + action + " " + iPos + "%");
        }

        View btnView = progressDialog.findViewById(R.id.ok_btn);
        btnView.setVisibility(View.VISIBLE);
        btnView.setOnClickListener(null);

        View btnView2 = progressDialog.findViewById(R.id.btCancelProcess);
        btnView2.setVisibility(View.VISIBLE);
        btnView2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                endCommunication(true);
                finish();
            }
        });
        return progressDialog;
    }

    /**
     * Does nothing without a dialog, or once a failure is shown (a late reply must not take the
     * failure dialog's OK away). Any progress above 0 cancels the 45-second connect guard, so
     * once the exchange has started only the per-command timeout remains.
     */
    public void updateScheduleDialog(String action, int iPos) {
        if (progressDialog != null && currentMessageType == -1) {

            if (iPos > 0 && mOverAllTimer != null) {
                mOverAllTimer.cancel();
                mOverAllTimer = null;
            }
            TextView titleTxt = (TextView) progressDialog.findViewById(R.id.txtTitlebar);
            titleTxt.setText(R.string.title_request_codes);
            if (requestConfirmCommunication) {
                // Confirmation button
                titleTxt.setText(R.string.title_request_confirmation);
            } else {
                if (requestRTCTimeSync) {
                    titleTxt.setText(R.string.title_request_rtc);
                }
            }
            titleTxt.setVisibility(View.VISIBLE);
            progressDialog.getWindow().setLayout(SystemUtility.getScreenWidth(),
                    SystemUtility.getScreenHeight());
            keyProgressProgress(progressDialog, iPos);

            Logger.writeToSDFile("Progress-" + action + " " + iPos + "%");
            TextView txtView = (TextView) progressDialog.findViewById(R.id.progressMsg);
            txtView.setText(R.string.str_process_akble);
            if (requestConfirmCommunication) {
                txtView.setText(R.string.str_process_akble_confirm);
            } else {
                if (requestRTCTimeSync) {
                    txtView.setText(R.string.str_process_akble_synkey);
                }
            }

            // OK stays inactive during progress; only the failure and result screens attach a
            // listener to it.
            View btnView = progressDialog.findViewById(R.id.ok_btn);
            TextView txtView1 = ((TextView) btnView.findViewById(R.id.btnStatus));
            txtView1.setText(R.string.ok);
            btnView.setOnClickListener(null);
        }
    }

    /**
     * Shows at most one failure. The first call records messageType and swaps in the failure
     * layout; later calls keep that text and only rebind OK to close. Without a dialog the type is
     * still recorded, but nothing is shown.
     */
    public void showFailMessage(String errorMsg, final int messageType) {

        if(currentMessageType != -1) {
            if(progressDialog != null) {
                progressDialog.findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        disconnectClose();
                    }
                });
            }
            return;
        }

        currentMessageType = messageType;

        if(progressDialog!=null){
            // The failure layout replaces the content of the same dialog, so later view lookups
            // find its views.
            progressDialog.setContentView(R.layout.dialog_ble_progress_failed);
            TextView titleTxt = (TextView)progressDialog.findViewById(R.id.txtTitlebar);
            titleTxt.setText(R.string.title_request_codes);
            if(requestConfirmCommunication) {
                // Confirmation button
                titleTxt.setText(R.string.title_request_confirmation);
            } else {
                if(requestRTCTimeSync){
                    titleTxt.setText(R.string.title_request_rtc);
                }
            }
            titleTxt.setVisibility(View.VISIBLE);
            TextView textView = (TextView)progressDialog.findViewById(R.id.warningTv);
            textView.setVisibility(View.VISIBLE);
            textView.setText(errorMsg);
            textView.invalidate();

            View btnView = progressDialog.findViewById(R.id.ok_btn);
            TextView txtView1 = ((TextView) btnView.findViewById(R.id.btnStatus));
            txtView1.setText(R.string.ok);
            btnView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Connection, silent-key and code-write failures lead to the code-entry screen
                    // outside confirmation and time-sync modes. Every other case just closes.
                    if((currentMessageType == CONNECT_TIMEOUT) || (currentMessageType == KEY_NO_RESPONDING) || (currentMessageType == SET_CGSCODE_FAILURE)) {
                        if(requestConfirmCommunication || requestRTCTimeSync) {
                            disconnectClose();
                        } else {
                            startCGSPlusActivity();
                        }
                    } else {
                        disconnectClose();
                    }
                }
            });
        }
    }

    /**
     * Every closing OK button calls this. It does not write END or close the GATT connection
     * itself.
     */
    public void disconnectClose() {
        stopConnectDevice();
        finish();
    }

    /**
     * After this, progressDialog is null, so later progress calls do nothing.
     */
    public void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Posts operation as a message after at least 2 s: min 500 gives 2000 ms and min 3000 gives
     * 3000 ms. message, when given, travels in obj.
     */
    public void onAfterUploadLogRequest(final int operation, String message, int min) {
        Message msg = new Message();
        msg.what = operation;
        if (message != null) {
            msg.obj = message;
        }
        int delay = (min >= 2000 ? min : (2 * 1000));
        mHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Starts a code request whose answer comes back on a Handler created here and goes to
     * onResponseOfCGSCodeRequest. It first clears the stored cgsCode and hasCGSCode. The operation
     * comes from detailOPE, or from the stored operation when detailOPE is null.
     */
    public void requestCGSCode(String detailOPE) {

        mWSCGSCode = new WebServiceUtils(this, new Handler() {
            public void handleMessage(Message msg) {
                onResponseOfCGSCodeRequest(mWSCGSCode.requestResponseString().toString());
            }
        });

        String ope = "O";
        setAppData("cgsCode", null);
        hasCGSCode=false;
        if (mWSCGSCode != null) {
            if (detailOPE == null) {
                ope = getAppData("com.mivador.Operation");
            } else {
                ope = detailOPE;
            }
            mCGSRequestType = ope;
        }

        requestCGSCode();
    }

    /**
     * Sends the request for mCGSRequestType with the current web-service object.
     */
    private void requestCGSCode() {
        if (mWSCGSCode != null && mCGSRequestType != null) {
            mWSCGSCode.requestCGSCode(mCGSRequestType);
        }

    }

    /**
     * Parses the answer with Gson, decrypts its description, builds the list extension and stores
     * the raw JSON under key@cgsCodeList before acting on it. A null answer, or any exception,
     * including one thrown from onCGSCodeRequestSuccess, is reported as a GET_CGSCODE failure with
     * result code 0.
     */
    public void onResponseOfCGSCodeRequest(String jsonString) {
        CGSCodeList mCGSCodeList = null;
        if (jsonString != null) {
            try {
                Gson gson = new GsonBuilder().create();
                mCGSCodeList = gson.fromJson(jsonString, CGSCodeList.class);
                String msg = mCGSCodeList.getDescription();
                msg = EncryptDecrypt.decryptText(msg);
                mCGSCodeList.setDescription(msg);

                CGSCodeList.setListExt(mCGSCodeList, mCGSCodeList.getDescription());

                setAppData("key@cgsCodeList", jsonString);

                onCGSCodeRequestSuccess(mCGSCodeList);
                hasCGSCode =true;
            } catch (Exception e) {
                requestCGSCodeError(String.valueOf(0));
            }
        } else {
            requestCGSCodeError(String.valueOf(0));
        }
    }

    /**
     * The failure text for resultCode comes from GlobalContext; arg1 2 marks the message as a
     * failure.
     */
    private void requestCGSCodeError(String resultCode) {
        sendMessageToHandler(GET_CGSCODE, 2, GlobalContext.getResponeString(getApplicationContext(), resultCode));
    }

    private void sendMessageToHandler(int requestIndex, int arg1, Object message) {
        Message msg = new Message();
        msg.what = requestIndex;
        msg.arg1 = arg1;
        if (message != null) {
            msg.obj = message;
        }
        mHandler.sendMessage(msg);
    }

    /**
     * Accepts the list only when it is present and the result code is 1. It then converts the
     * remaining time, records the operation and writes the first code at once on the open session,
     * without a new handshake.
     */
    void onCGSCodeRequestSuccess(CGSCodeList mCGSCodeList) {
        Logger.writeToSDFile("requestCGSCode-onSuccess-Start");
        if (mCGSCodeList != null) {
            this.cgsCodeList = mCGSCodeList;
            String mResultCode = this.cgsCodeList.getRequestResult();
            Logger.writeToSDFile("requestCGSCode-onSuccess-mResultCode : " + mResultCode);
            if (this.cgsCodeList.getList() == null || (!mResultCode.equals("1"))) {
                sendMessageToHandler(GET_CGSCODE, 2, GlobalContext.getResponeString(getApplicationContext(), mResultCode));
            }else {
                String remainTime = this.cgsCodeList.getRemainingTime();
                if (!TextUtils.isEmpty(remainTime)) {
                    // Remaining time is h:m:s: 0:05:30 gives (0 + 300 + 30) × 1000 = 330000 ms. A
                    // malformed value, non-numeric or with fewer than three parts, keeps 600000;
                    // an empty value leaves time unchanged.
                    String[] times = remainTime.split(":");
                    time = DEFAULT_TIME;
                    try {
                        time = (Integer.parseInt(times[0]) * 60 * 60 + Integer.parseInt(times[1]) * 60 + Integer.parseInt(times[2])) * 1000;
                    } catch (Exception e) {
                        //NumberFormatException
                    }
                }
                Logger.writeToSDFile("remainTime " + remainTime);
                Logger.writeToSDFile("remainTime(inMillis) " + time);
                Logger.writeToSDFile("requestCGSCode-onSuccess-Process " + requestOpenCode);

                setLastOperation(mCGSRequestType);
                hasCGSCode=true;
                //start set cgscode
                runToStep = 25;
                updateScheduleDialog(getResources().getString(R.string.mopro_step_set_code), 95);
                writeCmd(SET_CODE_1);
            }
        } else {
            sendMessageToHandler(GET_CGSCODE, 2, GlobalContext.getResponeString(getApplicationContext(), String.valueOf(0)));
        }
        Logger.writeToSDFile("requestCGSCode-onSuccess-End");
    }
    WebServiceUtils webServiceManagerForJson = null;
    int randomValue = -1;
    /**
     * Sets isBLEConnectWithApp, so the guard no longer fails the session. It creates the
     * web-service call whose reply goes to responseSystemInfoFromServer, queues progress 10, and
     * sends a fresh random value that the reply is later decrypted with.
     */
    public void requestSystemInfoFromServer() {
        isBLEConnectWithApp = true;
        getGpsInfoSuccess =true;
        webServiceManagerForJson = new WebServiceUtils(ActivityBleConnect.this,
                new Handler() {
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        if (webServiceManagerForJson != null) {
                            responseSystemInfoFromServer(webServiceManagerForJson.requestResponseString().toString());
                        }
                    }
                });
        randomValue = CommonUtils.getRandom();
        initSystemInfo();// Loading system info
        webServiceManagerForJson.requestKeySysInfo(randomValue);
    }
    /**
     * A null response does nothing. A good parse stores the key name and server time, gives the
     * two passwords to MoproCmdManager, and starts the full sequence with runToStep 26 and
     * HANDSHAKE_1. A failed parse shows the failure text for code 901.
     */
    void responseSystemInfoFromServer(String jsonString) {
        SystemInfo systemInfo = null;
        if (jsonString != null) {
            Logger.writeToSDFile("system info response received");
            try {
                systemInfo = parserSystemInfo(jsonString, randomValue);
            } catch (Exception e) {
                systemInfo = null;
            }
            if (systemInfo != null) {
                keySysName = systemInfo.getKeySysName();
                serverTime = systemInfo.getServerTime();
                MoproCmdManager.getInstance().setSystemPassword(systemInfo.getSystemPassword());
                MoproCmdManager.getInstance().setKeyPassword(systemInfo.getKeySysCode());
                Logger.writeToSDFile("GOT SYSTEM INFO SUCCESSFULLY");
                runToStep = UPLOAD_KEY_LOG_SUCCESS;
                writeCmd(HANDSHAKE_1);
            } else {
                showSystemInfoFailedMessage();
            }
        }
    }

    void initSystemInfo() {
        Message msg = new Message();
        msg.what = LOADING_SYSTEM_INFO;
        msg.arg1 = 1;
        mHandler.sendMessage(msg);
    }
    void showSystemInfoFailedMessage() {
        Message msg = new Message();
        msg.what = LOADING_SYSTEM_INFO;
        msg.arg1 = 2;
        msg.obj = GlobalContext.getResponeString(this.getApplicationContext(), String.valueOf(901));
        mHandler.sendMessage(msg);
    }

    WebServiceUtils wsUploadingLogs = null;
    boolean uploadResult = false;
    /**
     * Posts the server's description with what 10003. parserSystemInfo then returns null, so
     * responseSystemInfoFromServer also shows its own failure.
     */
    void showSystemInfoInvalidMessage(String message) {
        Message msg = new Message();
        msg.what = 10003;
        msg.obj = message;
        mHandler.sendMessage(msg);
    }

    /**
     * Reads the JSON fields, decrypts KeySysName, SystemPassword and KeySysCode with the request's
     * random value and Rand2, and keeps only the first 5 bytes of the key name. It returns null
     * when IsSuccessful is false, when the server time parses to 0, or on any exception, such as a
     * missing field or a key name shorter than 5 bytes.
     */
    public SystemInfo parserSystemInfo(String jsonStringValue, int rand) {
        SystemInfo systemInfo = new SystemInfo();
        try {
            JSONObject jsonRootObject = (JSONObject) new JSONTokener(jsonStringValue).nextValue();
            boolean mIsSuccessful = jsonRootObject.getBoolean("IsSuccessful");
            if (mIsSuccessful) {
                String mDescription = jsonRootObject.getString("Description");
                int mRandom2 = jsonRootObject.getInt("Rand2");
                String mServerTime = jsonRootObject.getString("ServerTime");
                JSONArray jsonArray1 = jsonRootObject.getJSONArray("KeySysName");
                JSONArray jsonArray2 = jsonRootObject.getJSONArray("SystemPassword");
                JSONArray jsonArray3 = jsonRootObject.getJSONArray("KeySysCode");
                byte[] decryptedKeySysNamePayload = CommonUtils.decryptData(rand, mRandom2, jsonArray1);
                byte[] sysPwdBytePayload = CommonUtils.decryptData(rand, mRandom2, jsonArray2);
                byte[] keySysCodePayload = CommonUtils.decryptData(rand, mRandom2, jsonArray3);
                byte[] keySysNamePayload = new byte[5];
                for (int i = 0; i < keySysNamePayload.length; i++) {
                    keySysNamePayload[i] = decryptedKeySysNamePayload[i];
                }
                String tmpDate = String.valueOf(CommonUtils.getSimpleDataParseString(mServerTime));
                if (tmpDate.equals("0")) {
                    return null;
                }

                systemInfo.setDescription(mDescription);
                systemInfo.setKeySysName(keySysNamePayload);
                systemInfo.setRand2(mRandom2);
                systemInfo.setSystemPassword(sysPwdBytePayload);
                systemInfo.setIsSuccessful(mIsSuccessful);
                systemInfo.setServerTime(tmpDate);
                systemInfo.setKeySysCode(keySysCodePayload);
            } else {
                String mResultCode = jsonRootObject.getString("Description");
                showSystemInfoInvalidMessage(mResultCode);
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            systemInfo = null;
        }
        return systemInfo;
    }

    /**
     * Reuses a single upload web-service object. The operation sent is a STATUS ordinal: Open or
     * Close from the stored operation in code-transfer mode, Confirmation otherwise. uploadResult
     * stays false until the response arrives.
     */
    public void requestUploadingLogs(int retryRequestVal) {
        if (wsUploadingLogs == null) {
            wsUploadingLogs = new WebServiceUtils(ActivityBleConnect.this, new Handler() {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (wsUploadingLogs != null) {
                        responseUploadLog();
                    }
                }
            });
        }
        uploadResult = false;
        int mOperation = STATUS.Confirmation.ordinal();
        if(requestCodeTransfer) {
            String ope = getAppData("com.mivador.Operation");
            if (ope.equals("O")) {
                mOperation = STATUS.Open.ordinal();
            } else if (ope.equals("C")) {
                mOperation = STATUS.Close.ordinal();
            }
        } else {
            mOperation = STATUS.Confirmation.ordinal();
        }
        wsUploadingLogs.requestUploadingLogs(keySysName, mOperation);
    }

    /**
     * The ordinals are sent to the server (Open 0, Close 1, Confirmation 2), so reordering these
     * changes the uploaded values.
     */
    public enum STATUS {Open, Close, Confirmation}
    /**
     * Copies the upload's outcome into the status shown on the result screen.
     */
    void responseUploadLog() {
        if (wsUploadingLogs != null) {
            uploadResult = wsUploadingLogs.uploadStatus;
            isConfirmationStatus = uploadResult;
        }
    }
    /**
     * Requests codes using the stored operation.
     */
    public void requestCGSCodeFromServer() {

        if(getUseGps()){
            requestCGSCode(null);
        }else{
            requestCGSCode(null);
        }


    }
    /**
     * Saves the battery level and remaining time for the success screen, then opens it.
     */
    public void showKeySuccessScreen() {
        setAppIntData("key@batterylevel", GetBatteryLevelCmd.getKeyBatteryLevel());
        setAppIntData("key@cgs@time", time);
        startActivity(new Intent(ActivityBleConnect.this, ActivityBleKeySuccess.class));
        // Finishes after the END that endCommunication sends 500 ms on, which needs the bound
        // service that onDestroy lets go.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1000);
    }
    /**
     * volatile because TimerDown's loop reads it on the Timer thread while onDestroy clears it on
     * the main thread.
     */
    volatile Timer mTimerDown = null;
    /**
     * Counts time down from 600000 to 0 in 1-second steps on a Timer thread, about 10 minutes, or
     * until onDestroy. It overwrites the value taken from remainingTime.
     */
    public void TimerDown() {
        TimerTask task = new TimerTask() {
            public void run() {
                time = DEFAULT_TIME;
                while (time > 0 && mTimerDown != null) {
                    time -= 1000;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        };
        mTimerDown = new Timer();
        mTimerDown.schedule(task, 0);
    }
    BackPressHandler mBackPressHandler = null;
    /**
     * Finishes only when BackPressHandler returns true, the service is bound and it reports no
     * connection; otherwise back does nothing here.
     */
    @Override
    public void onBackPressed() {
        if (mBackPressHandler == null) {
            mBackPressHandler = new BackPressHandler(this);
        }
        if (mBackPressHandler.onBackPress() && mBluetoothLeService != null && !mBluetoothLeService.isConnected) {
            finish();
        }
    }
    /**
     * Forwards handler messages to the activity through a weak reference.
     */
    static class MessageHandler extends Handler {
        /**
         * With a weak reference, the activity can be collected while messages are still queued;
         * messages that arrive after that are dropped.
         */
        private WeakReference<ActivityBleConnect> activityWeakReference;

        /**
         * @param activity The activity that receives the messages.
         */
        public MessageHandler(ActivityBleConnect activity) {
            activityWeakReference = new WeakReference<ActivityBleConnect>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ActivityBleConnect activity = activityWeakReference.get();

            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

}
