package com.mivador.acsysmobile.utils.bluetooth.encoder;

import com.mivador.acsysmobile.utils.bluetooth.UtilsHelper;

/**
 * Access-log frames; pk0/pk1 are the little-endian request counter ([3], [4]). The key answers
 * 'R' and the 16 bytes of log memory at frame (counter - 0x0E) / 2.
 */
public class GetAccessLogCmd {
    public enum STEP { ONE, TWO, RE_ONE }

    static final int CMD = 0xA5;
    static final int CONFIRM = 0xA6;

    /** Payload (16 bytes) of the last log frame, for the confirm frame. */
    public static byte[] logData;

    public static byte[] constructGetAccessLogCmd(STEP step, byte pk0, byte pk1) {
        return UtilsHelper.buildKeyFrame(CMD, step.ordinal() + 1, new byte[]{pk0, pk1});
    }

    public static byte[] confirmGetLogSuccessCmd() {
        return UtilsHelper.buildKeyFrame(CONFIRM, 0, logData);
    }
}
