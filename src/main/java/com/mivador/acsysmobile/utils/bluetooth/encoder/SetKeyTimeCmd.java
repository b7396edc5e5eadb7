package com.mivador.acsysmobile.utils.bluetooth.encoder;

import com.mivador.acsysmobile.utils.bluetooth.UtilsHelper;

import java.util.Calendar;

/**
 * Clock-setting frames; serverTime is the text of CommonUtils.getSimpleDataParseString (epoch ms).
 * ONE asks for the key's clock; TWO sets it: [3..8] = YY MM DD hh mm ss.
 */
public class SetKeyTimeCmd {
    public enum STEP { ONE, TWO }

    static final int CMD = 0xA2;

    public static byte[] constructSetKeyTimeCmd(STEP step, String serverTime) {
        if (step == STEP.ONE) {
            return UtilsHelper.buildKeyFrame(CMD, 1, null);
        }
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(Long.parseLong(serverTime));
        byte[] data = {(byte) (time.get(Calendar.YEAR) % 100), (byte) (time.get(Calendar.MONTH) + 1),
                (byte) time.get(Calendar.DAY_OF_MONTH), (byte) time.get(Calendar.HOUR_OF_DAY),
                (byte) time.get(Calendar.MINUTE), (byte) time.get(Calendar.SECOND)};
        return UtilsHelper.buildKeyFrame(CMD, 2, data);
    }

    public static boolean dealWithSetTimeCmd(STEP step, byte[] reply) {
        return UtilsHelper.isKeyReply(reply, CMD);
    }
}
