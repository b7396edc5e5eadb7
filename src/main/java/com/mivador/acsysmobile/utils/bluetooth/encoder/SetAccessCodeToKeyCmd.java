package com.mivador.acsysmobile.utils.bluetooth.encoder;

import com.mivador.acsysmobile.utils.EncodingUtils;
import com.mivador.acsysmobile.utils.bluetooth.UtilsHelper;

import java.util.Arrays;

/**
 * Frames that delete the key's codes and write access codes to it. SET_CODE: [3] length, [4..]
 * ASCII code. Key-status reply (also to GET_KEY_BATTERY): [3..5] "ACK"/"NAK", [6] wrong-code
 * count, [7] key battery.
 */
public class SetAccessCodeToKeyCmd {
    static final int CMD = 0xA7;
    static final int CONFIRM = 0xA8;
    static final int DELETE = 0xAB;

    /** Set by dealWithSetAccessCodeCmd: wrong-code count (3 = blocked) and "ACK" when accepted. */
    public static int errorTime;
    public static String result;
    /** Payload (16 bytes) of the last set-code reply, for the confirm frame. */
    public static byte[] codeData;

    public static boolean dealWithSetAccessCodeCmd(byte[] reply) {
        if (!UtilsHelper.isKeyReply(reply, CMD) && !UtilsHelper.isKeyReply(reply, GetBatteryLevelCmd.CMD)) {
            return false;
        }
        result = EncodingUtils.getAsciiString(Arrays.copyOfRange(reply, 3, 6));
        errorTime = reply[6];
        return true;
    }

    public static boolean dealWithDeleteCodeCmd(byte[] reply) {
        return UtilsHelper.isKeyReply(reply, DELETE) && "ACK".equals(EncodingUtils.getAsciiString(Arrays.copyOfRange(reply, 3, 6)));
    }

    public static byte[] constructDeleteCodeFromKeyCmd() {
        return UtilsHelper.buildKeyFrame(DELETE, 0, null);
    }

    public static byte[] constructSetAccessCodeToKeyCmd(byte[] code) {
        byte[] data = new byte[16];
        data[0] = (byte) Math.min(15, code.length);
        System.arraycopy(code, 0, data, 1, data[0]);
        return UtilsHelper.buildKeyFrame(CMD, 1, data);
    }

    public static byte[] confirmSetCodeSuccessToKeyCmd() {
        return UtilsHelper.buildKeyFrame(CONFIRM, 0, codeData);
    }
}
