package com.mivador.acsysmobile.utils.bluetooth.encoder;

import com.mivador.acsysmobile.utils.bluetooth.UtilsHelper;

/**
 * Battery frames: STEP.ONE reader battery ([3] percent), STEP.TWO key battery (key-status reply,
 * [7] percent).
 */
public class GetBatteryLevelCmd {
    public enum STEP { ONE, TWO }

    static final int CMD = 0xA3;
    static final int CONFIRM = 0xA4;

    /** Payload (16 bytes) of the last key-status reply, for the confirm frame. */
    public static byte[] keyData;
    private static int moproBatteryLevel = -1;
    private static int keyBatteryLevel = -1;

    public static byte[] constructGetMoproBatteryCmd() {
        return UtilsHelper.buildKeyFrame(CMD, 1, null);
    }

    public static byte[] constructGetKeyBatteryCmd() {
        return UtilsHelper.buildKeyFrame(CMD, 2, null);
    }

    public static byte[] confirmReceiveKeyBatteryCmd() {
        return UtilsHelper.buildKeyFrame(CONFIRM, 0, keyData);
    }

    public static boolean dealWithGetBatteryLevelCmd(STEP step, byte[] reply) {
        if (!UtilsHelper.isKeyReply(reply, CMD)) {
            return false;
        }
        if (step == STEP.ONE) {
            moproBatteryLevel = reply[3] & 0xFF;
        } else {
            keyBatteryLevel = reply[7] & 0xFF;
        }
        return true;
    }

    /** Key battery level in percent (0-100). */
    public static int getKeyBatteryLevel() {
        return keyBatteryLevel;
    }
}
